/*
 * Robolectric tests for GooglePlayBillingProvider run against the BillingStore stub, which holds a
 * fake catalog and purchase records. setUp resets the store, adds one in-app product and two
 * subscriptions, and builds the provider with a listener that appends one text line per callback
 * to events. Tests call provider methods, drain the main looper with idle so posted billing
 * answers run, and parse the JSON after each event's prefix. The buy helper tells the store to pay
 * the next flow and returns the last purchase event. The restore helper clears events and collects
 * every purchase reported before the final restored line.
 */
package com.cydevan.beacon.billing;

import static com.cydevan.beacon.example.UnityHostExample.startUnityActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingStore;
import com.android.billingclient.api.ProductDetails;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingProviderTest
{
    /** What Unity's proxy receives, one line a call. */
    private final List<String> events = new ArrayList<>();
    private GooglePlayBillingProvider provider;

    @Before
    public void setUp()
    {
        // Started first, though no reference is kept; the provider itself is given only the
        // listener.
        startUnityActivity();
        BillingStore.reset();
        BillingStore.addProduct(new ProductDetails("coins", BillingClient.ProductType.INAPP, "Coins", "A bag", "$0.99"));
        BillingStore.addProduct(new ProductDetails("vip_month", BillingClient.ProductType.SUBS, "VIP", "Monthly", "$4.99"));
        BillingStore.addProduct(new ProductDetails("vip_year", BillingClient.ProductType.SUBS, "VIP+", "Yearly", "$39.99"));
        provider = new GooglePlayBillingProvider(new GooglePlayBillingListener()
        {
            public void onInitialized(String productsJson) { events.add("initialized " + productsJson); }
            public void onInitializeError(String message) { events.add("initializeError " + message); }
            public void onPurchase(String purchaseJson) { events.add("purchase " + purchaseJson); }
            public void onPurchaseFailed(String productId, String status) { events.add("failed " + productId + " " + status); }
            public void onRestoreSuccess() { events.add("restored"); }
            public void onRestoreError() { events.add("restoreError"); }
        });
    }

    private static void idle()
    {
        // Billing client answers are posted to the main handler, so nothing reaches the listener
        // until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void initialize()
    {
        // unknown is not in the store, so initialization should report only the three known
        // products.
        provider.initialize(new String[] { "coins", "unknown" }, new String[] { "vip_month", "vip_year" });
        idle();
    }

    private JSONObject buy(String product) throws Exception
    {
        // Without payNextFlow the store cancels the flow, as unpaidPurchaseIsCancelled shows.
        BillingStore.payNextFlow();
        provider.startPurchase(product, "player-1", false);
        idle();
        // This assumes the last event is a purchase; a failure line such as "failed coins
        // CANCELLED" would leave "CANCELLED", which fails to parse as JSON.
        return new JSONObject(events.get(events.size() - 1).substring("purchase ".length()));
    }

    private List<JSONObject> restore() throws Exception
    {
        events.clear();
        provider.restorePurchases();
        idle();
        // Restore reports each owned purchase first and the success line last, so every earlier
        // event is parsed as a purchase.
        assertEquals("restored", events.get(events.size() - 1));
        List<JSONObject> purchases = new ArrayList<>();
        for (String event : events.subList(0, events.size() - 1))
        {
            purchases.add(new JSONObject(event.substring("purchase ".length())));
        }
        return purchases;
    }

    @Test
    public void initializeReportsBothCatalogs() throws Exception
    {
        initialize();

        JSONArray products = new JSONArray(events.get(0).substring("initialized ".length()));
        // Three products: coins, vip_month and vip_year, with unknown dropped; the in-app list
        // comes first, so index 1 is the first subscription.
        assertEquals(3, products.length());
        assertEquals("coins", products.getJSONObject(0).getString("id"));
        assertEquals("$0.99", products.getJSONObject(0).getString("price"));
        assertEquals("subs", products.getJSONObject(1).getString("type"));
    }

    @Test
    public void initializeWithoutProductsIsAnError()
    {
        // A null in-app list with an empty subscription list fails at once, with no idle needed.
        provider.initialize(null, new String[0]);

        assertEquals(List.of("initializeError No products provided."), events);
    }

    @Test
    public void unknownProductFails()
    {
        initialize();
        events.clear();
        // No idle follows, so the FAILED report for a product missing from the catalog must come
        // synchronously, before any flow is launched.
        provider.startPurchase("unknown", null, false);

        assertEquals(List.of("failed unknown FAILED"), events);
    }

    @Test
    public void unpaidPurchaseIsCancelled()
    {
        initialize();
        events.clear();
        provider.startPurchase("coins", "player-1", false);
        idle();

        assertEquals(List.of("failed coins CANCELLED"), events);
    }

    @Test
    public void paidPurchaseSucceedsAndIsAcknowledgedOnce() throws Exception
    {
        initialize();
        JSONObject purchase = buy("coins");
        assertEquals("SUCCEEDED", purchase.getString("status"));
        assertEquals("player-1", new JSONObject(purchase.getString("receipt")).getString("obfuscatedAccountId"));

        String token = purchase.getString("purchaseToken");
        provider.acknowledgePurchase(token);
        idle();
        assertTrue(restore().get(0).getBoolean("acknowledged"));

        // A second acknowledge of the same token must post no work to the billing client, so the
        // main looper stays idle.
        provider.acknowledgePurchase(token);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void subscriptionPurchaseReplacesTheHeldSubscription() throws Exception
    {
        initialize();
        buy("vip_month");
        // Buying the yearly plan while the monthly one is held must leave only the yearly purchase
        // owned.
        JSONObject yearly = buy("vip_year");

        List<JSONObject> owned = restore();
        assertEquals(1, owned.size());
        assertEquals(yearly.getString("purchaseToken"), owned.get(0).getString("purchaseToken"));
    }

    @Test
    public void consumedPurchaseIsNoLongerOwned() throws Exception
    {
        initialize();
        // Consuming the token removes the purchase, so a restore finds nothing.
        provider.consumePurchase(buy("coins").getString("purchaseToken"));
        idle();

        assertTrue(restore().isEmpty());
    }

    @Test
    public void restoreReportsOwnedPurchasesThenSuccess() throws Exception
    {
        initialize();
        buy("coins");
        buy("vip_month");

        List<JSONObject> owned = restore();
        assertEquals(2, owned.size());
        assertEquals("coins", owned.get(0).getString("productId"));
        // Restored purchases carry status RESTORED rather than SUCCEEDED.
        assertEquals("RESTORED", owned.get(1).getString("status"));
    }

    @Test
    public void disposedProviderLaunchesNoFlow()
    {
        initialize();
        // After dispose even a paid flow produces no events.
        provider.dispose();
        events.clear();
        BillingStore.payNextFlow();
        provider.startPurchase("coins", null, false);
        idle();

        assertTrue(events.isEmpty());
    }

    @Test
    public void disconnectFailsEveryQueuedOperation()
    {
        // Initialize and restore are both waiting on the connection when it drops; each fails in
        // call order, and initialize reports a generic message.
        provider.initialize(new String[] { "coins" }, null);
        provider.restorePurchases();
        provider.onBillingServiceDisconnected();
        idle();

        assertEquals(List.of("initializeError Error during billing client operations", "restoreError"), events);
    }
}
