/*
 * Wraps one Play Billing client and reports outcomes through a BillingCallback instead of return
 * values. Connecting comes first: startConnect does it, while recoveryPurchase and requestSkuInfo
 * connect on demand. checkSkuDetail queries one SKU and launches the purchase flow, whose result
 * arrives in onPurchasesUpdated and is routed by response code. consumePurchase and
 * onConsumeResponse share consumeRetry and isAcknowledge, which stop consuming after one success
 * or five failures. After closeConnect, refreshAcknowledgePurchase must run before the client is
 * used again, since it resets that state and builds a fresh client.
 */
package jp.co.obraria.googlebilling_android

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import java.util.ArrayList

/**
 * Implements both listeners so the same object can be set as the client's purchase listener and
 * passed as the consume listener to consumeAsync.
 */
class BillingImp(activity: Context, billingCallback: BillingCallback) : PurchasesUpdatedListener, ConsumeResponseListener {

    /**
     * Kept so refreshAcknowledgePurchase can build a new client with the same context.
     */
    private val mActivity: Context
    /**
     * Tag for the direct Log calls; other paths log through mLogs instead.
     */
    val logTag: String = "GoogleBilling_Android"
    private var billingClient: BillingClient
    /**
     * Holds the first purchase of the latest update; it is written and read only inside
     * onPurchasesUpdated.
     */
    private lateinit var mPurchase: Purchase
    var mBillingCallback: BillingCallback
    /**
     * Counts failed consume responses since the last refresh; once it reaches 5, consumePurchase
     * stops calling consumeAsync.
     */
    var consumeRetry: Int
    /**
     * Becomes true after a consume succeeds and then blocks further consumes until
     * refreshAcknowledgePurchase or closeConnect clears it.
     */
    private var isAcknowledge: Boolean
    /** Set by closeConnect: an ended client cannot connect again, so refreshAcknowledgePurchase builds a new one. */
    private var isClosed: Boolean = false
    private var mLogs: Logs

    init {
        mActivity = activity
        // Pending purchases are enabled so PENDING states can reach onPurchasesUpdated, and
        // setListener(this) routes every purchase update there.
        billingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases()
            .setListener(this).build()
        mBillingCallback = billingCallback
        consumeRetry = 0
        isAcknowledge = false
        mLogs = Logs()
    }

    /**
     * 接続開始処理
     */
    fun startConnect() {
        mLogs.logDebug("startConnect.")
        // When the client is already ready, no new connection is started and connectedService is
        // called at once, so callers get the same signal either way.
        if (!isConncet()) {
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    mLogs.logDebug("succes Connect.message : ${billingResult.debugMessage}")
                    mLogs.logDebug("succes Connect.resCode : ${billingResult.responseCode}")
                    // A finished setup is not necessarily a success: any code other than OK, such
                    // as BILLING_UNAVAILABLE, is reported through failedConnect.
                    if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                        mBillingCallback.failedConnect(billingResult)
                    } else {
                        mBillingCallback.connectedService()
                    }
                }

