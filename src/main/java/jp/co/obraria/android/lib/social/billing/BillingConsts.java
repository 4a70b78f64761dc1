/*
 * Shared constants for the billing code: item type strings, the preferences file and key names,
 * step markers recorded as a purchase advances, and a debug flag.
 */
package jp.co.obraria.android.lib.social.billing;

public class BillingConsts {
	private static boolean DEBUG = false;

    /** The item type for in-app purchase items */
    public static final String ITEM_TYPE_INAPP = "inapp";

    /** The item type for subscription items */
    public static final String ITEM_TYPE_SUBS = "subs";
	
	// shared preferences file
	static String SP_FILE_NAME = "cy_in_app";

	static String INAPP_STEP_INDEX = "inapp_step_index";
	static String INAPP_START_TIMESTAMP = "inapp_start_timestamp";
	
	static String INAPP_LAST_TAPPED_TIMESTAMP = "in_app_last_buy_timestamp";
	/**
	 * Sentinel step: passed to sendToBillingApi, it makes that method read the step from
	 * INAPP_STEP_INDEX in preferences instead.
	 */
	static String INAPP_SET_STEP_BY_SHPRE = "-1";
	static String INAPP_STEP1 = "1";
	static String INAPP_STEP2 = "2";
	static String INAPP_STEP3 = "3";
	static String INAPP_STEP4 = "4";
	static String INAPP_STEP5 = "5";
	static String INAPP_STEP6 = "6";
	static String INAPP_STEP7 = "7";
	static String INAPP_STEP8 = "8";
	
	/**
	 * Evaluated once when the class initializes, so a later setDebugMode call does not change the
	 * suffix.
	 */
	static final String UA_SUFFIX = isDebugable() ? " -cydebug-" : " -cyapp-";
	
	static final String RESULT_PARAMS = "bid=%s&receipt=%s";
	
	static final String CY_IDENTIFY = "X-CY-IDENTIFY";

	public static boolean isDebugable() {
		return DEBUG;
	}
	
	public static void setDebugMode(boolean debug) {
		DEBUG = debug;
	}
}
