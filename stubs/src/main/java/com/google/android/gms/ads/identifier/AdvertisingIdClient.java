// Stand-in for Google Play services (com.google.android.gms), which a device's Play services app provides:
// the advertising id is a random UUID kept in this stand-in's own preferences; limit-ad-tracking is off
// unless a test turns it on.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    public static boolean limitAdTracking = false;

    /**
     * Works on any thread and never throws, whereas the Play services call throws
     * IllegalStateException when made on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        SharedPreferences prefs = context.getSharedPreferences("play_services_stand_in", Context.MODE_PRIVATE);
        String id = prefs.getString("ad_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("ad_id", id).commit();
        }
        return new Info(id, limitAdTracking);
    }

    public static class Info {
        private final String id;
        private final boolean limitAdTracking;

        Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
