/*
 * Drives the SDK's public calls after init and checks what the game's callback receives, which
 * events reach the payment server and what Play purchases remain. Results arrive asynchronously on
 * the main thread, so each test waits on a count of recorded callbacks or events before it
 * asserts. The cases cover the SKU list JSON, owned-state checks, show and sold reports, the
 * test-mode clear button, destroy and the log callback.
 */
package com.mellador.inappsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.billingclient.api.BillingClient;
import com.google.gson.JsonObject;
import com.mellador.inappsdk.util.Log;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GameCallsTest extends SdkTestBase {
    private final GoogleInAppSdk sdk = GoogleInAppSdk.getInstance();

    @Test
    public void skuListHasTheServersProductsWithTheirTypeCodes() {
        initSdk();

        sdk.querySkuDetails();
        // The first recorded call is onBillingSetupFinished from init, so two entries mean the
        // first query has answered.
        waitFor(() -> calls.size() == 2);
        // This makes the billing client's next query fail, so the second querySkuDetails reports
        // querySkuFailed.
        BillingClient.setServiceCode(BillingClient.BillingResponseCode.ERROR);
        sdk.querySkuDetails();
        waitFor(() -> calls.size() == 3);

        // Each entry merges Play's price, title and description with the server's type code:
        // gem_100 is code 1 (consumable) and vip is code 2.
        assertEquals("querySkuSuccess[[{\"sku\":\"gem_100\",\"price\":\"$0.99\",\"title\":\"100 Gems\",\"description\":\"A pile of gems\",\"type\":1},"
                + "{\"sku\":\"vip\",\"price\":\"$4.99\",\"title\":\"VIP\",\"description\":\"No ads, ever\",\"type\":2}]]", calls.get(1));
        assertEquals("querySkuFailed()", calls.get(2));
    }

    @Test
    public void onlyAnAcknowledgedPurchaseCountsAsOwned() {
        initSdk();
        // The flag marks the purchase as acknowledged; the unacknowledged gem_100 reports
        // purchased=false even though Play holds it.
        BillingClient.addPurchase("vip", true);
        BillingClient.addPurchase("gem_100", false);

        sdk.checkSkuPurchase("vip");
        sdk.checkSkuPurchase("gem_100");
        waitFor(() -> calls.size() == 3);

        assertEquals("[onBillingSetupFinished(), queryPurchaseResult[vip, true], queryPurchaseResult[gem_100, false]]", calls.toString());
    }

    @Test
    public void shownAndSoldProductsAreReported() {
        initSdk();

        sdk.showProduct("gem_100");
        sdk.notifySold("vip", true);
        waitFor(() -> events("purchase_item_show").size() == 1 && events("purchase_item_sold").size() == 1);

        JsonObject shown = events("purchase_item_show").get(0);
        // The show event carries the title in pdn, Play's price in tab1 and the type code in pdt.
        assertEquals("100 Gems $0.99 1", shown.get("pdn").getAsString() + " " + shown.get("tab1").getAsString() + " " + shown.get("pdt").getAsString());
        // With restore=true, tab1 gets a different label from a plain sale; compare the last test.
        assertEquals("恢复购买发货", events("purchase_item_sold").get(0).get("tab1").getAsString());
    }

    @Test
    public void testModeClearButtonConsumesEveryAcknowledgedPurchase() {
        // Test mode and both acknowledged purchases are set up before init, and the clear button
        // exists once init returns.
        sdk.setEnableTest(true);
        BillingClient.addPurchase("vip", true);
        BillingClient.addPurchase("gem_100", true);
        initSdk();

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The clear button is the last child in the activity's content view.
        Button clear = (Button) content.getChildAt(content.getChildCount() - 1);
        assertEquals("清除", clear.getText().toString());
        clear.performClick();
        // Confirming the dialog starts the consumes; each one shows a toast, so two toasts mean
        // both purchases were handled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 2);

        // Result 0 is the billing client's OK response code.
        assertTrue(ShadowToast.showedToast("consume vip, result:0, msg:"));
        sdk.checkSkuPurchase("vip");
        // Once it is consumed, vip is no longer owned, so the check reports false.
        waitFor(() -> calls.contains("queryPurchaseResult[vip, false]"));
    }

    @Test
    public void destroyEndsTheBillingConnection() {
        initSdk();
        BillingClient.addPurchase("vip", true);

        // After destroy, the check gets no answer at all, so only the setup callback stays
        // recorded.
        sdk.destroy();
        sdk.checkSkuPurchase("vip");
        // The test idles for a fixed time because it asserts that something does not happen.
        idle(300);

        assertEquals("[onBillingSetupFinished()]", calls.toString());
    }

    @Test
    public void eventsReachTheServerAndTheLogCallback() {
        initSdk();
        List<String> lines = Collections.synchronizedList(new ArrayList<>());
        // Logging has to be enabled before registered log callbacks receive lines.
        Log.setLogEnable(true);
        Log.registerCallback(lines::add);

        sdk.notifySold("vip", false);
        waitFor(() -> events("purchase_item_sold").size() == 1);

        JsonObject sold = events("purchase_item_sold").get(0);
        // A plain sale carries the game-delivery wds and the purchase-delivery tab1, along with
        // vip's type code and title.
        assertEquals("游戏发货 购买发货 2 VIP", sold.get("wds").getAsString() + " " + sold.get("tab1").getAsString()
                + " " + sold.get("pdt").getAsString() + " " + sold.get("pdn").getAsString());
        assertTrue(lines.get(0).startsWith("act====purchase_item_sold,wds=====游戏发货,params====="));
    }
}
