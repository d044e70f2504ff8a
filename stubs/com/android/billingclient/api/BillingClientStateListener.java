// Stand-in for Google Play Billing Library 7, which only works with the Play Store's billing
// service, not rebuilt here: see BillingStore.
package com.android.billingclient.api;

public interface BillingClientStateListener
{
    void onBillingSetupFinished(BillingResult result);
    void onBillingServiceDisconnected();
}
