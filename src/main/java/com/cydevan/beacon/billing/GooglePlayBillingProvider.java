/*
 * Wraps the Play Billing client so the app can load a product catalog, launch purchase flows,
 * acknowledge or consume purchases and restore past ones, reporting each outcome to a
 * GooglePlayBillingListener. Every client call goes through scheduleOperation, which runs it on
 * the UI thread at once when the client is ready, or otherwise queues it with a failure callback
 * and starts a connection. onBillingSetupFinished later drains that queue by running the
 * operations, while a setup error or disconnect runs the failure callbacks instead. The catalog
 * maps filled by initialize feed startPurchase, pending remembers which product each launched flow
 * was for, and unAcknowledged gates acknowledgePurchase.
 */
package com.cydevan.beacon.billing;

import static com.cydevan.beacon.billing.GooglePlayBillingProviderUtils.callOnInitialized;
import static com.cydevan.beacon.billing.GooglePlayBillingProviderUtils.callOnPurchase;
import static com.cydevan.beacon.billing.GooglePlayBillingProviderUtils.callOnPurchaseFailed;
import static com.cydevan.beacon.billing.GooglePlayBillingUtils.getResultMessage;
import static com.cydevan.beacon.billing.GooglePlayBillingUtils.isSuccessful;
import static com.cydevan.beacon.billing.GooglePlayBillingUtils.newAcknowledgePurchaseParams;
import static com.cydevan.beacon.billing.GooglePlayBillingUtils.newBillingFlowParams;
import static com.cydevan.beacon.billing.GooglePlayBillingUtils.newConsumeParams;
import static com.cydevan.beacon.billing.GooglePlayBillingUtils.newQueryProductDetailsParams;
import static com.cydevan.beacon.billing.GooglePlayBillingUtils.newQueryPurchasesParams;

import android.util.Log;
import android.util.Pair;

import androidx.core.util.Consumer;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.cydevan.beacon.Globals;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Serves as both the connection listener passed to startConnection and the purchase listener
 * registered on the client, so every callback from the client arrives here.
 */
public class GooglePlayBillingProvider implements BillingClientStateListener, PurchasesUpdatedListener {
    private static final String TAG = "GPlayBillingProvider";

    private final BillingClient client;
    private final GooglePlayBillingListener listener;

    /**
     * Product ids of launched billing flows, oldest first, added just before each launch and
     * removed from the head in onPurchasesUpdated.
     */
    private final ArrayDeque<String> pending = new ArrayDeque<>();
    /**
     * Tokens of purchases seen unacknowledged in purchase updates or restores; acknowledgePurchase
     * ignores any token not in this set.
     */
    private final HashSet<String> unAcknowledged = new HashSet<>();

    /**
     * Product id to details for in-app products, filled by initialize; startPurchase checks this
     * map before subsDetails.
     */
    private final HashMap<String, ProductDetails> inAppsDetails = new HashMap<>();
    private final HashMap<String, ProductDetails> subsDetails = new HashMap<>();

    /**
     * Operations waiting for a connection: first is the operation to run once connected, second is
     * the callback run if connecting fails or drops.
     */
    private final ArrayDeque<Pair<Runnable, Runnable>> operations = new ArrayDeque<>();

    /**
     * Builds the client against the current activity from Globals; no connection is started until
     * the first scheduled operation finds the client not ready.
     */
    public GooglePlayBillingProvider(GooglePlayBillingListener billingListener) {
        listener = billingListener;
        client = BillingClient.newBuilder(Globals.getActivity())
                .enablePendingPurchases()
                .setListener(this)
                .build();
    }

    /**
     * Ends the connection only if the client reports ready.
     */
    public void dispose() {
        Log.i(TAG, "Disposing Google Play billing provider");
        if (client.isReady()) {
            client.endConnection();
        }
    }

