/*
 * Runs a WebView-based game shell whose bottom global menu is scaled to the screen width and
 * skinned from a saved preference. onCreate sets up the layout, analytics, notifications, billing
 * and the AppLovin SDK. onResume builds the WebView once, with JavaScript bridges and
 * identification headers, and loads a start URL chosen from the launching Intent. A Message posted
 * to the public handler carries purchase request parameters and starts a purchase; the listener
 * registered in initIab later reads those same parameters to post the result to a result page, the
 * billing API or the confirm-payment API. Lifecycle callbacks pause and resume the sounds held by
 * JSBridge and call Consts.mMessageSender with numeric codes (0, 3, 12 and 13 at the call sites
 * below).
 */
package jp.co.obraria.android.lib.social;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.Purchase;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.facebook.ads.AdSettings;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.obraria.android.lib.cylibrary.codec.Popgate;
import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpClient;
import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpResponseHandler;
import jp.co.obraria.android.lib.cylibrary.http.RequestParams;
import jp.co.obraria.android.lib.cylibrary.id.UserId;
import jp.co.obraria.android.lib.cylibrary.launcher.CyLauncherManager;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.cylibrary.notification.NotificationUtilities;
import jp.co.obraria.android.lib.cylibrary.tracker.TrackerWrapper;
import jp.co.obraria.android.lib.social.billing.GooglePlay;
import jp.co.obraria.android.lib.social.eventTracker.JSBridgeEventTracker;
import jp.co.obraria.android.lib.social.globalmenu.GlobalMenuModel;
import jp.co.obraria.android.lib.social.globalmenu.JSBridgeGlobalMenu;
import jp.co.obraria.android.lib.social.notification.JsBridgeNotification;
import jp.co.obraria.android.lib.social.rewardedVideoAd.JSBridgeRewardedVideoAd;
import jp.co.obraria.android.lib.social.sendToGA.JSBridgeSendToGA;
import jp.co.obraria.android.lib.social.sendToSdk.JSBridgeSendToSdk;
import jp.co.obraria.android.lib.social.sound.JSBridge;
import jp.co.obraria.android.lib.social.sound.JSBridgeCrypt;
import jp.co.obraria.android.lib.social.youtube.JSBridgeYouTube;
import jp.co.obraria.android.ls.round.id.Encoder;
import jp.co.obraria.android.ls.round.storage.Reader;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MainActivityクラス
 *
 */
public class MainActivity extends FragmentActivity {

    /**
     * Assigned only in setUpWebView, which first runs from onResume, so it is null throughout
     * onCreate; onButtonClick, setReloadLayoutVisibility and the billing callbacks use it without
     * a null check.
     */
    private WebView mWebView;
    /**
     * Set only when Consts.isPlaySound() is true; with the crypt sound mode the bridge is
     * registered but not stored, so this stays null and the lifecycle sound calls and initSESound
     * are skipped.
     */
    private JSBridge mJSBridge = null;
    /**
     * Each bridge below is created once in setUpWebView and registered under its own JavaScript
     * name; within this class the fields are only assigned, keeping a reference for the activity's
     * lifetime.
     */
    private JSBridgeGlobalMenu mJSBridgeGlobalMenu = null;
    private JSBridgeYouTube mJSBridgeYouTube = null;
    private JSBridgeSendToGA mJSBridgeSendToGA = null;
    private JSBridgeSendToSdk mJSBridgeSendToSdk = null;
    private JsBridgeNotification mJsBridgeNotification = null;
    private JSBridgeRewardedVideoAd mJSBridgeRewardVideoAd = null;
    private JSBridgeEventTracker mJSBridgeEventTracker = null;
    /**
     * Holds the "app_setting" preferences, read here for the menu skin string, "played_movie_key"
     * and "back_key_state_key".
     */
    private SharedPreferences sPrefs;
    /**
     * Headers sent with every loadUrl call in this class; a null value makes setUpWebView rebuild
     * the WebView setup on the next resume.
     */
    private HashMap<String, String> mHeaders;
    /**
     * Single-stream pool for the menu button sound; onStop releases it and sets it to null, and
     * initSESound recreates it on each resume.
     */
    private SoundPool mSoundPool;
    /**
     * Sample ID returned by SoundPool.load; it belongs to the current pool only, so it is
     * refreshed whenever initSESound builds a new pool.
     */
    private int mSoundId;
    /**
     * These three views are looked up lazily in setUpReloadButton, so they are null until the
     * first onResume.
     */
    private Button mReloadButton;
    private ProgressBar mProgressBar;
    private RelativeLayout mReloadLayout;
    /**
     * Starts true; while true, onResume cancels and re-fetches local notifications and onPause
     * registers them again. Both start-URL branches in setUpWebView set it to true as well.
     */
    private boolean isLocalNotification = true;

    /**
     * Payment token for the current purchase: the "payment_token" from the server in the V2 flow,
     * or the "bid" parameter in the older flow; set to null when fetching the token fails.
     */
    private String mDeveloperPayload;
    /**
     * Parameters of the latest purchase request, taken from the handler's Message; null until the
     * first request, and the PURCHASE_FINISHED path stops early while it is null.
     */
    private HashMap<String, String> mBillingRequestParams = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The six-button layout is used only when the configured button count equals
        // GLOBALMENU_SIX_BUTTON; any other count uses the default layout.
        int layoutResourceId = R.layout.lib_social_activity_main;
        int globalmenuButtonNum = Consts.getGlobalmenuButtonNum();
        if (globalmenuButtonNum == Consts.GLOBALMENU_SIX_BUTTON) {
            layoutResourceId = R.layout.lib_social_activity_six_button_main;
        }
        setContentView(layoutResourceId);
        
        Display display = getWindowManager().getDefaultDisplay();
        int version = Build.VERSION.SDK_INT;
        float windowScaleWidth;

        // Display.getSize only exists from HONEYCOMB_MR2 (API 13), so older devices read the
        // deprecated getWidth instead; both give the width in pixels.
        if (version < Build.VERSION_CODES.HONEYCOMB_MR2) {
            windowScaleWidth = display.getWidth();
        } else {
            Point size = new Point();
            display.getSize(size);
            windowScaleWidth = size.x;
        }

        // グローバルメニューを画面幅に合わせて拡大し、画面下部に配置する
        LinearLayout globalmenu = findViewById(R.id.globalmenu);
        float globalMenuHeight = Consts.getGlobalMenuIconHeight();
        float globalMenuWidth = Consts.getGlobalMenuIconWidth();
        // The icon strip is scaled uniformly to fill the screen width. For example, artwork 640
        // wide and 100 high on a 1080-pixel screen gives a scale of 1.6875 and a height of 168.75.
        float globalMenuScale = windowScaleWidth / globalMenuWidth;
        globalMenuHeight *= globalMenuScale;

