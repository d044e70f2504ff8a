/*
 * Collects device, app and advertising identifiers and hands them to the caller as JSON strings or
 * through listener callbacks. getPlatformIdentifiers builds its JSON synchronously from private
 * getters. getAsyncIdentifiers runs the blocking advertising-id and app-set-id lookups on a new
 * thread, then moves to the UI thread for the WebView user agent and the callback. The
 * install-referrer methods only delegate to Attribution and adapt its results. Most getters read
 * UnityPlayer.currentActivity, so that activity must exist when they run.
 */
package com.cydevan.beacon;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.webkit.WebSettings;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.Tasks;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class DeviceInfo
{
    private static final String TAG = "DeviceInfo";

    // Note, this should return the internal storage allocated specifically for the application.
    public static String getDataPath()
    {
        // Returns the app-private files directory; if the path is null, "" is returned instead.
        String path = UnityPlayer.currentActivity.getFilesDir().getAbsolutePath();
        if (path == null) path = "";
        return path;
    }

    /**
     * An exception thrown while filling the object discards every field and returns "{}". A getter
     * that returns null drops its key, because org.json's put removes a key given null, and failed
     * time lookups put 0.
     */
    public static String getPlatformIdentifiers()
    {
        try {
            JSONObject json = new JSONObject();
            json.put("androidId", getAndroidId());
            // The device name gets a fixed prefix, e.g. device "generic" gives "Build/generic".
            json.put("buildId", "Build/" + android.os.Build.DEVICE);
            json.put("installSource", Utils.getInstallSource());
            json.put("bundleId", UnityPlayer.currentActivity.getApplicationContext().getPackageName());
            json.put("carrierName", getCarrierName());
            json.put("networkType", getNetworkType());
            json.put("installationTime", getInstallTime());
            json.put("lastUpdatedTime", getUpdateTime());
            json.put("displayWidth", getDisplayWidth());
            json.put("displayHeight", getDisplayHeight());
            json.put("displayPPI", getPPI());
            json.put("locale", Localization.deviceLocale());
            json.put("osName", "Android");
            json.put("osVersion", android.os.Build.VERSION.RELEASE);
            json.put("deviceModel", android.os.Build.MODEL);
            json.put("deviceManufacturer", android.os.Build.MANUFACTURER);

            return json.toString();
        }
        catch (Exception ex)
        {
            return "{}";
        }
    }

    public interface AsyncIdsListener
    {
        // Function called when we're done gathering advertising information asynchronously.
        public void onComplete(String advertisingId, boolean trackingEnabled, String userAgent, String appSetId);
    }

    public interface InstallReferrerListener
    {
        // Function called when we're done checking for the install referrer.
        public void onComplete(String data);
    }

    /**
     * The three lookups run one after another on the new thread and may block. Before the listener
     * runs on the UI thread, null results become "" and an unknown tracking state becomes false.
     */
    public static void getAsyncIdentifiers(AsyncIdsListener listener)
    {
        // Android requires that calls to AdvertisingIdClient are done off the application's main thread, use a
        // new background thread to handle that.
        new Thread(() -> {
            final String advertisingIdentifier = getAdvertisingIdentifier();
            final boolean advertisingTrackingEnabled = getAdvertisingTrackingEnabled();
            final String appSetId = getAppSetId();

            Globals.runOnUiThread(() -> {
                String userAgent = null;
                try
                {
                    // Below API 17 the user agent stays null and is sent as "".
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) userAgent = WebSettings.getDefaultUserAgent(Globals.getActivity());
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Unable to get user agent", e);
                }
                listener.onComplete(advertisingIdentifier != null ? advertisingIdentifier : "",
                    advertisingTrackingEnabled,
                    userAgent != null ? userAgent : "",
                    appSetId != null ? appSetId : "");
            });
        }).start();
    }

    /**
     * Returns null when the secure setting cannot be read.
     */
    private static String getAndroidId()
    {
        try
        {
            return Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Tasks.await blocks the calling thread until the AppSet task completes, so this runs only on
     * the background thread in getAsyncIdentifiers. Any failure, including exceptions from await,
     * gives null.
     */
    private static String getAppSetId()
    {
        final Activity activity = Globals.getActivity();
        String appSetId;
        try {
            AppSetIdInfo appSetIdInfo = Tasks.await(AppSet.getClient(activity).getAppSetIdInfo());
            appSetId = appSetIdInfo.getId();
        } catch (Exception e) {
            Log.e(TAG, "Failed to get appSetId: " + e);
            appSetId = null;
        }
        return appSetId;
    }

    /**
     * Tries the advertising id through reflection first. If the class is missing or any call
     * throws, it reads the secure setting "advertising_id", which gives null when absent, and it
     * returns null if that read throws too.
     */
    private static String getAdvertisingIdentifier()
    {
        try
        {
            return (String) invokeAdInfoMethod("getId");
        }
        catch (Exception e1)
        {
            Log.w(TAG, "Failed to get GAID: " + e1.getMessage());
            // Fall back to getting Amazon's advertising ID
            try
            {
                return Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), "advertising_id");
            }
            catch (Exception e2)
            {
                Log.w(TAG, "Failed to get AAID: " + e2.getMessage());
                return null;
            }
        }
    }

    /**
     * Returns the inverse of the limit-ad-tracking flag. The fallback treats a "limit_ad_tracking"
     * setting of 0 as enabled. getInt throws when the setting is absent, so a device with neither
     * source reports false.
     */
    private static boolean getAdvertisingTrackingEnabled()
    {
        try
        {
            // The cast unboxes the result, so a null result throws here and takes the fallback.
            return !(boolean) invokeAdInfoMethod("isLimitAdTrackingEnabled");
        }
        catch (Exception e1)
        {
            // Fall back to getting Amazon's ad disabled flag
            try
            {
                return Settings.Secure.getInt(UnityPlayer.currentActivity.getContentResolver(), "limit_ad_tracking") == 0;
            }
            catch (Exception e2)
            {
                return false;
            }
        }
    }

    /**
     * Loads the client class by name at run time, so this class runs without it;
     * ClassNotFoundException and the other reflective exceptions pass to the callers. Each call
     * fetches a new info object through the static getAdvertisingIdInfo(Context), so asking for
     * the id and for the tracking flag makes two separate lookups.
     */
    private static Object invokeAdInfoMethod(String name) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
    {
        final String clientInfoClassName = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
        Class<?> clientClass = Class.forName(clientInfoClassName);
        Method getAdIdInfoMethod = clientClass.getMethod("getAdvertisingIdInfo", Context.class);
        Object adInfo = getAdIdInfoMethod.invoke(null, UnityPlayer.currentActivity);

        Method method = adInfo.getClass().getMethod(name);
        return method.invoke(adInfo);
    }

    private static String packageName()
    {
        return UnityPlayer.currentActivity.getPackageName();
    }

    /**
     * Returns "wifi", "cellular" or null. Null covers the case with no active network, where
     * getType throws on null and the exception is caught, and any other type, such as VPN.
     */
    private static String getNetworkType()
    {
        try
        {
            ConnectivityManager mgr = (ConnectivityManager)UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = mgr.getActiveNetworkInfo();
            int type = activeNetwork.getType();

            // WiMAX and Ethernet are grouped with Wi-Fi as "wifi".
            if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_WIMAX || type == ConnectivityManager.TYPE_ETHERNET)
            {
                return "wifi";
            }
            // Bluetooth is grouped with mobile as "cellular".
            if (type == ConnectivityManager.TYPE_MOBILE || type == ConnectivityManager.TYPE_BLUETOOTH)
            {
                return "cellular";
            }
        }
        catch (Exception e)
        {
            // Do nothing
        }
        return null;
    }

    /**
     * densityDpi is the logical density the system reports, not the physical xdpi or ydpi values.
     */
    private static int getPPI()
    {
        DisplayMetrics dm = new DisplayMetrics();
        UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.densityDpi;
    }

    /**
     * On API 17 and later it calls getRealSize by reflection, which gives the size without
     * subtracting window decor; earlier versions call getRawWidth. Any failure prints the stack
     * trace and leaves 0.
     */
    private static int getDisplayWidth()
    {
        Display display = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay();

        int width = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            // Android 4.2+

            try
            {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", new Class[] { Point.class }).invoke(display, new Object[] { realSize });
                width = realSize.x;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            try
            {
                width = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return width;
    }

    /**
     * Works like getDisplayWidth, taking the y value or calling getRawHeight, and gives 0 on
     * failure.
     */
    private static int getDisplayHeight()
    {
        Display display = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay();

        int height = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            // Android 4.2+

            try
            {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", new Class[] { Point.class }).invoke(display, new Object[] { realSize });
                height = realSize.y;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            try
            {
                height = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return height;
    }

    private static String getCarrierName()
    {
        // Returns null only when the telephony service is unavailable.
        TelephonyManager telephonyManager = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
            return telephonyManager.getNetworkOperatorName();
        else
            return null;
    }

    /**
     * firstInstallTime is in milliseconds, so dividing gives whole seconds, e.g. 1234567 ms gives
     * 1234; either caught exception gives 0.
     */
    private static long getInstallTime()
    {
        try
        {
            final PackageInfo packageInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(packageName(), 0);
            return packageInfo.firstInstallTime / 1000;
        }
        catch (PackageManager.NameNotFoundException ignored)
        {
        }
        catch (RuntimeException e)
        {
            Log.d(TAG, "getInstallTime failed with runtime exception " + e);
        }
        return 0;
    }

    /**
     * Same conversion as getInstallTime, applied to lastUpdateTime, with 0 on failure.
     */
    private static long getUpdateTime()
    {
        try
        {
            final PackageInfo packageInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(packageName(), 0);
            return packageInfo.lastUpdateTime / 1000;
        }
        catch (PackageManager.NameNotFoundException ignored)
        {
        }
        catch (RuntimeException e)
        {
            Log.d(TAG, "getUpdateTime failed with runtime exception " + e);
        }
        return 0;
    }

    public static boolean areRemoteNotificationsEnabled() {
        // Reports the app-level notification setting through NotificationManagerCompat.
        return NotificationManagerCompat.from(UnityPlayer.currentActivity).areNotificationsEnabled();
    }

    /**
     * True until Attribution has recorded a finished Play referrer setup, successful or not; a
     * call that throws before connecting does not set the flag.
     */
    public static boolean shouldQueryInstallReferrer()
    {
        return !Attribution.hasQueriedReferrer();
    }

    /**
     * Queries the install referrer and provides a string in JSON form containing the referrer
     * and timestamp information.
     */
    public static void getInstallReferrer(final InstallReferrerListener listener)
    {
        // Adapts the listener type only; the data string passes through unchanged and is "" on
        // failure.
        Attribution.getInstallReferrer((String data) -> listener.onComplete(data));
    }

    /**
     * Queries the Meta install referrer and returns it as a JSON string with the following keys:
     *  - install_referrer (String)
     *  - is_ct (int)
     *  - actual_timestamp (long)
     * Returns an empty string if the install referrer could not be queried.
     * Returns the referrer info the first time, and an empty string on all other calls.
     */
    public static String getMetaInstallReferrer()
    {
        JSONObject referrerJson = Attribution.getMetaInstallReferrer();
        // Only the first call in an install can return non-empty text, because Attribution sets
        // its flag before it queries.
        return referrerJson != null ? referrerJson.toString() : "";
    }
}
