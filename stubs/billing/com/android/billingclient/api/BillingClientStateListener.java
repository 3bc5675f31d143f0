// Stand-in for the Play Billing Library 4 API, not shipped (see BillingClient and the README).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
