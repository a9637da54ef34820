/*
 * Builds one SmartWebView when the view is created, gives it a page-finished hook, file-chooser
 * hooks and the JavaScript bridge, then loads the home page. setActivity must be called before
 * onCreateView, because the view's context, the hooks and the bridge all use that activity. A
 * chooser request leaves through the activity's startActivityForResult. callBackFileChooser brings
 * the result back and matches it by request code to the pending callback stored in uploadMessage
 * or filePathCallback.
 */
package kr.co.mimetor.happynewyear.core.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import kr.co.mimetor.happynewyear.R;
import kr.co.mimetor.happynewyear.core.activitiy.SmartAppActivity;
import kr.co.mimetor.happynewyear.core.view.SmartWebView;
import kr.co.mimetor.happynewyear.core.view.SmartWebViewClient;
import kr.co.mimetor.happynewyear.util.SmartAppBridge;

/**
 * The main web view: loads main_uri, hides the splash after the first page, and answers the page's file inputs.
 */
public class WebViewFragment extends Fragment {

    private SmartAppActivity activity;
    private SmartWebView webView;
    private SmartAppBridge callBackJSI;
    /**
     * Makes sure hideSplash1 runs only once, on the first finished page, and never on later
     * navigations or reloads.
     */
    private boolean firstPageFinished = false;
    /**
     * Pending callback from the older openFileChooser path; null when nothing is waiting.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Pending callback from onShowFileChooser; callBackFileChooser answers it and sets it back to
     * null.
     */
    private ValueCallback<Uri[]> filePathCallback;

    public void setActivity(SmartAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity must be the context: SmartWebViewClient casts view.getContext() to
        // SmartAppActivity when it handles tel: links.
        webView = new SmartWebView(activity, null);
        webView.setWebViewClient(new SmartWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!firstPageFinished) {
                    firstPageFinished = true;
                    activity.hideSplash1();
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Returning true tells the WebView the app owns the chooser, so the callback must
                // later receive exactly one value, which callBackFileChooser delivers, null on
                // cancel.
                filePathCallback = callback;
                activity.startActivityForResult(fileChooser(), SmartAppActivity.FILECHOOSER_RESULTCODE21);
                return true;
            }

            // Called instead of onShowFileChooser on Android 4.1 to 4.4.
            public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
                uploadMessage = callback;
                activity.startActivityForResult(fileChooser(), SmartAppActivity.FILECHOOSER_RESULTCODE14);
            }
        });
        // The bridge keeps this fragment so its results come back through callScript into this web
        // view.
        callBackJSI = new SmartAppBridge(activity, this);
        webView.addJavascriptInterface(callBackJSI, "SmartAppBridge");
        activity.registerForContextMenu(webView);
        // goHome ignores its View argument; webView only fills the parameter.
        goHome(webView);
        return webView;
    }

    public static Intent fileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        return Intent.createChooser(intent, "File Chooser");
    }

    public void callBackFileChooser(int requestCode, int resultCode, Intent data) {
        // A cancel or a missing intent gives null, which still goes to the waiting callback so the
        // page learns the chooser closed. For example, RESULT_CANCELED with
        // FILECHOOSER_RESULTCODE21 calls filePathCallback.onReceiveValue(null).
        Uri result = (data == null || resultCode != Activity.RESULT_OK) ? null : data.getData();
        if (requestCode == SmartAppActivity.FILECHOOSER_RESULTCODE14 && uploadMessage != null) {
            uploadMessage.onReceiveValue(result);
            // Clearing the callback means a repeated result for the same request code does
            // nothing.
            uploadMessage = null;
        } else if (requestCode == SmartAppActivity.FILECHOOSER_RESULTCODE21 && filePathCallback != null) {
            filePathCallback.onReceiveValue(result == null ? null : new Uri[]{result});
            filePathCallback = null;
        }
    }

    /** Runs method('result','format') in the page. */
    public void callScript(String method, String result, String format) {
        // For example, callScript("onScan", "8801234567893", "EAN_13") loads
        // javascript:onScan('8801234567893','EAN_13'), as DrawerBridgeTest expects.
        webView.loadUrl("javascript:" + method + "('" + result + "','" + format + "')");
    }

    public SmartAppBridge getCallBackJSI() {
        return callBackJSI;
    }

    public WebView getTopWebView() {
        return webView;
    }

    public String getCurrentUrl() {
        return webView.getUrl();
    }

    public String getCurrentTitle() {
        return webView.getTitle();
    }

    public void openUrl(String url) {
        webView.loadUrl(url);
    }

    public void goBack(View v) {
        if (webView.canGoBack()) webView.goBack();
    }

    public void goForward(View v) {
        if (webView.canGoForward()) webView.goForward();
    }

    public void goReload(View v) {
        webView.reload();
    }

    public void goHome(View v) {
        webView.loadUrl(getString(R.string.main_uri));
    }

    public void onBackPressed() {
        // Back first walks the page history; only when no page is left does the activity's
        // onWebBackListener decide what happens.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            activity.onWebBackListener();
        }
    }
}
