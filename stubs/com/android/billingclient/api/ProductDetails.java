// Stand-in for Google Play Billing Library 7, which only works with the Play Store's billing
// service, not rebuilt here: see BillingStore.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * Unlike the library's class, which apps get only from query results, this one has a public
 * constructor, so the host or a test can fill BillingStore's catalogue.
 */
public class ProductDetails
{
    private final String productId;
    private final String productType;
    private final String title;
    private final String description;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    /**
     * A catalogue entry of the store: an in-app product has a one-time price, a subscription one
     * offer whose first pricing phase has the price.
     */
    public ProductDetails(String productId, String productType, String title, String description, String formattedPrice)
    {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.description = description;
        if (BillingClient.ProductType.SUBS.equals(productType))
        {
            oneTimePurchaseOfferDetails = null;
            // The offer token is just the product id with ".offer" appended, not a token issued by
            // the store as in the library, and each subscription gets exactly one offer with one
            // pricing phase.
            subscriptionOfferDetails = Collections.singletonList(
                    new SubscriptionOfferDetails(productId + ".offer", new PricingPhase(formattedPrice)));
        }
        else
        {
            oneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails(formattedPrice);
            subscriptionOfferDetails = null;
        }
    }

    public String getProductId()
    {
        return productId;
    }

    public String getProductType()
    {
        return productType;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDescription()
    {
        return description;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails()
    {
        return oneTimePurchaseOfferDetails;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails()
    {
        return subscriptionOfferDetails;
    }

    public static class OneTimePurchaseOfferDetails
    {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice)
        {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice()
        {
            return formattedPrice;
        }
    }

    public static class SubscriptionOfferDetails
    {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhase phase)
        {
            this.offerToken = offerToken;
            this.pricingPhases = new PricingPhases(Collections.singletonList(phase));
        }

        public String getOfferToken()
        {
            return offerToken;
        }

        public PricingPhases getPricingPhases()
        {
            return pricingPhases;
        }
    }

    public static class PricingPhases
    {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList)
        {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList()
        {
            return pricingPhaseList;
        }
    }

    public static class PricingPhase
    {
        private final String formattedPrice;

        PricingPhase(String formattedPrice)
        {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice()
        {
            return formattedPrice;
        }
    }
}
