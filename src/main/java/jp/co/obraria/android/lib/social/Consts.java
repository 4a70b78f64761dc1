/*
 * Holds the library's process-wide configuration as static fields and turns it into ready-to-use
 * URLs, flags and global-menu models when the Android Application starts. Host code sets path
 * suffixes, domain and feature flags through the static setters. onCreate then joins URL_PREFIX
 * and URL_FQDN with each suffix, rebuilds the API URLs and the user-agent suffix, creates the
 * MessageSender and fills mGLOBALMenuModelArray with one GlobalMenuModel per menu button. The
 * derived link fields hold only what was configured when onCreate ran. Later suffix setter calls
 * change the stored suffix but not the joined URL.
 */
package jp.co.obraria.android.lib.social;

import android.app.Application;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.cylibrary.notification.NotificationUtilities;
import jp.co.obraria.android.lib.social.globalmenu.GlobalMenuModel;

/**
 * Every field is static, so one process-wide copy is shared by the instance methods and by all
 * static callers; onCreate is the Application lifecycle callback that fills the derived fields.
 */
public class Consts extends Application {

    public static final String KEY_PLAYED_MOVIE                   = "played_movie_key";
    public static final String KEY_PLAY_VOICE_SETTING             = "play_voice_setting_key";
    public static final String KEY_SOUND_SETTING                  = "sound_setting_key";
    public static final String KEY_VOICE_SETTING                  = "voice_setting_key";
    public static final String KEY_TUTORIAL_CLEAR                 = "tutorial_clear_key";
    public static final String KEY_BACK_KEY_STATE                 = "back_key_state_key";
    public static final String KEY_HASH_VALUE                     = "hash_value_key";

    /**
     * Paired preference key names: each GCM key has an FCM counterpart with the same suffix
     * (willSendNotification, willPlaySound, willVibrate).
     */
    public static final String KEY_GCM_PERMISSION = "lib_gcm_willSendNotification";
    public static final String KEY_GCM_PLAY_SOUND = "lib_gcm_willPlaySound";
    public static final String KEY_GCM_VIBRATE = "lib_gcm_willVibrate";
    public static final String KEY_FCM_PERMISSION = "lib_fcm_willSendNotification";
    public static final String KEY_FCM_PLAY_SOUND = "lib_fcm_willPlaySound";
    public static final String KEY_FCM_VIBRATE = "lib_fcm_willVibrate";

    /** ファイル名用 **/
    public static final String APP_SETTING_FILE_NAME              = "app_setting";
    public static final String RESOURCE_HASH_FILE_NAME            = "resource_hash";
    public static final String DOWNLOAD_SETTING_FILE_NAME         = "download_setting";

    /** Intent用Key **/
    public static final String INTENT_KEY_IS_RECOVERY_BUTTON      = "isRecoveryButton";
    public static final String INTENT_KEY_IS_FACEBOOK_BUTTON      = "isFacebookButton";
    public static final String INTENT_KEY_LAUNCH_URL              = "LaunchURL";
    public static final String INTENT_KEY_IS_INQUIRY              = "isInquiryButton";
    public static final String INTENT_KEY_RESOURCE_URL            = "resourceUrl";
    public static final String INTENT_KEY_RESOURCE_HASH           = "resource_hash";

    /** 課金用 **/
    public static final String BILLING_PLATFORM_MYCARD = "MyCard";
    public static final String HTTP_HEADER_KEY_BILLING_PLATFORM = "BillingPlatform";
    static final String BILLING_REQUEST_BIDID = "bid";
    static final String BILLING_REQUEST_FUNC = "point";
    static final String BILLING_REQUEST_ITEM = "inapp";
    static final String BILLING_REQUEST_POIND_ID = "pointId";
    static final String BILLING_REQUEST_PRICE = "price";
    static final String BILLING_REQUEST_RECEIPT = "receipt";
    static final String BILLING_REQUEST_RESULT = "result";
    static final String BILLING_REQUEST_RESULT_URL = "url";
    static final String BILLING_REQUEST_USERID = "oid";
    /**
     * Result codes are kept as strings, so they are compared and sent as text; "0" marks success,
     * and the 50x values mark cancel, purchase failure and restore failure.
     */
    static final String RESULT_CODE_CANCELL = "500";
    static final String RESULT_CODE_PURCHASE_FAILED = "501";
    static final String RESULT_CODE_RESTORE_FAILED = "502";
    static final String RESULT_CODE_SUCCESS = "0";
    /**
     * Format template with five %s slots in the fixed order bid, receipt, result, purchaseData,
     * signature; String.format needs five arguments in that order.
     */
    static final String RESULT_PARAMS = "bid=%s&receipt=%s&result=%s&purchaseData=%s&signature=%s";

	/**
	 * Read by isDebugable and changed only through setDebugMode, which also switches DLog's debug
	 * output.
	 */
	private static boolean DEBUG = false;
	public static String TAG     = "SocialLib";
	public static String TAG_IAB = "iab";

    public static boolean WITHOUT_USING_GL_PURCHASE = false;

