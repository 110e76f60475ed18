// Stand-in for the Mastodon client library: a deferred call to the server, made by execute().
package com.sys1yagi.mastodon4j;

import com.google.gson.JsonParseException;
import com.sys1yagi.mastodon4j.api.exception.Mastodon4jRequestException;

import java.io.IOException;
import java.util.function.Function;

import okhttp3.RequestBody;
import okhttp3.Response;

public class MastodonRequest<T> {

    private final MastodonClient client;
    private final String path;
    private final RequestBody body;
    private final Function<String, T> parser;

    public MastodonRequest(MastodonClient client, String path, RequestBody body, Function<String, T> parser) {
        this.client = client;
        this.path = path;
        this.body = body;
        this.parser = parser;
    }

    /**
     * Makes the call and parses the JSON answer; an I/O error, a non-2xx answer or a body that
     * does not parse throws.
     */
    public T execute() throws Mastodon4jRequestException {
        try (Response response = client.post(path, body)) {
            String text = response.body().string();
            if (!response.isSuccessful()) {
                throw new Mastodon4jRequestException("HTTP " + response.code() + " on " + path + ": " + text);
            }
            return parser.apply(text);
        } catch (IOException | JsonParseException e) {
            throw new Mastodon4jRequestException(e);
        }
    }
}
