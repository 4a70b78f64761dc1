/*
 * Defines the callbacks through which BillingImp reports its billing results: connection state,
 * purchase outcomes from onPurchasesUpdated, SKU detail queries, recovery of unfinished purchases
 * and consume failures.
 */
package jp.co.obraria.googlebilling_android

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

/**
 * BillingImp holds one implementation and calls these methods from inside Billing client listener
 * callbacks, not on the caller's own call path. It ignores the Boolean that buyItem returns.
 */
interface BillingCallback {
    /**
     * 接続成功
     */
    fun connectedService()

    /**
     * 接続切断
     */
    fun disconnectService()

    /**
     * 接続失敗
     */
    fun failedConnect(billingResult: BillingResult)

    /**
     * 購入成功
     */
    fun buyItem(purchase: Purchase): Boolean

    /**
     * 保留
     */
    fun pendingPurchase(billingResult: BillingResult, purchase: Purchase)

    /**
     * 購入済みもう一度購入しようとした場合
     */
    fun alreadyBuyItem(purchase: Purchase?)

    /**
     * ユーザーのキャンセル
     */
    fun canceledByUser(billingResult: BillingResult, purchases:List<Purchase>?)

    /**
     * 購入失敗
     */
    fun failedPurchase(billingResult: BillingResult, purchases:List<Purchase>?)

    /**
     * 商品情報の取得結果
     */
    fun getSkuDetailInfo(billingResult: BillingResult, skuDetails:List<SkuDetails>?)

    /**
     * 未消費商品の処理
     */
    fun onGetUnFinishedItem(puchaseList: List<Purchase>?)

    /**
     * 消費失敗
     */
    fun failedConsumeAsync(billingResult: BillingResult, purchaseToken: String?)
}