	/** URLスキーム  **/
	public static String URL_PREFIX = "https://" + ((isDebugable()) ? ((isUseOriginalDamain()) ? "" : "") : "");
	/**
	 * Stays null until host code assigns the domain; onCreate only logs an error when it is still
	 * null and builds every link anyway.
	 */
	public static String URL_FQDN = null;
	private static String SUFFIX_INIT_LINK = "/sp/index.php";
	private static String SUFFIX_GLOBALMENU_00_LINK = "/sp/index.php";
	private static String SUFFIX_GLOBALMENU_01_LINK = "/sp/mypage/mypageTop.php";
	private static String SUFFIX_GLOBALMENU_02_LINK = "/sp/shop/avatarShop.php";
	private static String SUFFIX_GLOBALMENU_03_LINK = "/sp/shop/itemShop.php";
	private static String SUFFIX_GLOBALMENU_04_LINK = "/sp/other/helpFaq.php";
	private static String SUFFIX_GLOBALMENU_05_LINK = "";
	private static String SUFFIX_BILLING_API = "/sp/shop/pointBuyEndApi.php";
    private static String SUFFIX_CANCEL_API = "/sp/shop/pointBuyCancelApi.php";
	private static String SUFFIX_LOG_API = "/sp/applog_output.php";
    
    static final String CY_IDENTIFY = "X-CY-IDENTIFY";
    static final String CY_OLD_IDENTIFY = "X-CY-OLD-IDENTIFY";
    
	static String PUSH_LINK = "";
	
	private static String SUFFIX_RECOVERY_LINK = "";
	private static String SUFFIX_FACEBOOK_LINK = "";
	
	/** アプリケーションパス **/
	public static String INIT_LINK = URL_PREFIX + URL_FQDN + getInitLink();
	static String GLOBALMENU_00_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu00Link();
	static String GLOBALMENU_01_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu01Link();
	static String GLOBALMENU_02_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu02Link();
	static String GLOBALMENU_03_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu03Link();
	static String GLOBALMENU_04_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu04Link();
	static String GLOBALMENU_05_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu05Link();
	static String BILLING_API = URL_PREFIX + URL_FQDN + getBillingApi();
	static String LOG_API = URL_PREFIX + URL_FQDN + getLogApi();
	static String CANCEL_API = URL_PREFIX + URL_FQDN + getCancelApi();	
	static String RECOVERY_LINK = URL_PREFIX + URL_FQDN + getRecoveryLink();
	static String FACEBOOK_LINK = URL_PREFIX + URL_FQDN + getFacebookLink();
	
	/**
	 * Created in onCreate with getGlobalmenuButtonNum() entries; it stays null before that, so the
	 * instance methods that loop over it must run after onCreate.
	 */
	public static GlobalMenuModel[] mGLOBALMenuModelArray;

	/**
	 * The six constants line up by ordinal with RESOURCE_ID_ARRAY, RESOURCE_IMAGE_ARRAY and the
	 * six GLOBALMENU_xx_LINK fields, and onCreate indexes all of them with the same i.
	 */
	public static enum GLOBALMENU_NUMBER {
		GLOBALMENU_00, GLOBALMENU_01, GLOBALMENU_02, GLOBALMENU_03, GLOBALMENU_04, GLOBALMENU_05
	};
	
	/** APIパス **/
	public static String API_URL_PREFIX = "https://" + (isDebugable() ? "" : "");
	public static String API_URL_FQDN = "";
	private static String SUFFIX_GET_API = "api/v1/get/data";
	private static String SUFFIX_SET_API = "api/v1/get/data";
	private static String SUFFIX_CHECK_API = "api/v1/get/data";
	private static String SUFFIX_SHOW_API = "api/v1/get/data";
	/**
	 * All four suffixes start out identical, so the four API URLs match until a setter changes one
	 * of them.
	 */
	static String API_GET_URL = API_URL_PREFIX + API_URL_FQDN + getGetApiUrl();
	public static String API_SET_URL = API_URL_PREFIX + API_URL_FQDN + getSetApiUrl();
	static String API_CHECK_URL = API_URL_PREFIX + API_URL_FQDN + getCheckApiUrl();
	static String API_SHOW_URL = API_URL_PREFIX + API_URL_FQDN + getShowApiUrl();
	
	/** UserAgentに付与する文字列(デバッグ時は別の値) **/
	static String UA_SUFFIX = isDebugable() ? " -cydebug-" : " -cyapp-";
	
	/** 商品IDと価格の紐付け(In-app) **/
	public static HashMap<String, Integer> itemIdPrice = null;

	public static String base64EncodedPublicKey = null;
	
	/*
	/ Google Analytics 定数
	*/
	public static String GA_BUTTON_ACTION = "ボタンを押す";

	public static String GA_START_ACTION = "アプリ起動"; 

	// アプリの起動契機
	static String GA_TRIGGER_TIMING_CATEGORY = "アプリの起動契機";
	static String GA_LOCAL_NOTIFICATION_START_LABEL = "ローカルPUSHからの起動"; 
	static String GA_NORMAL_START_LABEL = "通常起動";

	// カテゴリ：メニューバー アクション：ボタンを押す
	static String GA_MAIN_ACTIVITY_BUTTON_CATEGORY = "メニューバー"; 

	// グローバルメニュー0-5のラベル
	static String GA_GLOBALMENU_00_LINK_LABEL = "TOPリンク";
	static String GA_GLOBALMENU_01_LINK_LABEL = "マイページリンク";
	static String GA_GLOBALMENU_02_LINK_LABEL = "アバターリンク";
	static String GA_GLOBALMENU_03_LINK_LABEL = "アイテムリンク";
	static String GA_GLOBALMENU_04_LINK_LABEL = "ヘルプリンク";
	static String GA_GLOBALMENU_05_LINK_LABEL = "サイト更新";

