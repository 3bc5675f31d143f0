/*
 * Asks the payment server to create an order for a Play product, sending the logged-in user's id,
 * the SKU and Play's price string. The parsed order and the SkuDetails it was built from go back
 * to the caller's callback on the main thread.
 */
package com.mellador.inappsdk.data;

import com.android.billingclient.api.SkuDetails;
import com.google.gson.JsonElement;
import com.mellador.inappsdk.billing.BillingManager;
import com.mellador.inappsdk.data.bean.RemoteOrder;

/**
 * Creates the server's order for a product before Play's purchase flow.
 */
public class CreateOrderRequest extends ServerRequest {
    private final SkuDetails skuDetails;
    private final BillingManager.OrderCreateCallback callback;

    /**
     * The user id is read from DataManager when this object is built, so it must be built after
     * login has stored one; before that it is the empty default.
     */
    public CreateOrderRequest(SkuDetails skuDetails, BillingManager.OrderCreateCallback callback) {
        super("/order/create", params("user_id", DataManager.getInstance().getUserId(),
                "sku", skuDetails.getSku(), "price", skuDetails.getPrice()));
        this.skuDetails = skuDetails;
        this.callback = callback;
    }

    @Override
    protected void onResponse(JsonElement data, String reason) {
        // When the request failed, data is null, and Gson's fromJson returns null for a null
        // element, so the callback gets a null order as its contract says.
        callback.onSkuOrderCreated(GSON.fromJson(data, RemoteOrder.class), skuDetails);
    }
}
