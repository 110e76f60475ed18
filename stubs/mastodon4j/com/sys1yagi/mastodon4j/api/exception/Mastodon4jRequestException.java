// Stand-in for the Mastodon client library: a failed call to the server.
package com.sys1yagi.mastodon4j.api.exception;

public class Mastodon4jRequestException extends Exception {

    public Mastodon4jRequestException(String message) {
        super(message);
    }

    public Mastodon4jRequestException(Throwable cause) {
        super(cause);
    }
}