	// 起動画面
	static String GA_SPLASH_ACTIVITY_BUTTON_CATEGORY = "起動画面"; 
	static String GA_START_BUTTON_LABEL = "スタートボタン";
	static String GA_START_LAUNCHER_LABEL = "ランチャーを起動";

	// ウェブビューのリンク
	static String GA_WEBVIEW_BUTTON_CATEGORY = "ウェブビューのリンク"; 
	public static final String GA_WEBVIEW_LINK  = "Web内リンク";
	
	static String GA_POINT_LABEL = "ポイントリンク"; 
	static String GA_MAIL_LABEL = "メールリンク"; 
	static String GA_BROWSER_LABEL = "ブラウザリンク";
	static String GA_COPY_LABEL = "コピーリンク";
	static String GA_PUSH_LABEL = "プッシュリンク";
	
	// ゲーム画面
	static String GA_NORMAL_URL_CATEGORY = "ゲーム画面";
	static String GA_NORMAL_URL_ACTION = "ゲームを続ける"; 
	static String GA_NORMAL_URL_LABEL = "";

	// ローカル通知
	static String GA_NOTIFICATION_ACTION_TAP = "ローカルPUSHからの起動";

	// =====
	// ここからinapp計測で必要な定数
	// =====
	public static String GA_TRANSACTION_AFFILIATION = "In-App Store";
	static String GA_TRANSACTION_PRODUCT_NAME = "";

	static String GA_TRANSACTION_CATEGORY = "課金";
	static String GA_TRANSACTION_ACTION = "課金完了";
	static String GA_TRANSACTION_ACTION_ONPURCHASEFINISHED = "onIabPurchaseFinished()"; 
	static String GA_TRANSACTION_ACTION_ONCONSUMEFINISHED = "onConsumeFinished()";
	static String GA_TRANSACTION_ACTION_SENDBILLINGAPI = "sendBillingLog()";

	// debug用
	static String GA_DEBUG_CATEGORY = "debug130612";
	static String GA_DEBUG_ACTION = "unexpected situation";

	// inAppの計測ステップ用キーと値
	static String INAPP_STEP_INDEX = "inapp_step_index";
	static String INAPP_START_TIMESTAMP = "inapp_current_timestamp";
	static String INAPP_PURCHASE_LAUNCHED_TIMESTAMP = "inapp_puchase_launched_timestamp";

	/**
	 * Step markers are strings "1" to "8", and "-1" is a separate marker next to them.
	 */
	static String INAPP_STEP1 = "1";
	static String INAPP_STEP2 = "2";
	static String INAPP_STEP3 = "3";
	static String INAPP_STEP4 = "4";
	static String INAPP_STEP5 = "5";
	static String INAPP_STEP6 = "6";
	static String INAPP_STEP7 = "7";
	static String INAPP_STEP8 = "8";
	static String INAPP_SET_STEP_BY_SHPRE = "-1";

	/** 購入処理の最小クリック間隔 **/
	static Long INAPP_MIN_CLICK_INTERVAL = 3000L;

	/** 購入フローが重複して起動された時のエラーメッセージ **/
	static String INAPP_MULTI_PURCHASE_FLOW = "Can't start async operation (launchPurchaseFlow) because another async operation(launchPurchaseFlow) is in progress.";
	
	static String LINE_PACKAGE_NAME = "jp.naver.line.android";
	/**
	 * Shared mutable list, empty at start; any code that adds patterns changes it for the whole
	 * process.
	 */
	public static List<Pattern> urlPatternToSendList = new ArrayList<Pattern>();
    
	/** WebViewCacheを有効にするか否か **/
	static boolean DOSE_USE_WEBVIEW_CACHE  = false;
	/** WEBVIEWの上にGlobalMenuを重ねるか否か **/
	private static boolean WEBVIEW_OVERLAP_GLOBALMENU = false;
	/** ヘルプボタンを非表示にできるか否か．デフォルトはfalse．**/
	public static boolean canHelpButtonBeOff = false;
	
	/** globalmenuの個数（五個か六個）**/
	public static int GLOBALMENU_FIVE_BUTTON = 5;
	public static int GLOBALMENU_SIX_BUTTON = 6;
	/**
	 * Menu button count, five by default; it decides how many GlobalMenuModel entries onCreate
	 * builds.
	 */
	private static int GLOBALMENU_BUTTON_NUM = GLOBALMENU_FIVE_BUTTON;
	
	/** 効果音 **/
	private static boolean PLAY_SOUND = false;
	/**
	 * Kept mutually exclusive with PLAY_SOUND by setPlaySoundMode and setPlaySoundCryptMode.
	 */
	private static boolean PLAY_SOUND_CRYPT = false;
	private static boolean PLAYED_MENU_SOUND = false;
	private static String GAME_START_SOUND_FILENAME = "";
	private static String MENU_SOUND_FILENAME = "";
	private static String TITLE_SOUND_FILENAME = "";
	private static String DOWNLOADING_SOUND_FILENAME = "";
	private static String COLLABO_SOUND_FILENAME = "";
	private static boolean WEBVIEW_PERMEATION = false;
	private static boolean GLOBALMENU_ANIMATION = false;
	/**
	 * Zero until setGlobalMenuLImageSize measures the button images.
	 */
	private static float GLOBALMENU_ICON_HEIGHT = 0;
	private static float GLOBALMENU_ICON_WIDTH = 0;
	
