// Stand-in for Google Play Billing (the Play Billing Library 4 API), compiled for the SDK but not
// shipped: a game gets the real library from Google. Only the members that BillingManager2 calls.
// Play's state is process-wide: the catalog that the caller lists and the purchases owned. It
// answers unpaid: a billing flow ends in USER_CANCELED unless a test's own call to payNextFlow()
// has made the next flow paid. Listeners are called on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private static final Map<String, SkuDetails> catalog = new LinkedHashMap<>();
    // purchase JSON by purchase token
    private static final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private static int serviceCode = BillingResponseCode.OK;
    private static boolean nextFlowPaid = false;
    private static int purchaseCount = 0;

    /** Lists a product in Play's catalog. */
    public static synchronized void addToCatalog(String sku, String price, String title, String description) {
        try {
            catalog.put(sku, new SkuDetails(new JSONObject().put("productId", sku).put("type", SkuType.INAPP)
                    .put("price", price).put("title", title).put("description", description).toString()));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A test's own call: the next billing flow is paid instead of cancelled. */
    public static synchronized void payNextFlow() {
        nextFlowPaid = true;
    }

    /** The code that Play answers every call with from now on (OK unless a test sets another). */
    public static synchronized void setServiceCode(int code) {
        serviceCode = code;
    }

    /**
     * A new purchase that Play owns, as if bought while the game was closed when a test calls it.
     * Returns its JSON as Play signed it at the purchase, before any acknowledgement.
     */
    public static synchronized String addPurchase(String sku, boolean acknowledged) {
        purchaseCount++;
        try {
            JSONObject json = new JSONObject().put("orderId", "GPA.0000-" + purchaseCount).put("productId", sku)
                    .put("purchaseToken", "token-" + purchaseCount).put("acknowledged", false);
            String signedJson = json.toString();
            owned.put(json.getString("purchaseToken"), json.put("acknowledged", acknowledged));
            return signedJson;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Empties the catalog and the owned purchases and makes Play answer OK and unpaid again. */
    public static synchronized void reset() {
        catalog.clear();
        owned.clear();
        serviceCode = BillingResponseCode.OK;
        nextFlowPaid = false;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored here, whereas the real library uses it to bind to Play's billing
        // service.
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds with no checks, whereas Play Billing Library 4 throws IllegalArgumentException
         * when no listener was set or enablePendingPurchases() was not called.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        final BillingResult result = result(serviceCode());
        ready = result.getResponseCode() == BillingResponseCode.OK;
        mainHandler.post(() -> stateListener.onBillingSetupFinished(result));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String sku : params.skusList) {
                if (catalog.containsKey(sku)) {
                    found.add(catalog.get(sku));
                }
            }
        }
        final BillingResult result = result(serviceCode());
        mainHandler.post(() -> responseListener.onSkuDetailsResponse(result,
                result.getResponseCode() == BillingResponseCode.OK ? found : null));
    }

    /**
     * No purchase screen is shown. The outcome is posted at once, decided by serviceCode,
     * ownership of the SKU and payNextFlow(), while the real library opens Play's purchase UI over
     * the activity.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String sku = params.skuDetails.getSku();
        synchronized (BillingClient.class) {
            if (serviceCode != BillingResponseCode.OK) {
                return result(serviceCode);
            }
            for (JSONObject purchase : owned.values()) {
                if (sku.equals(purchase.optString("productId"))) {
                    return result(BillingResponseCode.ITEM_ALREADY_OWNED);
                }
            }
            if (!nextFlowPaid) {
                mainHandler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
                return result(BillingResponseCode.OK);
            }
            nextFlowPaid = false;
            try {
                final List<Purchase> purchases = Collections.singletonList(new Purchase(addPurchase(sku, false), "signature"));
                mainHandler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases));
            } catch (JSONException e) {
                return result(BillingResponseCode.ERROR);
            }
            return result(BillingResponseCode.OK);
        }
    }

    /**
     * The SKU type is ignored and every owned purchase is returned, whereas the real library
     * returns only purchases of the type asked for.
     */
    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener responseListener) {
        final List<Purchase> purchases = new ArrayList<>();
        final BillingResult result = result(serviceCode());
        if (result.getResponseCode() == BillingResponseCode.OK) {
            synchronized (BillingClient.class) {
                for (JSONObject json : owned.values()) {
                    try {
                        purchases.add(new Purchase(json.toString(), "signature"));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        mainHandler.post(() -> responseListener.onQueryPurchasesResponse(result, purchases));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        final BillingResult result;
        synchronized (BillingClient.class) {
            JSONObject json = owned.get(params.purchaseToken);
            if (serviceCode != BillingResponseCode.OK) {
                result = result(serviceCode);
            } else if (json == null) {
                result = result(BillingResponseCode.ITEM_NOT_OWNED);
            } else {
                try {
                    json.put("acknowledged", true);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                result = result(BillingResponseCode.OK);
            }
        }
        mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        final BillingResult result;
        synchronized (BillingClient.class) {
            if (serviceCode != BillingResponseCode.OK) {
                result = result(serviceCode);
            } else {
                result = result(owned.remove(params.purchaseToken) == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK);
            }
        }
        mainHandler.post(() -> responseListener.onConsumeResponse(result, params.purchaseToken));
    }

    private static synchronized int serviceCode() {
        return serviceCode;
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "response code " + code);
    }
}
