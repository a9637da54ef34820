/*
 * A WebView that turns on JavaScript and DOM storage when it is built, so every instance can run
 * pages that use the bridge and local storage.
 */
package kr.co.mimetor.happynewyear.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class SmartWebView extends WebView {

    public SmartWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }
}