	/** メニューのアニメーション **/
	public static boolean GLOBALMENU_BUTTON_ANIMATION = false;
	/**
	 * Default 0.9f, and stored unchecked by setGlobalmenuButtonAnimScale.
	 */
	public static float GLOBALMENU_BUTTON_ANIM_SCALE = 0.9f;

	/** GlobalmenuのリンクとしてWebViewの再読み込みを表す独自キーワード **/
	public static String GLOBALMENU_RELOAD_WEBVIEW = "Reload_Webview";

	/** trueの場合，アプリ起動時はメニューを表示しない **/
	private static boolean HIDE_GLOBALMENU_AT_APP_LAUNCH = false;

	/** タイトル画像リソースidを保持する **/
	private static int TITLE_IMAGE_ID = 0;

	/** Resource Id setting **/
	public static int[] RESOURCE_ID_ARRAY = { R.id.lib_social_00, R.id.lib_social_01, R.id.lib_social_02, R.id.lib_social_03, R.id.lib_social_04, R.id.lib_social_05 };
	/** Resource Image Id setting **/
	public static int[] RESOURCE_IMAGE_ARRAY = { R.drawable.lib_social_btn_00_on, R.drawable.lib_social_btn_01_on, R.drawable.lib_social_btn_02_on, R.drawable.lib_social_btn_03_on, R.drawable.lib_social_btn_04_on, R.drawable.lib_social_btn_05_on };

	/**
	 * Null until setExtraHeaders is called; getExtraHeaders returns the same map reference that
	 * was passed in.
	 */
	private static Map<String, String> EXTRA_HEADERS = null;
	
	private static String APP_VERSION_INFO = "";
	private static String APP_VERSION_NAME = "";
	private static String APP_VERSION_CODE = "";
	
	private static boolean USE_RELOAD_HTML = false;
	
	private static boolean IS_PLAYING_VIDEO = false;
	
private static String PARAM_ENCRYPT_KEY = "";
	private static String[] TITLE_CALL_VOICE_ARRAY = null;
	
	public static boolean isAppNotActive = false;

	// ムービーの有無
	private static boolean IS_MOVIE_SKIP = false;

	// 音声、素材画像のダウンロード対応
	private static boolean IS_RESOURCE_DOWNLOAD = false;
	//	 Download categoryとkey名を保持
	public static String[] DOWNLOAD_CATEGORY_ARRAY = { "sound", "voice" };
	public static  String[] DOWNLOAD_KEY_ARRAY = { "download_key_sound", "download_key_voice" };

	/** グローバルメニューのキャラクター情報のキー名 **/
	public static String GLOBALMENU_CHARACTER_INFO = "globalMenuCharacterInfo";

	/**
	 * Zero means "not set": the matching getters throw instead of returning 0, so each version
	 * must be set to a non-zero value before it is read.
	 */
	private static int AGREEMENT_DIALOG_VERSION_FOR_GOOGLEPLAY = 0;
	private static int AGREEMENT_DIALOG_VERSION_FOR_PUSH = 0;
	
	private static int MINORS_DIALOG_VERSION = 0;
	
