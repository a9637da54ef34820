/*
 * Exercises the main activity's web view shell under Robolectric. It checks that the main and side
 * web views get their configured addresses, that the toolbar buttons and the back key steer the
 * main page, and that incoming intents choose which page opens. It also covers long presses, the
 * file chooser and tel: links, which go through their menus and permission requests. Every test
 * starts the activity with launch() or relaunch() from the shared support class, acts on shadows
 * of the activity, web view and application, then reads back loaded URLs, started intents, toasts,
 * broadcasts and dialogs. Toasts and started intents are read as the latest or next one, so each
 * check follows directly after the action that causes it.
 */
package kr.co.mimetor.happynewyear.core.activitiy;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

import kr.co.mimetor.happynewyear.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainWebViewTest extends AppTestSupport {

    @Test
    public void startLoadsBothWebViewsAndHidesSplashAfterFirstPage() throws Exception {
        launch();
        assertEquals(app.getString(R.string.main_uri), mainUrl());
        assertTrue(mainWebView().getSettings().getJavaScriptEnabled());
        assertTrue(mainWebView().getSettings().getDomStorageEnabled());
        // The side web view's address is side_url followed directly by shop_id, with nothing added
        // between them.
        WebView side = activity.findViewById(R.id.r_side_web);
        assertEquals(app.getString(R.string.side_url) + app.getString(R.string.shop_id), shadowOf(side).getLastLoadedUrl());
        // Before any page has finished, the splash fragment is still shown.
        assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.splash).isHidden());

        // Only once the first page reports finished does the loading indicator go to GONE.
        firstPageFinished();
        assertEquals(View.GONE, activity.findViewById(R.id.avloadingIndicatorView).getVisibility());
    }

    @Test
    public void toolbarButtonsDriveTheMainWebView() throws Exception {
        relaunch();
        ShadowWebView web = shadowOf(mainWebView());
        // Two history entries give the back and forward buttons somewhere to go, so each is
        // expected to reach the web view exactly once.
        web.pushEntryToHistory(app.getString(R.string.main_uri));
        web.pushEntryToHistory("http://localhost:18765/item");
        click("뒤로");
        assertEquals(1, web.getGoBackInvocations());
        click("앞으로");
        assertEquals(1, web.getGoForwardInvocations());

        // A file put in the cache directory must be gone after the refresh button, so refresh
        // empties the cache as well as reloading the page.
        File cached = new File(activity.getCacheDir(), "page.tmp");
        assertTrue(cached.createNewFile());
        click("새로고침");
        assertFalse(cached.exists());
        assertEquals(1, web.getReloadInvocations());

        // Moving to another page first shows that the home button loads main_uri again rather than
        // leaving the current page.
        activity.webViewFragment.openUrl("http://localhost:18765/item");
        click("홈");
        assertEquals(app.getString(R.string.main_uri), mainUrl());

        // Share wraps an ACTION_SEND intent in a chooser, and its text is the current address:
        // here main_uri, because home was pressed just before.
        click("공유");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.main_uri), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backKeyGoesBackInThePageElseFinishesOnASecondPress() throws Exception {
        relaunch();
        // With no page history, the first back press only shows the exit toast ("press back once
        // more to exit") and leaves the activity running; the second press finishes it.
        activity.onBackPressed();
        assertEquals("'뒤로' 버튼을 한번 더 누르시면 종료됩니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        relaunch();
        firstPageFinished();
        // When the page can go back, the key calls goBack instead of counting toward exit.
        shadowOf(mainWebView()).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(mainWebView()).getGoBackInvocations());
        shadowOf(mainWebView()).setCanGoBack(false);
        // The goBack press does not count: once the page has no history, exit again takes two
        // presses.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void intentsOpenTheirPagesAtStartAndOnARunningApp() throws Exception {
        pref.edit().putBoolean(SmartAppActivity.BASE_PUSH_AGREE_ALERT, true).commit();
        // A VIEW intent that starts the activity opens its https address unchanged.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost:18765/deal?id=3")));
        awaitMainUrl("https://localhost:18765/deal?id=3");

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("happynewyear://?URL=http%3A%2F%2Flocalhost%3A18765%2Fa%3Fb%3D1")));
        awaitMainUrl("http://localhost:18765/a?b=1");

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("happynewyear://localhost/event?no=5")));
        awaitMainUrl("http://localhost/event?no=5");

        // An activity intent with a link extra opens that address.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("link", "http://localhost:18765/notice"));
        awaitMainUrl("http://localhost:18765/notice");

        // An option extra of "1", with no link, opens the push list page: push_url followed by
        // shop_id.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("option", "1"));
        awaitMainUrl(app.getString(R.string.push_url) + app.getString(R.string.shop_id));
    }

    @Test
    public void homeScreenShortcutIsAddedOnceOnFirstStart() {
        launch();
        // The second start must not send the broadcast again, so across both starts the
        // INSTALL_SHORTCUT count has to be exactly one, named with app_name.
        relaunch();
        int shortcuts = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) {
                assertEquals(app.getString(R.string.app_name), sent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
                shortcuts++;
            }
        }
        assertEquals(1, shortcuts);
    }

    @Test
    public void longPressDownloadsAnImageOnceAllowedAndCopiesALink() {
        relaunch();
        // Item id 1 of the image menu triggers the download. Without the storage permission it
        // shows the permission request dialog and queues nothing with DownloadManager.
        longPress(WebView.HitTestResult.IMAGE_TYPE, "http://localhost:18765/img/cake.jpg").performIdentifierAction(1, 0);
        dialog("권한요청");
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(downloads).getRequestCount());

        // After WRITE_EXTERNAL_STORAGE is granted, the same action queues one request. Its
        // destination ends in Pictures/HappyNewYear/ plus the last segment of the image address,
        // here cake.jpg.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        longPress(WebView.HitTestResult.IMAGE_TYPE, "http://localhost:18765/img/cake.jpg").performIdentifierAction(1, 0);
        assertEquals("Image Downloaded", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertTrue(new File(shadowOf(shadowOf(downloads).getRequest(0)).getDestination().getPath()).getPath()
                .endsWith("Pictures/HappyNewYear/cake.jpg"));

        // An address that cannot be downloaded gives the Fail Download toast instead.
        longPress(WebView.HitTestResult.IMAGE_TYPE, "not a url").performIdentifierAction(1, 0);
        assertEquals("Fail Download", ShadowToast.getTextOfLatestToast());

        // A link long press copies at once, with no menu item picked: the clipboard gets the
        // address and the toast shows COPY followed by it.
        longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://localhost:18765/item/9");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://localhost:18765/item/9", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("COPY http://localhost:18765/item/9", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Sets the hit test result the app reads, then lets createContextMenu run the web view's
     * context-menu callbacks into a fresh builder, so the caller can trigger the items they added
     * by id.
     */
    private ContextMenuBuilder longPress(int type, String extra) {
        shadowOf(mainWebView()).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        mainWebView().createContextMenu(menu);
        return menu;
    }

    @Test
    public void fileInputGetsTheChosenFileOrNullOnCancel() throws Exception {
        relaunch();
        // A one-slot array lets the anonymous callback hand its value back, since it can only
        // capture effectively final locals.
        final Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                chosen[0] = value;
            }
        };
        Uri photo = Uri.parse("content://media/external/images/1");
        // Runs twice: first with a result intent carrying a photo, then with null and a cancel
        // code.
        for (Intent result : new Intent[]{new Intent().setData(photo), null}) {
            // Resetting to an empty array each round means the null check only passes if the
            // callback was really called with null.
            chosen[0] = new Uri[0];
            shadowOf(mainWebView()).getWebChromeClient().onShowFileChooser(mainWebView(), callback, null);
            ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(SmartAppActivity.FILECHOOSER_RESULTCODE21, chooser.requestCode);
            // -1 is Activity.RESULT_OK and 0 is RESULT_CANCELED; a picked file reaches the
            // callback as a one-element array.
            shadowOf(activity).receiveResult(chooser.intent, result == null ? 0 : -1, result);
            if (result == null) assertNull(chosen[0]);
            else assertArrayEquals(new Uri[]{photo}, chosen[0]);
        }
    }

    @Test
    public void telLinkAsksForThePhonePermissionAndCallsOnceGranted() {
        relaunch();
        WebView web = mainWebView();
        // Ordinary https pages stay in the web view (false), while a market: link is handed to
        // another app through an ACTION_VIEW intent (true).
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://localhost:18765/"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=x"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        // A tel: link is taken by the app, which first asks for the phone permission through the
        // dialog; its positive button sends the system request with PERMISSION_CODE_CALL.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:0212345678"));
        press(dialog("권한요청"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(SmartAppActivity.PERMISSION_CODE_CALL, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Clearing the started activities makes the null check below see only what the refused
        // result starts.
        shadowOf(activity).clearNextStartedActivities();
        String[] call = {Manifest.permission.CALL_PHONE};
        // Grant results use -1 for PackageManager.PERMISSION_DENIED and 0 for PERMISSION_GRANTED.
        // A refusal shows the phone permission toast and places no call.
        activity.onRequestPermissionsResult(SmartAppActivity.PERMISSION_CODE_CALL, call, new int[]{-1});
        assertEquals("전화 권한을 동의하셔야 이용 할 수 있습니다.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once granted, the app calls the number of the tel: link it kept from before the dialog,
        // here tel:0212345678, with ACTION_CALL.
        activity.onRequestPermissionsResult(SmartAppActivity.PERMISSION_CODE_CALL, call, new int[]{0});
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:0212345678", dial.getDataString());
    }

    @Test
    public void refusedPermissionsAreToldInAToast() {
        relaunch();
        // ADDRESS sends the system request at once, with no dialog first. A refusal of any one of
        // its two permissions is enough for the address book toast.
        activity.checkPermission("ADDRESS");
        assertEquals(SmartAppActivity.PERMISSION_CODE_ADDRESS, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(SmartAppActivity.PERMISSION_CODE_ADDRESS,
                new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS}, new int[]{0, -1});
        assertEquals("주소록권한을 동의하셔야 이용 할 수 있습니다.", ShadowToast.getTextOfLatestToast());

        // IMAGE_UPLOAD shows the dialog first. Its negative button only gives the cancelled toast,
        // and a later refused CAMERA result gives the upload permission toast.
        activity.checkPermission("IMAGE_UPLOAD");
        press(dialog("권한요청"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("취소하셨습니다.", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(SmartAppActivity.PERMISSION_IMAGE_UPLOAD,
                new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertEquals("업로드관련 권한들을 동의하셔야 이용 할 수 있습니다.", ShadowToast.getTextOfLatestToast());
    }
}