        // Both sizes are truncated to whole pixels, so the 168.75 height in the example becomes
        // 168.
        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams((int) windowScaleWidth, (int) globalMenuHeight);
        
        rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        globalmenu.setLayoutParams(rlParams);
        
        // オーバーレイ表示対応(グローバルメニューを上に表示し、Webviewも表示（グローバルメニューの後ろに）)
        if (!Consts.isWebViewOverlapGlobalMenu()) {
            // メニューバーは一番下に表示されるようにし、Webviewはメニューバーの手前から上にかかるようにする
            RelativeLayout.LayoutParams mainLlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // With this rule the WebView ends at the top edge of the menu; when overlap is enabled
            // this block is skipped and the layout file's parameters stay in place.
            mainLlParams.addRule(RelativeLayout.ABOVE, R.id.globalmenu);
            WebView webView = findViewById(R.id.lib_social_webview);
            webView.setLayoutParams(mainLlParams);
        }
        
        // Skin string format is "id<N>,<index>"; an empty value or "id0" means the default skin,
        // which only needs the press animation attached.
        sPrefs = getSharedPreferences("app_setting", MODE_PRIVATE);
        String characterInfo = sPrefs.getString(Consts.GLOBALMENU_CHARACTER_INFO, "");
        if (!characterInfo.equals("") && !characterInfo.equals("id0")) {
            changeGlobalMenuImage(characterInfo);
        } else {
            // Only the first globalmenuButtonNum IDs of RESOURCE_ID_ARRAY are used, which matches
            // the chosen layout (for example 6 with the six-button layout).
            for(int i = 0; i < globalmenuButtonNum; i++){
                dentGlobalMenu(findViewById(Consts.RESOURCE_ID_ARRAY[i]));
            }
        }
        // アプリ起動時に広告用のグローバルメニューを初期表示必要か判断し、不要なら隠す
        if (Consts.hideGlobalMenuAtAppLaunch()) {
           // Runs after the skin has been applied, so the hidden menu already has its final images
           // when it is shown again by appearGlobalMenu.
           hideGlobalMenu();
        }

        DLog.setDebuggable(Consts.isDebugable());
        NotificationUtilities.initAndRunNotification(this);

        // Google Analytics
        Uri reffererUri = getIntent().getData();
        // Initialised with the application context; the launch Intent's data URI, which may be
        // null, is then passed on as campaign data.
        TrackerWrapper.init(this.getApplicationContext());
        // Campaign Trackingの処理
        TrackerWrapper.setCampaign(reffererUri);

        // Fetches the same "app_setting" preferences already stored in the field above.
        sPrefs = getSharedPreferences("app_setting", MODE_PRIVATE);