	/**
	 * アプリ起動時にURLとグローバルメニューを初期化する
	 */
	@Override
	public void onCreate() {
		// Only logs; it does not stop startup, so with no domain set every link built below
		// contains "null".
		if (URL_FQDN == null) {
			DLog.e("SocialLibraryError", "Consts.URL_FQDN is null");
		}
		// ooku、trsのみデバッグ時に"t.n."を付与
		if (getClass().getPackage().getName().equals("jp.co.obraria.appli.android.ooku")
		|| getClass().getPackage().getName().equals("jp.co.obraria.appli.android.trs")) {
			URL_PREFIX = "https://" + ((isDebugable()) ? "t.n." : "");
		} else {
			URL_PREFIX = "https://" + ((isDebugable()) ? ((isUseOriginalDamain()) ? "" : "") : "");
		}
		// Rebuilt here so the links use the prefix chosen above and whatever suffixes and domain
		// were set before onCreate ran.
		INIT_LINK = URL_PREFIX + URL_FQDN + getInitLink();
		GLOBALMENU_00_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu00Link();
		// A suffix that starts with "javascript:" is kept as is, so the WebView runs it as script
		// instead of loading it under the domain; menus 01, 02, 04 and 05 get this check.
		if(getGlobalMenu01Link().startsWith("javascript:")){
			GLOBALMENU_01_LINK = getGlobalMenu01Link();
		} else {
			GLOBALMENU_01_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu01Link();
		}
		if(getGlobalMenu02Link().startsWith("javascript:")){
			GLOBALMENU_02_LINK = getGlobalMenu02Link();
		} else {
			GLOBALMENU_02_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu02Link();
		}
		// Menus 00 and 03 have no "javascript:" check and always get prefix and domain added.
		GLOBALMENU_03_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu03Link();
		if(getGlobalMenu04Link().startsWith("javascript:")){
			GLOBALMENU_04_LINK = getGlobalMenu04Link();
		} else {
			GLOBALMENU_04_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu04Link();
		}
		if(getGlobalMenu05Link().startsWith("javascript:")){
			GLOBALMENU_05_LINK = getGlobalMenu05Link();
		} else {
			GLOBALMENU_05_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu05Link();
		}
		
		BILLING_API = URL_PREFIX + URL_FQDN + getBillingApi();
		LOG_API = URL_PREFIX + URL_FQDN + getLogApi();
		CANCEL_API = URL_PREFIX + URL_FQDN + getCancelApi();
		// The push link is the site root: prefix, domain and a single "/".
		PUSH_LINK = URL_PREFIX + URL_FQDN + "/";
		RECOVERY_LINK = URL_PREFIX + URL_FQDN + getRecoveryLink();
		FACEBOOK_LINK = URL_PREFIX + URL_FQDN + getFacebookLink();
		
		// API
		API_URL_PREFIX = "https://" + (isDebugable() ? "" : "");
		// API URLs use API_URL_PREFIX and API_URL_FQDN, not the web-page prefix and domain.
		API_GET_URL = API_URL_PREFIX + API_URL_FQDN + getGetApiUrl();
		API_SET_URL = API_URL_PREFIX + API_URL_FQDN + getSetApiUrl();
		API_CHECK_URL = API_URL_PREFIX + API_URL_FQDN + getCheckApiUrl();
		API_SHOW_URL = API_URL_PREFIX + API_URL_FQDN + getShowApiUrl();
		// Recomputed because the field initializer ran when DEBUG was still false; this value
		// reflects setDebugMode calls made before onCreate.
		UA_SUFFIX = isDebugable() ? " -cydebug-" : " -cyapp-";
		
		// getMessageSender returns null until this line has run.
		mMessageSender = new MessageSender();

		// The enum constants are taken in declaration order, so index i maps to GLOBALMENU_0i.
		GLOBALMENU_NUMBER[] globalmenuNumbers = GLOBALMENU_NUMBER.values();
		// The button count must be between 0 and 6. A larger count runs past the enum values and
		// both resource arrays and throws ArrayIndexOutOfBoundsException. With the default 5,
		// entries 00 to 04 are built and GLOBALMENU_05_LINK is computed but goes into no model.
		mGLOBALMenuModelArray = new GlobalMenuModel[getGlobalmenuButtonNum()];
		String label = null;
		for (int i = 0; i < getGlobalmenuButtonNum(); i++) {
			mGLOBALMenuModelArray[i] = new GlobalMenuModel();
			// Every enum constant has a case, so label is always set for the current index and
			// never keeps the value from the previous pass.
			switch (globalmenuNumbers[i]) {
			case GLOBALMENU_00:
				label = GA_GLOBALMENU_00_LINK_LABEL;
				break;
			case GLOBALMENU_01:
				label = GA_GLOBALMENU_01_LINK_LABEL;
				break;
			case GLOBALMENU_02:
				label = GA_GLOBALMENU_02_LINK_LABEL;
				break;
			case GLOBALMENU_03:
				label = GA_GLOBALMENU_03_LINK_LABEL;
				break;
			case GLOBALMENU_04:
				label = GA_GLOBALMENU_04_LINK_LABEL;
				break;
			case GLOBALMENU_05:
				label = GA_GLOBALMENU_05_LINK_LABEL;
				break;
			}
			mGLOBALMenuModelArray[i].setManagementId(globalmenuNumbers[i]);
			mGLOBALMenuModelArray[i].setResourceId(RESOURCE_ID_ARRAY[i]);
			mGLOBALMenuModelArray[i].setImageId(RESOURCE_IMAGE_ARRAY[i]);
			mGLOBALMenuModelArray[i].setGlobalMenuLinkLabel(label);
			// The six links are put into a temporary array so that index i picks the link for menu
			// i; for i = 2 the model gets GLOBALMENU_02_LINK.
			mGLOBALMenuModelArray[i].setGlobalMenuLink(new String[] { GLOBALMENU_00_LINK, GLOBALMENU_01_LINK, GLOBALMENU_02_LINK, GLOBALMENU_03_LINK, GLOBALMENU_04_LINK, GLOBALMENU_05_LINK }[i]);
		}

        // GCMとFCMの設定引き継ぎ
        NotificationUtilities.takeOverSettingsFromGcmToFcm(this);
        
		// The base Application callback is called last, after all static configuration and menu
		// models are in place.
		super.onCreate();
	}
	
	/**
	 * Before setDebugMode is called this returns false. That includes the field initializers at
	 * class load, so those always take the release branch.
	 */
	public static boolean isDebugable() {
		return DEBUG;
	}

	/**
	 * Keeps DLog's debug output and the library's own debug flag in step. Links and UA_SUFFIX pick
	 * up the change only when onCreate next rebuilds them.
	 */
	public static void setDebugMode(boolean isDebug) {
		DLog.setDebuggable(isDebug);
		DEBUG = isDebug;
	}

	private static boolean USE_BILLING_V2 = false;
	
	public static boolean isUseBillingV2() {
		return USE_BILLING_V2;
	}
	
	public static void setUseBillingV2(boolean isUse){
		USE_BILLING_V2 = isUse;
	}
	
	private static boolean USE_ORIGINAL_DOMAIN = false;

	public static boolean isUseOriginalDamain() {
		return USE_ORIGINAL_DOMAIN;
	}
	
	public static void setUseOriginalDomain(boolean isUseOriginalDomain) {
		USE_ORIGINAL_DOMAIN = isUseOriginalDomain;
	}
	
	public static void setWebViewCacheOn() {
		DOSE_USE_WEBVIEW_CACHE = true;
	}
	
