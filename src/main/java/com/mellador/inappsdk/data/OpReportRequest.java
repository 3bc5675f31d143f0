package com.mellador.inappsdk.data;

import com.google.gson.JsonElement;

/**
 * Posts analytics events, a JSON list of them, to the server.
 */
public class OpReportRequest extends ServerRequest {

    public OpReportRequest(String json) {
        // The JSON is sent as given, not built with params.
        super("/event/report", json);
    }

    /**
     * The reply is ignored; a failure is only logged.
     */
    @Override
    protected void onResponse(JsonElement data, String reason) {
    }
}
