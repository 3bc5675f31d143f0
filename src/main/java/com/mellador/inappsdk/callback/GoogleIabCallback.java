package com.mellador.inappsdk.callback;

/**
 * What the SDK tells the game. GameEngineUtils.invokeCallback finds these methods by name and by
 * the runtime classes of the arguments, so flags are boxed Booleans.
 */
public interface GoogleIabCallback {
    void onBillingSetupFinished();

    void unSupportGoogleIab();

    void querySkuSuccess(String skuJson);

    void querySkuFailed();

    void purchaseSuccess(String sku, Boolean restore);

    /**
     * purchased is true only for a purchase that Play shows as acknowledged.
     */
    void queryPurchaseResult(String sku, Boolean purchased);

    void restoreSuccess(String sku);
}
