// Stand-in for the Play Billing Library 4 API, not shipped (see BillingClient and the README).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
