/*
 * Drives in-app purchases through a BillingImp helper and reports them to one registered listener,
 * keeping all state in static fields. init must run first: it loads preferences and resource
 * settings, builds the helper on the UI thread, replays stored transactions on a background
 * thread, and asks for unconsumed purchases. buyItem then connects the helper, and its callbacks
 * fetch SKU details, acknowledge and consume the purchase, notify the listener and schedule
 * delayed re-queries and another replay. Progress is kept as step markers in shared preferences,
 * which sendToBillingApi turns into the label passed to the listener before clearing them.
 */
package jp.co.obraria.android.lib.social.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.weltenia.commons.tracker.WelteniaTrackerWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.cylibrary.tracker.TrackerWrapper;
import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.CrashlyticsDLog;
import jp.co.obraria.android.lib.social.R;
import jp.co.obraria.googlebilling_android.BillingCallback;
import jp.co.obraria.googlebilling_android.BillingImp;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static jp.co.obraria.android.lib.social.billing.BillingConsts.*;

/**
 * <pre>
 *  Android-Billing-Library..
 *  Playストアのサーバーと通信を行う
 * </pre>
 */
public class GooglePlay {

	// Debug tag, for logging
	private static String TAG;

	// in_app purchase items, edit to fit your needs
	private static String[] mNonConsumableSkus;
	private static String[] mConsumableSkus;
	private static String[] mSubscriptionSkus;
	
	// init based on xml value of iab.xml
	private static String mPublicKey;

	private static int RC_REQUEST;

	// Current service lifecycle status
	private static boolean initialied = false;

	// Current ordered in_app purchase item id
	public static String mItemId = "";

	// check if current item is subscription item
	public static boolean mIsSubscript = false;

	/**
	 * Delays in milliseconds for Handler.postDelayed in recoveryUnreflectedPurchase, parsed from
	 * string resources in initPreferences; the first three schedule inventory queries, the fourth
	 * a stored-transaction replay.
	 */
	private static long firstQueryInterval;
	private static long secondQueryInterval;
	private static long thirdQueryInterval;
	private static long fourthQueryInterval;
	// The helper object
	private static BillingImp mBillingImp;

	/**
	 * Set by init and cleared by dispose; many methods dereference it, so they need init to have
	 * run with a real activity.
	 */
	private static Activity mActivity;

	private static SharedPreferences mPrefs;
	/**
	 * Created once in initPreferences and reused; every write through it commits synchronously.
	 */
	private static SharedPreferences.Editor mEditor;

	/**
	 * Bound to the main looper, so the delayed retries in recoveryUnreflectedPurchase run on the
	 * UI thread.
	 */
	private static Handler mHandler = new Handler(Looper.getMainLooper());

	private static OnResultReturnedListener mResultReturnedListener;

	private static String mCurrentDeveloperPayload;

    /**
     * Purchase whose token and payload sendTransactionData reports; set by requestSkuPrice and
     * cleared by refresh.
     */
    private static Purchase mPurchase;

    public static String GA_CATOGORY = "CYIabLibrary";
	public static String GA_UNEXPECTED_SITUATION = "例外";
	public static String GA_ERROR_SITUATION = "エラー";
	public static String GA_VERIFICATION_SITUATION = "検証用";
	public static String GA_BILLING_API = "Billing API";
	public static String GA_RESULT_ERROR = "Unexpected IabResult";
	/**
	 * PURCHASE_FINISHED and PURCHASEDB are also passed to the listener as step values.
	 */
	public static String PURCHASE_FINISHED = "onIabPurchaseFinished()";
	public static String PURCHASEDB = "purchaseDB";

	public static void setResultReturnedListener(OnResultReturnedListener lis) {
		mResultReturnedListener = lis;
	}

