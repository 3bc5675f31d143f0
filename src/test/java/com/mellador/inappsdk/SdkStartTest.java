/*
 * Checks what init does before any restore or purchase. With Play answering OK, it connects first,
 * reports the configured ad app id and delivers an unacknowledged purchase. With billing
 * unavailable, the game gets only unSupportGoogleIab().
 */
package com.mellador.inappsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;

public class SdkStartTest extends SdkTestBase {

    @Test
    public void initLogsInQueriesSkusAndSilentlyDeliversWhatIsUnacknowledged() {
        BillingClient.addPurchase("vip", false);

        initSdk();
        waitFor(() -> calls.contains("purchaseSuccess[vip, true]"));

        assertEquals("onBillingSetupFinished()", calls.get(0));
        // ad-app-1 is what the server maps to sid-1, the WONDER_SID in the manifest.
        assertEquals("ad-app-1", events("ad_appid").get(0).get("tab1").getAsString());
        assertTrue(server.acts().contains("purchase_verify_success"));
    }

    @Test
    public void failedPlaySetupTellsTheGameIabIsUnsupported() {
        BillingClient.setServiceCode(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);

        initSdk();

        assertEquals("[unSupportGoogleIab()]", calls.toString());
    }
}
