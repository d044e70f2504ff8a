// Stand-in for Google Play Billing Library 7, which only works with the Play Store's billing
// service, not rebuilt here: see BillingStore.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener
{
    void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
}
