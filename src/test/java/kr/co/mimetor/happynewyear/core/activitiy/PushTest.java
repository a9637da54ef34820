/*
 * Checks the push side of the main activity against the local PushServer. It covers registration
 * and the stored id, app version and date; the consent dialogs and the send_block they post;
 * incoming push messages with their notification and badge; the push list button; and the
 * install-referrer coupon dialog. Registration results appear some time after a start, so tests
 * poll with waitUntil and then look up the matching form post in PushServer.posts. The server and
 * AdvertisingIdClient.limitAdTracking are static state shared by all tests, so a test that changes
 * either restores it in a finally block.
 */
package kr.co.mimetor.happynewyear.core.activitiy;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.ViewGroup;

import com.allenliu.badgeview.BadgeView;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import kr.co.mimetor.happynewyear.R;
import kr.co.mimetor.happynewyear.util.BaseUtils;
import pushserver.PushServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestSupport {

    /**
     * An empty string means no registration id is stored; tests wait for it to become non-empty or
     * to change.
     */
    private String regId() {
        return pref.getString(SmartAppActivity.PROPERTY_REG_ID, "");
    }

    private Map<String, String> post(String path, String key, String value) throws Exception {
        waitUntil(() -> find(path, key, value) != null);
        return find(path, key, value);
    }

    /**
     * Iterating a synchronized list needs the list's own lock, since the server's handler thread
     * may add posts meanwhile. Returns the first post whose path and field both match, else null.
     */
    private static Map<String, String> find(String path, String key, String value) {
        synchronized (PushServer.posts) {
            for (Map<String, String> post : PushServer.posts) {
                if (path.equals(post.get("path")) && value.equals(post.get(key))) return post;
            }
        }
        return null;
    }

    /**
     * Writes the three values the app keeps for a registration: the id, the app version it was
     * made under and its date.
     */
    private void storeRegistration(String id, int appVersion, String date) {
        pref.edit().putString(SmartAppActivity.PROPERTY_REG_ID, id).putInt("appVersion", appVersion)
                .putString("PROPERTY_PUSH_REG_DATE", date).commit();
    }

    @Test
    public void firstStartRegistersWithThePushServerAndStoresTheId() throws Exception {
        launch();
        // The registration id and the advertising id are both stored some time after the start, so
        // the test waits for both before reading the post.
        waitUntil(() -> !regId().isEmpty() && pref.contains("AD_ID"));
        // The registration post carries the stored id as push_token, the shop id, the stored
        // advertising id and send_status 1.
        Map<String, String> post = post("/push/reg", "push_token", regId());
        assertEquals(app.getString(R.string.shop_id), post.get("shop_id"));
        assertEquals(pref.getString("AD_ID", null), post.get("ad_id"));
        assertEquals("1", post.get("send_status"));
        // Version 1 is what later starts compare against: the tests below store 1 to keep an id
        // and 0 to force a new registration.
        assertEquals(1, pref.getInt("appVersion", 0));
        assertEquals(BaseUtils.getCurrentDate(), pref.getString("PROPERTY_PUSH_REG_DATE", null));
    }

    @Test
    public void storedIdIsReusedUntilTheAppVersionChanges() throws Exception {
        storeRegistration("stored-id", 1, BaseUtils.getCurrentDate());
        relaunch();
        // Waits long enough for a registration that must not happen; the stored id is still there
        // afterwards.
        waitFor(1500);
        assertEquals("stored-id", regId());

        // Version 0 differs from the stored 1, so this start registers again, posts the new id and
        // then shows the push consent dialog ("push notification service").
        storeRegistration("stored-id", 0, BaseUtils.getCurrentDate());
        relaunch();
        waitUntil(() -> !regId().equals("stored-id"));
        post("/push/reg", "push_token", regId());
        dialog("푸시알림 서비스");
    }

    @Test
    public void failedRegistrationLeavesTheIdClearedSoTheNextStartRegisters() throws Exception {
        // With the server stopped, the registration post fails. The start still records version 1
        // but leaves the id empty, and finally restarts the server for the tests after this one.
        PushServer.stop();
        try {
            storeRegistration("old-id", 0, "2018-01-01");
            relaunch();
            waitUntil(() -> pref.getInt("appVersion", 0) == 1);
            assertEquals("", regId());
        } finally {
            startServer();
        }
        // Because the id is empty, the next start registers again now that the server is back.
        relaunch();
        waitUntil(() -> !regId().isEmpty());
        post("/push/reg", "push_token", regId());
    }

    @Test
    public void adIdIsNotKeptWhenAdTrackingIsLimited() throws Exception {
        // Registration still happens with the flag on; only AD_ID is not stored. The extra half
        // second gives the advertising id step time to run after the id appears.
        AdvertisingIdClient.limitAdTracking = true;
        try {
            relaunch();
            waitUntil(() -> !regId().isEmpty());
            waitFor(500);
            assertFalse(pref.contains("AD_ID"));
        } finally {
            AdvertisingIdClient.limitAdTracking = false;
        }
    }

    /** Answers the consent dialogs of a first start and gives the send_block that reached the server. */
    private String consent(int... buttons) throws Exception {
        // Clearing preferences and the recorded posts makes each call a first start and keeps an
        // earlier round's post from being found.
        pref.edit().clear().commit();
        PushServer.posts.clear();
        launch();
        waitUntil(() -> pref.contains("AD_ID"));
        // The ad push dialog ("promotional push notification service") only appears after the
        // first one is accepted, so buttons[1] is given only then.
        press(dialog("푸시알림 서비스"), buttons[0]);
        if (buttons.length > 1) press(dialog("광고성 푸시알림 서비스"), buttons[1]);
        // The answers reach the server as a /push/update post, found by this start's advertising
        // id.
        return post("/push/update", "ad_id", pref.getString("AD_ID", "")).get("send_block");
    }

    @Test
    public void consentAnswersPostTheirSendBlockAndAreAskedOnce() throws Exception {
        // send_block is 0 only when both dialogs are accepted; refusing the first, or accepting it
        // and refusing the ads, both post 1.
        assertEquals("1", consent(AlertDialog.BUTTON_NEGATIVE));
        assertEquals("0", consent(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_POSITIVE));
        assertEquals("1", consent(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE));
        // Once answered, PUSH_AGREE_ALERT is stored and a further start shows no new dialog, so
        // the latest dialog is still the answered one.
        assertTrue(pref.getBoolean(SmartAppActivity.PUSH_AGREE_ALERT, false));
        AlertDialog answered = (AlertDialog) ShadowDialog.getLatestDialog();
        launch();
        assertSame(answered, ShadowDialog.getLatestDialog());
    }

    private void pushMessage(String link) {
        // A GCM receive broadcast aimed at the app's own package; running the main looper
        // afterwards lets the receiver handle it before the checks.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("title", "새해 특가").putExtra("message", "오늘만 할인");
        if (link != null) message.putExtra("link", link);
        app.sendBroadcast(message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean badgeShown() {
        // The badge stub's bind wraps the button in a FrameLayout and adds itself after it, so a
        // badge shows up as the last child of the button's parent.
        ViewGroup box = (ViewGroup) activity.findViewById(R.id.btn_push_list).getParent();
        return box.getChildAt(box.getChildCount() - 1) instanceof BadgeView;
    }

    @Test
    public void pushMessageIsNotifiedCountedAndItsTapOpensTheLink() throws Exception {
        pref.edit().putBoolean(SmartAppActivity.BASE_PUSH_AGREE_ALERT, true).commit();
        pushMessage("http://localhost:18765/sale");
        // One message raises BADGE_CNT to 1 and posts notification 1 with the message as its text,
        // and the last broadcast carries badge_count 1.
        assertEquals(1, pref.getInt("BADGE_CNT", 0));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("오늘만 할인", shadowOf(notifications).getNotification(1).extras.getString("android.text"));
        Intent badge = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(1, badge.getIntExtra("badge_count", 0));

        // Sending the notification's content intent starts the activity; starting that intent
        // shows the badge and opens the message's link.
        shadowOf(notifications).getNotification(1).contentIntent.send();
        start(shadowOf(app).getNextStartedActivity());
        assertTrue(badgeShown());
        awaitMainUrl("http://localhost:18765/sale");

        // Notification ids go up with each message, so the second one is 2. Without a link, its
        // intent carries option "1", the push list request.
        pushMessage(null);
        shadowOf(notifications).getNotification(2).contentIntent.send();
        assertEquals("1", shadowOf(app).getNextStartedActivity().getStringExtra("option"));
    }

    @Test
    public void pushListClearsNotificationsAndBadgeAndRegistersAgainAfterAWeek() throws Exception {
        storeRegistration("stored-id", 1, BaseUtils.getCurrentDate());
        pushMessage(null);
        pushMessage(null);
        // Two received messages give a badge on the next start.
        relaunch();
        assertTrue(badgeShown());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // The push list button cancels every notification, resets BADGE_CNT to 0, removes the
        // badge and opens push_url followed by shop_id. The registration date is today, so the
        // stored id stays.
        activity.findViewById(R.id.btn_push_list).performClick();
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertEquals(0, pref.getInt("BADGE_CNT", -1));
        assertFalse(badgeShown());
        assertEquals(app.getString(R.string.push_url) + app.getString(R.string.shop_id), mainUrl());
        waitFor(1000);
        assertEquals("stored-id", regId());

        // A date seven days back, in the stored yyyy-MM-dd form, makes the next push list click
        // register again, so the id changes.
        String weekAgo = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() - 7 * DateUtils.DAY_IN_MILLIS));
        pref.edit().putString("PROPERTY_PUSH_REG_DATE", weekAgo).commit();
        activity.findViewById(R.id.btn_push_list).performClick();
        waitUntil(() -> !regId().equals("stored-id"));
    }

    @Test
    public void installReferrerLeadsToTheCouponDialog() throws Exception {
        pref.edit().putBoolean(SmartAppActivity.BASE_PUSH_AGREE_ALERT, true).commit();
        // The referrer broadcast stores its text under REFERRER and starts an activity with the
        // install-referrer action; the test then starts that intent three times.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=newyear"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("utm_source=newyear", pref.getString("REFERRER", null));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("uneedcomms.intent.action.INSTALL_REFERRER", opened.getAction());

        start(opened);
        // Negative stores INSTALL_STATE true and neutral stores false. Positive also clears it,
        // checked starting from true, and opens main_uri with the referrer appended after "?".
        press(dialog("앱 설치 쿠폰 이벤트"), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(pref.getBoolean("INSTALL_STATE", false));
        start(opened);
        press(dialog("앱 설치 쿠폰 이벤트"), AlertDialog.BUTTON_NEUTRAL);
        assertFalse(pref.getBoolean("INSTALL_STATE", true));

        pref.edit().putBoolean("INSTALL_STATE", true).commit();
        start(opened);
        press(dialog("앱 설치 쿠폰 이벤트"), AlertDialog.BUTTON_POSITIVE);
        assertFalse(pref.getBoolean("INSTALL_STATE", true));
        assertEquals(app.getString(R.string.main_uri) + "?utm_source=newyear", mainUrl());
    }
}