        // While this activity is in front, the hardware volume keys control the music stream that
        // the game sounds play on.
        if (Consts.isPlaySound()) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }

        // マーケット決済の利用有無を確認
        // 利用する場合は、初期化を実行
        if (!Consts.WITHOUT_USING_GL_PURCHASE) {
            // アプリ内決済を有効化してみる
            initIab();
            // GooglePlay.init is called only after initIab has registered the result listener, and
            // neither runs when WITHOUT_USING_GL_PURCHASE is set.
            GooglePlay.init(this);
        }
        // CYLauncherServerへ送信
        MinorsDialogAccessor.getInstance(this).sendToCYLauncherServer();

        // An empty array passes no data-processing options to the Facebook ad SDK before mediation
        // starts.
        AdSettings.setDataProcessingOptions(new String[] {});
        CrashlyticsDLog.d("CyApplovin", "sdk init start");
        // The mediation provider is set to "max" before initializeSdk; the init callback only
        // logs, so nothing in this activity waits for the SDK to finish.
        AppLovinSdk.getInstance(this).setMediationProvider("max");
        AppLovinSdk.initializeSdk(this, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                CrashlyticsDLog.d("CyApplovin", "onSdkInitialized start");
                CrashlyticsDLog.d("CyApplovin", "onSdkInitialized end");
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        TrackerWrapper.autoActivityStart(this);
    }

    @Override
    public void onResume() {
        // Both setup calls do work only while their fields are null, so later resumes reuse the
        // same views, bridges and headers without reloading the start URL.
        setUpReloadButton();
        setUpWebView();
        Consts.isAppNotActive = false;

        // もし起動元がPushの場合遷移先のURLが変わるので遷移する
        String message = NotificationUtilities.parseParametersString(getIntent());
        // A non-empty push parameter string loads PUSH_LINK with that string appended (for example
        // "a=1" gives PUSH_LINK + "a=1"). It is loaded after the start URL, so it replaces the
        // start page. The extra is then removed so later resumes do not load it again.
        if (!message.isEmpty()) {
            String pushToUrl = Consts.PUSH_LINK + message;
            DLog.e(Consts.TAG, "the new url is " + pushToUrl);
            DLog.e(Consts.TAG, "the top url is " + Consts.GLOBALMENU_00_LINK);
            mWebView.loadUrl(pushToUrl, mHeaders);
            getIntent().removeExtra(NotificationUtilities.EXTRA_PARAMETERS);
        }

        if (Consts.isPlaySound()) {
            // Sounds resume only when JSBridge has recorded that they were paused, which onPause
            // does through its pause calls.
            if (mJSBridge != null && mJSBridge.isPaused) {
                mJSBridge.resumeAllSESoundFile();
                mJSBridge.resumeSoundFile();
            }
        }

        // Since onStop releases the pool, the menu sound is loaded again on every resume while a
        // menu sound file is configured.
        if (Consts.isPlayedMenuSound() && !Consts.getMenuSoundFileName().equals("")) {
            initSESound(Consts.getMenuSoundFileName());
        }

        // super.onResume runs before the early return for the opening video below, so the
        // framework call is made on every path.
        super.onResume();
        // Pre-registration
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            // Handles a VIEW Intent whose URI carries a "prereg" query value (for example
            // "...?prereg=abc" gives "abc"), posting it once to API_SET_URL.
            Uri data = getIntent().getData();
            if (data != null) {
                String preRegistration = data.getQueryParameter("prereg");
                if (!TextUtils.isEmpty(preRegistration)) {
                    JSONObject payload = JsonUtils.createPreRegistrationJson(this, preRegistration);
                    JsonUtils.postJson(this, Consts.API_SET_URL, payload, new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            DLog.d(Consts.TAG, "Pre-registration post is success");
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            DLog.d(Consts.TAG, "Pre-registration post is failure");
                        }
                    });
                    // Clearing the Intent data makes later resumes skip the pre-registration post;
                    // the HTTP result is only logged.
                    getIntent().setData(null);
                }
            }
        }

        // The opening video runs until onActivityResult stores played_movie_key. Launches from the
        // recovery button skip it. The return also skips the resume notification and
        // local-notification handling, which run when this activity resumes after the video.
        boolean playedMovie = sPrefs.getBoolean("played_movie_key", false);
        if (Consts.isPlayingVideo() && !playedMovie) {
            if (!getIntent().getBooleanExtra("isRecoveryButton", false)) {
                Intent tutorialIntent = new Intent(this, VideoPlayerActivity.class);
                tutorialIntent.putExtra("videofilepath", "opening.mp4");
                tutorialIntent.setAction(Intent.ACTION_VIEW);
                startActivityForResult(tutorialIntent, getResources().getInteger(R.integer.request_id_video_activity));
                return;
            }
        }

        // Code 12 is sent on every resume that gets past the video check; onPause sends 13.
        Consts.mMessageSender.notifyHandlers(this, 12, null);

        if (isLocalNotification) {
            // Pending notifications from both schedulers are cancelled while the app is in front,
            // and START_GAME information is fetched again.
            LocalNotification.cancelAllLocalNotification(this);
            AddedLocalNotification.cancelAllLocalNotification(this);
            LocalNotification.getLocalNotificationInfo(this, JsonUtils.API_TYPE_START_GAME);
        }

    }
    
    @Override
    protected void onPause() {
        // onPause resets the voice, while onStop pauses it; background music and sound effects are
        // paused in both.
        if (Consts.isPlaySound()) {
            if (mJSBridge != null) {
                mJSBridge.pauseAllSEFile();
                mJSBridge.pauseSoundFile();
                mJSBridge.resetVoice();
            }
        }
        super.onPause();
        // The inactive flag is set after super.onPause; onResume clears it.
        Consts.isAppNotActive = true;
        
        Consts.mMessageSender.notifyHandlers(this, 13, null);

        if (isLocalNotification) {
            // Local notifications are registered whenever the activity leaves the foreground and
            // cancelled again on the next onResume.
            LocalNotification.registerLoaclNotification(this, null);
            AddedLocalNotification.registerLocalNotification(this);
        }
    }

    @Override
    protected void onStop() {
        if (Consts.isPlaySound()) {
            if (mJSBridge != null) {
                mJSBridge.pauseAllSEFile();
                mJSBridge.pauseSoundFile();
                mJSBridge.pauseVoice();
            }
            // The pool is released only when sound is enabled, and initSESound only builds one
            // under the same condition.
            if (mSoundPool != null) {
                mSoundPool.release();
                mSoundPool = null;
            }
        }
        
        TrackerWrapper.autoActivityStop(this);
        super.onStop();
    }

    @Override
    public void onUserLeaveHint() {
    }
    

    @Override
    public void onDestroy() {
        // ビリング処理の終了化
        GooglePlay.dispose();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The video request ID comes from an integer resource. Only RESULT_OK marks the video as
        // played, so a cancelled video plays again on the next resume.
        if (getResources().getInteger(R.integer.request_id_video_activity) == requestCode) {
            if (resultCode == RESULT_OK) {
                sPrefs.edit().putBoolean("played_movie_key", true).commit();
            }
        } else {
            // Any other result carrying in-app purchase extras is logged to analytics with a
            // "yyyyMMdd HH:mm:ss" timestamp when at least one of the two extras is present.
            if (null != data) {
                SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                if (purchaseData != null || dataSignature != null) {
                    TrackerWrapper.sendEvent(
                            "CYIabLibrary",
                            "all data from Google Play",
                            (mSimpleDateFormat.format(new Date()) + " purchaseData is " + purchaseData + " dataSignature is " + dataSignature),
                            1);
                }
            }
        }   
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back-key handling applies only once the WebView exists; before that the key goes
        // straight to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DLog.d(Consts.TAG, "onKeyDown() Click back key");
            if (mWebView != null) {
                // When the page has set "back_key_state_key" to true, the back key is consumed and
                // does nothing.
                if (sPrefs.getBoolean("back_key_state_key", false)) {
                    DLog.d(Consts.TAG, "onKeyDown() Disable back key");
                    return true;
                }

                // With WebView history the key navigates back and is consumed. The UI thread then
                // blocks for 100 ms; an interrupt is recorded through saveException.
                if (mWebView.canGoBack()) {
                    DLog.d(Consts.TAG, "onKeyDown() Go back");
                    mWebView.goBack();
                    DLog.d(Consts.TAG, "" + mWebView.getUrl());
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Consts.saveException(e);
                    }
                    
                    return true;
                } else {
                    // With no history left, all sounds are released, the app is marked inactive
                    // and the activity finishes; the key then still falls through to
                    // super.onKeyDown.
                    DLog.d(Consts.TAG, "onKeyDown() Finish app");
                    if (mJSBridge != null) {
                        mJSBridge.releaseSoundFiles();
                        mJSBridge.releaseSESoundFiles();
                        mJSBridge.pauseVoice();
                    }
                    Consts.isAppNotActive = true;
                    this.finish();
                }
            }
        }
        
        return super.onKeyDown(keyCode, event);
    }

    /**
     * グローバルメニューボタン押下時の処理を行う
     * 
     * @param v
     *            Viewクラスのインスタンス
     */
    public void onButtonClick(View v) {
        // Holds the sound flag of the last menu model whose resource ID matches the clicked view;
        // false when none matches.
        boolean playSound = false;
        for (GlobalMenuModel globalMenuModel : Consts.mGLOBALMenuModelArray) {
            if (v.getId() == globalMenuModel.getResourceId()) {
                String globalMenuLink = globalMenuModel.getGlobalMenuLink();
                // GLOBALMENU_RELOAD_WEBVIEW marks a reload of the current page; any other link is
                // loaded with the common headers.
                if (globalMenuLink.equals(Consts.GLOBALMENU_RELOAD_WEBVIEW)) {
                    mWebView.reload();
                } else {
                    mWebView.loadUrl(globalMenuLink, mHeaders);
                }
                TrackerWrapper.sendEvent(Consts.GA_MAIN_ACTIVITY_BUTTON_CATEGORY, Consts.GA_BUTTON_ACTION, globalMenuModel.getGlobalMenuLinkLabel(), 1);
                playSound = globalMenuModel.getPlaySoundMode();
            }
        }
        // The click sound plays only when a menu sound file is configured, JSBridge exists, its
        // sound setting is on and the matched model asks for sound.
        if (Consts.isPlayedMenuSound() && !Consts.getMenuSoundFileName().equals("") && mJSBridge != null && mJSBridge.getSoundSetting()) {
            if (playSound) {
                playSESoundFile(mSoundId);
            }
        }
    }

    /**
     * Needs setUpReloadButton to have run, which onResume does before the WebView is created.
     */
    public void setReloadLayoutVisibility(boolean visible) {
        if (visible) {
            // In HTML mode the bundled error page is loaded into the WebView, which stays visible;
            // otherwise the native reload layout replaces the WebView.
            if (Consts.isUseReloadHtml()) {
                mWebView.loadUrl("file:///android_asset/error.html");
            } else {
                mReloadButton.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                mReloadLayout.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);
            }
        } else {
            // Hiding always restores the WebView, whichever mode was used to show the error.
            mReloadLayout.setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);
        }
    }

    public void onClickReloadButton(View v) {
        if (v.getId() == R.id.lib_social_reload_button) {
            if (mWebView != null) {
                mWebView.reload();
                // The button is swapped for the progress bar, but the reload layout itself stays
                // until setReloadLayoutVisibility(false) is called.
                mReloadButton.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sends code 0 to the message handlers and a "tutorial_clear" analytics event with value 1.
     */
    public void notifyTutorialClear() {
        Consts.mMessageSender.notifyHandlers(this, 0, null);
        CrashlyticsDLog.d(Consts.TAG, "sendEventTracker send to firebase: tutorial_clear");
        TrackerWrapper.sendEvent("tutorial_clear", null, null, 1L);
    }

    public void notifyBillingResult(String sku, String price, String currencyCode) {
        // Keeps digits, '.' and '|' (the '|' is literal inside the class). For example
        // "US$1,234.50" gives "1234.50".
        String enteredPrice = price.replaceAll("[^0-9|.]", "");
        DLog.d(Consts.TAG, "#notifyBillingResult gaPrice = " + enteredPrice + ", productName = " + price
                + ", currency_code = " + currencyCode);
        try {
            String appId = UserId.getAppId(this);
            if (!TextUtils.isEmpty(appId)) {
                // Transaction ID is "MyCard_" + app ID + "_" + a 14-digit local timestamp from
                // getNowDateAndTime; no transaction is sent when the app ID is empty.
                String transaction = "MyCard_" + appId + "_" + getNowDateAndTime();
                // Double.valueOf throws on a price with no digits left (an empty string); the
                // catch records it and the transaction is skipped.
                TrackerWrapper.sendTransaction(transaction,
                        Double.valueOf(enteredPrice).doubleValue(),
                        Consts.GA_TRANSACTION_AFFILIATION,
                        0L, 0L, sku, price, 1, "アプリ内課金", currencyCode);
            }
        } catch (Exception e) {
            Consts.saveException(e);
        }
        // Handlers receive code 3 with sku, raw price and currency even when the analytics
        // transaction failed or was skipped.
        Map<String, String> data = new HashMap<String, String>();
        data.put("sku", sku);
        data.put("price", price);
        data.put("currency_code", currencyCode);
        Consts.mMessageSender.notifyHandlers(this, 3, data);
    }

    public static String getNowDateAndTime() {
        // Uses the device's default time zone and produces 14 digits, year to seconds.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date(System.currentTimeMillis());
        return formatter.format(date);
    }

    public void changeGlobalMenuImage(String dbPrefString) {
        // The first field must be "id" followed by an integer; a non-zero skin ID also needs a
        // second field holding the character index.
        String[] optionArray = dbPrefString.split(",");

        Pattern p = Pattern.compile("id");
        Matcher m = p.matcher(optionArray[0]);
        // Removes the first "id" and parses the rest, so "id3,1" gives skinId 3; a non-numeric
        // remainder throws NumberFormatException, which this method does not catch.
        int skinId = Integer.parseInt(m.replaceFirst(""));

        TypedArray ids;

        if (skinId == 0) {
            ids = getResources().obtainTypedArray(R.array.id0_globalmenu_items);
        } else {
            TypedArray charaIds = null;
            // Index 1 is the only supported character set; any other value logs, returns without
            // changing any image and leaves the saved skin string untouched.
            int charaIndex = Integer.parseInt(optionArray[1]);
            if (charaIndex == 1) {
                charaIds = getResources().obtainTypedArray(R.array.character_globalmenu_1);
            } else {
                DLog.d("globalmenu", "引数が不正なもの");
            }

            if (charaIds == null) {
                return;
            }
            // Skins are numbered from 1, so "id3,1" reads entry 2 of character_globalmenu_1, which
            // is itself the ID of the per-button image array.
            int typedArrayId = charaIds.getResourceId(skinId - 1, 0);
            charaIds.recycle();
            ids = getResources().obtainTypedArray(typedArrayId);
        }

        // Walks every menu model, not just globalmenuButtonNum, and takes image i for button i; a
        // missing entry yields 0, which clears that button's background.
        for (int i = 0; i < Consts.mGLOBALMenuModelArray.length; i++) {
            ImageButton ib = findViewById(Consts.mGLOBALMenuModelArray[i].getResourceId());
            ib.setBackgroundResource(ids.getResourceId(i, 0));
            dentGlobalMenu(ib);
        }
        // TypedArrays are recycled as soon as their resource IDs have been read.
        ids.recycle();

        // The string is saved only after the images were applied, so onCreate reapplies the same
        // skin at the next launch; commit writes synchronously.
        getSharedPreferences("app_setting", MODE_PRIVATE).edit().putString(Consts.GLOBALMENU_CHARACTER_INFO, dbPrefString).commit();
    }

    /**
     * メニューアイコンのへこみアニメを設定
     */
    public void dentGlobalMenu(ImageButton ib) {
        // Attaches nothing when the animation setting is off, so buttons then show no press
        // effect.
        if ( Consts.isGlobalmenuButtonAnimation()) {
            ib.setOnTouchListener(new View.OnTouchListener() {
                // Each button gets its own listener and animation instance, built on the first
                // touch, when the button has been measured; its measured size is still 0 before
                // layout.
                ScaleAnimation scale = null;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ImageButton iBtn = (ImageButton) v;
                    // The pivot is the button centre, for example (100, 60) for a 200×120 button,
                    // so it shrinks toward its middle by getGlobalmenuButtonAnimScale.
                    if (scale == null) {
                        scale = new ScaleAnimation(
                                1.0f, Consts.getGlobalmenuButtonAnimScale(),
                                1.0f, Consts.getGlobalmenuButtonAnimScale(),
                                iBtn.getMeasuredWidth() / 2,
                                iBtn.getMeasuredHeight() / 2);
                    }

                    // setFillAfter keeps the pressed scale on screen after the animation ends,
                    // until ACTION_UP clears it.
                    if ((event.getAction()) == MotionEvent.ACTION_DOWN) {
                        scale.setFillAfter(true);
                        iBtn.startAnimation(scale);
                    } else if ((event.getAction()) == MotionEvent.ACTION_UP) {
                        iBtn.clearAnimation();
                    }
                    // Returning false leaves the event unconsumed, so the click still reaches
                    // onButtonClick.
                    return false;
                }
            });
        }
    }

    /**
     * グローバルメニューを表示する
     */
    public void appearGlobalMenu() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.appear_animation);
        LinearLayout llayout = findViewById(R.id.globalmenu);

        // Animates and shows the menu only when it is GONE, so repeated calls do not restart the
        // animation.
        if (llayout.getVisibility() == View.GONE) {
            llayout.startAnimation(anim);
            llayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * グローバルメニューを隠す
     */
    public void hideGlobalMenu() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.hide_animation);
        LinearLayout llayout = findViewById(R.id.globalmenu);
        // Acts only on a VISIBLE menu; an already GONE or INVISIBLE menu is left as it is.
        if (llayout.getVisibility() == View.VISIBLE) {
            llayout.startAnimation(anim);
            llayout.setVisibility(View.GONE);
        }
    }
