/*
 * Tests billing as the activity joins it, through the PurchaseManager singleton and a store served
 * by the test base. A recorder listener writes each billing callback as a line of text, so each
 * test checks which outcomes were reported and in what order. The page opened by some tests shows
 * the result sent to the web side as the last javascript: URL loaded. Purchases and restores with
 * a signature that cannot be verified are refused, and the store keeps the owned item.
 */
package jp.co.obraria.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.co.obraria.appli.android.kb.AppTestBase;
import jp.co.obraria.appli.android.kb.WebViewController;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import standin.Store;

/**
 * Billing as AppActivity joins it, against the store stand-in. The app ships no real public key,
 * so no purchase can verify.
 */
public class PurchaseManagerTest extends AppTestBase {
    /**
     * Synchronized because callbacks may arrive from worker threads while a test waits on the
     * list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final BillingListener recorder = new BillingListener() {
        public void OnPurchaseSucceed(Purchase purchase, String callback) {
            events.add("purchased " + purchase.sku);
        }

        public void OnPurchaseFailed(String sku) {
            events.add("purchase failed " + sku);
        }

        public void OnConsumeSucceed(Purchase purchase) {
            events.add("consumed " + purchase.sku);
        }

        public void OnConsumeFailed(Purchase purchase) {
            events.add("consume failed");
        }

        public void OnRecoverySucceedWithItems(Purchase purchase, String callback) {
            events.add("recovered " + purchase.sku);
        }

        public void OnRecoverySucceedWithNothing() {
            events.add("recovered nothing");
        }

        public void OnRecoveryFailed() {
            events.add("recovery failed");
        }
    };
    private PurchaseManager manager;

    @Before
    public void listen() {
        // The base test setup has already set the manager up against the store, as the first test
        // checks.
        manager = PurchaseManager.getInstance();
        manager.addListener(recorder);
        // Adds an item to the store catalogue with its yen price and currency code.
        store.addProduct("gem100", "\u00a5120", "JPY");
    }

    @Test
    public void setupBindsTheStoreAndFailsWithoutOne() {
        assertTrue(manager.isSetupDone());
        assertTrue(manager.helper.setupDone);

        // After dispose, getInstance returns a manager that must be set up again.
        manager.dispose();
        // Taking the billing service away from the package manager makes the new setup's bind
        // fail, so setup never finishes.
        shadowOf(activity.getPackageManager()).removeService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"));
        PurchaseManager.getInstance().setup(activity);
        idle();
        assertFalse(PurchaseManager.getInstance().isSetupDone());
    }

    @Test
    public void priceInfoComesFromTheCatalogue() throws Exception {
        final Map price = manager.getPriceInfo("gem100");
        assertEquals("\u00a5120", price.get("price"));
        assertEquals("JPY", price.get("currency_code"));
        // An item missing from the catalogue gives an empty map, not null.
        assertTrue(manager.getPriceInfo("unknown").isEmpty());
    }

    @Test
    public void buyLaunchesTheStoreAndTheUnpaidAnswerFails() {
        final WebViewController page = openPage("http://127.0.0.1:8080/shop", true);
        manager.launchPurchaseFlow(activity, "gem100", "payload");
        final ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // The purchase flow is started with request code 10001, which handleActivityResult later
        // matches.
        assertEquals(10001, request.requestCode);

        Store.answerBuyUnpaid(activity);
        idle();
        assertEquals(Collections.singletonList("purchase failed gem100"), events);
        // A failed purchase is sent to the page as buyEndEvent(0).
        assertEquals("javascript:window.nativeToJsService.buyEndEvent(0);", lastUrl(page));
    }

    @Test
    public void activityResultsAreMatchedByRequestCodeAndVerified() {
        manager.launchPurchaseFlow(activity, "gem100", "payload");
        // A result with another request code is not handled and reports nothing.
        assertFalse(manager.handleActivityResult(1, Activity.RESULT_OK, new Intent()));
        assertTrue(events.isEmpty());

        final Intent signedElsewhere = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gem100\",\"purchaseState\":0,\"purchaseToken\":\"t\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        // The request code matches, so the result is handled, but the signature cannot verify and
        // the purchase fails.
        assertTrue(manager.handleActivityResult(10001, Activity.RESULT_OK, signedElsewhere));
        assertEquals(Collections.singletonList("purchase failed gem100"), events);

        manager.launchPurchaseFlow(activity, "gem100", "payload");
        // A cancelled flow returns false yet still reports a failure, which makes two events.
        assertFalse(manager.handleActivityResult(10001, Activity.RESULT_CANCELED, new Intent()));
        assertEquals(2, events.size());
    }

    @Test
    public void buyFailsAtOnceBeforeSetupAndForUnknownItems() {
        // An item missing from the catalogue fails at once, without reaching the store.
        manager.launchPurchaseFlow(activity, "unknown", "payload");
        manager.dispose();
        final PurchaseManager fresh = PurchaseManager.getInstance();
        // The fresh manager has not been set up, so this launch also fails at once.
        fresh.addListener(recorder);
        fresh.launchPurchaseFlow(activity, "gem100", "payload");
        assertEquals("[purchase failed unknown, purchase failed gem100]", events.toString());
    }

    @Test
    public void unverifiablePurchaseIsRefusedByRestoreAndConsume() {
        final WebViewController page = openPage("http://127.0.0.1:8080/shop", true);
        final String token = store.addOwned("gem100", "c2lnbmF0dXJl");
        manager.restorePurchases();
        // An owned item with an unverifiable signature fails recovery, and the page gets
        // recoveryEndEvent(-1).
        waitFor(() -> events.contains("recovery failed"));
        assertEquals("javascript:window.nativeToJsService.recoveryEndEvent(-1);", lastUrl(page));

        manager.consumeItem("gem100");
        // Consuming runs asynchronously, so the test waits until the helper reports that no async
        // operation is in progress.
        waitFor(() -> !manager.helper.asyncInProgress);
        // The refused consume leaves the token owned and reports no new event.
        assertEquals(Collections.singletonList(token), store.ownedTokens());
        assertEquals(Collections.singletonList("recovery failed"), events);
    }
}