    /**
     * Loads in-app details, then subscription details, and reports both through callOnInitialized;
     * errors go to onInitializeError. One of the two arrays may be null or empty, since
     * queryProductDetails then succeeds with an empty list, but not both.
     */
    public void initialize(String[] inAppProducts, String[] subsProducts) {
        if ((inAppProducts == null || inAppProducts.length == 0) && (subsProducts == null || subsProducts.length == 0)) {
            Log.e(TAG, "Catalog: Attempted to initialize billing provider without any products");
            listener.onInitializeError("No products provided.");
            return;
        }

        // Clearing first means a repeated initialize replaces the catalog instead of merging into
        // the old one.
        inAppsDetails.clear();
        subsDetails.clear();

        // The subscription query starts only inside the in-app success callback, so the in-app map
        // is filled before callOnInitialized sees either map.
        scheduleOperation(
                () -> queryProductDetails(
                        inAppProducts,
                        BillingClient.ProductType.INAPP,
                        (productDetails) -> {
                            for (ProductDetails details : productDetails) {
                                inAppsDetails.put(details.getProductId(), details);
                            }

                            queryProductDetails(
                                    subsProducts,
                                    BillingClient.ProductType.SUBS,
                                    (subscriptionDetails) -> {
                                        for (ProductDetails details : subscriptionDetails) {
                                            subsDetails.put(details.getProductId(), details);
                                        }

                                        Log.i(TAG, "Catalog: Successfully initialized billing provider");
                                        // Passes the maps' value views, holding whatever details
                                        // the two queries returned.
                                        callOnInitialized(listener, inAppsDetails.values(), subsDetails.values());
                                    },
                                    (result) -> {
                                        Log.e(TAG, "Catalog: Failed to query product details: \"" +
                                                getResultMessage(result) + "\"");
                                        listener.onInitializeError(
                                                "Failed to query product details: \"" +
                                                        getResultMessage(result) + "\""
                                        );
                                    }
                            );
                        },
                        (result) -> {
                            Log.e(TAG, "Catalog: Failed to query product details: \"" +
                                    getResultMessage(result) + "\"");
                            listener.onInitializeError(
                                    "Failed to query product details: \"" +
                                            getResultMessage(result) + "\""
                            );
                        }
                ),
                () -> {
                    Log.e(TAG, "Catalog: Failed scheduled initialization of billing provider");
                    listener.onInitializeError("Error during billing client operations");
                }
        );
    }

    /**
     * Finds the product's details, then launches the flow; subscriptions first look for another
     * active subscription whose token is passed along with the flow parameters.
     */
    public void startPurchase(String product, String userId, boolean isOfferPersonalized) {
        if (product == null) {
            Log.e(TAG, "Purchase: Error purchasing null product");
            callOnPurchaseFailed(listener, "", PurchaseStatus.FAILED);
            return;
        }

        // A product in neither map falls through to subsDetails, where get returns null and the
        // purchase fails; for example an in-app id "coins" present in inAppsDetails selects that
        // map.
        HashMap<String, ProductDetails> catalog = inAppsDetails.containsKey(product) ? inAppsDetails : subsDetails;
        ProductDetails details = catalog.get(product);
        if (details == null) {
            Log.e(TAG, "Purchase: Error purchasing \"" + product + "\": Product details not available");
            callOnPurchaseFailed(listener, product, PurchaseStatus.FAILED);
            return;
        }

        // The stored product type, not the map it came from, decides which path runs.
        if (details.getProductType().equals(BillingClient.ProductType.SUBS)) {
            List<ProductDetails.SubscriptionOfferDetails> offerDetailsList = details.getSubscriptionOfferDetails();
            if (offerDetailsList == null) {
                Log.e(TAG, "Purchase: Error purchasing \"" + product + "\": Subscription product returned null offer details");
                callOnPurchaseFailed(listener, product, PurchaseStatus.FAILED);
                return;
            }

            // Only the first offer is used; its token goes to newBillingFlowParams.
            ProductDetails.SubscriptionOfferDetails offerDetails = offerDetailsList.get(0);
            String offerToken = offerDetails != null ? offerDetails.getOfferToken() : null;

            // Scheduled so the subscription query waits for a connection; a query failure or
            // failed connection reports the purchase as FAILED.
            scheduleOperation(
                () -> client.queryPurchasesAsync(
                    newQueryPurchasesParams(BillingClient.ProductType.SUBS),
                    (result, purchases) -> {
                        if (!isSuccessful(result)) {
                            Log.e(TAG, "Purchase: Error purchasing \"" + product +
                                    "\": Failed to query subscriptions: \"" +
                                    getResultMessage(result) + "\"");
                            callOnPurchaseFailed(listener, product, PurchaseStatus.FAILED);
                            return;
                        }

                        // Picks the first PURCHASED subscription that does not contain the
                        // requested product: holding "monthly" and buying "yearly" gives monthly's
                        // token, while buying "monthly" again gives null.
                        String activeSubToken = null;
                        for (Purchase purchase : purchases) {
                            if (Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState() &&
                                    !purchase.getProducts().contains(product)) {
                                activeSubToken = purchase.getPurchaseToken();
                                break;
                            }
                        }

                        final String fActiveSubToken = activeSubToken;
                        // Runs on the UI thread because the flow is launched against the activity,
                        // and pending is only touched from that thread.
                        Globals.getActivity().runOnUiThread(() -> {
                            Log.i(TAG, "Purchase: Starting purchase flow");
                            // Queued before launch so that a result carrying no purchases, such as
                            // a cancel, can still be attributed to this product.
                            pending.add(product); // GPlay only returns the product details on purchase result, need to remember product
                            client.launchBillingFlow(
                                    Globals.getActivity(),
                                    newBillingFlowParams(details, offerToken, fActiveSubToken, userId, isOfferPersonalized)
                            );
                        });
                    }
                ),
                () -> {
                    Log.e(TAG, "Purchase: Failed scheduled launch of subscription billing flow");
                    callOnPurchaseFailed(listener, product, PurchaseStatus.FAILED);
                }
            );
        }
        else {
            // In-app products need no prior query, so the flow launches with no offer token and no
            // active subscription token.
            Globals.getActivity().runOnUiThread(() -> {
                Log.i(TAG, "Purchase: Starting purchase flow");
                pending.add(product); // GPlay only returns the product details on purchase result, need to remember product
                client.launchBillingFlow(
                        Globals.getActivity(),
                        newBillingFlowParams(details, null, null, userId, isOfferPersonalized)
                );
            });
        }
    }

