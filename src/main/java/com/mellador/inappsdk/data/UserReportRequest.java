/*
 * Posts the user id, the device model and the OS release to /user/report and ignores the reply;
 * build it only after login, since the constructor reads the user id.
 */
package com.mellador.inappsdk.data;

import android.os.Build;

import com.google.gson.JsonElement;

/**
 * Reports the logged-in user's device to the server.
 */
public class UserReportRequest extends ServerRequest {

    public UserReportRequest() {
        super("/user/report", params("user_id", DataManager.getInstance().getUserId(),
                "model", Build.MODEL, "os_version", Build.VERSION.RELEASE));
    }

    @Override
    protected void onResponse(JsonElement data, String reason) {
    }
}
