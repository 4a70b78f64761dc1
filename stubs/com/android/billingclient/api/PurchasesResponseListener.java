// Stand-in for the Play Billing client's owned-purchases listener (Google Play store): gets the (empty) owned list.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
