// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging of Google Play services, which can't be used
// here. register() hands out a push token made on this device; no push service is contacted.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private String registrationId;

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    /**
     * Returns this instance's token ("gcm-" and a random UUID), the same on repeated calls.
     */
    public synchronized String register(String... senderIds) throws IOException {
        if (registrationId == null) {
            registrationId = "gcm-" + UUID.randomUUID();
        }
        return registrationId;
    }
}