                // This can fire long after a successful setup, whenever the service connection
                // drops.
                override fun onBillingServiceDisconnected() {
                    mLogs.logWarn("connect disconnected.")
                    mBillingCallback.disconnectService()
                }
            })
        } else {
            mBillingCallback.connectedService()
        }
    }

    /**
     * 購入時のコールバック処理
     */
    override fun onPurchasesUpdated(billingResut: BillingResult, purchases: MutableList<Purchase>?) {
        mLogs.logDebug("onPurchasesUpdated# resCode ${billingResut.responseCode}")
        when (billingResut.responseCode) {
            // 正常
            BillingClient.BillingResponseCode.OK -> {
                if (purchases != null) {
                    mLogs.logDebug("onPurchaseUpteded() debugMessage is ${billingResut.debugMessage}")
                    // Only the first entry of the list is examined; any further purchases in the
                    // same update get no callback.
                    mPurchase = purchases[0]
                    // A purchase whose state is neither PURCHASED nor PENDING produces no callback
                    // at all.
                    if (mPurchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        mLogs.logInfo("onPurchaseUpteded() purchase is purchased.")
                        mBillingCallback.buyItem(mPurchase)
                    } else if (mPurchase.purchaseState == Purchase.PurchaseState.PENDING) {
                        mLogs.logInfo("onPurchaseUpteded() purchase is pending")
                        mBillingCallback.pendingPurchase(billingResut, mPurchase)
                    }
                }
            }
            // すでに購入済み
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                mLogs.logWarn("onPurchaseUpdated()# item is already owned.")
                // ITEM_ALREADY_OWNED may arrive without a list, in which case the callback
                // receives null.
                if (purchases != null) {
                    mLogs.logDebug("onPurchaseUpteded()# debugMessage is ${billingResut.debugMessage}")
                    mPurchase = purchases[0]
                    mBillingCallback.alreadyBuyItem(mPurchase)
                } else {
                    mLogs.logDebug("onPurchaseUpteded()# purchases are null")
                    mBillingCallback.alreadyBuyItem(null)
                }
            }
            else -> {
                mLogs.logWarn("onPurchaseUpdated()# parchase is failed.")
                mLogs.logDebug("onPurchaseUpdated()# debugMessage is ${billingResut.debugMessage}")
                // Every code other than OK and ITEM_ALREADY_OWNED lands here; USER_CANCELED is
                // split from the rest. toList() gives the callback a new read-only list, or null
                // when purchases is null.
                if (billingResut.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                    Log.i(logTag, "Canceled by user.")
                    mBillingCallback.canceledByUser(billingResut, purchases?.toList())
                } else {
                    mBillingCallback.failedPurchase(billingResut, purchases?.toList())
                }
            }
        }
    }

    /**
     * 商品情報を確認
     */
    fun checkSkuDetail(activity: Activity, skuId: String, isSubscript: Boolean = false) {
        // The single SKU is wrapped in a list because the params builder takes a list.
        val skuList = ArrayList<String>()
        skuList.add(skuId)
        val params = SkuDetailsParams.newBuilder()
        if (isSubscript) {
            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
        } else {
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        }
        // If not connected, this starts a connection and returns without querying, so the caller
        // has to call checkSkuDetail again after connectedService.
        if (!isConncet()) {
            startConnect()
            return
        }
        billingClient.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
            Log.i(logTag, "querySkuDetailsAsync is ${billingResult.debugMessage}")
            Log.i(logTag, "querySkuDetailsAsync resCode is ${billingResult.responseCode}")
            // Only the first SkuDetails is used to launch the flow. The return of
            // launchBillingFlow is not checked; the purchase outcome arrives later in
            // onPurchasesUpdated.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                Log.d(logTag, "SkuDetailsList is ${skuDetailsList.size}")
                skuDetailsList.apply {
                    // An OK result with an empty list triggers neither a purchase flow nor a
                    // callback.
                    if (this.size > 0) {
                        val skuDetails = this[0]
                        if (skuDetails.type == BillingClient.SkuType.SUBS) {
                            // サブスクリプション購入
                        } else {
                            // アイテムの購入
                        }
                        // 購入フローを起動
                        val flowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .build()
                        billingClient.launchBillingFlow(activity, flowParams)
                    }
                }
            } else {
                Log.w(logTag, "SkuDetailsList is null.")
                // A failed query is reported as a failed purchase with no purchases.
                mBillingCallback.failedPurchase(billingResult, null)
            }
        }
    }

    /**
     * consume. 消費
     *
     * token を使って消費処理する
     */
    fun consumePurchase(purchaseToken: String) {
        Log.d(logTag, "consumePurchase start")
        val params = ConsumeParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()
        // Once a consume has succeeded or five failures are counted, calls return without doing
        // anything, until refreshAcknowledgePurchase resets both values.
        if (!isAcknowledge && consumeRetry < 5) {
            billingClient.consumeAsync(params, this)
        }
    }

    /**
     * consume のコールバック
     */
    override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {

        mLogs.logDebug("onConsumeResponse :debugMessage ${billingResult.debugMessage}")
        mLogs.logDebug("onConsumeResponse :resCode ${billingResult.responseCode}")
        mLogs.logDebug("onConsumeResponse : purchaseToke $purchaseToken")
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            consumeRetry += 1
            mLogs.logDebug("onConsumeResponse retryCount $consumeRetry")
            // Trace: failures 1 to 4 leave consumeRetry at 1 to 4, and each retries at once
            // through consumePurchase. The fifth failure makes it 5, calls failedConsumeAsync, and
            // the guard in consumePurchase then blocks further attempts.
            if (consumeRetry >= 5) {
                // 5回失敗したらエラーで返す
                mLogs.logWarn("")
                mBillingCallback.failedConsumeAsync(billingResult, purchaseToken)
            } else {
                // 5回以内ならリトライする。
                consumePurchase(purchaseToken)
            }
        } else {
            // Success invokes no callback; isAcknowledgePurchase returning true is the only sign
            // of it.
            isAcknowledge = true
        }

    }

    /**
     * Queries the purchases the user owns for skuType (an INAPP or SUBS value) and hands them to
     * onGetUnFinishedItem. A non-OK query or a lost connection yields an empty list instead; a
     * setup that finishes with a non-OK code yields no callback.
     */
    fun recoveryPurchase(skuType: String) {
        if (isConncet()) {
            mLogs.logDebug("recoveryPurchase : exec query purchase")
            billingClient.queryPurchasesAsync(skuType) { result: BillingResult, purchases: MutableList<Purchase> ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    mBillingCallback.onGetUnFinishedItem(purchases)
                } else {
                    mLogs.logDebug("recoveryPurchase : result is not OK. ${result.debugMessage}")
                    mBillingCallback.onGetUnFinishedItem(mutableListOf())
                }
            }
        } else {
            mLogs.logDebug("recoveryPurchase : connection is not ready")
            // Connects only to run this query; unlike startConnect, it does not call
            // connectedService or failedConnect.
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingServiceDisconnected() {
                    mLogs.logDebug("recoveryPurchase : failed to connect")
                    mBillingCallback.onGetUnFinishedItem(mutableListOf())
                }

                override fun onBillingSetupFinished(result: BillingResult) {
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        mLogs.logDebug("recoveryPurchase : connection is ready")
                        mLogs.logDebug("recoveryPurchase : exec query purchase")
                        billingClient.queryPurchasesAsync(skuType) { result: BillingResult, purchases: MutableList<Purchase> ->
                            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                                mBillingCallback.onGetUnFinishedItem(purchases)
                            } else {
                                mLogs.logDebug("recoveryPurchase : result is not OK. ${result.debugMessage}")
                                mBillingCallback.onGetUnFinishedItem(mutableListOf())
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * True only while the client holds a live service connection.
     */
    fun isConncet(): Boolean {
        return billingClient.isReady
    }

    fun closeConnect() {
        billingClient?.endConnection()
        isClosed = true
        // Only isAcknowledge is cleared here; consumeRetry keeps its count until
        // refreshAcknowledgePurchase.
        isAcknowledge = false
    }

    /**
     * ACK が終わったかの判定
     */
    fun isAcknowledgePurchase(): Boolean {
        return isAcknowledge
    }

    /**
     * ACK 関係の情報をクリア
     */
    fun refreshAcknowledgePurchase() {
        // Both values gate consumePurchase, so they must be reset before another purchase can be
        // consumed.
        isAcknowledge = false
        consumeRetry = 0
        if (isClosed) {
            // Built with the same options as in init, so purchase updates keep going to
            // onPurchasesUpdated.
            billingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases()
                .setListener(this).build()
            isClosed = false
        }
    }

    /**
     * Queries details for several SKUs of one type and delivers them through getSkuDetailInfo,
     * connecting first if needed. The query runs only after a setup that returns OK.
     */
    fun requestSkuInfo(skuIdList: List<String>, isSubscript: Boolean) {
        mLogs.logDebug("requestSkuInfo() skuIdList is $skuIdList isSubscript $isSubscript")
        val params = SkuDetailsParams.newBuilder()
        if (isSubscript) {
            params.setSkusList(skuIdList).setType(BillingClient.SkuType.SUBS)
        } else {
            params.setSkusList(skuIdList).setType(BillingClient.SkuType.INAPP)
        }

        if (!isConncet()) {
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingServiceDisconnected() {
                    // TODO: 未接続の場合はエラー扱いとする。
                }

                override fun onBillingSetupFinished(result: BillingResult) {
                    // 接続後は商品情報取得実行
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        callQuerySkuDetailsAsync(params)
                    }
                }

            })
        } else {
            // 接続済みの場合は、そのまま実行
            callQuerySkuDetailsAsync(params)
        }
    }

    /**
     * Builds the params when the query runs. On OK, the callback gets the list, or an empty list
     * if none came back; on any other code it gets null, so null means a failed query.
     */
    private fun callQuerySkuDetailsAsync(parmas: SkuDetailsParams.Builder) {
        billingClient.querySkuDetailsAsync(parmas.build(), object : SkuDetailsResponseListener {
            override fun onSkuDetailsResponse(billingResult: BillingResult,
                    skuDetailsList: MutableList<SkuDetails>?) {
                val list: MutableList<SkuDetails> = mutableListOf()
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    mBillingCallback.getSkuDetailInfo(billingResult, skuDetailsList ?: list)
                } else if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    // 取得失敗
                    mLogs.logDebug("requestSkuInfo() ${billingResult.debugMessage}")
                    mLogs.logWarn("requestSkuInfo() SkuDetailsList is null.")
                    mBillingCallback.getSkuDetailInfo(billingResult, null)
                }
            }
        })
    }

    /**
     * Writes selected SkuDetails fields to the debug log under logTag.
     */
    private fun printSkuDetail(skuDetails: SkuDetails) {
        Log.d(logTag, "skuDetails description ${skuDetails.description}")
        Log.d(logTag, "skuDetails freeTrialPeriod ${skuDetails.freeTrialPeriod}")
        Log.d(logTag, "skuDetails iconUrl ${skuDetails.iconUrl}")
        Log.d(logTag, "skuDetails introductoryPrice ${skuDetails.introductoryPrice}")
        Log.d(logTag,
            "skuDetails introductoryPriceAmountMicros ${skuDetails.introductoryPriceAmountMicros}")
        Log.d(logTag, "skuDetails originalJson ${skuDetails.originalJson}")
    }


    /**
     * Writes the purchase fields to the debug log; only the first entry of skus is logged.
     */
    private fun printPurchase(purchase: Purchase) {
        Log.d(logTag, "purchase accountIdentifiers ${purchase.accountIdentifiers}")
        Log.d(logTag, "purchase developerPayload ${purchase.developerPayload}")
        Log.d(logTag, "purchase isAcknowledged ${purchase.isAcknowledged}")
        Log.d(logTag, "purchase isAutoRenewing ${purchase.isAutoRenewing}")
        Log.d(logTag, "purchase orderId ${purchase.orderId}")
        Log.d(logTag, "purchase packageName ${purchase.packageName}")
        Log.d(logTag, "purchase originalJson ${purchase.originalJson}")
        Log.d(logTag, "purchase purchaseState ${purchase.purchaseState}")
        Log.d(logTag, "purchase purchaseTime ${purchase.purchaseTime}")
        Log.d(logTag, "purchase purchaseToken ${purchase.purchaseToken}")
        Log.d(logTag, "purchase signature ${purchase.signature}")
        Log.d(logTag, "purchase sku ${purchase.skus[0]}")


    }
}
