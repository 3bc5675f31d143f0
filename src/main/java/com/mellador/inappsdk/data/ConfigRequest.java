package com.mellador.inappsdk.data;

import com.google.gson.JsonElement;
import com.mellador.inappsdk.billing.BillingManager;
import com.mellador.inappsdk.util.AnalyticsEvents;
import com.mellador.inappsdk.util.EventReporter;

/**
 * Fetches the configuration for the game's source id and reports the ad app id that it names.
 */
public class ConfigRequest extends ServerRequest {

    public ConfigRequest(String sourceId, BillingManager billingManager) {
        super("/config", params("source_id", sourceId));
    }

    @Override
    protected void onResponse(JsonElement data, String reason) {
        // A failed request reports nothing; ServerRequest has already logged the reason.
        if (data == null) {
            return;
        }
        // The ad app id goes out as the AD_APPID event's tab1.
        new EventReporter.EventBuilder(AnalyticsEvents.AD_APPID)
                .addParam("tab1", data.getAsJsonObject().get("ad_appid").getAsString()).build().report();
    }
}
