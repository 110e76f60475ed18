// Stand-in for the Mastodon client library: an app registered with an instance.
package com.sys1yagi.mastodon4j.api.entity.auth;

import com.google.gson.annotations.SerializedName;

public class AppRegistration {

    private transient String instanceName;

    @SerializedName("client_id")
    private String clientId;

    @SerializedName("client_secret")
    private String clientSecret;

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }
}
