// Stand-in for the Play Store's install referrer service (a host, not rebuilt): it answers the
// referrer and the click and install-begin times that it was given.
package com.google.android.finsky.externalreferrer;

import android.os.Bundle;

public class ReferrerServiceBinder extends IGetInstallReferrerService.Stub
{
    private final String referrer;
    private final long clickTimestampSeconds;
    private final long installBeginTimestampSeconds;

    public ReferrerServiceBinder(String referrer, long clickTimestampSeconds, long installBeginTimestampSeconds)
    {
        this.referrer = referrer;
        this.clickTimestampSeconds = clickTimestampSeconds;
        this.installBeginTimestampSeconds = installBeginTimestampSeconds;
    }

    @Override
    public Bundle c(Bundle request)
    {
        Bundle bundle = new Bundle();
        bundle.putString("install_referrer", referrer);
        bundle.putLong("referrer_click_timestamp_seconds", clickTimestampSeconds);
        bundle.putLong("install_begin_timestamp_seconds", installBeginTimestampSeconds);
        return bundle;
    }
}
