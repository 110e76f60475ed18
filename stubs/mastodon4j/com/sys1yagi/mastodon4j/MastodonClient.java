// Stand-in for the Mastodon client library, which no registry serves: only the members that
// egor.mastodon calls, talking to Mastodon's REST API with okhttp and Gson.
package com.sys1yagi.mastodon4j;

import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MastodonClient {

    private final String instanceName;
    private final OkHttpClient client;
    private final Gson gson;
    private final String accessToken;

    private MastodonClient(String instanceName, OkHttpClient client, Gson gson, String accessToken) {
        this.instanceName = instanceName;
        this.client = client;
        this.gson = gson;
        this.accessToken = accessToken;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public Gson getSerializer() {
        return gson;
    }

    /**
     * Posts the body to the path under https://INSTANCE, or under the instance name itself where it
     * holds a scheme, with the access token as a Bearer authorization.
     */
    public Response post(String path, RequestBody body) throws IOException {
        // This stub uses an instance name holding a scheme as the base, allowing plain HTTP; the
        // library always uses https.
        String base = instanceName.contains("://") ? instanceName : "https://" + instanceName;
        Request.Builder request = new Request.Builder().url(base + path).post(body);
        if (accessToken != null) {
            request.header("Authorization", "Bearer " + accessToken);
        }
        return client.newCall(request.build()).execute();
    }

    public static class Builder {

        private final String instanceName;
        private final OkHttpClient.Builder okHttpClientBuilder;
        private final Gson gson;
        private String accessToken;

        public Builder(String instanceName, OkHttpClient.Builder okHttpClientBuilder, Gson gson) {
            this.instanceName = instanceName;
            this.okHttpClientBuilder = okHttpClientBuilder;
            this.gson = gson;
        }

        public Builder accessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public MastodonClient build() {
            return new MastodonClient(instanceName, okHttpClientBuilder.build(), gson, accessToken);
        }
    }
}
