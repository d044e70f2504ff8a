/*
 * Reads two install-referrer sources and a license check once per install, and keeps "already
 * done" booleans in a private SharedPreferences file. getInstallReferrer connects to the Play
 * Install Referrer service asynchronously; when setup finishes it writes its flag and then hands
 * the listener a JSON string, or "" on failure. getMetaInstallReferrer sets its flag first and
 * then synchronously queries whichever of two content providers resolves. checkLicense runs
 * LicenseChecker and retries on three specific response codes from a static budget; for any other
 * code it records its flag and then reports. Preference access goes through
 * UnityPlayer.currentActivity, so that activity must be set before any public method runs.
 */
package com.cydevan.beacon;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.android.vending.licensing.LicenseChecker;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class Attribution
{
    public interface InstallReferrerListener
    {
        void onComplete(String data);
    }

    public interface LicenseCheckListener
    {
        void onSuccess(int result, String data, String signature);
    }

    // Used for tracking whether we've queried for the install referrer and license.
    private static final String REFERRER_TAG = ".REFERRER_TAG";
    /**
     * Flag key that becomes true once a Play referrer setup callback has run, whatever its
     * outcome; hasQueriedReferrer reads it.
     */
    private static final String PLAY_REFERRER_KEY = "is_referrer_reported";
    /**
     * Flag key that is set before the provider query runs, so a failed query still counts as done.
     */
    private static final String META_REFERRER_KEY = "is_meta_referrer_reported";
    /**
     * Flag key that is set when a license response outside the retry codes arrives; after that,
     * checkLicense returns at once.
     */
    private static final String LICENSE_CHECKED_KEY = "license_checked";

    private static final String TAG = "Attribution";

    /**
     * Retry budget for checkLicense, static and never reset within the process: the post-decrement
     * test passes at 2 and at 1, so there are at most two retries, three attempts in all, per
     * process.
     */
    private static int s_licenseRetryCount = 2;

    public static boolean hasQueriedReferrer()
    {
        return getBoolValueForKey(PLAY_REFERRER_KEY);
    }

    public static void getInstallReferrer(final InstallReferrerListener listener)
    {
        try
        {
            // Any exception while building the client or calling startConnection goes to the outer
            // catch, which reports "".
            final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(UnityPlayer.currentActivity).build();
            referrerClient.startConnection(new InstallReferrerStateListener()
            {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode)
                {
                    // Stays "" when setup fails or reading the details throws partway, so the
                    // listener never gets partial JSON.
                    String data = "";
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK)
                    {
                        try
                        {
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            JSONObject json = new JSONObject();
                            json.put("referrer", response.getInstallReferrer());
                            // The timestamps are stored as decimal strings, not as JSON numbers.
                            json.put("installBeginTimestampSeconds", Long.toString(response.getInstallBeginTimestampSeconds()));
                            json.put("clickTimestampSeconds", Long.toString(response.getReferrerClickTimestampSeconds()));
                            json.put("referrer_source", "service");
                            // Device time in whole seconds, e.g. 1234567 ms becomes "1234".
                            json.put("current_device_time", Long.toString(System.currentTimeMillis()/1000));
                            data = json.toString();
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG, "onInstallReferrerSetupFinished() failed with runtime exception: " + e);
                        }

                        // Need to disconnect
                        try
                        {
                            // Runs whether or not reading the details succeeded; a failure here is
                            // only logged.
                            referrerClient.endConnection();
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG, "failed to end connection");
                        }
                    }
                    else
                    {
                        Log.e(TAG, "onInstallReferrerSetupFinished() connection could not be established: " + parseResponseCode(responseCode));
                    }

                    // Written before the callback, so hasQueriedReferrer already returns true
                    // while the listener runs.
                    setBoolValueForKey(PLAY_REFERRER_KEY, true); // Note: this is set regardless of success or failure
                    listener.onComplete(data);
                }

                @Override
                public void onInstallReferrerServiceDisconnected()
                {
                    // Only logs; the listener is not called from here.
                    Log.e(TAG, "onInstallReferrerServiceDisconnected()");
                }
            });
        }
        catch (Exception e)
        {
            Log.e(TAG, "getInstallReferrer() failed with runtime exception: " + e);
            listener.onComplete("");
        }
    }

    /**
     * Removes one leading prefix if present: "fb123" with "fb" gives "123", "123" comes back
     * unchanged, and null stays null.
     */
    private static String stripPrefix(String str, String prefix)
    {
        if (str == null) return null;
        if (str.startsWith(prefix))
        {
            str = str.substring(prefix.length());
        }
        return str;
    }

    /**
     * Reads the application-id string from the manifest meta-data and strips a leading "fb".
     * Returns null when the package has no meta-data or the key is absent; NameNotFoundException
     * is left to the caller's catch.
     */
    private static String getFacebookApplicationId(Context context) throws PackageManager.NameNotFoundException
    {
        String applicationId;
        final PackageManager packageManager = context.getPackageManager();
        final ApplicationInfo ai = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        if (ai == null || ai.metaData == null)
        {
            applicationId = null;
        }
        else
        {
            applicationId = ai.metaData.getString("com.facebook.sdk.ApplicationId");
            applicationId = stripPrefix(applicationId, "fb");
        }
        return applicationId;
    }

    private static final String FB_REFERRER_PROVIDER = "com.facebook.katana.provider.InstallReferrerProvider";
    private static final String IG_REFERRER_PROVIDER = "com.instagram.contentprovider.InstallReferrerProvider";

    private static final String META_INSTALL_REFERRER_KEY = "install_referrer";
    private static final String META_ACTUAL_TIMESTAMP_KEY = "actual_timestamp";
    private static final String META_IS_CT_KEY = "is_ct";

    /**
     * Cursor.getColumnIndex returns -1 for a missing column; throwing here sends that case to the
     * caller's catch, which returns null, instead of reading a bad index.
     */
    private static int getColumnIndex(Cursor c, String colName)
    {
        final int index = c.getColumnIndex(colName);
        if (index < 0)
        {
            throw new RuntimeException("No column for " + colName);
        }
        return index;
    }

    /**
     * Queries the Meta install referrer and returns it as a JSON object with the following keys:
     *  - install_referrer (String)
     *  - is_ct (int)
     *  - actual_timestamp (long)
     * Returns null if the install referrer could not be queried.
     * Returns the referrer info the first time, and null on all other calls.
     */
    public static JSONObject getMetaInstallReferrer()
    {
        // Query only once, and indicate this so that other calls return null
        if (getBoolValueForKey(META_REFERRER_KEY))
        {
            return null;
        }
        setBoolValueForKey(META_REFERRER_KEY, true);

        return getMetaInstallReferrerInternal();
    }

    private static JSONObject getMetaInstallReferrerInternal()
    {
        Uri uri;
        Cursor c = null;
        try
        {
            final Context context = Globals.getActivity().getApplicationContext();
            final String facebookAppId = getFacebookApplicationId(context);
            // Also catches an id that is empty after stripping, such as meta-data holding just
            // "fb".
            if (facebookAppId == null || facebookAppId.isEmpty()) return null;

            final PackageManager packageManager = context.getPackageManager();
            if (packageManager.resolveContentProvider(FB_REFERRER_PROVIDER, 0) != null)
            {
                uri = Uri.parse("content://" + FB_REFERRER_PROVIDER + "/" + facebookAppId);
            }
            else if (packageManager.resolveContentProvider(IG_REFERRER_PROVIDER, 0) != null)
            {
                uri = Uri.parse("content://" + IG_REFERRER_PROVIDER + "/" + facebookAppId);
            }
            else
            {
                return null;
            }

            final String[] projection = {
                    META_INSTALL_REFERRER_KEY,
                    META_IS_CT_KEY,
                    META_ACTUAL_TIMESTAMP_KEY
            };
            // No selection or sort arguments are passed; rows are chosen only by the app id in the
            // URI path.
            c = context.getContentResolver().query(uri, projection, null, null, null);

            if (c == null) return null;

            if (c.moveToFirst())
            {
                final String installReferrer = c.getString(getColumnIndex(c, META_INSTALL_REFERRER_KEY));
                final long timestamp = c.getLong(getColumnIndex(c, META_ACTUAL_TIMESTAMP_KEY));
                final int isCt = c.getInt(getColumnIndex(c, META_IS_CT_KEY));

                JSONObject json = new JSONObject();
                json.put(META_INSTALL_REFERRER_KEY, installReferrer);
                json.put(META_ACTUAL_TIMESTAMP_KEY, timestamp);
                json.put(META_IS_CT_KEY, isCt);
                return json;
            }
            else
            {
                return null;
            }
        }
        catch (Exception e)
        {
            return null;
        }
        finally {
            if (c != null)
            {
                c.close();
            }
        }
    }


    /**
     * Returns without calling the listener when it is null or the flag is already set. For codes
     * -1, 4 and 257 it calls itself again while the budget lasts, which rechecks the flag, and
     * once the budget is spent the listener is never called. For any other code it sets the flag
     * and reports, replacing null data or signature with "".
     */
    public static void checkLicense(final LicenseCheckListener listener1)
    {
        if (listener1 == null) return;
        if (getBoolValueForKey(LICENSE_CHECKED_KEY)) return;

        checkLicense(UnityPlayer.currentActivity, (response, signedData, signature) -> {
            if (response == -1 ||
                response == 4 ||
                response == 257)
            {
                // Post-decrement trace: at 2 it retries and leaves 1, at 1 it retries and leaves
                // 0, at 0 it stops and leaves -1.
                boolean shouldRetry = (s_licenseRetryCount-- > 0);
                if (shouldRetry)
                {
                    checkLicense(listener1);
                }
            }
            else
            {
                setBoolValueForKey(LICENSE_CHECKED_KEY, true);
                listener1.onSuccess(response, signedData == null ? "" : signedData, signature == null ? "" : signature);
            }
        });
    }

    /**
     * Exceptions from creating the checker or from checkAccess are swallowed, and in that case the
     * handler is never invoked.
     */
    private static void checkLicense(Context context, LicenseChecker.ResultHandler handler) {
        try {
            new LicenseChecker(context, handler).checkAccess();
        }
        catch (Exception e) {
        }
    }


    /**
     * For example, package "com.example.app" gives the file name "com.example.app.REFERRER_TAG".
     */
    private static String getSharedPreferenceName(Context context)
    {
        return context.getApplicationContext().getPackageName() + REFERRER_TAG;
    }

    private static boolean getBoolValueForKey(String key)
    {
        Context context = UnityPlayer.currentActivity;
        // Missing keys read as false, so every flag starts unset on a fresh install.
        return context.getSharedPreferences(getSharedPreferenceName(context), Context.MODE_PRIVATE).getBoolean(key, false);
    }

    private static void setBoolValueForKey(String key, boolean value)
    {
        Context context = UnityPlayer.currentActivity;
        final SharedPreferences prefs = context.getSharedPreferences(getSharedPreferenceName(context), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously before returning, so a read that follows sees the value; its
        // boolean result is ignored.
        editor.commit();
    }

    /**
     * Turns a non-OK response code into log text; any code not listed falls through to "Unknown
     * error".
     */
    private static String parseResponseCode(int responseCode)
    {
        if (responseCode == InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED)
        {
            return "Play Store service is not connected now - potentially transient state.";
        }
        if (responseCode == InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED)
        {
            return "Install Referrer API not supported by the installed Play Store app.";
        }
        if (responseCode == InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE)
        {
            return "Could not initiate connection to the Install Referrer service.";
        }
        if (responseCode == InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR)
        {
            return "Install Referrer is not available due to incorrect API usage.";
        }
        return "Unknown error";
    }
}