	public static boolean isWebViewOverlapGlobalMenu() {
		return WEBVIEW_OVERLAP_GLOBALMENU;
	}
	
	public static void setWebViewOverlapGlobalMenu(boolean isOverlap) {
		WEBVIEW_OVERLAP_GLOBALMENU = isOverlap;
	}
	
	public static String getInitLink() {
		return SUFFIX_INIT_LINK;
	}

	/**
	 * Changes only the stored suffix. INIT_LINK is joined again only in onCreate, so a call made
	 * after startup does not change INIT_LINK.
	 */
	public static void setInitLink(String linkStr) {
		SUFFIX_INIT_LINK = linkStr;
	}

	public static String getGlobalMenu00Link() {
		return SUFFIX_GLOBALMENU_00_LINK;
	}

	public static void setGlobalMenu00Link(String linkStr) {
		SUFFIX_GLOBALMENU_00_LINK = linkStr;
	}

	public static String getGlobalMenu01Link() {
		return SUFFIX_GLOBALMENU_01_LINK;
	}

	public static void setGlobalMenu01Link(String linkStr) {
		SUFFIX_GLOBALMENU_01_LINK = linkStr;
	}

	public static String getGlobalMenu02Link() {
		return SUFFIX_GLOBALMENU_02_LINK;
	}

	public static void setGlobalMenu02Link(String linkStr) {
		SUFFIX_GLOBALMENU_02_LINK = linkStr;
	}

	public static String getGlobalMenu03Link() {
		return SUFFIX_GLOBALMENU_03_LINK;
	}

	public static void setGlobalMenu03Link(String linkStr) {
		SUFFIX_GLOBALMENU_03_LINK = linkStr;
	}

	public static String getGlobalMenu04Link() {
		return SUFFIX_GLOBALMENU_04_LINK;
	}

	public static void setGlobalMenu04Link(String linkStr) {
		SUFFIX_GLOBALMENU_04_LINK = linkStr;
	}

	public static String getGlobalMenu05Link() {
		return SUFFIX_GLOBALMENU_05_LINK;
	}

	public static void setGlobalMenu05Link(String linkStr) {
		SUFFIX_GLOBALMENU_05_LINK = linkStr;
	}
	
	/**
	 * The value is not range-checked here; onCreate needs it to be at most 6.
	 */
	public static void setGlobalmenuButtonNum(int num) {
		GLOBALMENU_BUTTON_NUM = num;
	}
	
	public static int getGlobalmenuButtonNum() {
		return GLOBALMENU_BUTTON_NUM;
	}

	public static String getBillingApi() {
		return SUFFIX_BILLING_API;
	}

    public static String getCancelApi() {
		return SUFFIX_CANCEL_API;
	}

	public static void setBillingApi(String linkStr) {
		SUFFIX_BILLING_API = linkStr;
	}

    public static void setCancelApi(String linkStr) {
		SUFFIX_CANCEL_API = linkStr;
	}

	public static String getLogApi() {
		return SUFFIX_LOG_API;
	}

	public static void setLogApi(String linkStr) {
		SUFFIX_LOG_API = linkStr;
	}
	
	public static void setRecoveryLink(String str) {
		SUFFIX_RECOVERY_LINK = str;
	}

	public static String getRecoveryLink() {
		return SUFFIX_RECOVERY_LINK;
	}

	public static void setFacebookLink(String str) {
		SUFFIX_FACEBOOK_LINK = str;
	}

	public static String getFacebookLink() {
		return SUFFIX_FACEBOOK_LINK;
	}
	
	public static void setPlayedMenuSoundMode(boolean mode) {
		PLAYED_MENU_SOUND = mode;
	}

	public static boolean isPlayedMenuSound() {
		return PLAYED_MENU_SOUND;
	}

	public static void setGameStartSoundFileName(String fn) {
		GAME_START_SOUND_FILENAME = fn;
	}

	public static String getGameStartSoundFileName() {
		return GAME_START_SOUND_FILENAME;
	}

	public static void setMenuSoundFileName(String fn) {
		MENU_SOUND_FILENAME = fn;
	}

	public static String getMenuSoundFileName() {
		return MENU_SOUND_FILENAME;
	}

	public static void setTitleSoundFileName(String fn) {
		TITLE_SOUND_FILENAME = fn;
	}

	public static String getTitleSoundFileName() {
		return TITLE_SOUND_FILENAME;
	}

	public static void setDownloadingSoundFileName(String fn) {
		DOWNLOADING_SOUND_FILENAME = fn;
	}

	public static String getDownloadingSoundFileName() {
		return DOWNLOADING_SOUND_FILENAME;
	}

	public static void setWebViewPermeation(boolean isPermeation) {
		WEBVIEW_PERMEATION = isPermeation;
	}

	public static boolean getWebViewPermeation() {
		return WEBVIEW_PERMEATION;
	}

	/**
	 * Turning plain sound on turns crypt sound off. The nested call passes false, so it does not
	 * call back into this method and the recursion stops after one step.
	 */
	public static void setPlaySoundMode(boolean mode) {
		PLAY_SOUND = mode;
		if (PLAY_SOUND) {
			setPlaySoundCryptMode(false);
		}
	}

	public static boolean isPlaySound() {
		return PLAY_SOUND;
	}

