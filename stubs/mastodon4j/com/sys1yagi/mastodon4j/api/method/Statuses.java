// Stand-in for the Mastodon client library: posting statuses.
package com.sys1yagi.mastodon4j.api.method;

import com.sys1yagi.mastodon4j.MastodonClient;
import com.sys1yagi.mastodon4j.MastodonRequest;
import com.sys1yagi.mastodon4j.api.entity.Status;

import java.util.List;

import okhttp3.FormBody;

public class Statuses {

    private final MastodonClient client;

    public Statuses(MastodonClient client) {
        this.client = client;
    }

    /** Absent values are left out of the form. */
    public MastodonRequest<Status> postStatus(String status, Long inReplyToId, List<Long> mediaIds,
            boolean sensitive, String spoilerText, Status.Visibility visibility) {
        FormBody.Builder form = new FormBody.Builder().add("status", status);
        if (inReplyToId != null) {
            form.add("in_reply_to_id", inReplyToId.toString());
        }
        if (mediaIds != null) {
            for (Long mediaId : mediaIds) {
                form.add("media_ids[]", mediaId.toString());
            }
        }
        form.add("sensitive", Boolean.toString(sensitive));
        if (spoilerText != null) {
            form.add("spoiler_text", spoilerText);
        }
        if (visibility != null) {
            form.add("visibility", visibility.getValue());
        }
        return new MastodonRequest<>(client, "/api/v1/statuses", form.build(),
                json -> client.getSerializer().fromJson(json, Status.class));
    }
}
