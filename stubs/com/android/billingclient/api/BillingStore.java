// Stand-in for the Play Store's billing service, which can't run here; BillingClient talks to it.
// Its catalogue holds the products that the host or a test puts in. It answers unpaid: a billing
// flow ends with no purchase unless a test's own call to payNextFlow() has set the next one to be
// paid; then the new purchase is kept as owned.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingStore
{
    private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    /** Owned purchases as the store's JSON records, by purchase token. */
    private static final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private static boolean nextFlowPaid = false;

    public static void addProduct(ProductDetails details)
    {
        catalogue.put(details.getProductId(), details);
    }

    /**
     * For a test's own call only: the next billing flow is paid.
     */
    public static void payNextFlow()
    {
        nextFlowPaid = true;
    }

    /**
     * Empties the catalogue and the owned purchases, as on a new device.
     */
    public static void reset()
    {
        catalogue.clear();
        owned.clear();
        nextFlowPaid = false;
    }

    /**
     * Ids that the catalogue doesn't hold under that type are left out.
     */
    static List<ProductDetails> queryProducts(List<QueryProductDetailsParams.Product> products)
    {
        List<ProductDetails> result = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : products)
        {
            ProductDetails details = catalogue.get(product.productId);
            if (details != null && details.getProductType().equals(product.productType))
            {
                result.add(details);
            }
        }
        return result;
    }

    static List<Purchase> queryPurchases(String productType)
    {
        List<Purchase> result = new ArrayList<>();
        for (JSONObject record : owned.values())
        {
            if (catalogue.get(record.optString("productId")).getProductType().equals(productType))
            {
                result.add(toPurchase(record));
            }
        }
        return result;
    }

    /**
     * Ends a billing flow: null when unpaid, else the new purchase, which replaces the subscription
     * whose old token the flow carries.
     */
    static Purchase purchase(BillingFlowParams params)
    {
        if (!nextFlowPaid)
        {
            return null;
        }
        nextFlowPaid = false;

        final String token = UUID.randomUUID().toString();
        JSONObject record = new JSONObject();
        try
        {
            record.put("productId", params.productDetailsParamsList.get(0).productDetails.getProductId());
            record.put("purchaseToken", token);
            record.put("purchaseState", Purchase.PurchaseState.PURCHASED);
            record.put("acknowledged", false);
            record.putOpt("obfuscatedAccountId", params.obfuscatedAccountId);
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
        if (params.subscriptionUpdateParams != null)
        {
            owned.remove(params.subscriptionUpdateParams.oldPurchaseToken);
        }
        // Unlike Play, a purchase left unacknowledged is never refunded or revoked here; Play does
        // that after three days.
        owned.put(token, record);
        return toPurchase(record);
    }

    static boolean acknowledge(String purchaseToken)
    {
        JSONObject record = owned.get(purchaseToken);
        if (record == null)
        {
            return false;
        }
        try
        {
            record.put("acknowledged", true);
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
        return true;
    }

    static boolean consume(String purchaseToken)
    {
        return owned.remove(purchaseToken) != null;
    }

    /**
     * The store has no signing key, so its purchases carry an empty signature.
     */
    private static Purchase toPurchase(JSONObject record)
    {
        try
        {
            return new Purchase(record.toString(), "");
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
