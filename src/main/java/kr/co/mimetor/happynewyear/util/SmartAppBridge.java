/*
 * Its @JavascriptInterface methods are called from the page on a WebView background thread, so
 * openTabUrl moves its work to the UI thread. File choosing keeps rtnMethod here and registers
 * this bridge with the activity before launching the chooser with FILECHOOSER_RESULTCODE_01. The
 * activity later calls callBackFileChooser, which runs the page function through the fragment.
 * Scanning hands rtnMethod to the activity's markMethod instead.
 */
package kr.co.mimetor.happynewyear.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import kr.co.mimetor.happynewyear.core.activitiy.SmartAppActivity;
import kr.co.mimetor.happynewyear.core.fragment.WebViewFragment;

/**
 * Added to the web views as "SmartAppBridge"; each result goes back to the page's function rtnMethod.
 */
public class SmartAppBridge {

    private final SmartAppActivity activity;
    private final WebViewFragment fragment;
    /**
     * Only the file chooser uses it. A second openFileChooser before the result arrives replaces
     * the first function name.
     */
    private String rtnMethod;

    public SmartAppBridge(SmartAppActivity activity, WebViewFragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    @JavascriptInterface
    public void openFileChooser(String rtnMethod) {
        this.rtnMethod = rtnMethod;
        activity.setCallBackJSInterface(this);
        activity.startActivityForResult(WebViewFragment.fileChooser(), SmartAppActivity.FILECHOOSER_RESULTCODE_01);
    }

    @JavascriptInterface
    public void openScanner(String rtnMethod) {
        activity.markMethod(fragment, rtnMethod);
        activity.startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), SmartAppActivity.FLAG_ACTION_SCAN_INT);
    }

    @JavascriptInterface
    public void openTabUrl(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.openTabUrl(url);
            }
        });
    }

    public void callBackFileChooser(int requestCode, int resultCode, Intent data) {
        // A cancel, a missing intent or a missing URI returns without calling the page, so the
        // page function never runs on a cancel.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // ContentResolver.getType can return null, and the call then passes the text null as the
        // format.
        fragment.callScript(rtnMethod, uri.toString(), activity.getContentResolver().getType(uri));
    }
}