    /**
     * Acknowledges only tokens recorded in unAcknowledged; a second call for the same token is
     * rejected once the first succeeds.
     */
    public void acknowledgePurchase(String purchaseToken) {
        if (purchaseToken == null || purchaseToken.isEmpty() || !unAcknowledged.contains(purchaseToken)) {
            Log.e(TAG, "Purchase: Attempted to acknowledge a purchase with a null, empty or already acknowledged token");
            return;
        }

        scheduleOperation(
                () -> client.acknowledgePurchase(
                        newAcknowledgePurchaseParams(purchaseToken),
                        (result) -> {
                            if (isSuccessful(result)) {
                                // Removed only on success, so a failed acknowledgement leaves the
                                // token in the set and the call can be repeated.
                                unAcknowledged.remove(purchaseToken);
                            }
                        }
                ),
                () -> Log.e(TAG, "Purchase: Failed scheduled purchase acknowledgement of token \"" + purchaseToken + "\"")
        );
    }

    /**
     * Unlike acknowledgePurchase, the token does not have to be in unAcknowledged.
     */
    public void consumePurchase(String purchaseToken) {
        if (purchaseToken == null || purchaseToken.isEmpty()) {
            Log.e(TAG, "Purchase: Attempted to consume a null or empty token");
            return;
        }

        scheduleOperation(
                () -> {
                    try {
                        // The callback drops the token from unAcknowledged whatever the result
                        // code; the catch only covers exceptions thrown while making the call.
                        client.consumeAsync(
                                newConsumeParams(purchaseToken),
                                (result, token) -> unAcknowledged.remove(purchaseToken)
                        );
                    }
                    catch (Exception e) {
                        Log.e(TAG, "Purchase: Failed to consume token \"" + purchaseToken + "\"", e);
                    }
                },
                () -> Log.e(TAG, "Purchase: Failed scheduled consumption of token \"" + purchaseToken + "\"")
        );
    }

    /**
     * Queries owned in-app purchases, then subscriptions, reporting each purchase as RESTORED and
     * recording unacknowledged tokens. The subscription query is started from the in-app callback,
     * so in-app results are reported first and onRestoreSuccess comes last.
     */
    public void restorePurchases() {
        scheduleOperation(
            () -> client.queryPurchasesAsync(
                newQueryPurchasesParams(BillingClient.ProductType.INAPP),
                (result, purchases) -> {
                    if (!isSuccessful(result)) {
                        Log.e(TAG, "Purchase: Failed to restore in-app purchases: \"" +
                                getResultMessage(result) + "\"");
                        listener.onRestoreError();
                    }

                    for (Purchase purchase : purchases) {
                        if (!purchase.isAcknowledged()) {
                            unAcknowledged.add(purchase.getPurchaseToken());
                        }
                        callOnPurchase(listener, purchase, PurchaseStatus.RESTORED);
                    }

                    client.queryPurchasesAsync(
                        newQueryPurchasesParams(BillingClient.ProductType.SUBS),
                        (subsResult, subsPurchases) -> {
                            if (!isSuccessful(subsResult)) {
                                Log.e(TAG, "Purchase: Failed to restore subscription purchases: \"" +
                                        getResultMessage(subsResult) + "\"");
                                listener.onRestoreError();
                            }

                            for (Purchase purchase : subsPurchases) {
                                if (!purchase.isAcknowledged()) {
                                    unAcknowledged.add(purchase.getPurchaseToken());
                                }
                                callOnPurchase(listener, purchase, PurchaseStatus.RESTORED);
                            }

                            Log.i(TAG, "Purchase: Successfully restored purchases");
                            listener.onRestoreSuccess();
                        }
                    );
                }
            ),
            () -> {
                Log.e(TAG, "Purchase: Failed scheduled restoration of purchases");
                listener.onRestoreError();
            }
        );
    }

