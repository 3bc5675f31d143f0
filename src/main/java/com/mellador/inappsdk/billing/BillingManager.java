package com.mellador.inappsdk.billing;

import com.android.billingclient.api.SkuDetails;
import com.mellador.inappsdk.data.bean.RemoteOrder;

/**
 * What the SDK asks of its billing manager, and the callbacks of the server requests.
 */
public interface BillingManager {
    void requestConfig();

    void login();

    void querySkuDetails(boolean notify);

    void launchPurchase(String sku);

    void restore(boolean notifyUser);

    void checkSkuPurchase(String sku);

    void showProduct(String sku);

    void notifySold(String sku, boolean restore);

    void destroy();

    /**
     * Called only on success: LoginRequest calls nothing when the login fails.
     */
    interface LoginCallback {
        void onLoginSuccess();
    }

    interface OrderCreateCallback {
        /** order is null when the server could not create it. */
        void onSkuOrderCreated(RemoteOrder order, SkuDetails skuDetails);
    }

    /**
     * Called on the main thread; reason is null when verification succeeded.
     */
    interface PurchaseCallback {
        /** order is null when verification failed, with the server's reason. */
        void onPurchaseVerified(RemoteOrder order, String reason);
    }
}
