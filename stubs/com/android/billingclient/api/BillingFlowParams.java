// Stand-in for Google Play Billing Library 7, which only works with the Play Store's billing
// service, not rebuilt here: see BillingStore.
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams
{
    final List<ProductDetailsParams> productDetailsParamsList;
    final SubscriptionUpdateParams subscriptionUpdateParams;
    final String obfuscatedAccountId;

    private BillingFlowParams(Builder builder)
    {
        productDetailsParamsList = builder.productDetailsParamsList;
        subscriptionUpdateParams = builder.subscriptionUpdateParams;
        obfuscatedAccountId = builder.obfuscatedAccountId;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private List<ProductDetailsParams> productDetailsParamsList;
        private SubscriptionUpdateParams subscriptionUpdateParams;
        private String obfuscatedAccountId;

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList)
        {
            this.productDetailsParamsList = productDetailsParamsList;
            return this;
        }

        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams subscriptionUpdateParams)
        {
            this.subscriptionUpdateParams = subscriptionUpdateParams;
            return this;
        }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId)
        {
            this.obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        /**
         * The store has no personalised prices to disclose, so the flag changes nothing here.
         */
        public Builder setIsOfferPersonalized(boolean isOfferPersonalized)
        {
            return this;
        }

        /**
         * Builds with whatever was set, even a null or empty product list, where the Play Billing
         * Library throws IllegalArgumentException; BillingStore.purchase reads only the first
         * entry's product id.
         */
        public BillingFlowParams build()
        {
            return new BillingFlowParams(this);
        }
    }

    public static class ProductDetailsParams
    {
        final ProductDetails productDetails;
        final String offerToken;

        private ProductDetailsParams(ProductDetails productDetails, String offerToken)
        {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
        }

        public static Builder newBuilder()
        {
            return new Builder();
        }

        public static class Builder
        {
            private ProductDetails productDetails;
            private String offerToken;

            public Builder setProductDetails(ProductDetails productDetails)
            {
                this.productDetails = productDetails;
                return this;
            }

            public Builder setOfferToken(String offerToken)
            {
                this.offerToken = offerToken;
                return this;
            }

            /**
             * No check is made here, while the library's build throws when productDetails is null
             * and, for a subscription, when no offer token is set.
             */
            public ProductDetailsParams build()
            {
                return new ProductDetailsParams(productDetails, offerToken);
            }
        }
    }

    public static class SubscriptionUpdateParams
    {
        final String oldPurchaseToken;

        private SubscriptionUpdateParams(String oldPurchaseToken)
        {
            this.oldPurchaseToken = oldPurchaseToken;
        }

        public static Builder newBuilder()
        {
            return new Builder();
        }

        public static class Builder
        {
            private String oldPurchaseToken;

            public Builder setOldPurchaseToken(String oldPurchaseToken)
            {
                this.oldPurchaseToken = oldPurchaseToken;
                return this;
            }

            public SubscriptionUpdateParams build()
            {
                return new SubscriptionUpdateParams(oldPurchaseToken);
            }
        }
    }
}
