// Stand-in for Google Play Billing Library 7 (served by no registry here, and only working with the
// Play Store's billing service): see BillingStore.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener
{
    void onAcknowledgePurchaseResponse(BillingResult result);
}
