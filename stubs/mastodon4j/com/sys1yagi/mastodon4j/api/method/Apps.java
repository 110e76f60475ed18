// Stand-in for the Mastodon client library: app registration and the OAuth password grant.
package com.sys1yagi.mastodon4j.api.method;

import com.sys1yagi.mastodon4j.MastodonClient;
import com.sys1yagi.mastodon4j.MastodonRequest;
import com.sys1yagi.mastodon4j.api.Scope;
import com.sys1yagi.mastodon4j.api.entity.auth.AccessToken;
import com.sys1yagi.mastodon4j.api.entity.auth.AppRegistration;

import okhttp3.FormBody;

public class Apps {

    private final MastodonClient client;

    public Apps(MastodonClient client) {
        this.client = client;
    }

    public MastodonRequest<AppRegistration> createApp(String clientName, String redirectUris, Scope scope,
            String website) {
        FormBody body = new FormBody.Builder().add("client_name", clientName).add("redirect_uris", redirectUris)
                .add("scopes", scope.toString()).add("website", website).build();
        return new MastodonRequest<>(client, "/api/v1/apps", body, json -> {
            AppRegistration registration = client.getSerializer().fromJson(json, AppRegistration.class);
            registration.setInstanceName(client.getInstanceName());
            return registration;
        });
    }

    public MastodonRequest<AccessToken> postUserNameAndPassword(String clientId, String clientSecret, Scope scope,
            String username, String password) {
        FormBody body = new FormBody.Builder().add("grant_type", "password").add("client_id", clientId)
                .add("client_secret", clientSecret).add("scope", scope.toString()).add("username", username)
                .add("password", password).build();
        return new MastodonRequest<>(client, "/oauth/token", body,
                json -> client.getSerializer().fromJson(json, AccessToken.class));
    }
}
