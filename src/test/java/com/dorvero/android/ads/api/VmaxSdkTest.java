/*
 * Drives the SDK's singleton entry points and VmaxAdView under Robolectric against a local ad
 * server, covering the advertising id, the UID, the EEA check with consent, stored location and
 * Bluetooth data, release and log level, and the daily data job. Each test reads its outcome from
 * one of three places: the shared preferences the SDK writes, the broadcasts it sends with action
 * "com.jio.ads", or the requests the server records. Listener results land in one shared list, so
 * assertions on order assume the callbacks arrive in call order. setUp gives every test SIM
 * operator 40486, which then shows up in stored UID keys, in the script path and as mccmnc.
 */
package com.dorvero.android.ads.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Parcel;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebView;

import com.dorvero.adserver.AdServerStub;
import com.dorvero.android.ads.TestSupport;
import com.dorvero.android.ads.common.RegionCheckListener;
import com.dorvero.android.ads.common.VmaxDataListener;
import com.dorvero.android.ads.common.VmaxJobService;
import com.dorvero.android.ads.common.vast.cache.VastCache;
import com.dorvero.android.ads.exception.VmaxError;
import com.dorvero.android.ads.util.Constants;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

/**
 * The SDK settings and device data jobs (issue 9) through VmaxSdk and VmaxAdView as an app calls
 * them, against the ad-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VmaxSdkTest {

    private AdServerStub server;
    private Application app;
    private Activity activity;
    /**
     * A copy-on-write list lets the test thread read its size while listener callbacks append to
     * it, whatever thread they run on.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Every test uses this operator, so the expected keys such as uid_40486 and paths such as
        // /j/ap/sit/40486.js end in 40486.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("40486");
    }

    @After
    public void tearDown() throws Exception {
        // Each test starts its own server in setUp, so each one is stopped here even when a test
        // fails.
        TestSupport.stopServer(server);
    }

    /**
     * A success is recorded as the raw data and a failure as "failure " plus the code, so tests
     * can compare plain strings such as "failure 3002".
     */
    private VmaxDataListener dataListener() {
        return new VmaxDataListener() {
            @Override
            public void onSuccess(String data) {
                results.add(data);
            }

            @Override
            public void onFailure(VmaxError error) {
                results.add("failure " + error.getErrorCode());
            }
        };
    }

    private void checkRegion() {
        // A result is recorded as "in EEA true" or "in EEA false", and an error as "failure" with
        // its integer code.
        VmaxSdk.getInstance().isUserInEEA(app, new RegionCheckListener() {
            @Override
            public void onSuccess(boolean isInRegion) {
                results.add("in EEA " + isInRegion);
            }

            @Override
            public void onFailure(int errorCode) {
                results.add("failure " + errorCode);
            }
        });
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * The JSON of the last data broadcast to the apps that carry the SDK.
     */
    private JSONObject lastDataBroadcast() throws Exception {
        // The scan runs from the newest broadcast backwards, so earlier broadcasts in the same
        // test are skipped. If no broadcast carries the action, the test fails.
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        for (int i = intents.size() - 1; i >= 0; i--) {
            if ("com.jio.ads".equals(intents.get(i).getAction())) {
                return new JSONObject(intents.get(i).getStringExtra("data"));
            }
        }
        throw new AssertionError("no data broadcast in " + intents);
    }

    @Test
    public void advertisingIdIsGeneratedThenFoundInStorage() throws Exception {
        // With the Play services client disabled, the SDK must produce the id itself. The test
        // expects it to be 36 characters long and published in the static fields and in the user
        // keys of the broadcast.
        VmaxSdk.getInstance().disableGooglePlayService(true);
        VmaxSdk.getInstance().getAdvertisingId(app, dataListener());
        assertTrue(TestSupport.await(() -> results.size() == 1));
        String id = results.get(0);
        assertEquals(36, id.length());
        assertEquals(id, VmaxAdView.mAdvertisingId);
        assertTrue(VmaxAdView.isAdvIdAvailable);
        assertEquals(id, lastDataBroadcast().getJSONObject("user").getJSONObject("body").getJSONObject("userKeys").get("advid"));

        // next start, Play services' client enabled but not in the app: the stored id
        TestSupport.resetSdk();
        // Play services is not disabled after the reset, yet the same id comes back, so it must be
        // read from storage. results is not cleared by resetSdk, so this answer is the second
        // entry.
        VmaxSdk.getInstance().getAdvertisingId(app, dataListener());
        assertTrue(TestSupport.await(() -> results.size() == 2));
        assertEquals(id, results.get(1));
        assertEquals(id, VmaxAdView.mAdvertisingId);
    }

    @Test
    public void uidSetByTheAppOrFoundByTheSubscriberPage() throws Exception {
        VmaxSdk sdk = VmaxSdk.getInstance();
        // A UID set by the app is stored under a key holding only the operator (uid_40486). The
        // wait allows for the write to land after setUID returns.
        sdk.setUID(app, "app-uid");
        assertEquals("app-uid", sdk.getUID(app));
        assertTrue(TestSupport.await(() -> "app-uid".equals(prefs("SubscriberId_Pref").getString("uid_40486", null))));

        // no UID yet: the advertising id, then the subscriber page with the environment's operator script
        TestSupport.resetSdk();
        sdk = VmaxSdk.getInstance();
        sdk.disableGooglePlayService(true);
        // The SIT environment puts "sit" into the script path the server sees.
        sdk.setEnvironment(AddOns.Environment.SIT);
        sdk.getUID(app, dataListener());
        assertTrue(TestSupport.await(() -> server.requests("/j/ap/sit/40486.js").size() == 1));
        String advid = VmaxAdView.mAdvertisingId;
        // The web view is a private field, read by reflection so the test can inspect its page and
        // bridge.
        Field webViewField = VmaxSdk.class.getDeclaredField("webView");
        webViewField.setAccessible(true);
        WebView webView = (WebView) webViewField.get(sdk);
        assertTrue(TestSupport.await(() -> shadowOf(webView).getLastLoadedUrl() != null));
        // The page was loaded from a local file, so its text is read from the URL's path.
        String page = new String(Files.readAllBytes(Paths.get(Uri.parse(shadowOf(webView).getLastLoadedUrl()).getPath())));
        assertTrue(page, page.contains("\"ifa\":\"" + advid + "\"") && page.contains("var platform =\"Android\""));

        // the page's script answers through the bridge
        VmaxSdk.SubscriberIdBridge bridge = (VmaxSdk.SubscriberIdBridge) shadowOf(webView).getJavascriptInterface("telcoSubscriberId");
        // The id is set before the mapping state, and only one result is recorded after both, so
        // the listener fires once with "page-uid".
        bridge.setSubscriberid("page-uid");
        bridge.setMappingState(true);
        assertEquals(List.of("page-uid"), results);
        assertEquals("page-uid", sdk.getUID(app));
        SharedPreferences uids = prefs("SubscriberId_Pref");
        // A UID found by the page is keyed by advertising id and operator, uid_<advid>_40486,
        // unlike the app-set uid_40486 above. Its extract time and mapping flag use the same
        // suffix.
        assertEquals("page-uid", uids.getString("uid_" + advid + "_40486", null));
        assertTrue(uids.getLong("uidTime_" + advid + "_40486", 0) > 0);
        assertTrue(uids.getBoolean("uidMapping_" + advid + "_40486", false));
        JSONObject userKeys = lastDataBroadcast().getJSONObject("user").getJSONObject("body").getJSONObject("userKeys");
        assertEquals("page-uid", userKeys.get("uid"));
        assertEquals("40486", userKeys.get("mccmnc"));
        assertEquals(advid, userKeys.get("advid"));

        // With the DISABLE environment, the call reports error 3002 even though a UID is known
        // now.
        sdk.setEnvironment(AddOns.Environment.DISABLE);
        sdk.calculateSubscriberId(app, dataListener());
        assertEquals("failure 3002", results.get(1));
    }

    @Test
    public void subscriberPageThatNeverAnswersLetsALaterCallTryAgain() throws Exception {
        VmaxSdk sdk = VmaxSdk.getInstance();
        sdk.disableGooglePlayService(true);
        sdk.setEnvironment(AddOns.Environment.SIT);
        sdk.getUID(app, dataListener());
        assertTrue(TestSupport.await(() -> server.requests("/j/ap/sit/40486.js").size() == 1));
        // Time is advanced 61 seconds with no bridge answer. The later call then fetches the
        // script a second time, so the unanswered lookup does not block a new one.
        TestSupport.play(61000);
        sdk.calculateSubscriberId(app, dataListener());
        assertTrue(TestSupport.await(() -> server.requests("/j/ap/sit/40486.js").size() == 2));
    }

    @Test
    public void subscriberIdAlreadyKnownIsGivenOnEachCall() {
        // The static field is preset, so both calls answer from it without the server.
        VmaxAdView.subscriber_Id = "uid-1";
        VmaxSdk.getInstance().calculateSubscriberId(app, dataListener());
        VmaxSdk.getInstance().calculateSubscriberId(app, dataListener());
        assertEquals(List.of("uid-1", "uid-1"), results);
    }

    @Test
    public void eeaCheckByOperatorAndConsentSentWithTheRequest() throws Exception {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Only the network operator changes between the two checks. The SDK reports 26201 as in
        // the EEA and 40486 as not.
        shadowOf(telephony).setNetworkOperator("26201");
        checkRegion();
        shadowOf(telephony).setNetworkOperator("40486");
        checkRegion();
        assertEquals(List.of("in EEA true", "in EEA false"), results);

        try {
            // Consent true with the second argument false must reach the ad request as gdpr=1 and
            // consent=0. The finally block resets the static consent so that it does not carry
            // into other tests.
            VmaxSdk.getInstance().setUserConsent(true, false);
            VmaxAdView.mAdvertisingId = "adv-1";
            new VmaxAdView(activity, "banner", 0).cacheAd();
            assertTrue(server.requests().toString(), TestSupport.await(() -> !server.requests("/getad.php").isEmpty()));
        } finally {
            VmaxSdk.getInstance().setUserConsent(false, false);
        }
        assertEquals("1", server.requests("/getad.php").get(0).params.get("gdpr"));
        assertEquals("0", server.requests("/getad.php").get(0).params.get("consent"));
    }

    @Test
    public void eeaCheckWithoutOperatorFails() {
        // setUp sets only the SIM operator, not the network operator, so the check fails with
        // 2002.
        checkRegion();
        assertEquals(List.of("failure 2002"), results);
    }

    @Test
    public void viewStoresLocationAndBondedBluetoothDevices() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH);
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(headset).setName("Headset");
        // The headset's class is built from a parcel that holds the class integer, then attached
        // to the shadow device.
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET);
        parcel.setDataPosition(0);
        shadowOf(headset).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Set.of(headset));
        VmaxSdk.getInstance().disableGooglePlayService(true);
        VmaxAdView.mAdvertisingId = "adv-1";

        // Constructing the view is enough to store the bonded devices. Nothing is awaited, so the
        // store happens during construction.
        new VmaxAdView(activity, "banner", 0);
        // Each device is stored in the "bt" array with its name under "nm" and its class under
        // "cmn".
        JSONObject device = new JSONObject(prefs("blutoothdatapref").getString("bluetoothDataString", "{}"))
                .getJSONArray("bt").getJSONObject(0);
        assertEquals("Headset", device.get("nm"));
        assertEquals(BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET, device.getInt("cmn"));

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(18.52);
        fix.setLongitude(73.85);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idling the main looper delivers the simulated fix before the preferences are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        JSONObject stored = new JSONObject(prefs("data_pref").getString("ad_body", "{}"))
                .getJSONObject("ad").getJSONObject("body").getJSONObject("location");
        // Latitude is checked in the stored ad body and longitude in the broadcast, so both
        // destinations get the location.
        assertEquals(18.52, stored.getDouble("lat"), 1e-9);
        assertEquals(73.85, lastDataBroadcast().getJSONObject("ad").getJSONObject("body").getJSONObject("location").getDouble("lon"), 1e-9);
    }

    @Test
    public void releaseClearsHoldersAndLogLevelTakesEffect() throws Exception {
        VmaxSdk sdk = VmaxSdk.getInstance();
        VmaxAdView.mAdvertisingId = "adv-1";
        VmaxAdView view = new VmaxAdView(activity, "banner", 0);
        // Each holder and the media cache is filled first, so the nulls below show that release
        // cleared them.
        AdViewSession.getInstance().init(view, null, new DestroyableWebView(activity), null);
        NativeViewHolder.getInstance().init(view, null, null);
        VastCache.getInstance().setCache(new HashMap<>());
        VmaxAdView.subscriber_Id = "uid-1";

        sdk.release();
        assertNull(AdViewSession.getInstance().getAdView());
        assertNull(NativeViewHolder.getInstance().getAdView());
        assertNull(VastCache.getInstance().getCache());
        assertNull(VmaxAdView.mAdvertisingId);
        assertNull(VmaxAdView.subscriber_Id);

        // Release runs once at DEBUG and once at NONE. Exactly one debug line is expected, so the
        // NONE level must suppress it.
        ShadowLog.clear();
        sdk.setLogLevel(VmaxSdk.LogLevel.DEBUG);
        sdk.release();
        sdk.setLogLevel(VmaxSdk.LogLevel.NONE);
        sdk.release();
        assertEquals(1, ShadowLog.getLogsForTag("vmax").stream()
                .filter(item -> item.type == Log.DEBUG && item.msg.equals("Releasing Vmax resources")).count());
    }

    @Test
    public void dailyDataHitIsScheduledAndRunByTheJobService() throws Exception {
        VmaxAdView.mAdvertisingId = "adv-1";
        // Building a view schedules one periodic job on VmaxJobService with a 24-hour interval
        // (86,400,000 ms).
        new VmaxAdView(activity, "banner", 0);
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(1, scheduler.getAllPendingJobs().size());
        assertEquals(VmaxJobService.class.getName(), scheduler.getAllPendingJobs().get(0).getService().getClassName());
        assertEquals(24 * 60 * 60 * 1000L, scheduler.getAllPendingJobs().get(0).getIntervalMillis());

        VmaxJobService service = Robolectric.setupService(VmaxJobService.class);
        // true means the job keeps running asynchronously. The test then waits for the service to
        // finish it and for the data script request, whose path has no environment segment.
        assertTrue(service.onStartJob(null));
        assertTrue(TestSupport.await(() -> shadowOf(service).getIsJobFinished()));
        assertTrue(TestSupport.await(() -> server.requests("/j/ap/40486.js").size() == 1));
        // The last hit time is stored as a string of milliseconds. It must be within a minute of
        // now.
        long hit = Long.parseLong(prefs("data_pref").getString("lastDataHitTime", "0"));
        assertTrue(System.currentTimeMillis() - hit < 60000);

        // within the day, a new view schedules nothing
        scheduler.cancelAll();
        new VmaxAdView(activity, "banner", 0);
        assertFalse(scheduler.getAllPendingJobs().size() > 0);
    }
}
