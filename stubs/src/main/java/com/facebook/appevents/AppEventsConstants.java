// Stand-in for the Facebook SDK (an ad and analytics service).
package com.facebook.appevents;

public class AppEventsConstants {
    /**
     * Holds activated_app, where the Facebook SDK's constant is fb_mobile_activate_app.
     */
    public static final String EVENT_NAME_ACTIVATED_APP = "activated_app";
}
