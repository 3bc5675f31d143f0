/*
 * Sends Play's signed purchase JSON and signature, together with the server's order number, to
 * /order/verify. The parsed order, or null and the reason on failure, goes to the PurchaseCallback
 * on the main thread.
 */
package com.mellador.inappsdk.data;

import com.google.gson.JsonElement;
import com.mellador.inappsdk.billing.BillingManager;
import com.mellador.inappsdk.data.bean.RemoteOrder;

/**
 * Has the server verify a purchase that Play signed, against the server's order.
 */
public class VerifyGooglePayRequest extends ServerRequest {
    private final BillingManager.PurchaseCallback callback;

    public VerifyGooglePayRequest(String orderNo, String originalJson, String signature, BillingManager.PurchaseCallback callback) {
        super("/order/verify", params("user_id", DataManager.getInstance().getUserId(), "order_no", orderNo,
                "purchase_data", originalJson, "signature", signature));
        this.callback = callback;
    }

    @Override
    protected void onResponse(JsonElement data, String reason) {
        // On failure, data is null, so the order is null and reason holds the server's msg or the
        // exception text; on success, reason is null.
        callback.onPurchaseVerified(GSON.fromJson(data, RemoteOrder.class), reason);
    }
}
