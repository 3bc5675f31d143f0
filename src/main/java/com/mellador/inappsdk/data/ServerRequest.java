/*
 * Base class of every call to the payment server. A subclass passes its path and JSON body,
 * usually built with params, and implements onResponse. Each execute call starts its own thread,
 * posts the body to the URL from the PAY_SERVER_URL meta-data and unwraps the code/data/msg
 * envelope. It then posts the outcome to the main looper. A failure reaches onResponse with null
 * data and a non-null reason.
 */
package com.mellador.inappsdk.data;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mellador.inappsdk.util.GameEngineUtils;
import com.mellador.inappsdk.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One JSON POST to the SDK's payment server, sent off the main thread. The server answers
 * {"code": 0, "data": ...}, or another code with its reason in "msg". onResponse gets the data, or
 * null and the reason, on the main thread.
 */
abstract class ServerRequest {
    /**
     * Shared by the subclasses to turn the "data" element into beans.
     */
    static final Gson GSON = new Gson();
    // used when the game's manifest names no PAY_SERVER_URL meta-data
    private static final String DEFAULT_SERVER_URL = "https://pay.mellador.example";
    /**
     * Bound to the main looper, so every onResponse runs on the main thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private final String path;
    private final String body;

    ServerRequest(String path, String body) {
        this.path = path;
        this.body = body;
    }

    /**
     * A JSON object of the given keys and values, in turn.
     */
    static String params(String... keysAndValues) {
        JsonObject object = new JsonObject();
        // Takes its arguments in pairs, so the count must be even: params("sku", "vip", "price",
        // "$4.99") gives {"sku":"vip","price":"$4.99"}.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return object.toString();
    }

    protected abstract void onResponse(JsonElement data, String reason);

    public void execute() {
        // Each call gets a new thread, and nothing limits how many run at once, so answers to
        // separate requests may arrive in any order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JsonElement data = null;
                String reason = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl() + path).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    // The try-with-resources block closes the output stream, which finishes
                    // sending the body before the response is read.
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                    // For HTTP error statuses, getInputStream throws, and the catch below handles
                    // that like a network failure.
                    JsonObject response = JsonParser.parseString(GameEngineUtils.readStream(connection.getInputStream())).getAsJsonObject();
                    // Code 0 means success; any other code takes the server's msg as the reason.
                    // For example, {"code":3,"msg":"bad order"} gives null data and the reason
                    // "bad order".
                    if (response.get("code").getAsInt() == 0) {
                        data = response.get("data");
                    } else {
                        reason = response.get("msg").getAsString();
                    }
                } catch (Exception e) {
                    // Any exception, including a missing code or msg field, becomes the reason, so
                    // a response is still posted.
                    reason = e.toString();
                }
                if (reason != null) {
                    Log.e("ServerRequest", path + " failed: " + reason);
                }
                final JsonElement finalData = data;
                final String finalReason = reason;
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        onResponse(finalData, finalReason);
                    }
                });
            }
        }).start();
    }

    /**
     * The URL is looked up on every request; a missing key, missing meta-data or unknown package
     * falls back to the default URL.
     */
    private static String serverUrl() {
        Context context = GameEngineUtils.getContext();
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null && ai.metaData.containsKey("PAY_SERVER_URL")) {
                return ai.metaData.getString("PAY_SERVER_URL");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return DEFAULT_SERVER_URL;
    }
}
