/*
 * Base class for the Robolectric tests. The @Before step starts the push server and opens the
 * shop_id preferences. A test then calls launch, relaunch or start, which fill controller and
 * activity; the web view, click and dialog helpers need those, so they work only after a start.
 * waitFor and waitUntil advance real time and the main looper together, so results from background
 * threads and timers become visible.
 */
package kr.co.mimetor.happynewyear.core.activitiy;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import kr.co.mimetor.happynewyear.R;
import pushserver.PushServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as the system does, with the push server replacement running. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected SharedPreferences pref;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        PushServer.start(Uri.parse(app.getString(R.string.reg_url)).getPort());
        // The same name and mode as the receivers and the activity use, so tests can seed and read
        // the same values.
        pref = app.getSharedPreferences(app.getString(R.string.shop_id), Context.MODE_MULTI_PROCESS);
    }

    /** Starts MainActivity with an intent that the manifest routes to it. */
    protected MainActivity start(Intent intent) {
        // Resolving through the package manager fails the test if the manifest stops routing this
        // intent to MainActivity.
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    protected MainActivity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Launches after the first start: no consent dialog. */
    protected MainActivity relaunch() {
        // commit() writes synchronously, so the flag is already stored when the activity's
        // onCreate reads it.
        pref.edit().putBoolean(SmartAppActivity.BASE_PUSH_AGREE_ALERT, true).commit();
        return launch();
    }

    /** Lets timers and background threads run, and the main thread run what they post. */
    protected static void waitFor(long millis) throws InterruptedException {
        // For example, waitFor(100) sleeps about five times for 20 ms and idles after each. The
        // final idle runs anything posted during the last sleep.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds of 20 ms, about ten seconds. The closing assertTrue turns a timeout
        // into a test failure.
        for (int i = 0; i < 500 && !condition.call(); i++) waitFor(20);
        assertTrue(condition.call());
    }

    protected WebView mainWebView() {
        return activity.webViewFragment.getTopWebView();
    }

    protected String mainUrl() {
        // getLastLoadedUrl records every loadUrl, including javascript: URLs from callScript, so a
        // page-function call shows up here.
        return shadowOf(mainWebView()).getLastLoadedUrl();
    }

    protected void firstPageFinished() throws Exception {
        // With no real page in Robolectric, the client hook is fired by hand, and the wait ends
        // once the splash fragment is hidden.
        shadowOf(mainWebView()).getWebViewClient().onPageFinished(mainWebView(), mainUrl());
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.splash).isHidden());
    }

    protected void awaitMainUrl(String url) throws Exception {
        waitUntil(() -> url.equals(mainUrl()));
    }

    protected void click(String text) {
        ArrayList<View> views = new ArrayList<>();
        // The first view whose text matches is clicked. No match makes views.get(0) throw, which
        // fails the test.
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        assertTrue(views.get(0).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static AlertDialog dialog(String title) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Reads the title from the alertTitle view of the support AlertDialog.
        assertEquals(title, ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        return dialog;
    }

    protected static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling after the click runs the listener's posted work, such as a dismiss.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
