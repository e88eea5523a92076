// Stand-in for Google Cloud Messaging: the push service can't be had here, so registration hands
// out a local id and messages are whatever broadcast the caller received.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** A received broadcast without a message_type extra is a plain message, "gcm". */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? "gcm" : type;
    }

    public String register(String... senderIds) {
        return context.getPackageName() + ":" + UUID.randomUUID();
    }
}
