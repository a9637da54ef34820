/*
 * Uses reg_url's port for the push server and builds the launch or deep-link intent. It lets the
 * package manager pick the activity class, so the manifest's routing is exercised. After setup, it
 * fires the page-finished hook by hand and pumps the main looper for about four seconds so timers,
 * background threads and their posts can run. It then reads the latest dialog, both web views'
 * URLs, the splash state and the latest toast.
 */
package kr.co.mimetor.happynewyear;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import kr.co.mimetor.happynewyear.core.activitiy.SmartAppActivity;
import kr.co.mimetor.happynewyear.core.fragment.WebViewFragment;
import pushserver.PushServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: Robolectric hosts the app. It starts MainActivity as the launcher does, or with
 * -Duri=URI as a deep link, or with -Dextra=NAME=VALUE as an intent extra, with the push server replacement
 * running; plays the web engine's part when the main page has loaded, and prints what the screen then shows.
 * mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Duri=...] [-Dextra=...]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The port comes from reg_url, so the app's own registration requests reach the local
        // server.
        PushServer.start(Uri.parse(app.getString(R.string.reg_url)).getPort());
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String uri = System.getProperty("uri");
        String extra = System.getProperty("extra");
        if (uri != null) intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // The text is split at the first '=': -Dextra=option=1 gives the name "option" and the
        // value "1". Text without '=' makes substring throw.
        if (extra != null) intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
        String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        // setup() runs create, start, post-create, resume and visible, as a real launch would.
        SmartAppActivity activity = (SmartAppActivity) Robolectric
                .buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();

        WebViewFragment web = (WebViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.web);
        // Robolectric runs no page, so the client's onPageFinished is called by hand; this takes
        // the fragment's first-page path.
        shadowOf(web.getTopWebView()).getWebViewClient().onPageFinished(web.getTopWebView(), web.getCurrentUrl());
        // Forty rounds of 100 ms give about four seconds of real time, and each round runs
        // whatever was posted to the main thread.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("== " + name + " started with " + intent);
        // getLatestDialog is null when no dialog has been shown, hence the null check.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + ((TextView) dialog.findViewById(R.id.alertTitle)).getText()
                    + " / " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
            // Only visible buttons are printed, because an AlertDialog hides the buttons that were
            // never set.
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = dialog.getButton(which);
                if (button.getVisibility() == Button.VISIBLE) System.out.println("  [" + button.getText() + "]");
            }
        }
        System.out.println("Main web view: " + web.getCurrentUrl());
        System.out.println("Side web view: " + ((android.webkit.WebView) activity.findViewById(R.id.r_side_web)).getUrl());
        System.out.println("Splash: " + (activity.getSupportFragmentManager().findFragmentById(R.id.splash).isHidden() ? "hidden" : "shown"));
        System.out.println("Latest toast: " + ShadowToast.getTextOfLatestToast());
    }
}
