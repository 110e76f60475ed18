// Stand-in for the Mastodon client library: a posted status.
package com.sys1yagi.mastodon4j.api.entity;

/**
 * Only Visibility, without Direct; the library's Status also has the status fields.
 */
public class Status {

    public enum Visibility {
        Public, Unlisted, Private;

        /** The value the API takes: public, unlisted or private. */
        public String getValue() {
            return name().toLowerCase();
        }
    }
}