    /**
     * Inappアイテムの購入等を有効化して使うためにInitializerを起動
     *
     * @param activity
     */
    public static void init(final Activity activity) {
		// Repeated calls do nothing until dispose resets the flag.
		if (initialied)
			return;
		mActivity = activity;
		initPreferences();

		/** BillingLibraryを初期化する  */
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// Create the helper, passing it our context and the callback
				mBillingImp = new BillingImp(mActivity.getApplicationContext(), new BillingCallback() {
					@Override
					public void onGetUnFinishedItem(@Nullable List<? extends Purchase> list) {
						CrashlyticsDLog.d(Consts.TAG,"GooglePlay#onGetUnFinishedItem ");
						// Each leftover purchase is acknowledged if needed, consumed, then
						// reported with the sentinel step, so sendToBillingApi labels it with the
						// step last recorded in preferences.
						if(list.size() > 0){
							for (Purchase purchase: list
								 ) {
								CrashlyticsDLog.d(Consts.TAG,"GooglePlay#onGetUnFinishedItem purchaseToken: " + purchase.getPurchaseToken());
								/** 残っているアイテムを消費してから、新しいアイテムを消費（購入）する　*/
								// 1) Acknowledge the received purchase.
								if(mBillingImp.isAcknowledgePurchase()){
									mBillingImp.refreshAcknowledgePurchase();
								}
								// 2) Consume an item.
								mBillingImp.consumePurchase(purchase.getPurchaseToken());
								// 3) Send to Billing-api with purchase-Information.
								sendToBillingApi(purchase, INAPP_SET_STEP_BY_SHPRE);
								CrashlyticsDLog.d(Consts.TAG, "GooglePlay#onGetUnFinishedItem call sendToBillingApi()");
							}
						}else{
							CrashlyticsDLog.d(Consts.TAG, "GooglePlay#onGetUnFinishedItem unfinished item isn't exist.");
						}
					}

					@Override
					public void disconnectService() {
						CrashlyticsDLog.d(Consts.TAG, "GooglePlay#disconnectService failed GooglePlayBillingLibrary.");
						// Connection loss or failure only shows a dialog; no step is recorded and
						// no retry is made here.
						showErrorDialog(R.string.failed_payment_dialog_title, R.string.failed_payment_dialog_message);
					}

					@Override
					public void failedConnect(@NotNull BillingResult billingResult) {
						String mes = "GooglePlay#failedCnnect " + billingResult.getDebugMessage();
						CrashlyticsDLog.d(Consts.TAG, mes);
						showErrorDialog(R.string.failed_payment_dialog_title, R.string.failed_payment_dialog_message);
					}
					@Override
					public void canceledByUser(@NotNull BillingResult result, @Nullable List<? extends Purchase> purchaseList) {
						CrashlyticsDLog.d(Consts.TAG, "GooglePlay#canceledByUser " + result.getDebugMessage());
						// Cancellation only sends a tracker event with a fixed payload text; the
						// recorded step stays as it was.
						WelteniaTrackerWrapper.sendEvent(GA_CATOGORY,
								GA_VERIFICATION_SITUATION,
								"#handleInAppResult() "
										+ " cancelled "
										+ "developer payload =  " + "empty",
								1);
					}

					@Override
					public void failedPurchase(@NotNull BillingResult result, @Nullable List<? extends Purchase> purchaseList) {
						CrashlyticsDLog.d(Consts.TAG, "GooglePlay#failedPurchase ");
					}

						/**
                         *  ここがメイン処理
                         */
					@Override
					public boolean buyItem(@NotNull Purchase purchase) {
						CrashlyticsDLog.d(Consts.TAG, "GooglePlay#buyItem_callback purchase ");
						// Records step 3 before consuming, overwriting the step 2 set in
						// connectedService.
						mEditor.putString(INAPP_STEP_INDEX, INAPP_STEP3).commit();

                        // 購入済みアイテムを消費するために必要な処理
                        // 1）Refresh the item of acknowledge status.
                        if(!purchase.isAcknowledged()){
							if(mBillingImp.isAcknowledgePurchase()){
								mBillingImp.refreshAcknowledgePurchase();
							}
						}
						// 2）購入したアイテムを消費する. -> 新たに購入できるようになる。（消費しなければ購入できない。)
						mBillingImp.consumePurchase(purchase.getPurchaseToken());
						// Reports the purchase directly with PURCHASE_FINISHED as its step; this
						// path does not pass through sendToBillingApi, so nothing is stored as a
						// transaction here.
						mResultReturnedListener.OnItemsReturned(purchase, PURCHASE_FINISHED);
						// Check Purchase logs
						recoveryUnreflectedPurchase();

						return false;
					}

					@Override
					public void pendingPurchase(@NotNull BillingResult billingResult, @NotNull Purchase purchase) {
						CrashlyticsDLog.d(Consts.TAG, "GooglePlay#failedConsumeAsync() debugMessage = " + billingResult.getDebugMessage());
					}

					@Override
					public void failedConsumeAsync(@NotNull BillingResult result, @Nullable String purchaseToken) {
						CrashlyticsDLog.d(Consts.TAG, "GooglePlay#failedConsumeAsync failed consume.  " + result.getDebugMessage());
						CrashlyticsDLog.d(Consts.TAG, "GooglePlay#failedConsumeAsync purchaseToken = "+ purchaseToken) ;
						if (TextUtils.isEmpty(purchaseToken)) {
							CrashlyticsDLog.w(Consts.TAG, "GooglePlay#failedConsumeAsync() purchaseToken is empty");
						} else {
							CrashlyticsDLog.w(Consts.TAG, "GooglePlay#failedConsumeAsync() purchaseToken = " + purchaseToken);
						}
					}


					@Override
					public void alreadyBuyItem(@Nullable Purchase purchase) {
						CrashlyticsDLog.d(Consts.TAG, "GooglePlay#alreadyBuyItem item is already buy. ");
						if(purchase != null) {
							// Only unacknowledged purchases are consumed here; acknowledged ones
							// are left as they are.
							if (!purchase.isAcknowledged()) {
								// 消費できていなかったら消費する
								mBillingImp.consumePurchase(purchase.getPurchaseToken());
							}
						}
					}

					@Override
					public void connectedService() {
						// Once connected, step 2 is recorded and SKU details are requested for
						// mItemId and mIsSubscript as set by buyItem.
						CrashlyticsDLog.d(Consts.TAG, "GooglePlay#connectedService connect is success. ");
						// 処理conntect
						mEditor.putString(INAPP_STEP_INDEX, INAPP_STEP2).commit();
						// 購入対象のID情報を取得する
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mBillingImp.checkSkuDetail(mActivity,mItemId, mIsSubscript);
							}
						});

					}