    /**
     * Runs when a connection attempt started by scheduleOperation ends; the queued operations run
     * only if setup succeeded and product details are supported.
     */
    @Override
    public void onBillingSetupFinished(BillingResult result) {
        if (!isSuccessful(result)) {
            Log.e(TAG, "Billing client: Failed to connect: \"" + getResultMessage(result) + "\"");
            failAllOperations();
            return;
        }

        Log.i(TAG, "Billing client: Successfully connected");

        if (isSuccessful(client.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS))) {
            Globals.getActivity().runOnUiThread(() -> {
                // Operations were appended at the tail and are popped from the head, so they run
                // in the order they were scheduled; each finds the client ready and calls it
                // directly.
                while (!operations.isEmpty()) {
                    operations.pop().first.run();
                }
            });
        }
        else {
            Log.e(TAG, "Billing client: Product details are NOT a supported feature");
            failAllOperations();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.i(TAG, "Disconnected from billing client");
        failAllOperations();
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        Log.i(TAG, "Purchase update: Received \"" + getResultMessage(result) + "\"");

        PurchaseStatus status;
        switch (result.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                status = PurchaseStatus.SUCCEEDED;
                break;

            case BillingClient.BillingResponseCode.USER_CANCELED:
                status = PurchaseStatus.CANCELLED;
                break;

            default:
                status = PurchaseStatus.FAILED;
                break;
        }

        // With no purchases, the oldest pending product is reported failed with the mapped status;
        // for example, cancelling the flow for "gems" reports ("gems", CANCELLED) and removes
        // "gems" from pending.
        if (purchases == null || purchases.isEmpty()) {
            if (!pending.isEmpty()) {
                Log.e(TAG, "Purchase update: Failed to purchase \"" + pending.peek() + "\"");
                callOnPurchaseFailed(listener, pending.remove(), status);
            }
            else {
                Log.e(TAG, "Purchase update: No pending purchase was found in the queue");
                callOnPurchaseFailed(listener, "", status);
            }
        }
        else {
            for (Purchase purchase : purchases) {
                if (!purchase.isAcknowledged()) {
                    unAcknowledged.add(purchase.getPurchaseToken());
                }

                // Only the first product id of each purchase is compared with the head of pending,
                // and the head is removed only on a match.
                if (!pending.isEmpty() && pending.peek().equals(purchase.getProducts().get(0))) {
                    pending.remove();
                }

                // Every purchase in the update is reported with the same status, whether or not it
                // matched a pending product.
                callOnPurchase(listener, purchase, status);
            }
        }
    }

    /**
     * Runs one product details query and hands the result list to onSuccess or the failing result
     * to onFailure.
     */
    private void queryProductDetails(String[] products, String productType,
                                     Consumer<List<ProductDetails>> onSuccess,
                                     Consumer<BillingResult> onFailure) {
        // A null or empty array succeeds at once with an empty list without contacting the client.
        if (products == null || products.length == 0) {
            Log.w(TAG, "Catalog: Attempted to query product details without providing any products");
            onSuccess.accept(new ArrayList<>());
            return;
        }

        // Null and empty ids are dropped.
        ArrayList<String> productList = new ArrayList<>(products.length);
        for (String product : products) {
            if (product != null && !product.isEmpty()) {
                productList.add(product);
            }
        }

        scheduleOperation(
                () -> client.queryProductDetailsAsync(
                        newQueryProductDetailsParams(productList, productType),
                        (result, queryProductDetailsResult) -> {
                            if (isSuccessful(result)) {
                                onSuccess.accept(queryProductDetailsResult);
                            }
                            else {
                                onFailure.accept(result);
                            }
                        }
                ),
                () -> {
                    Log.e(TAG, "Catalog: Failed scheduled querying of product details");
                    // No BillingResult exists when scheduling fails, so onFailure receives null
                    // here.
                    onFailure.accept(null);
                }
        );
    }

    /**
     * Queue and client calls are made only on the UI thread, so operations and the other fields
     * are not touched from two threads at once.
     */
    private void scheduleOperation(final Runnable operation, final Runnable failCallback) {
        Globals.getActivity().runOnUiThread(() -> {
            if (client.isReady()) {
                operation.run();
            }
            else {
                Log.i(TAG, "Operations queue: Scheduling operation to run after billing client connection");
                operations.add(new Pair<>(operation, failCallback));
                // Each call made while the client is not ready calls startConnection again, with
                // this object as the listener.
                client.startConnection(this);
            }
        });
    }

    /**
     * Runs the failure callbacks in scheduling order on the UI thread and leaves the queue empty.
     */
    private void failAllOperations() {
        Globals.getActivity().runOnUiThread(() -> {
            while (!operations.isEmpty()) {
                operations.pop().second.run();
            }
        });
    }
}
