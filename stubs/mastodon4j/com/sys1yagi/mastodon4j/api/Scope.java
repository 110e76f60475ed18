// Stand-in for the Mastodon client library: the OAuth scopes an app asks for.
package com.sys1yagi.mastodon4j.api;

import java.util.Arrays;
import java.util.stream.Collectors;

public class Scope {

    public enum Name {
        /**
         * Only ALL here; the library also has READ, WRITE and FOLLOW.
         */
        ALL("read write follow");

        private final String value;

        Name(String value) {
            this.value = value;
        }
    }

    private final Name[] names;

    public Scope(Name... names) {
        this.names = names;
    }

    /** The scopes as the API takes them, space separated. */
    @Override
    public String toString() {
        return Arrays.stream(names).map(name -> name.value).collect(Collectors.joining(" "));
    }
}
