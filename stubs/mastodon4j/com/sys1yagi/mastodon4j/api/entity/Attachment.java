// Stand-in for the Mastodon client library: an uploaded media attachment.
package com.sys1yagi.mastodon4j.api.entity;

public class Attachment {

    /**
     * Only the id here; the library's Attachment also has type and URLs.
     */
    private long id;

    public long getId() {
        return id;
    }
}