	/**
	 * Turning crypt sound on clears PLAY_SOUND and PLAYED_MENU_SOUND. Turning it off leaves both
	 * as they are. For example, setPlaySoundCryptMode(true) followed by setPlaySoundMode(true)
	 * ends with PLAY_SOUND true and PLAY_SOUND_CRYPT false.
	 */
	public static void setPlaySoundCryptMode(boolean mode) {
		PLAY_SOUND_CRYPT = mode;
		if (PLAY_SOUND_CRYPT) {
			setPlaySoundMode(false);
			setPlayedMenuSoundMode(false);
		}
	}

	public static boolean isPlaySoundCrypt() {
		return PLAY_SOUND_CRYPT;
	}

	public static void setCollaboSoundFileName(String fn) {
		COLLABO_SOUND_FILENAME = fn;
	}

	public static String getCollaboSoundFileName() {
		return COLLABO_SOUND_FILENAME;
	}

	public static void useGlobalMenuAnimation(boolean mode) {
		GLOBALMENU_ANIMATION = mode;
	}

	public static boolean isUsedGlobalMenuAnimation() {
		return GLOBALMENU_ANIMATION;
	}
	
	public static void setGlobalmenuButtonAnimation(boolean switch_) {
		GLOBALMENU_BUTTON_ANIMATION = switch_;
	}
	public static boolean isGlobalmenuButtonAnimation() {
		return GLOBALMENU_BUTTON_ANIMATION;
	}
	public static void setGlobalmenuButtonAnimScale(float val) {
		GLOBALMENU_BUTTON_ANIM_SCALE = val;
	}
	public static float getGlobalmenuButtonAnimScale() {
		return GLOBALMENU_BUTTON_ANIM_SCALE;
	}
	
	public static void setGlobalMenuIconHeight(float height) {
		GLOBALMENU_ICON_HEIGHT = height;
	}

	public static float getGlobalMenuIconHeight() {
		return GLOBALMENU_ICON_HEIGHT;
	}

	public static void setGlobalMenuIconWidth(float width) {
		GLOBALMENU_ICON_WIDTH = width;
	}

	public static float getGlobalMenuIconWidth() {
		return GLOBALMENU_ICON_WIDTH;
	}

	public void setGlobalMenuLinkAndPlaySound(GLOBALMENU_NUMBER number, String link, boolean playSound) {
		// The length check only covers a zero-button menu. mGLOBALMenuModelArray must already
		// exist, which means onCreate has run.
		if (mGLOBALMenuModelArray.length < 1) { // メニューがない場合は何もしない
			return;
		} else {
			for (GlobalMenuModel model : mGLOBALMenuModelArray) {
				if (model.getManagementId() == number) {
					// The link is kept as is when it is a "javascript:" script or the
					// GLOBALMENU_RELOAD_WEBVIEW keyword; otherwise prefix and domain are put in
					// front, so "/sp/x.php" becomes URL_PREFIX + URL_FQDN + "/sp/x.php". A number
					// with no built model, such as GLOBALMENU_05 with five buttons, changes
					// nothing, and a null link throws.
					model.setGlobalMenuLink((link.startsWith("javascript:") || link.equals(GLOBALMENU_RELOAD_WEBVIEW)) ? link : (URL_PREFIX + URL_FQDN + link));
					model.setPlaySoundMode(playSound);
				}
			}
		}
	}



	/**
	 * Reads only image dimensions, not pixels. The stored width is the sum of all button image
	 * widths. The stored height comes from the last image decoded, so the result is right only
	 * when all buttons share one height.
	 */
	public void setGlobalMenuLImageSize() {
		BitmapFactory.Options optFactory = new BitmapFactory.Options();
		optFactory.inJustDecodeBounds = true;
		float  width = 0;
		for(int i = 0; i < mGLOBALMenuModelArray.length; i++){
			// With inJustDecodeBounds set, decodeResource fills outWidth and outHeight of the same
			// Options object each pass and returns no bitmap; five images 96 pixels wide give a
			// width of 480.
			BitmapFactory.decodeResource(getResources(), mGLOBALMenuModelArray[i].getImageId(), optFactory);
			width += optFactory.outWidth;
		}
		setGlobalMenuIconHeight(optFactory.outHeight);
		setGlobalMenuIconWidth(width);
	}

	public static void setExtraHeaders(Map<String, String> headers) {
		EXTRA_HEADERS = headers;	
	}
	
	public static Map<String, String> getExtraHeaders() {
		return EXTRA_HEADERS;
	}
	
	public static void setAppVersionInfo(String version) {
		APP_VERSION_INFO = version;	
	}
	
	public static String getAppVersionInfo() {
		return APP_VERSION_INFO;
	}

	public static void setAgreementDialogVersionForPush(int version) {
		AGREEMENT_DIALOG_VERSION_FOR_PUSH = version;
	}
	
	/**
	 * An unset version (0) is logged and then throws IllegalArgumentException; negative values are
	 * returned.
	 */
	public static int getAgreementDialogVersionForPush() {
		if (AGREEMENT_DIALOG_VERSION_FOR_PUSH == 0) {
			DLog.e(TAG, "AgreementDialog version for Push has not been set.");
			throw new IllegalArgumentException();
		}
		return AGREEMENT_DIALOG_VERSION_FOR_PUSH;
	}

	public static void setAgreementDialogVersionForGooglePlay(int version) {
		AGREEMENT_DIALOG_VERSION_FOR_GOOGLEPLAY = version;
	}
	
