package com.mellador.inappsdk;

import android.app.Activity;

import com.mellador.inappsdk.billing.BillingManager;
import com.mellador.inappsdk.billing.BillingManager2;
import com.mellador.inappsdk.callback.GoogleIabCallback;
import com.mellador.inappsdk.util.AnalyticsEvents;
import com.mellador.inappsdk.util.EventReporter;
import com.mellador.inappsdk.util.GameEngineUtils;

/**
 * The SDK's entry point for the game: init it once with the game's activity, then pass the game's
 * calls on to the billing manager.
 */
public class GoogleInAppSdk {

    /**
     * Product types as the server sends them, by code.
     */
    public enum ProductType {
        /**
         * Codes must match the numbers the server sends; GameProduct.getType returns null for any
         * other.
         */
        CONSUME(1),
        NON_CONSUME(2);

        private final int code;

        ProductType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * One instance per process, so state carries over, and a second init replaces the billing
     * manager.
     */
    private static final GoogleInAppSdk INSTANCE = new GoogleInAppSdk();

    private BillingManager billingManager;
    private GoogleIabCallback googleIabCallback;
    private boolean enableTest = false;

    public static GoogleInAppSdk getInstance() {
        return INSTANCE;
    }

    private GoogleInAppSdk() {
    }

    /**
     * Detects the game engine (Unity, then Cocos); with neither, the given activity is the one the
     * SDK shows its dialogs over.
     */
    public void init(Activity activity) {
        // The application context, so the stored context outlives this activity.
        GameEngineUtils.setContext(activity.getApplicationContext());
        if (GameEngineUtils.getCurrentActivity() == null) {
            GameEngineUtils.setActivity(activity);
        }
        // Every game call goes through billingManager, so a call before init throws
        // NullPointerException.
        billingManager = new BillingManager2(activity);
        billingManager.requestConfig();
    }

    public void setGoogleIabCallback(GoogleIabCallback callback) {
        this.googleIabCallback = callback;
    }

    public GoogleIabCallback getGoogleIabCallback() {
        return googleIabCallback;
    }

    public void setEnableTest(boolean enableTest) {
        this.enableTest = enableTest;
    }

    public boolean isEnableTest() {
        return enableTest;
    }

    public void launchPurchase(String sku) {
        billingManager.launchPurchase(sku);
    }

    public void restore() {
        // The click is reported before restoring, whatever the restore's outcome.
        new EventReporter.EventBuilder(AnalyticsEvents.PURCHASE_RESTORE_CLICK).build().report();
        billingManager.restore(true);
    }

    public void querySkuDetails() {
        billingManager.querySkuDetails(true);
    }

    public void checkSkuPurchase(String sku) {
        billingManager.checkSkuPurchase(sku);
    }

    public void showProduct(String sku) {
        billingManager.showProduct(sku);
    }

    public void notifySold(String sku, boolean restore) {
        billingManager.notifySold(sku, restore);
    }

    public void destroy() {
        billingManager.destroy();
    }
}
