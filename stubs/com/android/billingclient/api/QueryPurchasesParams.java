// Stand-in for Google Play Billing Library 7, which only works with the Play Store's billing
// service, not rebuilt here: see BillingStore.
package com.android.billingclient.api;

public class QueryPurchasesParams
{
    final String productType;

    private QueryPurchasesParams(String productType)
    {
        this.productType = productType;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private String productType;

        public Builder setProductType(String productType)
        {
            this.productType = productType;
            return this;
        }

        /**
         * A missing type passes here; the library throws.
         */
        public QueryPurchasesParams build()
        {
            return new QueryPurchasesParams(productType);
        }
    }
}
