// Stand-in for the Play Billing client's connection listener (Google Play store): called by the BillingClient stand-in.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
