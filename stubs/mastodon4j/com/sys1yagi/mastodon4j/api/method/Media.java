// Stand-in for the Mastodon client library: media uploads.
package com.sys1yagi.mastodon4j.api.method;

import com.sys1yagi.mastodon4j.MastodonClient;
import com.sys1yagi.mastodon4j.MastodonRequest;
import com.sys1yagi.mastodon4j.api.entity.Attachment;

import okhttp3.MultipartBody;

public class Media {

    private final MastodonClient client;

    public Media(MastodonClient client) {
        this.client = client;
    }

    public MastodonRequest<Attachment> postMedia(MultipartBody.Part file) {
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addPart(file).build();
        return new MastodonRequest<>(client, "/api/v1/media", body,
                json -> client.getSerializer().fromJson(json, Attachment.class));
    }
}
