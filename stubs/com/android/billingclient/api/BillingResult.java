// Stand-in for Google Play Billing Library 7 (served by no registry here, and only working with the
// Play Store's billing service): see BillingStore.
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
