package kr.co.mimetor.happynewyear.core.activitiy;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import kr.co.mimetor.happynewyear.R;
import kr.co.mimetor.happynewyear.util.SmartAppBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app past the consent dialog, then drives the side drawer and the JavaScript bridge.
 * Bridge methods are called directly on the objects the web views registered as "SmartAppBridge".
 * Results come back through shadowOf(activity).receiveResult, which delivers onActivityResult as
 * the system would. Each result test checks that a cancel leaves the main web view's last URL at
 * main_uri and that an OK result loads the page-function call.
 */
public class DrawerBridgeTest extends AppTestSupport {

    /** Plays the renderer: each frame lets the drawer's slide animation go on. */
    private static void settle(DrawerLayout layout) {
        // Sixty frames of 16 ms give about one second of looper time. computeScroll moves the
        // drawer's settle animation one step per frame.
        for (int frame = 0; frame < 60; frame++) {
            layout.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void drawerOpensFullWidthOverABlurredPageAndClosesOnBack() {
        relaunch();
        DrawerLayout layout = activity.findViewById(R.id.drawer_layout);
        View drawer = activity.findViewById(R.id.drawer);
        ImageView blur = activity.findViewById(R.id.blur_image);
        // Opens the drawer through the view that shows this label.
        click("메뉴");
        settle(layout);
        assertTrue(layout.isDrawerOpen(drawer));
        // Equal widths show that FullDrawerLayout gave the drawer the full width rather than
        // leaving a margin.
        assertEquals(layout.getWidth(), drawer.getWidth());
        assertEquals(View.VISIBLE, blur.getVisibility());
        assertNotNull(((BitmapDrawable) blur.getDrawable()).getBitmap());

        activity.onBackPressed();
        settle(layout);
        assertFalse(layout.isDrawerOpen(drawer));
        assertEquals(View.GONE, blur.getVisibility());
        // After closing, the image is hidden and its drawable holds no bitmap.
        assertNull(((BitmapDrawable) blur.getDrawable()).getBitmap());

        click("메뉴");
        settle(layout);
        click("닫기");
        settle(layout);
        assertFalse(layout.isDrawerOpen(drawer));
    }

    @Test
    public void sideBridgeOpensTabUrlInTheSideWebView() {
        relaunch();
        WebView side = activity.findViewById(R.id.r_side_web);
        ((SmartAppBridge) shadowOf(side).getJavascriptInterface("SmartAppBridge")).openTabUrl("http://localhost:18765/category/2");
        // Checking right after the call works because runOnUiThread runs the Runnable at once when
        // it is already on the UI thread, which the Robolectric test thread is.
        assertEquals("http://localhost:18765/category/2", shadowOf(side).getLastLoadedUrl());
    }

    @Test
    public void scanResultReachesThePageFunctionAndACancelCallsNothing() {
        relaunch();
        SmartAppBridge bridge = (SmartAppBridge) shadowOf(mainWebView()).getJavascriptInterface("SmartAppBridge");
        bridge.openScanner("onScan");
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        // The last loaded URL is still main_uri, so a cancel ran no script.
        assertEquals(app.getString(R.string.main_uri), mainUrl());

        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "8801234567893").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        // The scanner's SCAN_RESULT and SCAN_RESULT_FORMAT extras arrive in this order as the two
        // arguments of the page function.
        assertEquals("javascript:onScan('8801234567893','EAN_13')", mainUrl());
    }

    @Test
    public void chosenFileReachesThePageFunctionAndACancelCallsNothing() {
        relaunch();
        WebView side = activity.findViewById(R.id.r_side_web);
        ((SmartAppBridge) shadowOf(side).getJavascriptInterface("SmartAppBridge")).openFileChooser("onFile");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SmartAppActivity.FILECHOOSER_RESULTCODE_01, chooser.requestCode);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.main_uri), mainUrl());

        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.png")));
        // Only the start is checked, because the format argument depends on what the content
        // resolver reports for this URI.
        assertTrue(mainUrl().startsWith("javascript:onFile('file:///sdcard/a.png',"));
    }
}
