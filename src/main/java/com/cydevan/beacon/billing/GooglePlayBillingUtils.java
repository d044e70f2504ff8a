package com.cydevan.beacon.billing;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class GooglePlayBillingUtils {
    static boolean isSuccessful(BillingResult result) {
        // A null result counts as failure, so callers need not check for null first.
        return result != null && result.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Null stands for a scheduled operation that failed before the client answered.
     */
    static String getResultMessage(BillingResult result) {
        if (result == null) {
            return "No billing result";
        }
        // For example, response code 5 with debug message X gives the text 5: X.
        return result.getResponseCode() + ": " + result.getDebugMessage();
    }

    static QueryProductDetailsParams newQueryProductDetailsParams(List<String> products, String productType) {
        // Every id gets the same product type, so in-app and subscription ids need separate
        // queries; an empty list gives an empty product list.
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>(products.size());
        for (String product : products) {
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(product)
                    .setProductType(productType)
                    .build());
        }
        return QueryProductDetailsParams.newBuilder().setProductList(productList).build();
    }

    static QueryPurchasesParams newQueryPurchasesParams(String productType) {
        return QueryPurchasesParams.newBuilder().setProductType(productType).build();
    }

    static BillingFlowParams newBillingFlowParams(ProductDetails details, String offerToken, String oldPurchaseToken,
                                                  String userId, boolean isOfferPersonalized) {
        BillingFlowParams.ProductDetailsParams.Builder productParams =
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details);
        if (offerToken != null) {
            productParams.setOfferToken(offerToken);
        }

        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productParams.build()))
                .setIsOfferPersonalized(isOfferPersonalized);
        // A non-null old purchase token turns the flow into a replacement of that existing
        // subscription.
        if (oldPurchaseToken != null) {
            builder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(oldPurchaseToken)
                    .build());
        }
        if (userId != null && !userId.isEmpty()) {
            builder.setObfuscatedAccountId(userId);
        }
        return builder.build();
    }

    static AcknowledgePurchaseParams newAcknowledgePurchaseParams(String purchaseToken) {
        return AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
    }

    /**
     * Consuming, unlike acknowledging, lets an in-app product be bought again.
     */
    static ConsumeParams newConsumeParams(String purchaseToken) {
        return ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
    }
}
