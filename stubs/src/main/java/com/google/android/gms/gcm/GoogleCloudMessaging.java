// Stand-in for Google Play services' GCM client (com.google.android.gms.gcm), which a device's Play services
// app provides: register() hands out a new random registration token for the sender ids.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    /**
     * Makes a new object on each call, where GCM returns one shared instance.
     */
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        return UUID.randomUUID().toString();
    }
}
