// Stand-in for Google Play Billing Library 7, which only works with the Play Store's billing
// service, not rebuilt here: see BillingStore.
package com.android.billingclient.api;

public class BillingResult
{
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage)
    {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode()
    {
        return responseCode;
    }

    public String getDebugMessage()
    {
        return debugMessage;
    }
}
