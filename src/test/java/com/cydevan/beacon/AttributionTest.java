/*
 * Checks the attribution calls against the Play Store and provider setups from UnityHostExample.
 * The install referrer arrives as JSON and marks itself queried, while a setup that throws yields
 * an empty string without setting that flag. The provider referrer is answered once, is also found
 * through INSTAGRAM_PROVIDER, and is null when a column is missing. The licence callback fires
 * once across two calls.
 */
package com.cydevan.beacon;

import static com.cydevan.beacon.example.UnityHostExample.FACEBOOK_PROVIDER;
import static com.cydevan.beacon.example.UnityHostExample.INSTAGRAM_PROVIDER;
import static com.cydevan.beacon.example.UnityHostExample.installMetaReferrer;
import static com.cydevan.beacon.example.UnityHostExample.installPlayStore;
import static com.cydevan.beacon.example.UnityHostExample.metaReferrerRow;
import static com.cydevan.beacon.example.UnityHostExample.startUnityActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.MatrixCursor;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AttributionTest
{
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp()
    {
        // Every test needs UnityPlayer.currentActivity, since Globals.getActivity reads it.
        startUnityActivity();
    }

    @Test
    public void installReferrerComesFromThePlayStoreAndIsQueriedOnce() throws Exception
    {
        installPlayStore("utm_source=test", 1700000000L, 1700000060L);
        assertTrue(DeviceInfo.shouldQueryInstallReferrer());

        DeviceInfo.getInstallReferrer(results::add);
        // The service connection is delivered through the main looper, so it must be idled before
        // results is read.
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject json = new JSONObject(results.get(0));
        assertEquals("utm_source=test", json.getString("referrer"));
        assertEquals("1700000000", json.getString("clickTimestampSeconds"));
        assertEquals("1700000060", json.getString("installBeginTimestampSeconds"));
        assertTrue(Attribution.hasQueriedReferrer());
        // Once queried, shouldQueryInstallReferrer turns false, so the referrer is asked for only
        // once.
        assertFalse(DeviceInfo.shouldQueryInstallReferrer());
    }

    @Test
    public void installReferrerSetupThatThrowsGivesEmptyAndLeavesTheFlag()
    {
        Activity activity = UnityPlayer.currentActivity;
        // A null activity makes the setup throw; the activity is restored straight after so later
        // steps still have one.
        UnityPlayer.currentActivity = null;
        Attribution.getInstallReferrer(results::add);
        UnityPlayer.currentActivity = activity;

        // The callback still runs, with an empty string, rather than being skipped.
        assertEquals("", results.get(0));
        assertFalse(Attribution.hasQueriedReferrer());
    }

    @Test
    public void metaReferrerIsAnsweredOnceWithThePrefixStripped() throws Exception
    {
        // The provider answers only a URI ending in 1234, so the query succeeds only if the fb
        // prefix is removed from the stored id.
        installMetaReferrer(FACEBOOK_PROVIDER, "fb1234", metaReferrerRow("utm_campaign=meta", 1700000100L, 1));

        JSONObject json = new JSONObject(DeviceInfo.getMetaInstallReferrer());
        assertEquals("utm_campaign=meta", json.getString("install_referrer"));
        assertEquals(1700000100L, json.getLong("actual_timestamp"));
        assertEquals(1, json.getInt("is_ct"));
        // A second read gives null from Attribution and an empty string from DeviceInfo, the two
        // forms in which these calls report no answer.
        assertNull(Attribution.getMetaInstallReferrer());
        assertEquals("", DeviceInfo.getMetaInstallReferrer());
    }

    @Test
    public void metaReferrerFallsBackToInstagram()
    {
        // An unprefixed id is installed only under INSTAGRAM_PROVIDER, so a result here must come
        // from that authority.
        installMetaReferrer(INSTAGRAM_PROVIDER, "1234", metaReferrerRow("utm_campaign=ig", 1700000100L, 0));

        assertTrue(DeviceInfo.getMetaInstallReferrer().contains("utm_campaign=ig"));
    }

    @Test
    public void metaReferrerWithAMissingColumnIsNull()
    {
        // Without an is_ct column the whole answer is null rather than a partial JSON.
        MatrixCursor cursor = new MatrixCursor(new String[] { "install_referrer", "actual_timestamp" });
        cursor.addRow(new Object[] { "utm_campaign=meta", 1700000100L });
        installMetaReferrer(FACEBOOK_PROVIDER, "1234", cursor);

        assertNull(Attribution.getMetaInstallReferrer());
    }

    @Test
    public void licenceResultIsReportedOnce()
    {
        List<Integer> codes = new ArrayList<>();
        Attribution.checkLicense((result, data, signature) -> codes.add(result));
        Attribution.checkLicense((result, data, signature) -> codes.add(result));

        // Two checkLicense calls produce exactly one callback, with result 1.
        assertEquals(List.of(1), codes);
    }
}
