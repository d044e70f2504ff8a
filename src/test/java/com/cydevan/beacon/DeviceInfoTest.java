/*
 * Robolectric tests for DeviceInfo's static queries, each run against a Unity host activity
 * started fresh in setUp. Each test seeds the fake platform state it needs (files folder, secure
 * settings, installer package, notification shadow) and then checks what DeviceInfo reports: a
 * data path, a JSON string of device and app identifiers, identifiers handed later to a callback,
 * and the notification switch.
 */
package com.cydevan.beacon;

import static com.cydevan.beacon.example.UnityHostExample.idleUntil;
import static com.cydevan.beacon.example.UnityHostExample.startUnityActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest
{
    private Activity activity;

    @Before
    public void setUp()
    {
        // Each test gets a new host activity, and its files folder, package name and content
        // resolver are what the assertions compare against.
        activity = startUnityActivity();
    }

    @Test
    public void dataPathIsTheInternalFilesFolder()
    {
        assertEquals(activity.getFilesDir().getAbsolutePath(), DeviceInfo.getDataPath());
    }

    @Test
    public void platformIdentifiersDescribeTheDeviceAndApp() throws Exception
    {
        // Installer and ANDROID_ID are seeded before the call because getPlatformIdentifiers reads
        // them then; the expected en_US locale and the package name come from the test
        // environment's defaults.
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");

        JSONObject json = new JSONObject(DeviceInfo.getPlatformIdentifiers());
        assertEquals("a1b2c3", json.getString("androidId"));
        assertEquals("com.android.vending", json.getString("installSource"));
        assertEquals("com.cydevan.beacon", json.getString("bundleId"));
        assertEquals("Android", json.getString("osName"));
        assertEquals("en_US", json.getString("locale"));
    }

    @Test
    public void asyncIdentifiersReachTheListenerOnTheUiThread()
    {
        // The advertising ID is seeded as a secure setting named advertising_id, which the async
        // lookup is expected to return.
        Settings.Secure.putString(activity.getContentResolver(), "advertising_id", "ad-id-1");
        List<String> ids = new ArrayList<>();
        // The listener checks it runs on the main looper and records the advertising ID then the
        // app set ID, so indexes 0 and 1 below hold them in that order.
        DeviceInfo.getAsyncIdentifiers((advertisingId, trackingEnabled, userAgent, appSetId) -> {
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            ids.add(advertisingId);
            ids.add(appSetId);
        });
        // The identifiers arrive after getAsyncIdentifiers returns, so idleUntil waits until the
        // callback has filled the list.
        idleUntil(() -> !ids.isEmpty());

        assertEquals("ad-id-1", ids.get(0));
        assertFalse(ids.get(1).isEmpty());
    }

    @Test
    public void missingAdvertisingIdIsEmpty()
    {
        List<String> ids = new ArrayList<>();
        DeviceInfo.getAsyncIdentifiers((advertisingId, trackingEnabled, userAgent, appSetId) -> ids.add(advertisingId));
        idleUntil(() -> !ids.isEmpty());

        // With no advertising_id setting the ID comes back as an empty string, not null.
        assertEquals("", ids.get(0));
    }

    @Test
    public void remoteNotificationsFollowTheSystemSetting()
    {
        // Notifications start enabled in a fresh environment; turning them off through the
        // NotificationManager shadow must flip the result.
        assertTrue(DeviceInfo.areRemoteNotificationsEnabled());
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(DeviceInfo.areRemoteNotificationsEnabled());
    }
}
