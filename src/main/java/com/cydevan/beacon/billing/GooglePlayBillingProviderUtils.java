/*
 * Turns Play Billing results into the JSON strings and status names that GooglePlayBillingListener
 * passes to Unity. The catalogue callback writes one object per product with id, type, title,
 * description and price text. The purchase callback writes one object with token, receipt,
 * signature, acknowledgement and the PurchaseStatus name. Serialisation errors are logged, and the
 * listener is still called with whatever was written.
 */
package com.cydevan.beacon.billing;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.List;

class GooglePlayBillingProviderUtils {
    private static final String TAG = "GPlayBillingProvider";

    static void callOnInitialized(GooglePlayBillingListener listener,
                                  Collection<ProductDetails> inAppsDetails,
                                  Collection<ProductDetails> subsDetails) {
        // In-app products come first, then subscriptions. If one product fails to serialise, the
        // loops stop there, and the array keeps only the products before it.
        JSONArray products = new JSONArray();
        try {
            for (ProductDetails details : inAppsDetails) {
                products.put(toJson(details));
            }
            for (ProductDetails details : subsDetails) {
                products.put(toJson(details));
            }
        }
        catch (JSONException e) {
            Log.e(TAG, "Catalog: Failed to write product details as JSON", e);
        }
        listener.onInitialized(products.toString());
    }

    static void callOnPurchase(GooglePlayBillingListener listener, Purchase purchase, PurchaseStatus status) {
        JSONObject json = new JSONObject();
        try {
            // Only the first product id is reported, so a purchase covering several products still
            // yields one productId.
            json.put("productId", purchase.getProducts().get(0));
            json.put("purchaseToken", purchase.getPurchaseToken());
            json.put("receipt", purchase.getOriginalJson());
            json.put("signature", purchase.getSignature());
            json.put("acknowledged", purchase.isAcknowledged());
            // The status goes out as its enum name, for example SUCCEEDED.
            json.put("status", status.name());
        }
        catch (JSONException e) {
            Log.e(TAG, "Purchase: Failed to write purchase as JSON", e);
        }
        listener.onPurchase(json.toString());
    }

    static void callOnPurchaseFailed(GooglePlayBillingListener listener, String productId, PurchaseStatus status) {
        listener.onPurchaseFailed(productId, status.name());
    }

    private static JSONObject toJson(ProductDetails details) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", details.getProductId());
        json.put("type", details.getProductType());
        json.put("title", details.getTitle());
        json.put("description", details.getDescription());
        json.put("price", getPriceText(details));
        return json;
    }

    /**
     * The one-time price of an in-app product, or the first pricing phase of a subscription's first
     * offer.
     */
    private static String getPriceText(ProductDetails details) {
        // Any type other than INAPP is treated as a subscription. A missing offer or pricing phase
        // gives an empty string rather than null.
        if (BillingClient.ProductType.INAPP.equals(details.getProductType())) {
            ProductDetails.OneTimePurchaseOfferDetails offer = details.getOneTimePurchaseOfferDetails();
            return offer != null ? offer.getFormattedPrice() : "";
        }
        List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
        if (offers == null || offers.isEmpty()) {
            return "";
        }
        // Only the first offer's first pricing phase is read; any later phases are ignored.
        List<ProductDetails.PricingPhase> phases = offers.get(0).getPricingPhases().getPricingPhaseList();
        return phases.isEmpty() ? "" : phases.get(0).getFormattedPrice();
    }
}