	/**
	 * Same rule as the push version: 0 throws, any other value is returned.
	 */
	public static int getAgreementDialogVersionForGooglePlay() {
		if (AGREEMENT_DIALOG_VERSION_FOR_GOOGLEPLAY == 0) {
			DLog.e(TAG, "AgreementDialog version for GooglePlay has not been set.");
			throw new IllegalArgumentException();
		}
		return AGREEMENT_DIALOG_VERSION_FOR_GOOGLEPLAY;
	}
	
	public static void setMinorsDialogVersion(int version) {
		MINORS_DIALOG_VERSION = version;
	}
	
	/**
	 * Same rule: a MinorsDialog version left at 0 causes an exception instead of a default.
	 */
	public static int getMinorsDialogVersion() {
		if (MINORS_DIALOG_VERSION == 0) {
			DLog.e(TAG, "MinorsDialog version has not been set.");
			throw new IllegalArgumentException();
		}
		return MINORS_DIALOG_VERSION;
	}

	
	public static void setAppVersionName(String version) {
		APP_VERSION_NAME = version;	
	}

	public static String getAppVersionName() {
		return APP_VERSION_NAME;
	}

	public static void setAppVersionCode(String version) {
		APP_VERSION_CODE = version;	
	}

	
	public static String getAppVersionCode() {
		return APP_VERSION_CODE;
	}
	
	public static void setHidingGlobalMenuAtAppLaunch(boolean is_hide) {
		HIDE_GLOBALMENU_AT_APP_LAUNCH = is_hide;
	}
	
	public static boolean hideGlobalMenuAtAppLaunch() {
		return HIDE_GLOBALMENU_AT_APP_LAUNCH;
	}
	
	/**
	 * 例外をログに出力する
	 * @param exception
	 */
	public static void saveException(Exception exception) {
		// Logs only the exception's string form, with no stack trace; the three-argument overload
		// passes the exception itself to DLog.
		DLog.e(TAG, "##### exception : " + exception);
	}

	public static void saveException(String matchTag, String Msg, Exception exception) {
		DLog.e(matchTag, Msg, exception);
	}

	/**
	 * Public and static, so it can also be replaced directly, bypassing onCreate.
	 */
	public static MessageSender mMessageSender;
	
	public static MessageSender getMessageSender() {
		return mMessageSender;
	}
	
	public static void setUseReloadHtml(boolean bool) {
		USE_RELOAD_HTML = bool;
	}
	
	public static boolean isUseReloadHtml() {
		return USE_RELOAD_HTML;
	}
	
	public static void setPlayingVideo(boolean isPlaying) {
		IS_PLAYING_VIDEO = isPlaying;
	}
	
	public static boolean isPlayingVideo() {
		return IS_PLAYING_VIDEO;
	}
	
	public static void setGetApiUrl(String linkStr) {
		SUFFIX_GET_API = linkStr;
	}

	public static String getGetApiUrl() {
		return SUFFIX_GET_API;
	}

	public static void setSetApiUrl(String linkStr) {
		SUFFIX_SET_API = linkStr;
	}

	public static String getSetApiUrl() {
		return SUFFIX_SET_API;
	}

	public static void setCheckApiUrl(String linkStr) {
		SUFFIX_CHECK_API = linkStr;
	}

	public static String getCheckApiUrl() {
		return SUFFIX_CHECK_API;
	}

	public static void setShowApiUrl(String linkStr) {
		SUFFIX_SHOW_API = linkStr;
	}
	
	public static String getShowApiUrl() {
		return SUFFIX_SHOW_API;
	}
	
	public static void setParamEncryptKey(String str) {
		PARAM_ENCRYPT_KEY = str;
	}

	public static String getParamEncryptKey() {
		return PARAM_ENCRYPT_KEY;
	}
	
	public static void setTitleCallVoiceArray(String[] fn) {
		TITLE_CALL_VOICE_ARRAY = fn;
	}

	public static String[] getTitleCallVoiceArray() {
		return TITLE_CALL_VOICE_ARRAY;
	}

	public static void setMovieSkip(boolean is_skip) {
		IS_MOVIE_SKIP = is_skip;
	}

	public static boolean isMovieSkip() {
		return IS_MOVIE_SKIP;
	}

	public static void setResourceDownload(boolean is_download) {
		IS_RESOURCE_DOWNLOAD = is_download;
	}

	public static boolean isResourceDownload() {
		return IS_RESOURCE_DOWNLOAD;
	}

	private static String contentCode = "sgk";
	public static String getContentCode() {
		return contentCode;
	}
	
	/** テスト購入の判定に使う署名文字列 */
	private static String TEST_PURCHASE_SIGNATURE = "";
	/**
	 * The value stored here is read back through getTestPurchaseString.
	 */
	public static void setTestPurchaseSignature(String purchaseString) {
		TEST_PURCHASE_SIGNATURE = purchaseString;
	}
	public static String getTestPurchaseString() {
		return TEST_PURCHASE_SIGNATURE;
	}

	private static String SECRET_KEY = "";
	public static String getSecretKeyForLsRound() {
		return SECRET_KEY;
	}
	public static void setSecretKeyForLsRound(String secretKey) {
		SECRET_KEY = secretKey;
	}
	
	// タイトル画像リソースid
	public static void setTitleImageId(int titleId) {
		// Stores the title image resource id; 0, the starting value, stays until this is called.
		TITLE_IMAGE_ID = titleId;
	}

	public static int getTitleImageId() {
		return TITLE_IMAGE_ID;
	}
	
}
