/*
 * Sends the app's package name and the device's Android ID to /user/login. On success it stores
 * the returned user id and products in DataManager, then tells the billing manager through
 * LoginCallback.
 */
package com.mellador.inappsdk.data;

import android.provider.Settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.mellador.inappsdk.billing.BillingManager;
import com.mellador.inappsdk.data.bean.GameProduct;
import com.mellador.inappsdk.util.GameEngineUtils;

import java.util.List;

/**
 * Logs the device in; the server answers with the user and the game's products.
 */
public class LoginRequest extends ServerRequest {
    private final BillingManager.LoginCallback callback;

    public LoginRequest(BillingManager.LoginCallback callback) {
        super("/user/login", params("package_name", GameEngineUtils.getContext().getPackageName(),
                "device_id", Settings.Secure.getString(GameEngineUtils.getContext().getContentResolver(), Settings.Secure.ANDROID_ID)));
        this.callback = callback;
    }

    @Override
    protected void onResponse(JsonElement data, String reason) {
        // A failed login, from a network error or a non-zero code, leaves DataManager unchanged
        // and never calls the callback.
        if (data == null) {
            return;
        }
        JsonObject login = data.getAsJsonObject();
        // The anonymous TypeToken subclass keeps the generic type, so Gson builds GameProduct
        // objects and fills sku and type by field name.
        List<GameProduct> products = GSON.fromJson(login.get("products"), new TypeToken<List<GameProduct>>() {
        }.getType());
        // The user id is stored before the callback runs, so the callback and any request built
        // after it see the new id.
        DataManager.getInstance().setLogin(login.get("user_id").getAsString(), products);
        callback.onLoginSuccess();
    }
}
