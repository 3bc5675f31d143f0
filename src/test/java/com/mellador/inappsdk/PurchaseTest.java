/*
 * Runs whole purchases against the test BillingClient and the payment server. A paid flow creates
 * an order, buys through Play, is verified by the server, then is consumed or acknowledged by
 * product type. Cancelled, unknown and already owned SKUs must end with no game callback and no
 * dialog left showing. A purchase the server keeps refusing is tried three times, then given up
 * with a network error toast.
 */
package com.mellador.inappsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContextWrapper;

import com.android.billingclient.api.BillingClient;
import com.mellador.inappsdk.util.GameEngineUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class PurchaseTest extends SdkTestBase {
    private final GoogleInAppSdk sdk = GoogleInAppSdk.getInstance();

    @Test
    public void paidPurchasesAreVerifiedThenConsumedOrAcknowledgedByType() {
        initSdk();

        // payNextFlow makes the next billing flow end paid; without it the flow ends cancelled, as
        // in the next test.
        BillingClient.payNextFlow();
        sdk.launchPurchase("gem_100");
        waitFor(() -> calls.contains("purchaseSuccess[gem_100, false]"));
        BillingClient.payNextFlow();
        sdk.launchPurchase("vip");
        waitFor(() -> calls.contains("purchaseSuccess[vip, false]"));

        assertEquals("Purchase successful", ShadowToast.getTextOfLatestToast());
        // The server numbered the first order order-1, and verification moved it to verified.
        assertEquals("verified", server.order("order-1").get("status").getAsString());
        waitFor(() -> server.acts().containsAll(Arrays.asList(
                "purchase_item_click", "purchase_show", "purchase_success", "purchase_verify_success")));
        // gem_100 (CONSUME) was consumed, vip acknowledged and still owned
        sdk.checkSkuPurchase("gem_100");
        sdk.checkSkuPurchase("vip");
        // calls already holds the setup entry and two purchaseSuccess entries, so five entries
        // mean both checks have answered.
        waitFor(() -> calls.size() == 5);
        assertTrue(calls.contains("queryPurchaseResult[gem_100, false]"));
        assertTrue(calls.contains("queryPurchaseResult[vip, true]"));
    }

    @Test
    public void cancelledUnknownAndOwnedPurchasesDeliverNothingAndLeaveNoDialogUp() {
        // vip is owned before init, so launching it later gets Play's already-owned answer.
        BillingClient.addPurchase("vip", true);
        initSdk();

        sdk.launchPurchase("gem_100");
        waitFor(() -> !events("purchase_cancel").isEmpty());
        assertEquals("Purchase cancelled", ShadowToast.getTextOfLatestToast());

        // Play lists no such SKU; after a short idle, no dialog may still be showing.
        sdk.launchPurchase("no_such_sku");
        idle(500);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        sdk.launchPurchase("vip");
        waitFor(() -> "You already own this item".equals(ShadowToast.getTextOfLatestToast()));
        idle(300);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("[onBillingSetupFinished()]", calls.toString());

        // the game's activity is recreated: the dialog shows over the new one
        Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
        // Setting the activity as a recreated game activity would makes later dialogs show over
        // the new activity.
        GameEngineUtils.setActivity(recreated);
        sdk.launchPurchase("gem_100");
        idle(300);
        // The dialog's context wraps the activity, so the test compares its base context.
        assertEquals(recreated, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
    }

    @Test
    public void threeFailedVerificationsStopTheRun() {
        // Play's catalog lists bonus but the server sells no such product, so its verification
        // fails.
        BillingClient.addToCatalog("bonus", "$1.99", "Bonus", "Not sold by the server");
        initSdk();

        BillingClient.payNextFlow();
        sdk.launchPurchase("bonus");
        waitFor(() -> events("purchase_verify_fail").size() == 3);
        // The extra idle after the third failure shows that no fourth attempt follows.
        idle(1000);

        assertEquals(3, events("purchase_verify_fail").size());
        assertEquals("Network error, please try again later", ShadowToast.getTextOfLatestToast());
        // The game's callback hears nothing about a purchase that never verified.
        assertEquals("[onBillingSetupFinished()]", calls.toString());
    }
}
