// Stand-in for Google Play Billing Library 7, which only works with the Play Store's billing
// service, not rebuilt here: see BillingStore.
package com.android.billingclient.api;

public interface ConsumeResponseListener
{
    void onConsumeResponse(BillingResult result, String purchaseToken);
}
