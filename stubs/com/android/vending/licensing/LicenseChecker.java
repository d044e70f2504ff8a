// Stand-in for the licence server: it always refuses. Every check answers NOT_LICENSED (1) with no
// signed data and no signature.
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker
{
    private static final int NOT_LICENSED = 1;

    public interface ResultHandler
    {
        void handle(int response, String signedData, String signature);
    }

    private final ResultHandler handler;

    public LicenseChecker(Context context, ResultHandler handler)
    {
        this.handler = handler;
    }

    public void checkAccess()
    {
        handler.handle(NOT_LICENSED, null, null);
    }
}
