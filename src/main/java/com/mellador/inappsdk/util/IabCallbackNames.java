/*
 * Names of the callbacks passed to GameEngineUtils.invokeCallback, which uses each as a
 * GoogleIabCallback method name, a Unity SendMessage function or a Cocos iabSdkCallback member, so
 * each must match the receiver exactly.
 */
package com.mellador.inappsdk.util;

public class IabCallbackNames {
    public static final String ON_BILLING_SETUP_FINISHED = "onBillingSetupFinished";
    public static final String QUERY_SKU_SUCCESS = "querySkuSuccess";
    public static final String QUERY_SKU_FAILED = "querySkuFailed";
    public static final String PURCHASE_SUCCESS_CALLBACK = "purchaseSuccess";
    public static final String QUERY_PURCHASE_RESULT = "queryPurchaseResult";
    public static final String RESTORE_SUCCESS = "restoreSuccess";
    public static final String UNSUPPORTED_GOOGLE_IAB = "unSupportGoogleIab";
}
