// Stand-in for Google Play Billing Library 7, which only works with the Play Store's billing
// service, not rebuilt here: see BillingStore.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * A purchase as the store reports it: its original JSON and the signature over it.
 */
public class Purchase
{
    public static final class PurchaseState
    {
        /**
         * Only PURCHASED exists here; the library also defines UNSPECIFIED_STATE (0) and PENDING
         * (2).
         */
        public static final int PURCHASED = 1;
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException
    {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public List<String> getProducts()
    {
        return Collections.singletonList(json.optString("productId"));
    }

    public String getPurchaseToken()
    {
        return json.optString("purchaseToken");
    }

    public int getPurchaseState()
    {
        return json.optInt("purchaseState");
    }

    public boolean isAcknowledged()
    {
        return json.optBoolean("acknowledged");
    }

    public String getOriginalJson()
    {
        return originalJson;
    }

    public String getSignature()
    {
        return signature;
    }
}
