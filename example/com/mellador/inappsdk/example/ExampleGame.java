package com.mellador.inappsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.mellador.inappsdk.GoogleInAppSdk;
import com.mellador.inappsdk.callback.GoogleIabCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import payserver.PayServer;

/**
 * A game's part, under Robolectric: it starts the payment server stand-in, lists Play's catalog,
 * inits the SDK with a callback that prints what it gets, and calls each job once. Play answers
 * unpaid, so the purchase ends cancelled. Run it with
 * mvn -q test -Dtest=ExampleGame -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    @Test
    public void play() throws Exception {
        PayServer server = new PayServer().product("gem_100", 1).product("vip", 2).adAppId("sid-1", "ad-app-1");
        // the game's manifest meta-data: its source id, and the payment server on this machine
        ApplicationInfo app = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo;
        app.metaData = new Bundle();
        // ServerRequest reads PAY_SERVER_URL on every request, so it must be set before init,
        // whose config request already goes out.
        app.metaData.putString("PAY_SERVER_URL", server.start());
        app.metaData.putString("WONDER_SID", "sid-1");
        // Only SKUs added to this catalog can be queried or bought here.
        BillingClient.addToCatalog("gem_100", "$0.99", "100 Gems", "A pile of gems");
        BillingClient.addToCatalog("vip", "$4.99", "VIP", "No ads, ever");
        // setup() brings the activity up to resumed, so the SDK's dialogs have a window to show
        // over.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        GoogleInAppSdk sdk = GoogleInAppSdk.getInstance();
        // Set before init, so that onBillingSetupFinished reaches this callback.
        sdk.setGoogleIabCallback(new GoogleIabCallback() {
            public void onBillingSetupFinished() {
                System.out.println("callback: onBillingSetupFinished");
            }

            public void unSupportGoogleIab() {
                System.out.println("callback: unSupportGoogleIab");
            }

            public void querySkuSuccess(String skuJson) {
                System.out.println("callback: querySkuSuccess " + skuJson);
            }

            public void querySkuFailed() {
                System.out.println("callback: querySkuFailed");
            }

            public void purchaseSuccess(String sku, Boolean restore) {
                System.out.println("callback: purchaseSuccess " + sku + " restore=" + restore);
            }

            public void queryPurchaseResult(String sku, Boolean purchased) {
                System.out.println("callback: queryPurchaseResult " + sku + " purchased=" + purchased);
            }

            public void restoreSuccess(String sku) {
                System.out.println("callback: restoreSuccess " + sku);
            }
        });
        sdk.init(activity);
        // Server replies and billing results are posted to the main looper; without idling it, no
        // callback would run.
        runFor(1500);
        sdk.querySkuDetails();
        sdk.showProduct("gem_100");
        // Play answers unpaid here, so this ends cancelled and purchaseSuccess never comes.
        sdk.launchPurchase("gem_100");
        runFor(1000);
        sdk.notifySold("gem_100", false);
        sdk.checkSkuPurchase("vip");
        sdk.restore();
        runFor(1000);
        sdk.destroy();
        server.stop();
        System.out.println("events the server got: " + server.acts());
    }

    /** Lets the SDK's work and its callbacks on the main thread run for the given time. */
    private static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // idle() runs only what is already queued; the sleep lets background threads post more
            // work.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
