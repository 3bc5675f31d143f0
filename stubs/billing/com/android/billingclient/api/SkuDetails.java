// Stand-in for the Play Billing Library 4 API, not shipped (see BillingClient and the README).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** One product of Play's catalog, read from its JSON as Play sends it. */
public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getDescription() {
        return json.optString("description");
    }
}
