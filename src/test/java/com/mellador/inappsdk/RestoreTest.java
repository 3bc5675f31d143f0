/*
 * Drives GoogleInAppSdk.restore() against purchases placed in Play and orders saved in
 * DataManager, then checks the GoogleIabCallback calls and the payment server's events. Each test
 * runs initSdk() first, so restore starts from a logged-in SDK. Play answers on the main looper,
 * so the waits and idles are what let each result arrive.
 */
package com.mellador.inappsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.mellador.inappsdk.data.DataManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RestoreTest extends SdkTestBase {
    private final GoogleInAppSdk sdk = GoogleInAppSdk.getInstance();

    @Test
    public void restoreDeliversUnacknowledgedPurchasesThenAnswersRestoreSuccess() {
        initSdk();
        BillingClient.addPurchase("gem_100", false);
        BillingClient.addPurchase("vip", false);

        sdk.restore();
        waitFor(() -> calls.contains("purchaseSuccess[gem_100, true]") && calls.contains("purchaseSuccess[vip, true]"));
        // Both purchases have been delivered by now, so this second restore is waited on for
        // restoreSuccess naming vip.
        sdk.restore();
        waitFor(() -> calls.contains("restoreSuccess[vip]"));

        waitFor(() -> events("purchase_restore_click").size() == 2);
        assertEquals(1, events("purchase_restore_success").size());
    }

    @Test
    public void restoreWithNothingOwnedOrAFailedQuery() {
        initSdk();

        sdk.restore();
        waitFor(() -> "No purchase record found".equals(ShadowToast.getTextOfLatestToast()));
        BillingClient.setServiceCode(BillingClient.BillingResponseCode.ERROR);
        sdk.restore();
        waitFor(() -> events("purchase_restore_fail").size() == 1);

        // 6 is BillingResponseCode.ERROR, the code set just above, so the fail event carries
        // Play's response code in tab1.
        assertEquals("6", events("purchase_restore_fail").get(0).get("tab1").getAsString());
    }

    @Test
    public void undeliveredStoredOrdersAreRestoredLessThoseThatPlayReturned() throws Exception {
        initSdk();
        String gem = BillingClient.addPurchase("gem_100", false);
        String vip = BillingClient.addPurchase("vip", true);
        // Each stored order reuses the token parsed from the JSON that Play signed, so it can be
        // matched to the purchase that Play returns.
        DataManager.getInstance().saveOrder("order-a", new Purchase(gem, "").getPurchaseToken(), "gem_100", gem, "sig");
        DataManager.getInstance().saveOrder("order-b", new Purchase(vip, "").getPurchaseToken(), "vip", vip, "sig");
        idle(200);

        sdk.restore();
        waitFor(() -> calls.contains("purchaseSuccess[gem_100, true]") && calls.contains("purchaseSuccess[vip, true]"));
        idle(500);
        // gem_100 came from Play and from the store, and is verified once
        assertEquals(2, events("purchase_verify_success").size());
        assertTrue(calls.contains("restoreSuccess[vip]"));

        calls.clear();
        // The first restore delivered vip, so the assertion below expects vip to be reported as
        // restored here and not delivered again.
        sdk.restore();
        waitFor(() -> calls.contains("restoreSuccess[vip]"));
        idle(500);
        assertFalse(calls.contains("purchaseSuccess[vip, true]"));
    }
}
