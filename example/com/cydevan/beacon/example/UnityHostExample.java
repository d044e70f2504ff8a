/*
 * Calls the plug-in's entry points as Unity would, inside Robolectric, and prints each result with
 * an [example] prefix. The static helpers prepare the device side: UnityPlayer.currentActivity,
 * which Globals reads; a Play Store package whose referrer-service bind reaches a
 * ReferrerServiceBinder; a content provider that answers one cursor for the app's id; and a video
 * ad started with its clip already prepared. run() does all the setup first. It then goes through
 * device info and attribution, billing, consent, a video ad and measurement, idling the main
 * looper after asynchronous calls so their callbacks print before the next step. AttributionTest
 * reuses the same helpers.
 */
package com.cydevan.beacon.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingStore;
import com.android.billingclient.api.ProductDetails;
import com.cydevan.beacon.Attribution;
import com.cydevan.beacon.DeviceInfo;
import com.cydevan.beacon.ads.VideoAdsActivity;
import com.cydevan.beacon.billing.GooglePlayBillingListener;
import com.cydevan.beacon.billing.GooglePlayBillingProvider;
import com.cydevan.beacon.tcfconsent.Inspector;
import com.google.android.finsky.externalreferrer.ReferrerServiceBinder;
import com.iab.omid.library.cydevan.adsession.a_2;
import com.iab.omid.library.cydevan.walking.async.b;
import com.iab.omid.library.cydevan.walking.async.c;
import com.iab.omid.library.cydevan.walking.async.e;
import com.iab.omid.library.cydevan.walking.async.f;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Does Unity's part: hosts the plug-in in an activity, stands in for the apps and services that
 * the device would have, and calls each job as Unity would. Run with
 * mvn test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    /**
     * Content provider authorities for install referrer data; they are public so AttributionTest
     * can install either one.
     */
    public static final String FACEBOOK_PROVIDER = "com.facebook.katana.provider.InstallReferrerProvider";
    public static final String INSTAGRAM_PROVIDER = "com.instagram.contentprovider.InstallReferrerProvider";

    /**
     * Package and service class that installPlayStore registers and then binds.
     */
    private static final String PLAY_STORE = "com.android.vending";
    private static final String REFERRER_SERVICE = "com.google.android.finsky.externalreferrer.GetInstallReferrerService";

    /**
     * The activity that Unity runs in.
     */
    public static Activity startUnityActivity()
    {
        // setup() takes the activity through create, start and resume. The activity is stored in
        // UnityPlayer.currentActivity because Globals.getActivity reads that field, so every
        // plug-in call that goes through Globals depends on it.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        return UnityPlayer.currentActivity;
    }

    /**
     * A Play Store whose referrer service answers the given referrer and times.
     */
    public static void installPlayStore(String referrer, long clickSeconds, long installBeginSeconds)
    {
        Application app = RuntimeEnvironment.getApplication();
        ServiceInfo service = new ServiceInfo();
        service.packageName = PLAY_STORE;
        service.name = REFERRER_SERVICE;
        PackageInfo store = new PackageInfo();
        store.packageName = PLAY_STORE;
        store.setLongVersionCode(80837300);
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = PLAY_STORE;
        // The service shares the package's ApplicationInfo, so package manager lookups tie it to
        // the Play Store package.
        service.applicationInfo = store.applicationInfo;
        store.services = new ServiceInfo[] { service };
        // Installing the package lets package manager queries for the Play Store find it and its
        // referrer service.
        shadowOf(app.getPackageManager()).installPackage(store);

        ComponentName component = new ComponentName(PLAY_STORE, REFERRER_SERVICE);
        // Robolectric hands the binder below to a bindService call whose intent matches this
        // action and explicit component.
        Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(component);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component,
                new ReferrerServiceBinder(referrer, clickSeconds, installBeginSeconds));
    }

    /**
     * Gives the app its Facebook app id, and a Meta app whose provider answers with the given
     * cursor for that id.
     */
    public static void installMetaReferrer(String authority, String facebookAppId, Cursor cursor)
    {
        Application app = RuntimeEnvironment.getApplication();
        // The app's own package info is edited in place, so meta-data read later through the
        // package manager sees the id.
        ApplicationInfo appInfo = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // An app without meta-data has a null bundle, so one is created before the id is written.
        if (appInfo.metaData == null)
        {
            appInfo.metaData = new Bundle();
        }
        appInfo.metaData.putString("com.facebook.sdk.ApplicationId", facebookAppId);

        ProviderInfo provider = new ProviderInfo();
        provider.authority = authority;
        provider.packageName = authority;
        provider.name = authority;
        shadowOf(app.getPackageManager()).addOrUpdateProvider(provider);
        // Registering this instance with the shadow resolver makes queries for the authority reach
        // the query method below.
        ShadowContentResolver.registerProviderInternal(authority, new ContentProvider()
        {
            @Override
            public boolean onCreate() { return true; }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
            {
                // Answers only when the URI's last segment equals the app id with a leading fb
                // removed. For fb1234567890 that is 1234567890; any other segment gets null. The
                // same cursor object is returned on every match.
                return uri.getLastPathSegment().equals(facebookAppId.replaceFirst("^fb", "")) ? cursor : null;
            }

            @Override
            public String getType(Uri uri) { return null; }

            @Override
            public Uri insert(Uri uri, ContentValues values) { return null; }

            @Override
            public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
        });
    }

    public static MatrixCursor metaReferrerRow(String referrer, long actualTimestamp, int isCt)
    {
        // Column names and row values must line up by position; AttributionTest builds a
        // two-column cursor itself to cover a missing is_ct.
        MatrixCursor cursor = new MatrixCursor(new String[] { "install_referrer", "actual_timestamp", "is_ct" });
        cursor.addRow(new Object[] { referrer, actualTimestamp, isCt });
        return cursor;
    }

    /**
     * Idles the main looper until the condition holds, while a background thread works, for ten
     * seconds at most.
     */
    public static void idleUntil(BooleanSupplier condition)
    {
        // The deadline is wall-clock time. If the condition never holds, the loop simply ends and
        // the caller carries on without any failure.
        final long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline)
        {
            // Idling runs callbacks the background work has posted to the main looper; yield gives
            // that thread a chance to progress between polls.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    /**
     * The device's player: plays the clip for the given time, advancing the position with the clock.
     */
    public static void play(VideoView videoView, int milliseconds)
    {
        // Works in steps of 100 ms, so 2000 gives 20 steps. A length that is not a multiple of
        // 100, such as 150, still takes 2 steps and plays 200 ms.
        for (int played = 0; played < milliseconds; played += 100)
        {
            // The position is moved by hand and capped at the duration set in startVideoAd, so a
            // 30000 ms clip never reads past 30000.
            videoView.seekTo(Math.min(videoView.getDuration(), videoView.getCurrentPosition() + 100));
            // Advancing the looper clock by the same 100 ms lets main-looper tasks delayed by up
            // to that much run in step with the position.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    public static ActivityController<VideoAdsActivity> startVideoAd(String options, int durationMs)
    {
        // The clip, options and click URL go into the extras that VideoAdsActivity.onCreate reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoAdsActivity.class)
                .putExtra(VideoAdsActivity.EXTRA_VIDEO_URI, "https://ads.example/clip.mp4")
                .putExtra(VideoAdsActivity.EXTRA_OPTIONS, options)
                .putExtra(VideoAdsActivity.EXTRA_CLICK_URL, "https://ads.example/landing");
        ActivityController<VideoAdsActivity> controller = Robolectric.buildActivity(VideoAdsActivity.class, intent).setup();
        VideoView videoView = findVideoView(controller.get());
        // Setting the duration on the shadow makes getDuration return it, and play() caps its
        // seeks at this value.
        shadowOf(videoView).setDuration(durationMs);
        // Firing the prepared listener by hand runs VideoAdsActivity's handler, which starts the
        // overlay timers; that handler ignores its player argument, so null is enough.
        shadowOf(videoView).getOnPreparedListener().onPrepared(null);
        return controller;
    }

    public static VideoView findVideoView(Activity activity)
    {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Relies on VideoAdsActivity's layout: the content view's first child is its FrameLayout,
        // whose first child is the VideoView. Any other order breaks this cast.
        return (VideoView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static void print(String job, Object result)
    {
        System.out.println("[example] " + job + ": " + result);
    }

    @Test
    public void run() throws Exception
    {
        // The host: Unity's activity, the Play Store and Meta apps, an advertising id, the billing
        // catalogue and the consent stores as a consent SDK writes them.
        Activity activity = startUnityActivity();
        // The install-begin value is 60 seconds after the click value.
        installPlayStore("utm_source=example&utm_medium=banner", 1767225600L, 1767225660L);
        // The fb-prefixed id goes into meta-data, and the provider answers for 1234567890.
        installMetaReferrer(FACEBOOK_PROVIDER, "fb1234567890", metaReferrerRow("utm_campaign=meta", 1767225700L, 1));
        Settings.Secure.putString(activity.getContentResolver(), "advertising_id", "38400000-8cf0-11bd-b23e-10b96e40000d");
        // coins_100 is added as an in-app product and vip_monthly as a subscription, matching the
        // two id arrays given to billing.initialize.
        BillingStore.addProduct(new ProductDetails("coins_100", BillingClient.ProductType.INAPP, "100 coins", "A bag of coins", "$0.99"));
        BillingStore.addProduct(new ProductDetails("vip_monthly", BillingClient.ProductType.SUBS, "VIP", "Monthly VIP pass", "$4.99"));
        // The keys follow the IAB TCF convention for default shared preferences. commit writes
        // synchronously, so the values are stored before Inspector reads them.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putInt("IABTCF_CmpSdkID", 300).putInt("IABTCF_CmpSdkVersion", 2).putInt("IABTCF_PolicyVersion", 4)
                .putInt("IABTCF_gdprApplies", 1).putString("IABTCF_TCString", "CPzHq4APzHq4AAHABBENAUEAAAAAAAAAAAAAAAAAAAAA")
                .putString("IABTCF_PurposeConsents", "1111111111").putString("IABTCF_PublisherCC", "DE")
                .putString("IABTCF_VendorConsents", "0101").putString("IABTCF_UserConsentRecordId", "record-42")
                .putString("IABTCF_AddtlConsent", "2~1.35.41~dv.9.21").commit();
        activity.getSharedPreferences("__GOOGLE_FUNDING_CHOICE_SDK_INTERNAL__", 0).edit()
                .putInt("consent_status", 3).putString("privacy_options_requirement_status", "REQUIRED").commit();

        // Device information and attribution
        print("getDataPath", DeviceInfo.getDataPath());
        print("getPlatformIdentifiers", DeviceInfo.getPlatformIdentifiers());
        // Set from the callback, which may run on another thread, and polled by idleUntil, hence
        // an AtomicBoolean.
        AtomicBoolean idsDone = new AtomicBoolean();
        DeviceInfo.getAsyncIdentifiers((advertisingId, trackingEnabled, userAgent, appSetId) -> {
            print("getAsyncIdentifiers", advertisingId + ", tracking " + trackingEnabled + ", " + userAgent + ", app set id " + appSetId);
            idsDone.set(true);
        });
        idleUntil(idsDone::get);
        print("areRemoteNotificationsEnabled", DeviceInfo.areRemoteNotificationsEnabled());
        print("shouldQueryInstallReferrer", DeviceInfo.shouldQueryInstallReferrer());
        DeviceInfo.getInstallReferrer(data -> print("getInstallReferrer", data));
        // The referrer answer comes through the service connection on the main looper; idling
        // delivers it before hasQueriedReferrer is printed.
        shadowOf(Looper.getMainLooper()).idle();
        print("hasQueriedReferrer", Attribution.hasQueriedReferrer());
        print("getMetaInstallReferrer", DeviceInfo.getMetaInstallReferrer());
        // Quoted so that an empty second answer still shows in the output.
        print("getMetaInstallReferrer again", "\"" + DeviceInfo.getMetaInstallReferrer() + "\"");
        Attribution.checkLicense((result, data, signature) -> print("checkLicense", "result " + result));

        // Billing, as Unity's proxy of GooglePlayBillingListener receives it
        GooglePlayBillingProvider billing = new GooglePlayBillingProvider(new GooglePlayBillingListener()
        {
            public void onInitialized(String productsJson) { print("billing onInitialized", productsJson); }
            public void onInitializeError(String message) { print("billing onInitializeError", message); }
            public void onPurchase(String purchaseJson) { print("billing onPurchase", purchaseJson); }
            public void onPurchaseFailed(String productId, String status) { print("billing onPurchaseFailed", productId + " " + status); }
            public void onRestoreSuccess() { print("billing onRestoreSuccess", ""); }
            public void onRestoreError() { print("billing onRestoreError", ""); }
        });
        // Each billing call is followed by an idle so that step's listener callbacks print before
        // the next call.
        billing.initialize(new String[] { "coins_100" }, new String[] { "vip_monthly" });
        shadowOf(Looper.getMainLooper()).idle();
        billing.startPurchase("coins_100", "player-1", false);
        shadowOf(Looper.getMainLooper()).idle();
        billing.restorePurchases();
        shadowOf(Looper.getMainLooper()).idle();
        billing.dispose();

        // Consent
        print("getVersionData", Inspector.getVersionData());
        print("gdprApplies", Inspector.gdprApplies());
        print("getTcfString", Inspector.getTcfString());
        print("getRecordUid", Inspector.getRecordUid());
        print("getPurposesData", Inspector.getPurposesData());
        print("getPublisherData", Inspector.getPublisherData());
        print("getVendorsData", Inspector.getVendorsData());
        print("getAdditionalConsentsString", Inspector.getAdditionalConsentsString());
        print("getAdditionalConsentsData", Inspector.getAdditionalConsentsData());
        // Export, clear and import round-trip the stored consent; the quoted read in between shows
        // what clearData left behind.
        String backup = Inspector.exportBackup();
        print("exportBackup", backup);
        Inspector.clearData();
        print("clearData, then getTcfString", "\"" + Inspector.getTcfString() + "\"");
        Inspector.importBackup(backup);
        print("importBackup, then getTcfString", Inspector.getTcfString());

        // A video ad: closable after 5 s of a 30 s clip
        VideoAdsActivity adActivity = startVideoAd("{\"userClosable\": true, \"minViewTimeSeconds\": 5}", 30000).get();
        VideoView videoView = findVideoView(adActivity);
        // After 2000 ms, below the five-second minimum, the overlay's skip_timer label is found by
        // its view tag and printed.
        play(videoView, 2000);
        print("video ad after 2 s", "skip label " + ((TextView) adActivity.getWindow().getDecorView().findViewWithTag("skip_timer")).getText());
        // 3000 ms more brings both position and clock to 5000 ms, which reaches
        // minViewTimeSeconds.
        play(videoView, 3000);
        View skip = adActivity.getWindow().getDecorView().findViewWithTag("skip_btn");
        print("video ad after 5 s", "skip button " + (skip.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        // The activity gives the overlay finish() as its skip action, so isFinishing shows whether
        // the click got through.
        skip.performClick();
        print("video ad skip", "finished " + adActivity.isFinishing());

        // Measurement: an e and an f task through c to a started session
        WebView adView = new WebView(activity);
        // The session holds adView only weakly; the local variable keeps the view reachable for
        // the rest of the method.
        a_2 session = new a_2(adView);
        // start() adds the session to the shared registry of started sessions.
        session.start();
        // A one-slot array lets the anonymous class below store data in a variable the method can
        // still read.
        JSONObject[] held = { null };
        b.b_2 source = new b.b_2()
        {
            public JSONObject a() { return held[0]; }
            public void a(JSONObject data) { held[0] = data; }
        };
        // The id set holds only this session's random UUID.
        HashSet<String> ids = new HashSet<>(Collections.singleton(session.getAdSessionId()));
        c queue = new c();
        queue.b(new e(source, ids, new JSONObject("{\"viewState\": \"visible\"}"), 1000L));
        // Waits until some script has been evaluated in adView; the session's publisher evaluates
        // scripts only while the view is still reachable.
        idleUntil(() -> shadowOf(adView).getLastEvaluatedJavascript() != null);
        print("measurement e", shadowOf(adView).getLastEvaluatedJavascript());
        queue.b(new f(source, ids, new JSONObject("{\"viewState\": \"hidden\"}"), 2000L));
        // The text hidden appears only in the JSON handed to f, so this waits for that task's
        // state to reach the view and for source to have received data.
        idleUntil(() -> held[0] != null && shadowOf(adView).getLastEvaluatedJavascript().contains("hidden"));
        print("measurement f", shadowOf(adView).getLastEvaluatedJavascript());
    }
}
