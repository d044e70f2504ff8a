// Stand-in for Google Play Billing Library 7, which only works with the Play Store's billing
// service, not rebuilt here: see BillingStore.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

/**
 * Connects to BillingStore and answers on the main thread, as the billing service does.
 */
public class BillingClient
{
    public static final class ProductType
    {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType
    {
        public static final String PRODUCT_DETAILS = "fff";
    }

    public static final class BillingResponseCode
    {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener)
    {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context)
    {
        return new Builder();
    }

    public static class Builder
    {
        private PurchasesUpdatedListener listener;

        /**
         * The store completes every purchase at once, so no purchase is ever pending.
         */
        public Builder enablePendingPurchases()
        {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            this.listener = listener;
            return this;
        }

        /**
         * This stub builds with no checks, while the real builder throws when no listener is set
         * or pending purchases are not enabled.
         */
        public BillingClient build()
        {
            return new BillingClient(listener);
        }
    }

    public boolean isReady()
    {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener)
    {
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(ok());
        });
    }

    public void endConnection()
    {
        ready = false;
    }

    /**
     * The feature argument is ignored, so once connected every feature counts as supported, unlike
     * the real client, which answers per feature.
     */
    public BillingResult isFeatureSupported(String feature)
    {
        return ready ? ok() : disconnected();
    }

    /**
     * This and the other async calls below answer without checking ready, while the real client
     * reports SERVICE_DISCONNECTED when not connected.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener)
    {
        mainHandler.post(() -> listener.onProductDetailsResponse(ok(), BillingStore.queryProducts(params.productList)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener)
    {
        mainHandler.post(() -> listener.onQueryPurchasesResponse(ok(), BillingStore.queryPurchases(params.productType)));
    }

    /**
     * The flow's outcome reaches the PurchasesUpdatedListener: USER_CANCELED with no purchase
     * unless the store was told to take payment for it.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        if (!ready)
        {
            return disconnected();
        }
        mainHandler.post(() -> {
            Purchase purchase = BillingStore.purchase(params);
            if (purchase == null)
            {
                purchasesUpdatedListener.onPurchasesUpdated(
                        new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled the purchase"), null);
            }
            else
            {
                purchasesUpdatedListener.onPurchasesUpdated(ok(), Collections.singletonList(purchase));
            }
        });
        return ok();
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener)
    {
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(
                BillingStore.acknowledge(params.purchaseToken) ? ok() : notOwned()));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener)
    {
        mainHandler.post(() -> listener.onConsumeResponse(
                BillingStore.consume(params.purchaseToken) ? ok() : notOwned(),
                params.purchaseToken));
    }

    private static BillingResult ok()
    {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private static BillingResult disconnected()
    {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected");
    }

    private static BillingResult notOwned()
    {
        return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user");
    }
}