/*===================================================================================
 * privateメソッド
 ===================================================================================*/
    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView() {
        // Both fields are set by a complete run, so later resumes skip all of this, including the
        // start URL load; if mHeaders is null, a later resume runs the whole setup again.
        if (mWebView == null || mHeaders == null) {

            mWebView = findViewById(R.id.lib_social_webview);

            if (Consts.getWebViewPermeation()) {
                // Colour 0 is fully transparent, letting the views behind the WebView show
                // through.
                mWebView.setBackgroundColor(0);
            }

            WebSettings webSettings = mWebView.getSettings();

            // Wide viewport and overview mode fit the page to the screen width, with zoom controls
            // off; these are applied only from KITKAT up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webSettings.setUseWideViewPort(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setBuiltInZoomControls(false);
                webSettings.setDisplayZoomControls(false);
            }
            // Fixes text zoom at 100% so the system font size setting does not scale the page
            // text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                webSettings.setTextZoom(100);
            }
            // Starts with no HTTP caching; the DOSE_USE_WEBVIEW_CACHE block below can switch this
            // to LOAD_DEFAULT after the first load has begun.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setSaveFormData(true);
            // Both branches enable DOM storage; only the V2 billing mode also enables the database
            // API.
            if (Consts.isUseBillingV2()) {
                webSettings.setDomStorageEnabled(true);
                webSettings.setDatabaseEnabled(true);
            } else {
                webSettings.setDomStorageEnabled(true);
            }
            webSettings.setAppCacheEnabled(true);
            webSettings.setJavaScriptEnabled(true);
            // The suffix plus app version is appended only if it is not already present, so a
            // repeat run does not add it twice.
            if (!webSettings.getUserAgentString().contains(Consts.UA_SUFFIX + Utilities.getVersionName(this))) {
                webSettings.setUserAgentString(webSettings.getUserAgentString() + Consts.UA_SUFFIX + Utilities.getVersionName(this));
            }
            // The final user agent string is passed to NotificationUtilities after the suffix has
            // been added.
            NotificationUtilities.setUserAgent(webSettings.getUserAgentString());
            DLog.d(Consts.TAG, webSettings.getUserAgentString());

            webSettings.setGeolocationEnabled(true);

            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                    // Only the game's own site gets the location.
                    callback.invoke(origin, (origin + "/").startsWith(Consts.URL_PREFIX + Consts.URL_FQDN + "/"), false);
                }
            });

            // The activity is passed to the client, which gives the client access to its public
            // methods such as setReloadLayoutVisibility.
            CyWebViewClient webViewClient = new CyWebViewClient(this);
            mWebView.setWebViewClient(webViewClient);
            // Both sound bridges use the JavaScript name "android", and only one of them is
            // registered; sound mode wins over crypt mode.
            if (Consts.isPlaySound()) {
                mJSBridge = new JSBridge(this, mWebView);
                mWebView.addJavascriptInterface(mJSBridge, "android");
            } else if (Consts.isPlaySoundCrypt()) {
                mWebView.addJavascriptInterface(new JSBridgeCrypt(this, mWebView), "android");
            }

            // Each object below becomes a JavaScript global under its name, for example
            // "android_gm" or "androidRewardedVideo", for the pages loaded in this WebView.
            mJSBridgeGlobalMenu = new JSBridgeGlobalMenu(this, mWebView);
            mWebView.addJavascriptInterface(mJSBridgeGlobalMenu, "android_gm");
            mJSBridgeYouTube = new JSBridgeYouTube(this, mWebView);
            mWebView.addJavascriptInterface(mJSBridgeYouTube, "android_youtube");
            mJSBridgeRewardVideoAd = new JSBridgeRewardedVideoAd(this, mWebView);
            mWebView.addJavascriptInterface(mJSBridgeRewardVideoAd, "androidRewardedVideo");
            mJSBridgeEventTracker = new JSBridgeEventTracker(this, mWebView);
            mWebView.addJavascriptInterface(mJSBridgeEventTracker, "androidEventTracker");

            mJSBridgeSendToGA = new JSBridgeSendToGA(this);
            mWebView.addJavascriptInterface(mJSBridgeSendToGA, "android_sendtoga");
            mJSBridgeSendToSdk = new JSBridgeSendToSdk(this);
            mWebView.addJavascriptInterface(mJSBridgeSendToSdk, "android_sdk");

            // The notification bridge shares Consts.mMessageSender, the same sender the lifecycle
            // methods use for their codes.
            mJsBridgeNotification = new JsBridgeNotification(this, Consts.mMessageSender);
            mWebView.addJavascriptInterface(mJsBridgeNotification, "androidNotification");

            // 共通のHeader情報を設定する場合
            mHeaders = new HashMap<String, String>();
            // Both identity headers use the app ID and UUID as returned through UserId's PopGate
            // variants.
            mHeaders.put("X-CY-IDENTIFY", UserId.getAppIdWithPopGate(this));
            mHeaders.put("X-CY-OLD-IDENTIFY", UserId.getUuidWithPopGate(this));

            // The V1 LS identity is read through an Encoder built from the configured key and sent
            // as text.
            Encoder encoder = new Encoder(Consts.getSecretKeyForLsRound());
            String lsIdentify = Reader.getLsIdentify(this, encoder).toString();
            DLog.d(Consts.TAG, "LSID = " + lsIdentify);
            mHeaders.put("X-LS-ROUND-IDENTIFY", lsIdentify);
            // The V2 value is decrypted only for the debug log; the header carries the stored
            // value unchanged, and a decrypt failure is only recorded.
            String lsIdentifyData = Reader.getLsIdentifyV2(this).toString();
            try {
                // 暗号化済みデータを復号・デコード
                String decrypted = new Encoder(Consts.getSecretKeyForLsRound()).decrypt(lsIdentifyData);
                DLog.d(Consts.TAG, "LSID_v2 = " + decrypted);
            } catch (Exception e) {
                Consts.saveException(e);
            }
            mHeaders.put("X-LS-ROUND-IDENTIFY-V2", lsIdentifyData);
            // Stays an empty string if reading, encrypting or encoding the advertising ID fails,
            // so the header is always present.
            String encryptedAd = "";
            try {
                // The advertising ID is encrypted with the same key and then URL-encoded as UTF-8
                // before it goes into the header.
                String adId = Reader.getAdIdInfo(this).toString();
                // 暗号化したうえでURLエンコードを行う
                encryptedAd = URLEncoder.encode(new Encoder(Consts.getSecretKeyForLsRound()).encrypt(adId), "UTF-8");
            } catch (Exception e) {
                Consts.saveException(e);
            }
            mHeaders.put("X-ADVERTISING-IDENTIFY", encryptedAd);
            // Called only after all five headers have been added.
            Consts.setExtraHeaders(mHeaders);


            // The top JSON is posted to API_SET_URL on each full setup; its outcome is only logged
            // and does not affect the page load.
            JSONObject topJson = JsonUtils.createTopJson(this);
            JsonUtils.postJson(this, Consts.API_SET_URL, topJson, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseData) {
                    DLog.d(Consts.TAG, "lovesocial_id post is success");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseData, Throwable error) {
                    DLog.d(Consts.TAG, "lovesocial_id post is failure");
                }
            });

            String url;
            // Priority: recovery flag, then Facebook flag, then a non-empty "LaunchURL" extra,
            // then INIT_LINK; an Intent with both the recovery flag and a LaunchURL loads
            // RECOVERY_LINK.
            if (getIntent().getBooleanExtra("isRecoveryButton", false)) {
                url = Consts.RECOVERY_LINK;
                isLocalNotification = true;
            } else if (getIntent().getBooleanExtra("isFacebookButton", false)) {
                url = Consts.FACEBOOK_LINK;
            } else if (!TextUtils.isEmpty(getIntent().getStringExtra("LaunchURL"))) {
                url = getIntent().getStringExtra("LaunchURL");
            } else {
                url = Consts.INIT_LINK;
                isLocalNotification = true;
            }
            // The first load happens here with the common headers; onResume may then load a push
            // URL over it.
            mWebView.loadUrl(url, mHeaders);

            // These settings apply after the first loadUrl: an 8 × 1024 × 1024 = 8,388,608-byte
            // app cache in the app cache directory, file access, and the default cache mode.
            if (Consts.DOSE_USE_WEBVIEW_CACHE) {
                mWebView.getSettings().setDomStorageEnabled(true);
                mWebView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
                String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
                mWebView.getSettings().setAppCachePath(appCachePath);
                mWebView.getSettings().setAllowFileAccess(true);
                mWebView.getSettings().setAppCacheEnabled(true);
                mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            }
        }

    }
    

    /**
     * ビリングの処理の初期化処理を行う
     */
    private void initIab() {
        // GooglePlayの課金処理
        GooglePlay.setResultReturnedListener(new GooglePlay.OnResultReturnedListener() {
            /**
             * 購入結果が返された時に実行する
             * 
             * @param purchase
             *            購入情報
             * @param purchaseData
             *            結果の種別
             */
            @Override
            public void OnItemsReturned(Purchase purchase, String purchaseData) {
                // Runs for each purchase that GooglePlay reports; purchaseData tells a finished
                // purchase apart from other results.
                DLog.d(Consts.TAG, "#OnItemsReturned purchase: " + purchase);
                DLog.d(Consts.TAG, "#OnItemsReturned purchase.getOrderId(): " + purchase.getOrderId());
                // An empty order ID is replaced with getTestPurchaseString() + "__" + the purchase
                // token, so a token "tok" gives that string followed by "__tok".
                String orderId = TextUtils.isEmpty(purchase.getOrderId())
                        ? Consts.getTestPurchaseString() + "__" + purchase.getPurchaseToken()
                        : purchase.getOrderId();
                DLog.d(Consts.TAG, "#OnItemsReturned orderId : " + orderId);
                // V2 confirms through the API; otherwise q is built as
                // "bid=<payload>&receipt=<orderId>&result=0&purchaseData=<json>&signature=<sig>"
                // with the values inserted as they are.
                if (Consts.isUseBillingV2()) {
                    postConfirmPaymentJson(purchase, orderId);
                } else {
                    // format result page
                    //noinspection deprecation
                    String q = String.format("bid=%s&receipt=%s&result=%s&purchaseData=%s&signature=%s",
                            purchase.getDeveloperPayload(),
                            orderId,
                            "0",
                            purchase.getOriginalJson(),
                            purchase.getSignature());
                    DLog.d(Consts.TAG, "#OnItemsReturned params: " + q);
                    DLog.d(Consts.TAG, "#OnItemsReturned encoded: " + Popgate.encode(q));
                    // A finished purchase posts to the result page from the request parameters;
                    // any other result goes to the billing API.
                    if (purchaseData.equals(GooglePlay.PURCHASE_FINISHED)) {
                        // Without a stored request there is no result URL, so the purchase is only
                        // logged.
                        if (mBillingRequestParams == null) {
                            CrashlyticsDLog.e(Consts.TAG, purchase + " did not call postUrl() because mBillingRequestParams is null.");
                            return;
                        }
                        // Without a "url" key the result page is skipped and the logged "bid"
                        // value identifies the request.
                        if (mBillingRequestParams.containsKey("url")) {
                            setResultPage(purchase, orderId, q);
                        } else {
                            CrashlyticsDLog.e(Consts.TAG, "result url not set. developer payload = "
                                    + mBillingRequestParams.get("bid"));
                        }
                    } else {
                        // this make sure no need to send to server if already sent
                        if (getSharedPreferences("cy_in_app", MODE_PRIVATE).getBoolean(orderId, false)) {
                            // A true flag under this order ID in the "cy_in_app" preferences stops
                            // the same order from being sent to the billing API again.
                            DLog.d(Consts.TAG, "#sendBillingLog() handled orderId = "
                                    + orderId
                                    + "no need to send to server");
                            return;
                        }
                        sendBillingApi(purchase, orderId, q, purchaseData);
                    }
                }
            }

            // Subscription and non-consumable results are only logged here; no server call or page
            // update follows.
            @Override
            public void OnSubscriptionReturned(ArrayList<String> subIds,
                    ArrayList<String> purchaseTokens,
                    ArrayList<String> developerPayloads,
                    ArrayList<String> purchaseStates) {
                DLog.d(Consts.TAG, "MainActivity#OnSubscriptionReturned "
                        + "subIds = " + subIds
                        + "purchaseTokens = " + purchaseTokens
                        + "developerPayloads = " + developerPayloads
                        + "purchaseStates = " + purchaseStates);
            }

            @Override
            public void OnNonConsumableItemsReturned(Purchase purchase, String purchaseData) {
                DLog.d(Consts.TAG, "MainActivity#OnNonConsumableItemsReturned "
                        + "p = " + purchase
                        + "extra = " + purchaseData);
            }
        });
    }

    /**
     * 課金結果をBilling APIへ送信する
     *
     * @param purchase Purchase
     * @param orderId orderId
     * @param q q
     * @param result result
     */
    private void sendBillingApi(final Purchase purchase, final String orderId, final String q, final String result) {
        // The q string is encoded with Popgate into the "q" form field of a POST to BILLING_API.
        RequestParams params = new RequestParams();
        params.put("q", Popgate.encode(q));
        // Without a user ID no request is sent and no analytics events are logged.
        String userId = UserId.getAppIdWithPopGate(this);
        if (TextUtils.isEmpty(userId)) return;

        AsyncHttpClient httpClient = new AsyncHttpClient();
        // The user agent is built from CyLauncherManager's agent plus the same suffix and version
        // that setUpWebView appends.
        httpClient.setUserAgent(CyLauncherManager.getInstance().getUserAgent() + Consts.UA_SUFFIX + Utilities.getVersionName(this));
        httpClient.addHeader("X-CY-IDENTIFY", userId);

        CrashlyticsDLog.d(Consts.TAG, "Consts.BILLING_API: " + Consts.BILLING_API);
        CrashlyticsDLog.d(Consts.TAG, "send params: " + q);
        // Two analytics events are sent before the request, one with the q string and one that
        // also includes the result type.
        TrackerWrapper.sendEvent(GooglePlay.GA_CATOGORY,
                GooglePlay.GA_VERIFICATION_SITUATION, "sent when billing api " + q, 1);
        TrackerWrapper.sendEvent(GooglePlay.GA_CATOGORY,
                "全てBillingAPI request", "sent when billing api " + q + " extra = " + result, 1);
        httpClient.post(Consts.BILLING_API, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                CrashlyticsDLog.d(Consts.TAG, "#sendBillingLog() httpClient.onSuccess() status = "
                        + statusCode + ", content = " + new String(responseBody));

                try {
                    JSONObject jsonObject = new JSONObject(new String(responseBody));
                    String status = jsonObject.getString("status");

                    // "OK" marks the order as handled and asks for the price of the first SKU;
                    // "NOTICE" only marks it; any other status is reported as unexpected. Parse
                    // errors are recorded through saveException.
                    if (status.equalsIgnoreCase("OK")) {
                        GooglePlay.updateSharedPref(orderId);
                        TrackerWrapper.sendEvent(GooglePlay.GA_CATOGORY,
                                "有効なBillingAPI request", "[response OK] " + q + " extra = "
                                        + result, 1);
                        GooglePlay.requestSkuPrice(purchase, (String) purchase.getSkus().get(0));
                    } else if (status.equalsIgnoreCase("NOTICE")) {
                        GooglePlay.updateSharedPref(orderId);
                    } else {
                        TrackerWrapper.sendEvent(GooglePlay.GA_CATOGORY,
                                GooglePlay.GA_UNEXPECTED_SITUATION,
                                "unexpected result from billing API content = " + new String(responseBody), 1);
                    }
                } catch (Exception e) {
                    Consts.saveException(e);
                }
            }

            // Network failures leave the order unmarked, so a later report of the same purchase
            // can send it again.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    // 購入結果画面表示用
    private void setResultPage(Purchase purchase, String orderId, String q) {
        // Only called after the caller has checked that mBillingRequestParams holds "url".
        String resultURL = mBillingRequestParams.get("url");

        CrashlyticsDLog.d(Consts.TAG, "#setResultPage resultURL:" + resultURL);
        String encodeParams = Popgate.encode(q);
        CrashlyticsDLog.d(Consts.TAG, "#setResultPage postUrl() encodeParams = " + encodeParams);
        // The body is "q=" followed by the Popgate-encoded q, so an encoded value "XYZ" posts
        // "q=XYZ".
        String postData = "q=".concat(encodeParams);
        TrackerWrapper.sendEvent(GooglePlay.GA_CATOGORY, "IabResultPage", "sent when PURCHASE_FINISHED " + q, 1);
        CrashlyticsDLog.d(Consts.TAG, "#setResultPage postUrl() postData = " + postData);
        // The WebView itself posts to the result URL, so the page returned by the server is shown
        // to the user.
        mWebView.postUrl(resultURL, postData.getBytes());
        CrashlyticsDLog.d(Consts.TAG, "#setResultPage postUrl() resultUrl = " + resultURL + ", q = " + q);
        // The price of the first SKU is requested after the post, as in the billing API's OK path.
        GooglePlay.requestSkuPrice(purchase, (String) purchase.getSkus().get(0));
    }

    private void postConfirmPaymentJson(Purchase purchase, final String orderId) {
        // optInt returns 0 when "purchaseState" is missing, and the value stays 0 if the original
        // JSON does not parse.
        int purchaseState = 0;
        try {
            JSONObject purchaseJson = new JSONObject(purchase.getOriginalJson());
            purchaseState = purchaseJson.optInt("purchaseState");
        } catch (JSONException e) {
            CrashlyticsDLog.e(Consts.TAG, "JsonException is occurred.", e);
        }
        final JSONObject confirmPaymentJson = JsonUtils.createConfirmPaymentJson(this,
                purchase.getPurchaseToken(),
                purchaseState,
                purchase.getDeveloperPayload(),
                purchase.getOriginalJson(),
                purchase.getSignature(),
                orderId);
        CrashlyticsDLog.d(Consts.TAG, "MainActivity#postConfirmPaymentJson() confirmPaymentJson = "
                + confirmPaymentJson.toString());

        // The response must have header.status and response[0].data.price; a missing field throws
        // and is recorded, after which the reload below still runs.
        boolean isPostSuccess = JsonUtils.postJson(this, Consts.API_SET_URL, confirmPaymentJson, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseData) {
                CrashlyticsDLog.d(Consts.TAG, "postConfirmPaymentJson() is success");

                String result = new String(responseData);
                CrashlyticsDLog.d(Consts.TAG, "status = " + statusCode + ", content = " + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONObject headerJson = jsonObject.getJSONObject("header");
                    String status = headerJson.getString("status");

                    JSONArray responseJson = jsonObject.getJSONArray("response");
                    JSONObject firstRes = responseJson.getJSONObject(0);
                    JSONObject dataJson = firstRes.getJSONObject("data");
                    String price = dataJson.getString("price");

                    // A price of "-1" returns before the order is marked and before the WebView
                    // reload.
                    if (price.equals("-1")) {
                        return;
                    }

                    // Status "200" marks the order, logs the event and requests the SKU price; any
                    // other status only marks the order.
                    if (status.equalsIgnoreCase("200")) {
                        GooglePlay.updateSharedPref(orderId);

                        TrackerWrapper.sendEvent(GooglePlay.GA_CATOGORY, "有効なBillingAPI request", "", 1);
                        GooglePlay.requestSkuPrice(purchase, (String) purchase.getSkus().get(0));
                    } else {
                        GooglePlay.updateSharedPref(orderId);
                    }
                } catch (Exception e) {
                    Consts.saveException(e);
                }

                // The page reloads only while a purchase request from the page is stored, both
                // after success and after failure.
                if (mBillingRequestParams != null) {
                    // ビリング完了時にWebViewの内容を再読み込みする
                    mWebView.reload();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseData, Throwable error) {
                CrashlyticsDLog.d(Consts.TAG, "postConfirmPaymentJson() is failure");
                if (mBillingRequestParams != null) {
                    // ビリング完了時にWebViewの内容を再読み込みする
                    mWebView.reload();
                }
            }
        });

        // When postJson returns false, the reload also happens here.
        if (!isPostSuccess && mBillingRequestParams != null) {
            mWebView.reload();
        }
    }

    private void setUpReloadButton() {
        // The three views are looked up again if any of them is still null.
        if (mReloadLayout == null || mReloadButton == null || mProgressBar == null) {
            mReloadLayout = findViewById(R.id.lib_social_reload_layout);
            mReloadButton = findViewById(R.id.lib_social_reload_button);
            mProgressBar = findViewById(R.id.lib_social_progress_bar);
        }
    }

    // Handlerの初期化
    public Handler handler = new Handler(Looper.getMainLooper()) {
        
        // Runs on the main thread; msg.obj must be a non-null String-to-String HashMap, which
        // replaces mBillingRequestParams before any other check.
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) return;

            @SuppressWarnings("unchecked")
            HashMap<String, String> params = (HashMap<String, String>) msg.obj;
            mBillingRequestParams = params;

            // V2 asks the server for a payment token first; the older flow reads the item and
            // payload directly from the parameters.
            if (Consts.isUseBillingV2()) {
                String pointId = mBillingRequestParams.get("pointId");
                DLog.d(Consts.TAG, "pointId = " + pointId);
                // "pointId" must hold a decimal integer; any other value makes Integer.parseInt
                // throw.
                final JSONObject getPaymentTokenJson = JsonUtils.createPaymentTokenJson(MainActivity.this, Integer.parseInt(pointId));
                final String finalPointId = pointId;
                boolean isPostSuccess = JsonUtils.postJson(MainActivity.this, Consts.API_SET_URL, getPaymentTokenJson, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        CrashlyticsDLog.d(Consts.TAG, "Getting payment token is success");
                        String strJson = new String(responseBody);
                        try {
                            JSONObject jsonBase = new JSONObject(strJson);
                            JSONArray responseJsonArray = jsonBase.getJSONArray("response");
                            // An empty response array, or an empty token below, ends the flow
                            // without a purchase or dialog.
                            if (responseJsonArray.length() <= 0) {
                                CrashlyticsDLog.d(Consts.TAG, "Can't get payment token response");
                                return;
                            }
                            JSONObject dataJson = responseJsonArray.getJSONObject(0).getJSONObject("data");
                            mDeveloperPayload = dataJson.getString("payment_token");
                            if (TextUtils.isEmpty(mDeveloperPayload)) {
                                CrashlyticsDLog.d(Consts.TAG, "payment_token is empty");
                                return;
                            }
                            CrashlyticsDLog.d(Consts.TAG, "payment_token = " + mDeveloperPayload);
                            // The bundled skuList.json maps point IDs to SKUs, so pointId "5" buys
                            // the SKU stored under key "5".
                            JSONObject skuListJson = new JSONObject(Utilities.getAssetsFile(MainActivity.this, "skuList.json"));
                            GooglePlay.refresh();
                            GooglePlay.buyItem(skuListJson.getString(String.valueOf(finalPointId)), false);
                        } catch (JSONException e) {
                            Consts.saveException(e);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        CrashlyticsDLog.d(Consts.TAG, "Getting payment token is failure");
                        // Both failure paths, an HTTP failure here and a false return from
                        // postJson below, clear the token and show the same failed-payment dialog.
                        mDeveloperPayload = null;
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
                        dialogBuilder.setTitle(getString(R.string.failed_payment_dialog_title));
                        dialogBuilder.setMessage(getString(R.string.failed_payment_dialog_message));
                        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CrashlyticsDLog.d(Consts.TAG, "Click alertdialog OK button");
                            }
                        });
                        dialogBuilder.create().show();
                    }
                });
                if (!isPostSuccess) {
                    CrashlyticsDLog.d(Consts.TAG, "Getting payment token is failure");
                    mDeveloperPayload = null;
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
                    dialogBuilder.setTitle(getString(R.string.failed_payment_dialog_title));
                    dialogBuilder.setMessage(getString(R.string.failed_payment_dialog_message));
                    dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CrashlyticsDLog.d(Consts.TAG, "Click alertdialog OK button");
                        }
                    });
                    dialogBuilder.create().show();
                }
            } else {
                // A request without "inapp", or with an empty value, only updates
                // mBillingRequestParams.
                if (mBillingRequestParams.containsKey("inapp")) {
                    CrashlyticsDLog.d(Consts.TAG, "handler#handleMessage() inapp: " + mBillingRequestParams.get("inapp"));
                    CrashlyticsDLog.d(Consts.TAG, "mDeveloperPlay = " + mDeveloperPayload);
                    String itemId = mBillingRequestParams.get("inapp");
                    if (TextUtils.isEmpty(itemId)) {
                        return;
                    }
                    DLog.d(Consts.TAG, "itemID: " + itemId);
                    // The "bid" value is needed as the developer payload; without it no purchase
                    // starts.
                    if (!mBillingRequestParams.containsKey("bid")) {
                        return;
                    }
                    mDeveloperPayload = mBillingRequestParams.get("bid");
                    CrashlyticsDLog.d(Consts.TAG, "BIDID: " + mDeveloperPayload);
                    CrashlyticsDLog.d(Consts.TAG, "handler#handleMessage() launchPurchaseFlow()");
                    GooglePlay.refresh();
                    // refresh runs before buyItem, as in the V2 path; the false argument is passed
                    // in both paths.
                    GooglePlay.buyItem(itemId, false);
                }
            }
        }
    };

    /**
     * Does nothing without JSBridge, which also resolves the file name to a path.
     */
    private void initSESound(String fileName) {
        if(mJSBridge != null){
            String filePath = mJSBridge.getFilePath(fileName);
            // Any earlier pool is released first, so at most one pool is alive at a time.
            if (mSoundPool != null) {
                mSoundPool.release();
                mSoundPool = null;
            }

            // One stream on the music stream with quality 0; a new press cuts off a sound still
            // playing.
            mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            // load returns the sample ID at once; the sample is loaded in the background.
            mSoundId = mSoundPool.load(filePath, 1);
        }
    }
    
    private void playSESoundFile(int soundFileIndex) {
        // Plays at full left and right volume, priority 1, no loop (0) and normal rate (1.0).
        mSoundPool.play(soundFileIndex, 1, 1, 1, 0, 1);
    }
}