					@Override
					public void getSkuDetailInfo(@NotNull BillingResult result, @Nullable List<? extends SkuDetails> allSkuDetailsList) {
						CrashlyticsDLog.d(Consts.TAG, "GooglePlay#getSkuDetailInfo() ");
						// Each returned SKU is reported through sendTransactionData; a null or
						// empty list reports nothing.
						if (allSkuDetailsList != null && !allSkuDetailsList.isEmpty()) {
							Map<String, SkuDetails> skuItemPriceMap = new HashMap<>();
							for (SkuDetails skuItem : allSkuDetailsList) {
								sendTransactionData(skuItem);
							}
						}
					}


				});
			}
		});

		initialied = true;

		// Recover settings reflections data
		new Thread(new Runnable() {
			@Override
			public void run() {
				CrashlyticsDLog.d(Consts.TAG, "GooglePlay#init call recoverFromDB()");
				recoverFromDB(INAPP_STEP7);
			}
		}).start();
		// Records step 1; any later sentinel call to sendToBillingApi reads whichever step was
		// recorded last.
		mEditor.putString(INAPP_STEP_INDEX, INAPP_STEP1).commit();
		// Query inventory to have a chance do consume when app goes crash and
		// loss of purchase info
		startQeuryInventory();
	}

	/** Dispose the helper */
	public static void dispose() {
		// Closes the connection only when initialized; preferences, the listener and mPurchase are
		// kept, and mItemId becomes null rather than empty.
		if (initialied && mBillingImp != null) {
			mBillingImp.closeConnect();
		}
		mItemId = null;
		mIsSubscript = false;
		mBillingImp = null;
		mActivity = null;
		initialied = false;
	}

	public static boolean isInitialied() {
		return initialied;
	}

	public static void buyItem(String itemId, boolean isSubscript ) {
		if (!initialied) {
			CrashlyticsDLog.w(Consts.TAG,"GoolgePlay#buyItem not yet initialized.");
			init(mActivity);
		}
		CrashlyticsDLog.d(Consts.TAG,"GooglePlay#buyItem() itemId = " + itemId);
		// set current info of ordered item
		mItemId = itemId;
		mIsSubscript = isSubscript;
		// check duplication of frequent ordering
		Long currentTapTime = System.currentTimeMillis();
		// A tap within 1000 ms of the last stored tap is dropped. Example: last tap at 10000 ms
		// and a new one at 10800 ms gives 800 < 1000, so it returns; at 11200 ms it proceeds and
		// stores 11200. With no stored tap the default 0 makes the gap large enough.
		Long lastTapTime = mPrefs.getLong(INAPP_LAST_TAPPED_TIMESTAMP, 0);
		if ((currentTapTime - lastTapTime) < 1*1000) {
			//ignore it.
			CrashlyticsDLog.e(Consts.TAG, "#buyItem() try to buy items within 1s. Ignore the latter request");
			return;
		}
		mEditor.putLong(INAPP_LAST_TAPPED_TIMESTAMP, currentTapTime).commit();
		// Only connects; the purchase continues in connectedService and the callbacks after it.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				/** Googleサービス側とコネクトし、アイテムを購入する */
				mBillingImp.startConnect();
			}
		});
	}

	/**
	 * Stores the purchase for sendTransactionData, then asks the helper for SKU info, passing the
	 * varargs as a list, or an empty list when null.
	 */
	public static void requestSkuPrice(Purchase purchase, String... disables){
		mPurchase = purchase;
		List<String> disableList = new ArrayList<>();
		if (disables != null) {
			disableList = Arrays.asList(disables);
		}
		mBillingImp.requestSkuInfo(disableList, false);
	}

	/**
	 * Mark current item info in sharepreference when related purchase is
	 * handled, avoiding duplication of in_app purchases.
	 * */
	public static void updateSharedPref(String purchaseToken) {
		// Stores a true flag under the given key; recoverFromDB skips a stored transaction only
		// when a true flag exists under its orderId.
		mEditor.putBoolean(purchaseToken, true).commit();
	}

	/**
     * 処理が成功しないユーザーのリトライ処理
	 *
	 */
	public static void recoveryUnreflectedPurchase() {
		// (For NON_CONSUMABE ITEM) intermittent request to ensure user gets
		// its in_app purchase when network condition get better, Edit the time
		// interval based on your needs.
		CrashlyticsDLog.d(Consts.TAG,"GooglePlay#recoveryUnreflectedPurchase start.");
		// Start time in seconds, read back by sendToBillingApi to compute elapsed seconds when the
		// recorded step is 4.
		Long timeStamp = System.currentTimeMillis()/1000;
		mEditor.putLong(INAPP_START_TIMESTAMP, timeStamp).commit();

        // If no inventory query requirement, block below to disable the extra request
		Runnable r = new Runnable() {
			@Override
			public void run() {
				CrashlyticsDLog.d(Consts.TAG,"GooglePlay#buyItem call startQueryInventory()");
				mEditor.putString(INAPP_STEP_INDEX, INAPP_STEP4).commit();
				startQeuryInventory();
			}
		};
		// The same runnable is posted three times and each delay counts from now, not from the
		// previous post. With delays of 5000, 30000 and 60000 ms the queries would run at 5 s, 30
		// s and 60 s, each recording step 4 first.
		mHandler.postDelayed(r, firstQueryInterval);
		
		mHandler.postDelayed(r, secondQueryInterval);

		mHandler.postDelayed(r, thirdQueryInterval);

		// Recover not-set Billing Logs
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				CrashlyticsDLog.d(Consts.TAG, "GooglePlay#buyItem call recoverFromDB()");
				recoverFromDB(INAPP_STEP8);
			}
		}, fourthQueryInterval);
	}

    /**
     * Clears the current item and stored purchase, so sendTransactionData needs a new
     * requestSkuPrice afterwards.
     */
    public static void refresh() {
		mBillingImp.refreshAcknowledgePurchase();
		mItemId = null;
		mPurchase = null;
	}



	/**
	 * Display defined error alert
	 *
	 * @param titleRid
	 * @param msgRid
	 */
	private static void showErrorDialog(final int titleRid, final int msgRid) {
		// Posted to the UI thread so it can be called from any callback thread; the builder needs
		// the Activity itself, not the application context.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// a dialog needs an Activity context to get a window token
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle(mActivity.getString(titleRid));
				builder.setMessage(mActivity.getString(msgRid));
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CrashlyticsDLog.d(Consts.TAG, "Click alertdialog OK button");
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
	}

	/** init xml based configuration */
	private static void initPreferences() {
		// Preferences are opened before the try, so step markers work even if the resource lookups
		// fail.
		mPrefs = mActivity.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
		mEditor = mPrefs.edit();
		Context c = mActivity.getApplicationContext();
		Resources res;
		// A missing resource or non-numeric value stops the remaining lookups; fields after the
		// failure keep their previous values, which on first use are zero, making the retry delays
		// immediate.
		try {
			res = c.getResources();
			mPublicKey = c.getString(res.getIdentifier(
					"iab_base64EncodedPublicKey", "string",
                    c.getPackageName()));
			TAG = c.getString(res.getIdentifier(
					"iab_TAG", "string", c.getPackageName()));
			RC_REQUEST = Integer.parseInt(c.getString(res.getIdentifier(
					"iab_RC_REQUEST", "string", c.getPackageName())));
			firstQueryInterval = Long.parseLong(c.getString(res.getIdentifier(
					"iab_first_query", "string", c.getPackageName())));
			secondQueryInterval = Long.parseLong(c.getString(res.getIdentifier(
					"iab_second_query", "string", c.getPackageName())));
			thirdQueryInterval = Long.parseLong(c.getString(res.getIdentifier(
					"iab_third_query", "string", c.getPackageName())));
			fourthQueryInterval = Long.parseLong(c.getString(res.getIdentifier(
					"iab_fourth_query", "string", c.getPackageName())));
			mConsumableSkus = res.getStringArray(res.getIdentifier(
					"iab_consumable_items", "array", c.getPackageName()));
			mNonConsumableSkus = res.getStringArray(res.getIdentifier(
					"iab_non_consumable_items", "array", c.getPackageName()));
			mSubscriptionSkus = res.getStringArray(res.getIdentifier(
					"iab_subscription_items", "array", c.getPackageName()));
		} catch (Exception e) {
			CrashlyticsDLog.e(Consts.TAG, "GooglePlay#initPreferences failed to get configurations from xml. Message: " + e.getMessage(), e);
		}
	}

	/**
	 * Query the inventory and compare with purchased info. Consume the already
	 * purchased ones which haven't been consumed.
	 */
	private static boolean startQeuryInventory() {
		final String DEBUG_TAG = "GooglePlay#startQueryInventory";
		CrashlyticsDLog.d(Consts.TAG,DEBUG_TAG + " start");
		/** 消費されていないアイテムの再処理化 */
		mBillingImp.recoveryPurchase(BillingClient.SkuType.INAPP);
		return false;
	}

	/**
	 * Replays each stored transaction that has an orderId and payload but no true flag under its
	 * orderId, sending it through sendToBillingApi with PURCHASEDB. Null entries are skipped.
	 */
	private static void recoverFromDB(String step) {
		final String DEBUG_TAG = "recoverFromDB()";
		if(mActivity.getApplicationContext() == null){
			CrashlyticsDLog.e(Consts.TAG,"GooglePlay#" + DEBUG_TAG + " context is null");
			return;
		}
		List<Purchase> transactionList = PurchaseManager.getAllTransaction(mActivity.getApplicationContext());
		if(transactionList == null){
			CrashlyticsDLog.e(Consts.TAG,"GooglePlay#" + DEBUG_TAG + " transactionList is null");
			return;
		}
		String debugMessage;

		int size = transactionList.size();
		for(int i=0 ; i<size ; i++){
			Purchase tmpPurchase = transactionList.get(i);

			if (tmpPurchase == null) {
				continue;
			}

			String orderId = tmpPurchase.getOrderId();
			String developerPayload = tmpPurchase.getDeveloperPayload();
			String purchaseToken = tmpPurchase.getPurchaseToken();
			CrashlyticsDLog.d(Consts.TAG,"GooglePlay#" + "recoverFromDB tmpPurchase purchaseToken: " + purchaseToken);

			if (orderId != null && developerPayload != null) {
				boolean reflected = mPrefs.getBoolean(orderId, false);
				if (!reflected) {
					debugMessage = "#handleInAppResult()"
							+ " orderId =" + orderId
							+ ", purchaseToken = " + purchaseToken;
					WelteniaTrackerWrapper.sendEvent(GA_CATOGORY, "purchaseDB unhandled purchase", debugMessage, 1);
					sendToBillingApi(tmpPurchase, PURCHASEDB);
					/** STOP */
					try {
						// Three-second pause after each send; an interruption just ends the pause
						// early.
						Thread.sleep(3*1000);
					} catch (InterruptedException e) {
					}
				} else {
					debugMessage = "recoverFromDB() status: handled"
							+ " orderId: " + orderId
							+ ", purchaseToken = " + purchaseToken;
					CrashlyticsDLog.d(Consts.TAG, debugMessage);
				}
			}
		}
	}

	/**
	 * Stores the purchase, then resolves the step label: the sentinel is replaced by the recorded
	 * step, and a recorded step 4 becomes the seconds elapsed since recoveryUnreflectedPurchase.
	 * Example: start 1000 s and now 1045 s gives "45".
	 */
	private static void sendToBillingApi(Purchase purchase, String step){
		final String DEBUG_TAG = "#sendToBillingApi()";
		PurchaseManager.addTransaction(mActivity.getApplicationContext(), purchase);
		String params = String.format(RESULT_PARAMS, purchase.getDeveloperPayload(),
				purchase.getPurchaseToken());
		CrashlyticsDLog.d(Consts.TAG,"GoolgePlay#sendToBillingApi()." +" baseParams = "+ params);
		CrashlyticsDLog.d(Consts.TAG, DEBUG_TAG + " step = " + step);
		if(step.equals(INAPP_SET_STEP_BY_SHPRE)) {
			// A missing key gives the fallback label instead of a step number.
			step = mPrefs.getString(INAPP_STEP_INDEX, "get_step_index_error");
			CrashlyticsDLog.d(Consts.TAG,"GooglePlay#sendToBillingApi() step is read_from_prefs, step = " + step);
			if (step.equals(INAPP_STEP4)) {
				Long startTime = mPrefs.getLong(INAPP_START_TIMESTAMP, 0);
				// A missing start time gives an error label instead of elapsed seconds.
				if (startTime == 0) {
					step = "get_start_ts_error";
					CrashlyticsDLog.d(Consts.TAG, "GooglePlay#sendBillingLog()　s3: " + step);
				} else {
					Long currentTime = System.currentTimeMillis() / 1000;
					step = ((Long) (currentTime - startTime)).toString();
					CrashlyticsDLog.d(Consts.TAG, DEBUG_TAG + "　time past = " + step + "s");
				}
			}
		}
		CrashlyticsDLog.d(Consts.TAG, DEBUG_TAG + " step to send : " + step);

		// clear tmp values
		mPrefs.edit().remove(INAPP_STEP_INDEX).commit();
			// Both markers are cleared before the listener is checked, so a second sentinel call
			// with no step recorded in between gets the fallback label.
			mPrefs.edit().remove(INAPP_START_TIMESTAMP).commit();

			// Without a listener the transaction is still stored, but nothing is reported.
			if (mResultReturnedListener == null) {
			CrashlyticsDLog.e(Consts.TAG, "#mResultReturnedListener mResultReturnedListener == null");
			return;
		}
			mResultReturnedListener.OnItemsReturned(purchase, step);
	}

    /**
     * Reports a SKU sale to the tracker and to the message handlers, taking token and payload from
     * the stored mPurchase.
     */
    private static void sendTransactionData(SkuDetails skuDetails) {
        String productName = skuDetails.getSku();
        String itemPrice = skuDetails.getPrice();;
        String currencyCode;
		// An empty currency code falls back to JPY for the tracker only; the map below still gets
		// the raw code.
		if(!skuDetails.getPriceCurrencyCode().equals("")) {
			currencyCode = skuDetails.getPriceCurrencyCode();
		} else {
			currencyCode = "JPY";
		}

        /* ここで支払い通貨単位（¥とか）を除去 */
		itemPrice = itemPrice.replaceAll("[^0-9|.]","");

		DLog.d(Consts.TAG, "#setResultPage itemPrice = " + itemPrice + ", productName = " + skuDetails.getPrice());
		DLog.d(Consts.TAG, "price = " + itemPrice + ", currency_code = " + currencyCode);
		TrackerWrapper.sendTransaction(
				mPurchase.getPurchaseToken(),
				Double.valueOf(itemPrice),
				Consts.GA_TRANSACTION_AFFILIATION,
				0,
				0,
				productName,
				skuDetails.getPrice(),
				1,
				"アプリ内課金",
				currencyCode);
		// Handlers receive message code 3 with price, micros, currency code, SKU, token and
		// payload.
		Map<String, String> map = new HashMap<>();
		map.put("price", skuDetails.getPrice());
		map.put("price_amount_micros", Long.toString(skuDetails.getPriceAmountMicros()));
		map.put("currency_code", skuDetails.getPriceCurrencyCode());
		map.put("sku", skuDetails.getSku());
		map.put("token", mPurchase.getPurchaseToken());
		map.put("payload", mPurchase.getDeveloperPayload());
		Consts.mMessageSender.notifyHandlers(mActivity,
				3, map);
    }

	/**
	 * Of these callbacks, this class only invokes OnItemsReturned, with a recorded step, elapsed
	 * seconds, an error label, PURCHASEDB or PURCHASE_FINISHED.
	 */
	public interface OnResultReturnedListener {
		/**
		 * get internal data of non-consumable items
		 *
		 * @param p
		 * @param step
		 */
		public void OnNonConsumableItemsReturned(Purchase p, String step);

		/**
		 * get internal data of consumable items
		 *
		 * @param purchase
		 * @param step
		 */
		public void OnItemsReturned(Purchase purchase, String step);

		/**
		 * get internal data of subscribed items
		 *
		 * @param consumableList
		 * @param consumablePriceList
		 * @param nonConsumableList
		 * @param subscriptionList
		 */
		public void OnSubscriptionReturned(
				ArrayList<String> consumableList,
				ArrayList<String> consumablePriceList,
				ArrayList<String> nonConsumableList,
				ArrayList<String> subscriptionList);
	}

    /**
     * Always false; unlike the rest of the class, this needs an instance.
     */
    public boolean isSubscriptionSupported() {
        return false;
    }
}
