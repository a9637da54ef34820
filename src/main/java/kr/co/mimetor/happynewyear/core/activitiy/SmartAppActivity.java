/*
 * Hosts a web-based shop app: a main WebViewFragment that starts behind a splash fragment, and a
 * right-side drawer WebView whose page can drive the main page through a SmartAppBridge. onCreate
 * sets up the layout, the blurred drawer and side page, GCM registration, the cached advertising
 * id and the first-run dialogs. It then calls setFragments and a delayed processIntent, which
 * route push extras, deep links and referrer intents into the main web view. One SharedPreferences
 * file, named after the shop_id resource, holds the shared state: advertising id, GCM token with
 * its app version, badge count, push-consent flags, install-referrer state and the shortcut flag.
 * Back presses go to the drawer first, then the web fragment, then a double-press exit check.
 */
package kr.co.mimetor.happynewyear.core.activitiy;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.allenliu.badgeview.BadgeFactory;
import com.allenliu.badgeview.BadgeView;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.mimetor.happynewyear.R;
import kr.co.mimetor.happynewyear.core.fragment.SplashFragment;
import kr.co.mimetor.happynewyear.core.fragment.WebViewFragment;
import kr.co.mimetor.happynewyear.core.view.BlurView;
import kr.co.mimetor.happynewyear.core.view.FullDrawerLayout;
import kr.co.mimetor.happynewyear.core.view.SmartWebViewClient;
import kr.co.mimetor.happynewyear.util.BaseUtils;
import kr.co.mimetor.happynewyear.util.CallBackInterface;
import kr.co.mimetor.happynewyear.util.RestTask;
import kr.co.mimetor.happynewyear.util.SmartAppBridge;
import kr.co.mimetor.happynewyear.util.SmartDebugger;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartAppActivity extends AppCompatActivity {

    /**
     * Log tag used by most Log calls in this class.
     */
    public static final String tagName = "SMART_APP";
    /**
     * Request code handed to the Play services error dialog; onActivityResult has no branch for
     * it.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Preference key for the GCM token. An empty value means no token is stored yet or the last
     * backend call failed, and getRegistrationId treats that as "register again".
     */
    public static final String PROPERTY_REG_ID = "registration_id_ver_1";
    /**
     * Preference key for the versionCode saved with the token; a mismatch with the running version
     * makes the stored token count as absent.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Created in onCreate only when checkPlayServices succeeds; registerInBackground creates it
     * lazily if it is still null.
     */
    GoogleCloudMessaging gcm;
    /**
     * Current token. It is empty when getRegistrationId found nothing usable, and the background
     * registration task overwrites it.
     */
    String regid;
    /**
     * Set to this as the first step of onCreate; the code that runs later reads it from callbacks
     * and background threads.
     */
    Context mContext;
    /**
     * Request codes checked in onRequestPermissionsResult. PERMISSION_IMAGE_DOWNLOAD has no case
     * there, so its only effect is the retry toast in permissionCommentDialog.
     */
    public static final int PERMISSION_CODE_ADDRESS = 1212;
    public static final int PERMISSION_CODE_CALL = 1213;
    public static final int PERMISSION_IMAGE_UPLOAD = 1214;
    public static final int PERMISSION_IMAGE_DOWNLOAD = 1215;

    /**
     * Created once in setFragments and then used for almost all navigation, so most methods assume
     * setFragments has already run.
     */
    WebViewFragment webViewFragment = null;
    /**
     * Fragment that currently owns the back key. It is the splash until hideSplash2 switches it,
     * and onBackPressed compares it by identity.
     */
    Fragment contentMain = null;

    private SplashFragment splashFragment = null;

    /**
     * Request codes 1 and 2 are forwarded to webViewFragment.callBackFileChooser; 101 is forwarded
     * to the SmartAppBridge stored in callBackJSI.
     */
    public static final int FILECHOOSER_RESULTCODE14 = 1;
    public static final int FILECHOOSER_RESULTCODE21 = 2;
    public static final int FILECHOOSER_RESULTCODE_01 = 101;

    private FullDrawerLayout drawerLayout;
    private DrawerLayout.DrawerListener mainDrawerListener;
    private WebView rightWebView;
    private View drawerView;
    private ImageView mBlurImage;
    /**
     * Blurred snapshot of the main content. It is computed once per drawer opening and then
     * rescaled on each slide step.
     */
    private Bitmap blurred;
    /**
     * Request code for the scan activity. The scan result goes to the fragment and script function
     * recorded by markMethod.
     */
    public static int FLAG_ACTION_SCAN_INT = 801;
    /**
     * Reassigned in several methods, but always to the same shop_id-named file, so every reader
     * sees one store.
     */
    private SharedPreferences pref = null;
    /**
     * Set to true once the user answers the first push dialog. getRegistrationId resets it to
     * false when the app version changes, so the dialog appears again after an update.
     */
    public static final String BASE_PUSH_AGREE_ALERT = "BASE_PUSH_AGREE_ALERT";
    public static final String PUSH_AGREE_ALERT = "PUSH_AGREE_ALERT";
    public static final String PUSH_SAVE_DATE = "PUSH_SAVE_DATE";
    /**
     * Last install-coupon dialog, kept so that a new one can cancel it first.
     */
    private AlertDialog dialog = null;
    /**
     * Makes installCupone show at most once per activity instance, even though both onCreate and
     * processIntent can call it.
     */
    private Boolean flagEvtLoaded = false;
    /**
     * Becomes true when splash hiding starts or a new intent arrives; processIntent then runs its
     * work without the 3-second delay.
     */
    boolean flagHideSplash = false;

    /**
     * Time of the last back press that showed the exit toast. Because it starts at 0, the first
     * press always shows the toast, since the gap is far above 5000 ms.
     */
    long lastPress = 0;
    private ImageButton btnPushList = null;
    private BadgeView pushBadge = null;

    /**
     * Bridge that receives file-chooser results for code 101. It is set by setCallBackJSInterface
     * or fetched from webViewFragment on demand.
     */
    SmartAppBridge callBackJSI;
    /**
     * markMethod records the target fragment and the script function name here before a scan. Only
     * the most recent pair receives the next scan result.
     */
    WebViewFragment cameraRecieverFragment = null;
    String rtnMethod = null;

    /**
     * Makes a blocking Play services call, so onCreate runs it inside an AsyncTask. The id is
     * cached under AD_ID only when limit-ad-tracking is off; otherwise AD_ID keeps its old value
     * or stays empty, and pushStatusUpdate then sends nothing. Every exception is swallowed.
     */
    public void getIdThread () {
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
            String id = adInfo.getId();
            final boolean isLAT = adInfo.isLimitAdTrackingEnabled();
            if (!isLAT) {
                SharedPreferences.Editor ed = pref.edit();
                ed.putString("AD_ID", id);
                ed.commit();
            }
        }catch (Exception e){
            // 구글 플레이 서비스가 설치되어있지 않은 경우
        }
    }


    /**
     * Builds the long-press menu from the hit-test result of the fragment's top web view. An image
     * offers a download item, while a plain link is copied to the clipboard while the menu is
     * being built, without any item being chosen.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
        super.onCreateContextMenu(menu, v, menuInfo);
        final WebView.HitTestResult webViewHitTestResult = webViewFragment.getTopWebView().getHitTestResult();

        // SRC_IMAGE_ANCHOR_TYPE is an image inside a link; both image cases lead to the download
        // path.
        if (webViewHitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                webViewHitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE){
            menu.setHeaderTitle("다운로드 이미지");
            menu.setHeaderIcon(R.drawable.ic_download);

            menu.add(0, 1, 0, "다운로드 받기").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    String DownloadImageURL = webViewHitTestResult.getExtra();

                    if(URLUtil.isValidUrl(DownloadImageURL)){
                        // From Android M on, a missing write permission opens the explanation
                        // dialog and the download is dropped; the user has to long-press again
                        // after granting, which the dialog's toast asks for.
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                             if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                 checkPermission("IMAGE_DOWNLOAD");
                                 return false;
                             }
                        }
                        try{
                            // The file name is everything after the last slash, query string
                            // included: "a/b/photo.png?x=1" gives "photo.png?x=1".
                            String fileName = DownloadImageURL.substring( DownloadImageURL.lastIndexOf("/") + 1 );
                            File Dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() +"/"+ getApplicationName(mContext) +"/" );
                            // mkdir creates only the last directory level; the Pictures directory
                            // itself must already exist.
                            if(!Dir.exists()) Dir.mkdir();
                            DownloadManager downloadManager = (DownloadManager)mContext.getSystemService(DOWNLOAD_SERVICE);
                            Uri uri = Uri.parse(DownloadImageURL);
                            DownloadManager.Request request = new DownloadManager.Request(uri);
                            // Allows mobile or Wi-Fi but not roaming, declares the MIME type as
                            // image/jpeg whatever the file is, shows a notification when the
                            // download finishes, and saves to Pictures/<app name>/<fileName>.
                            request.setAllowedNetworkTypes( DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI )
                                    .setAllowedOverRoaming(false)
                                    .setTitle( fileName ).setMimeType("image/jpeg")
                                    .setNotificationVisibility( DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED )
                                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, File.separator + getApplicationName(mContext) + File.separator + fileName );
                            downloadManager.enqueue(request);
                            // The toast appears once the request is queued; DownloadManager
                            // carries on with the transfer in the background.
                            Toast.makeText(SmartAppActivity.this, "Image Downloaded", Toast.LENGTH_LONG).show();
                        }catch(Exception e){
                            Toast.makeText(SmartAppActivity.this, "Fail Download", Toast.LENGTH_LONG).show();
                        }
                    }else{
                        Toast.makeText(SmartAppActivity.this, "Fail Download", Toast.LENGTH_LONG).show();
                    }
                    // Returning false leaves the click unconsumed, so normal menu-item handling
                    // still goes ahead.
                    return false;
                }
            });
        }
        if(webViewHitTestResult.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
            try {
                String url = webViewHitTestResult.getExtra();
                // Before Honeycomb (API 11) only the text-only android.text ClipboardManager
                // exists; later versions use ClipData with the content ClipboardManager.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
                    ClipboardManager cMan =   (android.text.ClipboardManager)
                            getSystemService(CLIPBOARD_SERVICE);
                    cMan.setText(url);
                }else{
                    android.content.ClipboardManager cMan =   (android.content.ClipboardManager)
                            getSystemService(CLIPBOARD_SERVICE);
                    ClipData copiedData =
                            ClipData.newPlainText("Copied Text",url);
                    cMan.setPrimaryClip(copiedData);
                }
                // A failure anywhere in the copy is swallowed, so nothing is shown.
                Toast.makeText(this,"COPY " + url , Toast.LENGTH_LONG).show();
            }catch (Exception e){
            }
        }
    }



    /**
     * Both branches do the same thing: show a toast and request write access with code 110.
     * onRequestPermissionsResult has no case for 110, so the result only reaches super.
     */
    private void storagePermissionCheck(){
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // 유저가 거부한경우에 진입한다.( 이번에는 단순히 toast 메시지를 띄우겠다. )
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(mContext, "Permission is required to download.", Toast.LENGTH_LONG).show();
                // 권한을 요청한다.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 110);
            }
            // 처음으로 시도하는 경우 ( 유저에게 물어보는 dialog 를 출력한다. )
            else {
                Toast.makeText(mContext, "Permission is required to download.", Toast.LENGTH_LONG).show();
                // { } 안의 권한을 요청한다.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 110);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first: getRegistrationId, getIdThread and the dialogs below all read mContext.
        mContext = this;

        String shopId = getResources().getString(R.string.shop_id);
        // The file is named after shop_id and opened in multi-process mode, so values written by
        // other processes of the app are re-read instead of served from a stale cache.
        pref = getSharedPreferences(shopId, Activity.MODE_MULTI_PROCESS);
        try {
            // Facebook SDK setup and the app-activation event. A failure here is only logged, so
            // startup goes on.
            FacebookSdk.sdkInitialize(getApplicationContext());
            AppEventsLogger.activateApp(getApplication());
            AppEventsLogger.newLogger(this).logEvent(AppEventsConstants.EVENT_NAME_ACTIVATED_APP);
        } catch(Exception e){
            Log.d("SKIP", "fbsdk init bug event");
        }



        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_smart_app);

        // The button must be looked up before setPushBadge, which binds the badge to it.
        btnPushList = findViewById(R.id.btn_push_list);

        setPushBadge();

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerView = findViewById(R.id.drawer);
        // setMainDrawer builds mainDrawerListener, so it has to run before the listener is
        // registered on the next line.
        setMainDrawer();
        drawerLayout.setDrawerListener(mainDrawerListener);
        drawerLayout.setAnimationCacheEnabled(true);
        // Alpha 00 makes the scrim fully transparent; the blur image shown while sliding provides
        // the visual effect instead.
        drawerLayout.setScrimColor(Color.parseColor("#00FFFFFF"));
        // The drawer consumes every touch, so taps on empty drawer areas do not reach the content
        // underneath.
        drawerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mBlurImage = findViewById(R.id.blur_image);

        rightWebView = findViewById(R.id.r_side_web);
        rightWebView.setBackgroundColor(Color.TRANSPARENT);
        SmartWebViewClient smartWebViewClient = new SmartWebViewClient();
        rightWebView.setWebViewClient(smartWebViewClient);
        // The side page address is side_url followed directly by shop_id.
        String rightUrl = getString(R.string.side_url) + getString(R.string.shop_id);
        rightWebView.loadUrl(rightUrl);

        // checkPlayServices may show a repair dialog or finish the activity. A token is only
        // looked up when it returns true, and an empty result (none stored, or the app version
        // changed) starts a background registration.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = getRegistrationId(mContext);
            if (regid.isEmpty()) {
                registerInBackground();
            }
        } else {
            Log.i(tagName, "No valid Google Play Services APK found.");
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                getIdThread();
                return null;
            }
        }.execute();

        // Needs rightWebView from above, because setFragments attaches the bridge to it.
        setFragments();
        // The launch intent is handled after a delay, so the web fragment added just above has
        // time to come up.
        processIntent(getIntent());

        // The launcher shortcut is created only once, guarded by isIconCreated, and only when the
        // install_short_cut resource is true.
        if(getResources().getBoolean(R.bool.install_short_cut)){
            if(!pref.getBoolean("isIconCreated", false)){
                addShortcut();
                pref.edit().putBoolean("isIconCreated", true).commit();
            }
        }

        // INSTALL_STATE stays true from the time a referrer is recorded until the coupon is taken
        // or dismissed with "don't show again"; while it is true, every launch offers the coupon
        // again.
        if(pref.getBoolean("INSTALL_STATE", false)){
            String RefferUrl = pref.getString("REFERRER", "");
            installCupone(RefferUrl);
        }

        // Runs after getRegistrationId, so an app-version change detected above brings the consent
        // dialog back during this same launch.
        if(!pref.getBoolean(BASE_PUSH_AGREE_ALERT, false)){
            basePushAgree();
        }
    }

    /**
     * The splash goes into the R.id.splash container and the web fragment into R.id.web. The null
     * checks mean each fragment and its bridge are created only once per activity instance. The
     * bridge is tied to webViewFragment but exposed on the side web view, so scripts on the side
     * page act on the main page.
     */
    private void setFragments(){
        if(splashFragment == null){
            splashFragment = new SplashFragment();
            getSupportFragmentManager().beginTransaction().setCustomAnimations( R.anim.abc_fade_in, R.anim.abc_fade_out).replace(R.id.splash, splashFragment).commit();
        }
        // Back handling treats the splash as the front fragment until hideSplash2 switches
        // contentMain.
        contentMain = splashFragment;

        if(webViewFragment == null){
            webViewFragment = new WebViewFragment();

            SmartAppBridge smartAppBridge = new SmartAppBridge(this, webViewFragment);
            rightWebView.addJavascriptInterface(smartAppBridge, "SmartAppBridge");

            webViewFragment.setActivity(this);
            getSupportFragmentManager().beginTransaction().add(R.id.web, webViewFragment).commit();
        }
    }

    /**
     * Called from the Timer thread in hideSplash1, so the work is posted to the UI thread. The
     * splash is hidden only if the fragment manager is still alive and still holds the splash; a
     * failing commit, such as one after the state has been saved, is ignored. contentMain switches
     * to the web fragment in every case.
     */
    public void hideSplash2(){
        runOnUiThread(new Runnable() {
            public void run() {
                findViewById(R.id.avloadingIndicatorView).setVisibility(View.GONE);
                boolean flag = false;
                if(splashFragment != null && !getSupportFragmentManager().isDestroyed()){
                    List<Fragment> frgs = getSupportFragmentManager().getFragments();
                    try {
                        for (int i = 0; i < frgs.size(); i++) {
                            if (frgs.get(i) == splashFragment) {
                                flag = true;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                if(flag){
                    try {
                        getSupportFragmentManager().beginTransaction().setCustomAnimations( R.anim.abc_fade_in, R.anim.abc_fade_out).hide(splashFragment).commit();
                    } catch (Exception e) {

                    }
                }
                contentMain = webViewFragment;
            }
        });
    }

    /**
     * Sets flagHideSplash at once, so later processIntent calls run without delay, then calls
     * hideSplash2 2000 ms later on a Timer thread. The timer is cancelled inside the task so its
     * thread ends.
     */
    public void hideSplash1() {
        flagHideSplash = true;
        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                hideSplash2();
                timer.cancel();
            }
        };

        timer.schedule(timerTask, 2000);
    }

    /**
     * Double-press exit. A press more than 5000 ms after the last recorded one shows the toast and
     * records the time; a press within 5000 ms finishes through super.onBackPressed. Example: a
     * press at 10,000 shows the toast, a press at 13,000 (gap 3000) exits, but a press at 16,000
     * (gap 6000) shows the toast again.
     */
    public void onBackListener(){
        long currentTime = System.currentTimeMillis();
        long gabOfTime	=	currentTime - lastPress;

        //5초 안에 다시 한번 선택시 종료
        if(gabOfTime > 5000){
            lastPress = currentTime;
            Toast.makeText( ((Activity) mContext).getBaseContext() , "'뒤로' 버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_LONG).show();
        }
        else {
            super.onBackPressed();
        }
    }

    public String getCurrentUrl(){
        return webViewFragment.getCurrentUrl();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Loads into the side drawer web view, not into the main fragment.
     */
    public void openTabUrl(String url){
        rightWebView.loadUrl(url);
    }

    /**
     * Only one receiver is kept: a later call replaces both the fragment and the function name
     * that onActivityResult will use for the next scan.
     */
    public void markMethod(WebViewFragment fragment, String rtnMethod) {
        this.cameraRecieverFragment = fragment;
        this.rtnMethod = rtnMethod;
    }

    public void setCallBackJSInterface(SmartAppBridge cb){
        this.callBackJSI = cb;
    }


    /**
     * Order matters: an open drawer closes first; the web fragment handles back once it is in
     * front; while the splash is still in front, the double-press exit check applies.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(drawerView)) {
            drawerLayout.closeDrawer(drawerView);
        } else if (contentMain == webViewFragment) {
            webViewFragment.onBackPressed();
        } else {
            onBackListener();
        }
    }

    /**
     * Same double-press rule as onBackListener, sharing lastPress, so a toast shown by either
     * method counts as the first press for the other.
     */
    public void onWebBackListener() {
        long currentTime = System.currentTimeMillis();
        long gabOfTime = currentTime - lastPress;
        //5초 안에 다시 한번 선택시 종료
        if (gabOfTime > 5000) {
            lastPress = currentTime;
            Toast.makeText( ((Activity) mContext).getBaseContext() , "'뒤로' 버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_LONG).show();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * These (View) methods fit Android's onClick handler signature and forward to the web
     * fragment; the View argument is passed on untouched.
     */
    public void goBack(View v){
        webViewFragment.goBack(v);
    }

    public void goForward(View v){
        webViewFragment.goForward(v);
    }

    public void goReload(View v){
        // 작업 캐시를 전부 지운다.
        clearApplicationCache(mContext,null);
        // The cache directory is emptied before reloading, so the page is fetched again rather
        // than served from cached files.
        webViewFragment.goReload(v);
    }

    public void goHome(View v){
        webViewFragment.goHome(v);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The activity is already running, so the intent is processed without the startup delay.
        flagHideSplash = true;
        processIntent(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the hardware menu key so that no options menu opens.
        if(keyCode==KeyEvent.KEYCODE_MENU){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * v may be null when processIntent calls this. Notifications with ids 1 to BADGE_CNT are
     * cancelled (a count of 3 cancels ids 1, 2 and 3), the count is reset and the badge refreshed.
     * The token is registered again if the stored registration date is 7 or more days old, and
     * finally the push list page (push_url plus shop_id) opens.
     */
    public void goPushList(View v){
        int prevCnt = pref.getInt("BADGE_CNT", 0);
        try {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(this.NOTIFICATION_SERVICE);
            if (prevCnt > 0){
                for (int i = 1; i <= prevCnt; i++) {
                    notificationManager.cancel(i);
                }
            }
        } catch (Exception e){

        }
        SharedPreferences.Editor ed = pref.edit();
        ed.putInt("BADGE_CNT", 0);
        ed.commit();

        setPushBadge();
        // When no registration date is stored, a fixed old default makes the difference large, so
        // registration runs.
        String RgisterDate = pref.getString("PROPERTY_PUSH_REG_DATE", "2018-01-01");
        long diff = BaseUtils.betweenDate(RgisterDate, BaseUtils.getCurrentDate());
        if (diff >= 7)
            registerInBackground();

        webViewFragment.openUrl(getString(R.string.push_url) + getString(R.string.shop_id));
    }

    /**
     * Waits 3000 ms on first launch, or 0 ms once flagHideSplash is set, then works on the UI
     * thread. Push extras win first: option "1" opens the push list and a "link" extra opens that
     * page, each returning immediately. The install-referrer action can offer the coupon and then
     * falls through to the VIEW handling below.
     */
    private void processIntent(final Intent intent) {
        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (intent.hasExtra("option") && intent.getStringExtra("option").equals("1")){
                            goPushList(null);
                            return;
                        } else if (intent.hasExtra("link")) {
                            String url = intent.getStringExtra("link");
                            webViewFragment.openUrl(url);
                            return;
                        } else if ("uneedcomms.intent.action.INSTALL_REFERRER".equals(intent.getAction())) {
                            String shopId = getResources().getString(R.string.shop_id);
                            // The preferences are re-read because the referrer values may have
                            // been written by another process after onCreate.
                            pref = getSharedPreferences(shopId, Activity.MODE_MULTI_PROCESS);
                            if(pref.getBoolean("INSTALL_STATE", false)){
                                String RefferUrl = pref.getString("REFERRER", "");
                                installCupone(RefferUrl);
                            }
                        }

                        if (intent.hasExtra("push")){
                        }
                        String action = intent.getAction();
                        if (action != null && action.equalsIgnoreCase(Intent.ACTION_VIEW)) {
                            // http and https links are opened as they are in the main web view.
                            if (intent.getScheme().equalsIgnoreCase("http") || intent.getScheme().equalsIgnoreCase("https")) {
                                if (webViewFragment != null) {
                                    webViewFragment.openUrl(intent.getDataString());
                                }
                            } else if (intent.getScheme().equalsIgnoreCase(getResources().getString(R.string.custom_scheme))) {
                                // A custom-scheme link with an empty host carries its target in
                                // the URL query parameter. getQueryParameter already decodes once
                                // and URLDecoder decodes again, so "a%2520b" first becomes "a%20b"
                                // and then "a b".
                                if (intent.getData().getHost().isEmpty()) {
                                    String gotoUrl = intent.getData().getQueryParameter("URL");
                                    if (gotoUrl != null) {
                                        try {
                                            gotoUrl = URLDecoder.decode(gotoUrl, "UTF-8");
                                            webViewFragment.openUrl(gotoUrl);
                                        } catch (UnsupportedEncodingException e) {
                                            SmartDebugger.log(e, mContext);
                                        }
                                    }
                                } else {
                                    String host = intent.getData().getHost();
                                    if (host != null && host.length() > 0) {
                                        String path = intent.getData().getPath();
                                        String query = intent.getData().getQuery();
                                        host = "http://"+host+path+(query != null ? "?"+query : "");
                                        webViewFragment.openUrl(host);
                                    }
                                }
                            }

                        }
                    }
                });
                // Cancelled after the work is posted, so the timer's thread ends.
                timer.cancel();
            }
        };

        if (flagHideSplash) {
            timer.schedule(timerTask, 0);
        } else {
            timer.schedule(timerTask, 3000);
        }
    }

    public void openSlide(View v) {
        drawerLayout.openDrawer(drawerView);
    }

    public void closeSlide(View v) {
        drawerLayout.closeDrawer(drawerView);
    }

    /**
     * Builds the drawer listener. On the first non-zero slide offset while the blur image is
     * hidden, the R.id.major view is blurred once with radius 25. Each later slide event rescales
     * that bitmap by the offset, and an offset of 0 (fully closed) hides the image. Errors while
     * blurring are ignored so that sliding continues.
     */
    public void setMainDrawer() {
        mainDrawerListener = new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerClosed(View v) {
                SmartDebugger.message("onDrawerClosed");
            }

            @Override
            public void onDrawerOpened(View v) {
                SmartDebugger.message("onDrawerOpened");
            }

            @Override
            public void onDrawerSlide(View v, float slideOffset) {
                SmartDebugger.message("onDrawerSlide: " + String.format("%.2f", slideOffset));
                try {
                    BlurView bv = new BlurView(mContext);
                    if (slideOffset > 0) {
                        if (mBlurImage.getVisibility() != View.VISIBLE) {
                            blurred = bv.fastblur(findViewById(R.id.major), 25);
                        }
                        mBlurImage.setVisibility(View.VISIBLE);
                        mBlurImage.setAlpha(1);
                        mBlurImage.setImageBitmap(bv.getResizeBlurImage(blurred, slideOffset));
                    } else {
                        mBlurImage.setVisibility(View.GONE);
                        clearBlurImage();
                    }
                } catch (Exception e) {
                }
            }

            // Drops only the image view's reference; the blurred field keeps the bitmap until the
            // next opening recomputes it.
            public void clearBlurImage() {
                mBlurImage.setVisibility(View.GONE);
                mBlurImage.setImageBitmap(null);
            }

            // Only logs the state name; it has no effect on the blur.
            @Override
            public void onDrawerStateChanged(int state) {
                String newState;
                switch (state) {
                    case DrawerLayout.STATE_IDLE: {
                        newState = "STATE_IDLE";
                        break;
                    }
                    case DrawerLayout.STATE_DRAGGING: {
                        newState = "STATE_DRAGGING";
                        break;
                    }
                    case DrawerLayout.STATE_SETTLING: {
                        newState = "STATE_SETTLING";
                        break;
                    }
                    default: {
                        newState = "unknown!";
                    }
                }
                SmartDebugger.message(newState);
            }
        };
    }

    /**
     * A fixable error shows Google's repair dialog and returns false. An unfixable one finishes
     * the activity and also returns false; onCreate still runs to its end, because finish does not
     * stop execution.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(tagName, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Returns "" when no token is stored, or when the versionCode saved with it differs from the
     * running one. The MIN_VALUE default never matches a real version. A version change also
     * clears BASE_PUSH_AGREE_ALERT so that consent is asked again.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(tagName, "Registration not found.");
            return "";
        }
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
                Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(tagName, "App version changed.");

            pref.edit().putBoolean(BASE_PUSH_AGREE_ALERT, false).commit();

            return "";
        }
        return registrationId;
    }

    /**
     * The context is ignored: the token lives in the same shop_id preferences as everything else.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return pref;
    }

    /**
     * Looking up the app's own package should always succeed, so that failure is rethrown
     * unchecked instead of being handled.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            SmartDebugger.message("appVer="+packageInfo.versionCode);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Runs on an AsyncTask thread, because gcm.register blocks. The token is kept in regid, and
     * the backend call runs on the same thread; its failures are swallowed. The token is stored
     * only after the backend confirms it.
     */
    private void registerInBackground() {
        new AsyncTask() {
            protected Object doInBackground(final Object[] params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(mContext);
                    }
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;
                    try {
                        sendRegistrationIdToBackend(regid);
                    }catch(Exception e){

                    }
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

        }.execute(null, null, null);
    }


    /**
     * Runs on the registration thread and returns early without an advertising id. It posts
     * shop_id, ad_id, push_os "1", the token and send_status "1" to reg_url. A response with
     * status "200" stores the token; an error stores an empty token with the current version, so
     * the next start registers again.
     */
    private void sendRegistrationIdToBackend(final String regid) throws Exception{
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
        } catch (GooglePlayServicesRepairableException e) {
        } catch (GooglePlayServicesNotAvailableException e) {
        } catch (IOException e) {
        }
        String advertisingId = adInfo.getId();
        if(advertisingId == null || advertisingId.length() <= 0) return;

        String url = mContext.getResources().getString(R.string.reg_url);
        String shopId = mContext.getResources().getString(R.string.shop_id);

        HashMap<String, String> params = new HashMap<>();
        params.put("shop_id", shopId);
        params.put("ad_id", advertisingId);
        params.put("push_os", "1");
        params.put("push_token", regid);
        params.put("send_status", "1");

        RestTask invokeAPI = new RestTask(url, params, RestTask.RestType.POST, new CallBackInterface() {
            @Override
            public void toDoInBackground(JSONObject jsonObject) throws JSONException {
                if(jsonObject.getString("status").equalsIgnoreCase("200"))
                {
                    storeRegistrationId(mContext, regid);
                }
		 		Log.d(tagName, jsonObject.toString());
		    }
            @Override
            public void onErrorCodefind(int errorCode, String message) {
                SharedPreferences prefs = getGCMPreferences(mContext);
                int appVersion = getAppVersion(mContext);
                Log.i(tagName, "Saving regId on app version " + appVersion);
                SharedPreferences.Editor editor = prefs.edit();
                // An empty token makes getRegistrationId return "" on the next launch, which
                // triggers a new registration.
                editor.putString(PROPERTY_REG_ID, "");
                editor.putInt(PROPERTY_APP_VERSION, appVersion);
                editor.commit();
		 		Log.d(tagName,(message==null)?"error Cdoe = " + String.valueOf(errorCode) : message);
		    }
        });
        invokeAPI.execute();
    }

    /**
     * The current date saved here is what goPushList compares against to re-register after 7 days.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);


        Log.i(tagName, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        //최신 날짜를 미리 저장.
        editor.putString("PROPERTY_PUSH_REG_DATE", BaseUtils.getCurrentDate());

        editor.commit();
    }

    /**
     * Shares the current page as plain text, with the title as the subject and the chooser
     * heading. FLAG_ACTIVITY_NEW_DOCUMENT opens the share target as its own task entry on API 21
     * and later.
     */
    public void goShare(View v) {
        String url = webViewFragment.getCurrentUrl();
        String title = webViewFragment.getCurrentTitle();

        //공유에 필요한 인텐트 날리기
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, url);

        Intent chooser = Intent.createChooser(intent, title);
        startActivity(chooser);
    }

    /**
     * Recieves result and passes this to Webview's perform handler
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

        // The three checks are independent ifs, each matching its own request code.
        if (requestCode==FILECHOOSER_RESULTCODE_01)
        {

            // The bridge is fetched from the fragment only when none was registered through
            // setCallBackJSInterface; if both are null, the result is dropped.
            if(null == callBackJSI) callBackJSI = webViewFragment.getCallBackJSI();

            if(callBackJSI != null){
                callBackJSI.callBackFileChooser(requestCode, resultCode, data);
            }
        }

        if (requestCode == FILECHOOSER_RESULTCODE14 || requestCode == FILECHOOSER_RESULTCODE21) {
            webViewFragment.callBackFileChooser(requestCode, resultCode, data);
        }

        if(requestCode == FLAG_ACTION_SCAN_INT){
            // A cancelled scan sends nothing to the page; a successful one calls rtnMethod on the
            // marked fragment with the scanned text and its format.
            if(resultCode == RESULT_OK){
                runOnUiThread(new Runnable() {
                    public void run() {
                        String result = data.getStringExtra("SCAN_RESULT");
                        String format = data.getStringExtra("SCAN_RESULT_FORMAT");
                        if(cameraRecieverFragment!=null)
                            cameraRecieverFragment.callScript(rtnMethod, result, format);
                    }
                });
            }
        }
    }

    /**
     * Sends the launcher's install-shortcut broadcast with a MAIN intent for this activity, the
     * app name and the launcher icon.
     */
    private void addShortcut() {
        Intent shortcutIntent = new Intent(getApplicationContext(), getClass());
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,getResources().getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.ic_launcher));
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Mirrors addShortcut; it carries the same name and intent, which is how the launcher matches
     * the shortcut to remove.
     */
    private void removeShortCut() {
        Intent shortcutIntent = new Intent(getApplicationContext(), getClass());
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,getResources().getString(R.string.app_name));
        intent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
        getApplicationContext().sendBroadcast(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * "ADDRESS" requests only the missing contacts and accounts permissions, with no explanation
     * dialog. "CALL" shows the dialog when the permission is missing, and otherwise calls
     * agreePermissionListener at once. "IMAGE_UPLOAD" and "IMAGE_DOWNLOAD" collect the missing
     * permissions and show the dialog. Any other filter does nothing.
     */
    public void checkPermission(String filter){
        switch(filter){
            //사용자 단말 주소록
            case "ADDRESS" :
                List<String> addressPermList = new ArrayList<>();
                String[] perms = {Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS};
                for (String perm : perms) {
                    if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                        addressPermList.add(perm);
                    }
                }
                if (!addressPermList.isEmpty()) {
                    ActivityCompat.requestPermissions(this, addressPermList.toArray(new String[addressPermList.size()]), PERMISSION_CODE_ADDRESS);
                }
                break;
            //개인통화를 위한 전화권한
            case "CALL" :
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    permissionCommentDialog("전화기능을 사용하기 위해 [전화]권한이 필요합니다. \n계속 진행하시겠습니까?\n[설정 > 앱 또는 어플리케이션 관리 > 권한]에서 변경가능합니다.", new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_CODE_CALL);
                }else{
                    if(agreePermissionListener!=null){
                        agreePermissionListener.agreePermission();
                    }
                }
                break;
            //이미지 업로드 (저장소권한, 카메라)
            case "IMAGE_UPLOAD" :
                List<String> imgPermList = new ArrayList<>();
                String[] imgPerms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
                for (String perm : imgPerms) {
                    if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                        imgPermList.add(perm);
                    }
                }
                permissionCommentDialog("업로드기능을 사용하기 위해 [저장공간], [카메라] 권한이 필요합니다. \n계속 진행하시겠습니까?\n[설정 > 앱 또는 어플리케이션 관리 > 권한]에서 변경가능합니다.", imgPermList.toArray(new String[imgPermList.size()]), PERMISSION_IMAGE_UPLOAD);
                break;
            //다운로드 (자동저장)
            case "IMAGE_DOWNLOAD" :
                List<String> imgDownPermList = new ArrayList<>();
                String[] imgDownPerms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                for (String perm : imgDownPerms) {
                    if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                        imgDownPermList.add(perm);
                    }
                }
                permissionCommentDialog("외부 저장소를 사용하기 위해 [저장공간] 권한이 필요합니다. \n계속 진행하시겠습니까?\n[설정 > 앱 또는 어플리케이션 관리 > 권한]에서 변경가능합니다.", imgDownPermList.toArray(new String[imgDownPermList.size()]), PERMISSION_IMAGE_DOWNLOAD);
                break;

        }
    }

    /**
     * "yes" requests the given permissions under permcode. For a download, it also asks the user
     * to retry, because the interrupted download is not resumed. "no" only shows a cancel toast.
     */
    public void permissionCommentDialog(String msg,  String[] perm, final int permcode){
        new AlertDialog.Builder(this).setTitle("권한요청").setMessage(msg)
                .setPositiveButton("yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(SmartAppActivity.this, perm, permcode);
                        if(permcode == PERMISSION_IMAGE_DOWNLOAD){
                            Toast.makeText(SmartAppActivity.this, "다운로드를 재시도 해주세요.", Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton("no", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(mContext, "취소하셨습니다.", Toast.LENGTH_LONG).show();
                    }
                })
                .create()
                .show();
    }

    /**
     * ADDRESS and IMAGE_UPLOAD show a toast if any permission was denied. CALL calls the listener
     * only when its first result is granted; an empty result, which means the request was
     * interrupted, counts as a denial. Other codes, such as downloads and 110, go only to super.
     */
    @Override
    public void onRequestPermissionsResult(int permsRequestCode,  @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch(permsRequestCode){
            case PERMISSION_CODE_ADDRESS :
                if(grantResults.length > 0){
                    Boolean permFlag = true;
                    for(int i=0; i< permissions.length; i++){
                        if(grantResults[i] !=  PackageManager.PERMISSION_GRANTED){
                            permFlag = false;
                        }
                    }
                    if(!permFlag){
                        Toast.makeText(mContext, "주소록권한을 동의하셔야 이용 할 수 있습니다.", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case PERMISSION_CODE_CALL :
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    if(agreePermissionListener!=null){
                        agreePermissionListener.agreePermission();
                    }
                }else{
                    Toast.makeText(mContext, "전화 권한을 동의하셔야 이용 할 수 있습니다.", Toast.LENGTH_LONG).show();
                }
                break;
            case PERMISSION_IMAGE_UPLOAD :
                if(grantResults.length > 0){
                    Boolean permFlag = true;
                    for(int i=0; i< permissions.length; i++){
                        if(grantResults[i] !=  PackageManager.PERMISSION_GRANTED){
                            permFlag = false;
                        }
                    }
                    if(!permFlag){
                        Toast.makeText(mContext, "업로드관련 권한들을 동의하셔야 이용 할 수 있습니다.", Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }

        super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
    }

    /**
     * Single slot: the last listener set is the one called after the call permission is confirmed.
     */
    public AgreePermissionListener agreePermissionListener;
    public interface AgreePermissionListener{
        public void agreePermission();
    }

    public void setAgreePermissionListener(AgreePermissionListener listener){
        agreePermissionListener = listener;
    }


    /**
     * The offer is shown once per activity instance. "확인" opens main_uri + "?" + referrer (a
     * referrer "src=x" gives main_uri?src=x) and clears INSTALL_STATE. "취소" only closes, so the
     * offer comes back on the next launch. "다시보지않기" clears INSTALL_STATE without opening anything.
     */
    private void installCupone(final String referrer){
        try{
            if(flagEvtLoaded)return;
            flagEvtLoaded = true;
            String shopId = getResources().getString(R.string.shop_id);
            pref = getSharedPreferences(shopId, Activity.MODE_MULTI_PROCESS);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if(dialog != null){
                dialog.cancel();
            }

            builder.setTitle("앱 설치 쿠폰 이벤트")
                    .setMessage("쿠폰을 발급 받으시겠습니까?")
                    .setCancelable(false)
                    .setPositiveButton("확인",
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {

                                    String callURL = getResources().getString(R.string.main_uri) +"?"+ referrer;
                                    pref.edit().putBoolean("INSTALL_STATE", false).commit();
                                    webViewFragment.openUrl(callURL);
                                }
                            })
                    .setNegativeButton("취소",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }
                    )
                    .setNeutralButton("다시보지않기",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    pref.edit().putBoolean("INSTALL_STATE", false).commit();
                                    dialog.cancel();
                                }
                            }
                    );
            dialog = builder.create();
            dialog.show();
        }catch(Exception e){

        }
    }

    /**
     * Broadcasts the BADGE_CNT value as the launcher icon badge for the given package and class.
     * It also binds a red 8x8 dot to the push-list button while the count is above 0, and removes
     * it when the count is 0. Errors are ignored.
     */
    private void setPushBadge(){
        try{
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", pref.getInt("BADGE_CNT", 0));
            intent.putExtra("badge_count_package_name", mContext.getPackageName());
            intent.putExtra("badge_count_class_name", "kr.co.mimetor.happynewyear.core.activitiy.MainActivity");
            sendBroadcast(intent);

            if (pref.getInt("BADGE_CNT", 0) > 0) {
                pushBadge = BadgeFactory.create(this)
                        .setBadgeBackground(Color.RED)
                        .setBadgeGravity(Gravity.TOP|Gravity.RIGHT)
                        .setShape(1)
                        .setWidthAndHeight(8,8)
                        .setSpace(1,1)
                        .bind(btnPushList);
            } else if (pushBadge != null){
                pushBadge.unbind();
                pushBadge = null;
            }
        }catch(Exception e){
        }
    }

    /**
     * Walks the tree recursively and deletes files but not directories: with cache/a/b.txt and
     * cache/c.txt, both files go and folder a remains. A null dir means the app cache directory; a
     * listFiles failure ends in the swallowed exception.
     */
    public void clearApplicationCache(Context context, java.io.File dir){
        if(dir==null)
            dir = context.getCacheDir();
        if(dir==null)
            return;
        java.io.File[] children = dir.listFiles();
        try{
            for(int i=0;i<children.length;i++)
                if(children[i].isDirectory())
                    clearApplicationCache(context, children[i]);
                else children[i].delete();
        }
        catch(Exception e){}
    }

    /**
     * Either answer sets BASE_PUSH_AGREE_ALERT, so the dialog does not return until an app-version
     * change clears it. "아니요" sends block status "1"; "예" goes on to the advertising-consent
     * dialog in pushAgree.
     */
    public void basePushAgree(){
        String shopId = getResources().getString(R.string.shop_id);
        pref = getSharedPreferences(shopId, Activity.MODE_MULTI_PROCESS);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("푸시알림 서비스")
                .setMessage("해당기기로 푸시 알림을\n받아보시겠습니까?")
                .setCancelable(false)
                .setNegativeButton("아니요",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 유저가 알림을 거절함
                                pushStatusUpdate("1");
                                Toast.makeText(mContext, "푸시알림 수신 거절", Toast.LENGTH_LONG).show();
                                pref.edit().putBoolean(BASE_PUSH_AGREE_ALERT, true).commit();
                                dialog.cancel();
                            }
                        })
                .setPositiveButton("예",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 유저가 알림을 동의함.
                                Toast.makeText(mContext, "푸시알림 수신 동의", Toast.LENGTH_LONG).show();
                                pref.edit().putBoolean(BASE_PUSH_AGREE_ALERT, true).commit();
                                pushAgree();
                                dialog.cancel();
                            }
                        });

        builder.create().show();

    }

    /**
     * Second consent step: "예" sends status "0" and "아니요" sends status "1", and both record
     * PUSH_AGREE_ALERT.
     */
    public void pushAgree(){
        String shopId = getResources().getString(R.string.shop_id);
        pref = getSharedPreferences(shopId, Activity.MODE_MULTI_PROCESS);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("광고성 푸시알림 서비스")
                .setMessage("앱에서 제공되는 특가상품, 이벤트 등 \n다양한 광고성 정보를 푸시 알림으로 \n받아보시겠습니까?")
                .setCancelable(false)
                .setNegativeButton("아니요",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 유저가 알림을 거절함
                                pushStatusUpdate("1");
                                Toast.makeText(mContext, "광고성 푸시알림 수신 거절", Toast.LENGTH_LONG).show();
                                pref.edit().putBoolean(PUSH_AGREE_ALERT, true).commit();
                                dialog.cancel();
                            }
                        })
                .setPositiveButton("예",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 유저가 알림을 동의함.
                                pushStatusUpdate("0");
                                Toast.makeText(mContext, "광고성 푸시알림 수신 동의", Toast.LENGTH_LONG).show();
                                pref.edit().putBoolean(PUSH_AGREE_ALERT, true).commit();
                                dialog.cancel();
                            }
                        });

        builder.create().show();
    }
    /**
     * Sends the status as send_block, and only for "0" or "1". It needs the AD_ID cached by
     * getIdThread, which is written by a background task; if the user answers before it is stored,
     * nothing is sent. Without a stored token, "_" is sent instead. All failures are ignored.
     */
    private void pushStatusUpdate(final String status){
        try{
            String advertisingId = pref.getString("AD_ID", "");
            String tokenId = pref.getString(PROPERTY_REG_ID, "_");
            if(advertisingId == null|| "".equals(advertisingId)) return;
            if(!"1".equals(status) && !"0".equals(status)) return;

            if(advertisingId == null|| advertisingId.length() <= 0) return;

            String url = mContext.getResources().getString(R.string.push_update_url);
            String shopId = mContext.getResources().getString(R.string.shop_id);

            HashMap<String, String> params = new HashMap<>();
            params.put("shop_id", shopId);
            params.put("ad_id", advertisingId);
            params.put("push_os", "1");
            params.put("push_token", tokenId);
            params.put("send_block", status);

            RestTask invokeAPI = new RestTask(url, params, RestTask.RestType.POST, new CallBackInterface() {
                @Override
                public void toDoInBackground(JSONObject jsonObject) throws JSONException {
                    if(jsonObject.getString("status").equalsIgnoreCase("200"))
                    {
                        Log.d("push status update", "success");
                    }
                    Log.d(tagName, jsonObject.toString());
                }
                @Override
                public void onErrorCodefind(int errorCode, String message) {
                    Log.d(tagName, message);
                }
            });
            invokeAPI.execute();
        }catch (Exception e){

        }
    }

    /**
     * labelRes is 0 when the label was given as literal text, so nonLocalizedLabel is used then;
     * otherwise the label resource is resolved.
     */
    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }
}
