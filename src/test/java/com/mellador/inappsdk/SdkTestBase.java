/*
 * Gives each Robolectric test a fresh SDK. setUpGame clears static state, lists the products in
 * Play, starts an in-process payment server whose URL and source id go into the manifest metadata,
 * and builds an activity. Callback calls are kept as strings in calls, and server events are read
 * back through events(). Play's answers are posted to the main looper, so no callback happens
 * until a test drives the looper with waitFor() or idle().
 */
package com.mellador.inappsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.google.gson.JsonObject;
import com.mellador.inappsdk.callback.GoogleIabCallback;
import com.mellador.inappsdk.data.DataManager;
import com.mellador.inappsdk.util.GameEngineUtils;
import com.mellador.inappsdk.util.LoadingDialog;
import com.mellador.inappsdk.util.Log;
import com.unity3d.player.UnityPlayer;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import payserver.PayServer;

/**
 * Each test's game: Play lists gem_100 and vip, the payment server sells gem_100 (CONSUME) and vip
 * (NON_CONSUME), the manifest points at that server, and a GoogleIabCallback records each call.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected PayServer server;
    protected Activity activity;
    /**
     * Synchronized so the proxy can add from any thread while waitFor() reads the list on the test
     * thread.
     */
    protected final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    protected final GoogleIabCallback callback = (GoogleIabCallback) Proxy.newProxyInstance(
            GoogleIabCallback.class.getClassLoader(), new Class<?>[]{GoogleIabCallback.class},
            (proxy, method, args) -> calls.add(method.getName() + (args == null ? "()" : Arrays.toString(args))));

    @Before
    public void setUpGame() throws Exception {
        // the SDK's and the stand-ins' process-wide state, left by an earlier test
        Object dataManager = field(DataManager.class, "instance").get(null);
        if (dataManager != null) {
            ((SQLiteOpenHelper) field(DataManager.class, "orderDb").get(dataManager)).close();
        }
        field(DataManager.class, "instance").set(null, null);
        field(Cocos2dxActivity.class, "sContext").set(null, null);
        field(LoadingDialog.class, "loadingDialog").set(LoadingDialog.getInstance(), null);
        GameEngineUtils.clearActivity();
        GameEngineUtils.setEngineType(null);
        UnityPlayer.currentActivity = null;
        UnityPlayer.messages.clear();
        Cocos2dxJavascriptJavaBridge.scripts.clear();
        Log.setLogEnable(false);
        Log.registerCallback(null);
        GoogleInAppSdk.getInstance().setEnableTest(false);
        GoogleInAppSdk.getInstance().setGoogleIabCallback(callback);
        BillingClient.reset();
        BillingClient.addToCatalog("gem_100", "$0.99", "100 Gems", "A pile of gems");
        BillingClient.addToCatalog("vip", "$4.99", "VIP", "No ads, ever");

        // Types 1 and 2 are the CONSUME and NON_CONSUME codes. sid-1 must match WONDER_SID below,
        // or /config refuses the request as an unknown source.
        server = new PayServer().product("gem_100", 1).product("vip", 2).adAppId("sid-1", "ad-app-1");
        // The app's own PackageInfo is edited in place, so reads of its meta-data through the
        // PackageManager see these values.
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("PAY_SERVER_URL", server.start());
        info.applicationInfo.metaData.putString("WONDER_SID", "sid-1");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Inits the SDK as a game does, and waits until the start has settled. */
    protected void initSdk() {
        GoogleInAppSdk.getInstance().init(activity);
        // Init counts as settled once the server has both the user_login and ad_appid events. The
        // extra 300 ms of looper lets work that follows them finish.
        waitFor(() -> server.acts().contains("user_login") && server.acts().contains("ad_appid"));
        idle(300);
    }

    /** Runs the main looper until the condition holds, for 10 seconds at most. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The condition is checked before each 10 ms slice, so one that already holds returns
            // at once. Past 10 s, the test fails with "timed out".
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(10);
        }
    }

    /** Runs the main looper for the given time, so that what is under way can finish. */
    protected static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // do-while runs the looper at least once, even for idle(0). The 5 ms sleep between passes
        // lets the HTTP server and other threads advance.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    protected List<JsonObject> events(String act) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject event : server.events()) {
            if (event.get("act").getAsString().equals(act)) {
                found.add(event);
            }
        }
        return found;
    }

    /**
     * Reaches the private statics that setUpGame resets. A renamed field fails with
     * NoSuchFieldException.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
