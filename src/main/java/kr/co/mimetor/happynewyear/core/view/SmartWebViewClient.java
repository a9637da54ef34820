/*
 * Decides each navigation by URL scheme: http and https stay in the WebView, tel: waits for the
 * call permission and then dials, and every other scheme is handed to an outside app through
 * ACTION_VIEW.
 */
package kr.co.mimetor.happynewyear.core.view;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kr.co.mimetor.happynewyear.core.activitiy.SmartAppActivity;

public class SmartWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, final String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return false;
        }
        if (url.startsWith("tel:")) {
            // The cast requires the WebView's context to be a SmartAppActivity, which
            // WebViewFragment ensures.
            final SmartAppActivity activity = (SmartAppActivity) view.getContext();
            // The listener is set before checkPermission so it is in place whenever the activity
            // reports the permission granted.
            activity.setAgreePermissionListener(new SmartAppActivity.AgreePermissionListener() {
                @Override
                public void agreePermission() {
                    activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(url)));
                }
            });
            activity.checkPermission("CALL");
            return true;
        }
        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
    }
}
