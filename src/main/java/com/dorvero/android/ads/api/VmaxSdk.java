/*
 * Keeps SDK-wide state in one lazily created instance: user targeting fields, consumed backup ads
 * and campaigns, a start-after counter, and device signals such as location, paired Bluetooth
 * devices and the advertising id. For the subscriber id, handleSubscriberId builds preference keys
 * from the advertising id and an IMSI hash or SIM operator, answers from cache, or posts
 * loadSubscriberPage to the main thread. There a WebView gets SubscriberIdBridge as
 * "telcoSubscriberId", and SubscriberJsLoader downloads an operator script, wraps it in a local
 * HTML page and loads it; the page calls back into the bridge. The uidProcessing flag blocks
 * overlapping lookups, and release tears state down.
 */
package com.dorvero.android.ads.api;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.MutableContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.dorvero.android.ads.common.MediaCacheManager;
import com.dorvero.android.ads.common.RegionCheckListener;
import com.dorvero.android.ads.common.VmaxAlarmService;
import com.dorvero.android.ads.common.VmaxDataListener;
import com.dorvero.android.ads.common.VmaxJobService;
import com.dorvero.android.ads.common.vast.cache.VastCache;
import com.dorvero.android.ads.exception.AdErrorLog;
import com.dorvero.android.ads.exception.VmaxAdError;
import com.dorvero.android.ads.exception.VmaxError;
import com.dorvero.android.ads.network.NetworkRequest;
import com.dorvero.android.ads.reporting.ErrorReporter;
import com.dorvero.android.ads.util.AdContent;
import com.dorvero.android.ads.util.Constants;
import com.dorvero.android.ads.util.HtmlBuilder;
import com.dorvero.android.ads.util.ResourceManager;
import com.dorvero.android.ads.util.UrlUtils;
import com.dorvero.android.ads.util.UserAgentProvider;
import com.dorvero.android.ads.util.Utility;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PUBLIC API Class: holds user information that is used in targeting ads.
 */
public class VmaxSdk extends AddOns implements Constants.AdDataManager {

    /**
     * The one shared instance, made on the first getInstance call; every method works on its
     * fields, so flags such as uidProcessing and the subscriber WebView are shared by all callers
     * in the process.
     */
    private static VmaxSdk instance;

    /**
     * Identifies level of Debug log to be shown.
     */
    public enum LogLevel {
        NONE, DEBUG
    }

    /**
     * Login id of the user
     */
    private String logLoginId = null;

    /**
     * Application context used by the SDK
     */
    private Context applicationContext;

    /**
     * Log Levels
     */
    private VmaxSdk.LogLevel logLevel = VmaxSdk.LogLevel.NONE;

    /**
     * Default value of the start after counter.
     */
    private int startAfterCount = 0;

    /**
     * Variable to handle start after counter.
     */
    private boolean startAllowed = true;

    /**
     * Variable for handling UID datahit in SP
     */
    private String lastDataHitTimeKey = "lastDataHitTime";

    /**
     * Constant for setting uid datahit interval.
     */
    private long dataHitIntervalMillis = 24 * 60 * 60 * 1000;

    /**
     * Constant value for uid job ID.
     */
    private int jobId = 111;

    /**
     * WebView for subscriberId
     */
    private WebView webView;

    /**
     * Constant to check caches are archived.
     */
    private boolean cacheArchived = false;

    /**
     * Timer to remove subscriber javascript after certain time.
     */
    private CountDownTimer subscriberTimer;

    /**
     * Whether Chromium dependency is present
     */
    private boolean chromiumPresent;

    /**
     * Whether uid mapping is done for the current keys
     */
    private boolean mappingDone = false;

    /**
     * Set true by handleSubscriberId before a lookup and cleared by the bridge callbacks, the
     * time-out in startSubscriberTimer, a missing SIM operator or a download failure in
     * SubscriberJsLoader, and the cache-only exits; while it is true, new requests get a 3002
     * failure instead of a second WebView.
     */
    private boolean uidProcessing = false;

    /**
     * Timeout value for subscriberId timeout
     */
    private int timeoutMillis = 60 * 1000;

    /**
     * Caching timeout for UID
     */
    private long expiryMillis = 30 * 24 * 60 * 60 * 1000L;

    /**
     * Multi-ad payload kept between setMultiAdData and getMultiAdData; release sets it back to
     * null.
     */
    private String multiAdData = null;

    /**
     * Url of the generated subscriber page loaded in the WebView
     */
    private volatile String subscriberPageUrl = null;

    /**
     * Bluetooth broadcast reciever
     */
    private BroadcastReceiver bluetoothReceiver;

    /**
     * Written by setMultiAdActive and read by isMultiAdActive; release resets it to false.
     */
    private boolean multiAdActive = false;

    /**
     * Flag to check whether bluetooth reciever is registered or not.
     */
    private boolean bluetoothRegistered = false;

    /**
     * setCustomData stores the caller's map by reference, so release, which calls clear() on it
     * before dropping it, also empties the map object the caller still holds.
     */
    public Map<String, String> globalCustomData;

    /**
     * AppName of APP
     */
    private String appName;

    /**
     * PackageName of Application
     */
    private String packageName;

    /**
     * Gender of User
     */
    private Gender userGender;

    /**
     * State of user
     */
    private String userState = null;

    /**
     * Age of user;
     */
    private int userAge;

    /**
     * Email Id of the User
     */
    private String userEmail = "";

    /**
     * Pincode of User
     */
    private int userPincode;

    /**
     * City of the user
     */
    private String userCity = "";

    /**
     * Backup ads consumed
     */
    private HashSet<String> consumedBackupAds;

    /**
     * Backup campaigns consumed
     */
    private HashSet<String> consumedBackupCampaigns;

    /**
     * Location listener for GPS.
     */
    private LocationListener locationListener;

    /**
     * LocationManager for location based targeting.
     */
    private LocationManager locationManager;

    /**
     * Time at which the subscriber id was last extracted.
     */
    Long extractTime;
    /**
     * Location Listener for FUSED LOCATION Client.
     */
    OnSuccessListener fusedLocationListener;
    /**
     * FUSED LOCATION Client.
     */
    FusedLocationProviderClient fusedLocationClient = null;
    /**
     * Application AdAuth Key
     */
    private String adAuthKey;

    /**
     * Private so the only way to get an instance is getInstance.
     */
    private VmaxSdk() {

    }

    /**
     * Method to fetch column value from external content provider.
     */
    private String queryColumn(Context context, String uriString,
            String columnName) {
        // Walks every row the provider returns and keeps the column value of the last row, so rows
        // "a" then "b" give "b"; a null cursor or no rows gives null. A column name the cursor
        // lacks makes the read fail, which is why each caller wraps this call in its own
        // try/catch.
        Uri uri = Uri.parse(uriString);
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        String uid = null;
        if (cursor != null) {
            // On an empty cursor moveToFirst fails and isAfterLast reports true, so the loop body
            // never runs and uid stays null.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                uid = cursor.getString(cursor.getColumnIndex(columnName));
                cursor.moveToNext();
            }
            cursor.close();
        }
        return uid;
    }

    /**
     * Method to update adbody after receiving the new location
     */
    private void saveBetterLocation(Context context, Location location, Location oldLocation, SharedPreferences preferences, JSONObject dataObject) {
        // The new fix is saved only when Utility.isBetterLocation prefers it over the stored one;
        // a null new location short-circuits to false without calling that helper, and a null
        // context skips everything.
        if (context != null && (location != null ? Utility.isBetterLocation(location, oldLocation) : false)) {

            // Two shapes reach "ad_body": with a stored document, only its ad.body.location is
            // replaced and all other fields are kept; without one, a fresh
            // {"ad":{"body":{"location":{...}}}} is written.
            SharedPreferences.Editor editor = preferences.edit();
            try {
                JSONObject jsonObject = new JSONObject();
                JSONObject body = new JSONObject();
                final JSONObject locationObject = new JSONObject();
                // The names lat, lon, accu, provider and gts are read back by both location
                // listeners in startLocationUpdates to rebuild the previous Location, so renaming
                // any of them here breaks the comparison there.
                locationObject.put("lat", location.getLatitude());
                locationObject.put("lon", location.getLongitude());
                locationObject.put("accu", location.getAccuracy());
                locationObject.put("provider", location.getProvider());
                locationObject.put("gts", location.getTime());
                body.put("location", locationObject);
                if (dataObject != null) {
                    // getJSONObject throws when "ad" or "body" is missing from the stored
                    // document; the empty catch below then skips both the save and the broadcast.
                    JSONObject ad = dataObject.getJSONObject("ad");
                    if (ad.getJSONObject("body").has("location")) {
                        ad.getJSONObject("body").remove("location");
                    }
                    ad.getJSONObject("body").put("location", locationObject);
                    editor.putString("ad_body", dataObject.toString());
                } else {
                    JSONObject ad = new JSONObject();
                    ad.put("body", body);
                    jsonObject.put("ad", ad);
                    editor.putString("ad_body", jsonObject.toString());
                }
                // apply writes in the background, so the broadcast below goes out whether or not
                // the preference file has been written yet.
                editor.apply();
                // The broadcast always carries only the new location wrapped as
                // {"ad":{"body":{"location":{...}}}}, never the merged stored document, even when
                // one existed.
                JSONObject jsonObject2 = new JSONObject();
                JSONObject ad = new JSONObject();
                ad.put("body", body);
                jsonObject2.put("ad", ad);
                Utility.sendDataBroadCast(context, new JSONObject(jsonObject2.toString()).toString());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Answers from the "vmax_GDPR.json" asset: the first three digits of the network operator code
     * are looked up as a key, so operator "40410" checks key "404". With no operator it falls to
     * checkRegionByIp. Any exception, including a null asset text failing to parse or an operator
     * shorter than three characters, gives onFailure(2001). In the operator case the listener is
     * called on the calling thread.
     */
    private void checkRegion(final Context context, final RegionCheckListener listener) {
        try {
            final SharedPreferences preferences = context.getSharedPreferences("data_pref", Context.MODE_PRIVATE);
            final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String carrierName = manager.getNetworkOperator();
            String mccMncCode = null;
            // An empty or null operator string leaves mccMncCode null, which selects the IP path
            // below rather than a negative answer.
            if (!TextUtils.isEmpty(carrierName)) {
                mccMncCode = carrierName.substring(0, 3);
            }
            JSONObject object = new JSONObject(loadJSONFromAsset(context));
            if (mccMncCode != null) {
                if (object.has(mccMncCode)) {
                    listener.onSuccess(true);
                } else {
                    listener.onSuccess(false);
                }
            } else {
                checkRegionByIp(context, listener, preferences);
            }

        } catch (Exception e) {
            listener.onFailure(2001);
        }
    }

    /**
     * Sends the device IP in an x-forwarded-for header and treats the response text as a key into
     * the same asset JSON, giving true, false, or 2001 on a parse or network error.
     */
    private void checkRegionByIp(final Context context, final RegionCheckListener listener, SharedPreferences preferences) {
        Map<String, String> headers = new HashMap<>();
        String ipAddress = "";
        ipAddress = Utility.getIPAddress();
        headers.put("x-forwarded-for", ipAddress);
        // No region url is set, so the lookup reports a failure
        String url = "";
        if (!TextUtils.isEmpty(url)) {
            (new NetworkRequest()).new RequestTask(1, url, null, new NetworkRequest.SuccessListener() {
                @Override
                public void onSuccess(Object response, Map responseHeaders) {
                    try {
                        JSONObject object = new JSONObject(loadJSONFromAsset(context));
                        String mccMncCode = response.toString();
                        // The response text is used as the key as it stands, with no trimming, so
                        // a trailing newline would make the lookup miss and report false.
                        if (mccMncCode != null) {
                            if (object.has(mccMncCode)) {
                                listener.onSuccess(true);
                            } else {
                                listener.onSuccess(false);
                            }
                        }
                    } catch (Exception e) {
                        listener.onFailure(2001);
                    }

                }
            }, new NetworkRequest.ErrorListener() {

                @Override
                public void onError(Object object) {
                    listener.onFailure(2001);
                }
            }, headers, 0, context).execute(new String[]{});
        } else {
            listener.onFailure(2002);
        }
    }

    /**
     * Packs title, code and description into an AdErrorLog stamped with the current time and class
     * name "VmaxSdk", then hands it to the shared ErrorReporter; any failure in building or
     * reporting is swallowed so reporting never breaks the caller's flow.
     */
    private void reportError(Context context, String title, String code, String description, String methodName) {
        try {
            VmaxAdError error = new VmaxAdError();
            error.setErrorTitle(title);
            error.setErrorCode(code);
            error.setErrorDescription(description);
            AdErrorLog log = new AdErrorLog();
            log.setError(error);
            log.setClassName("VmaxSdk");
            log.setMethodName(methodName);
            log.setTime(Utility.getCurrentDateTime());
            ErrorReporter.getInstance().report(context, log);
        } catch (Exception e) {
        }
    }

    /**
     * Public API for getting instance of this class
     */
    public static synchronized VmaxSdk getInstance() {

        // synchronized so two threads calling at once cannot each create an instance; after the
        // first call every caller gets the same object.
        if (instance == null)
            instance = new VmaxSdk();
        return instance;

    }

    /**
     * Public API for getting version of this SDK
     */
    public static String getSDKVersion() {
        // Fixed version string; SubscriberJsLoader also sends it to the operator script as "vr".
        return "A-AN-3.16.19";
    }

    /**
     * PUBLIC API : To create SHA1 of the given text
     */
    public static String getSHA1(String textToConvert) {
        return Utility.convertToSHA1(textToConvert);
    }

    /**
     * PUBLIC API : To create SHA2 of the given text
     */
    public static String getSHA2(String textToConvert) {
        // Same SHA-2 helper that handleSubscriberId uses to hash the IMSI into its preference
        // keys.
        return Utility.convertToSHA2(textToConvert);
    }

    /**
     * Sets up a repeating background run every dataHitIntervalMillis, which is 24 * 60 * 60 * 1000
     * = 86,400,000 ms, i.e. 24 hours: a JobScheduler job on Lollipop and later, an AlarmManager
     * alarm before it. Any failure, such as a missing service, is swallowed.
     */
    private void scheduleUidJob(Context context) {
        // Start a same job every 24 hrs in OS above L
        boolean isJobAlreadyScheduled = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                // Scanning the pending jobs for jobId keeps repeated calls from scheduling again,
                // since scheduling the same id would replace the job and restart its period.
                for (JobInfo jobInfo : scheduler.getAllPendingJobs()) {
                    if (jobInfo.getId() == jobId) {
                        isJobAlreadyScheduled = true;
                        break;
                    }
                }
                if (!isJobAlreadyScheduled) {
                    JobInfo job = new JobInfo.Builder(jobId, new ComponentName(context, VmaxJobService.class))
                            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(dataHitIntervalMillis).build();
                    scheduler.schedule(job);
                }
            }
            // Start an alarm every 24 hrs in OS below L
            else {
                Intent intent = new Intent(context, VmaxAlarmService.class);
                // FLAG_CANCEL_CURRENT with request code 1 replaces any earlier PendingIntent of
                // the same kind, so calling this again leaves one alarm instead of stacking them.
                PendingIntent pending = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // RTC_WAKEUP with a trigger time of now fires the first run at once and then every
                // 86,400,000 ms, waking the device if it sleeps.
                alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), dataHitIntervalMillis, pending);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Getting SharedPreferances for Data
     */
    private SharedPreferences getDataPrefs(Context context) {
        // On API 11 and later MODE_MULTI_PROCESS makes the preferences reload from disk, so a
        // lastDataHitTime written from another process is seen here.
        int mode = Context.MODE_PRIVATE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mode = Context.MODE_MULTI_PROCESS;
        }
        return context.getSharedPreferences("data_pref", mode);
    }

    private void startSubscriberTimer() {
        // Counts down timeoutMillis, 60,000 ms, with a tick every 10,000 ms that does nothing, so
        // only onFinish matters. Each call replaces the field, and onReceivedError and
        // setSubscriberid cancel whichever timer the field holds at that moment.
        subscriberTimer = new CountDownTimer(timeoutMillis, 10 * 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // A page that never answered ends the lookup, so a later call can try again.
                uidProcessing = false;
                if (webView != null) {
                    // Removing the interface stops a late page from calling the bridge after the
                    // time-out; the WebView itself stays alive until setMappingState or release
                    // destroys it.
                    webView.removeJavascriptInterface("telcoSubscriberId");
                }

            }
        };
        subscriberTimer.start();
    }

    /**
     * Saves the paired device list to "blutoothdatapref" when nothing is stored yet, or when a
     * paired device's name is not found in the stored JSON text. A null adapter on a device
     * without Bluetooth throws and lands in the empty catch.
     */
    private void collectBluetoothDevices() {
        try {
            Set<BluetoothDevice> pairedDevices = null;
            // Get the local Bluetooth adapter
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter.isEnabled()) {
                pairedDevices = mBluetoothAdapter.getBondedDevices();
            }
            SharedPreferences preferences = applicationContext.getSharedPreferences("blutoothdatapref", Context.MODE_PRIVATE);
            // With Bluetooth off pairedDevices stays null, and with no pairings it is empty; both
            // leave any stored list as it is.
            if (pairedDevices != null && pairedDevices.size() > 0) {
                if (preferences.contains("bluetoothDataString")) {
                    String existingOldBData = preferences.getString("bluetoothDataString", null);
                    if (existingOldBData != null) {
                        Iterator<BluetoothDevice> iterator = pairedDevices.iterator();
                        // The name test is a substring search over the stored JSON text, so a
                        // device named "Car" counts as stored when "Car Audio" is there. Each
                        // unmatched name triggers a full rewrite, so two new devices rewrite the
                        // same list twice.
                        for (int i = 0; i < pairedDevices.size(); i++) {
                            BluetoothDevice paired = iterator.next();
                            if (paired != null && paired.getName() != null) {
                                if (!TextUtils.isEmpty(paired.getName())) {
                                    if (!existingOldBData.contains(paired.getName())) {
                                        fetchBlutoothDevices(pairedDevices, preferences);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    fetchBlutoothDevices(pairedDevices, preferences);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Listens on the application context for ACTION_BOND_STATE_CHANGED; only a change to
     * BOND_BONDED rewrites the full bonded list, so other bond states, such as a removal, leave
     * the stored list as it was until the next rewrite.
     */
    private void registerBluetoothReceiver() {
        try {
            // Create a BroadcastReceiver for bond state changes
            bluetoothReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                    if (state == BluetoothDevice.BOND_BONDED) {
                        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                        SharedPreferences preferences = context.getSharedPreferences("blutoothdatapref", Context.MODE_PRIVATE);
                        fetchBlutoothDevices(pairedDevices, preferences);
                    }
                }
            };
            // Register the BroadcastReceiver
            Utility.showErrorLog("vmax", "Registering bluetooth receiver");
            // applicationContext must already be set by setApplicationContext; when it is null the
            // call throws, the catch swallows it, and bluetoothRegistered stays false so
            // registerBluetoothIfPermitted can try again later.
            applicationContext.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
            // Set only after registration succeeds; release unregisters through the
            // bluetoothReceiver field.
            bluetoothRegistered = true;
        } catch (Exception e) {
        }
    }

    /**
     * Must run on the main thread, which loadSubscriberPage ensures by posting here. It builds the
     * WebView from the SDK's stored application context, not the context argument, so the view
     * keeps no caller activity alive, and it replaces whatever the webView field held before.
     */
    void createSubscriberWebView(final Context context) {
        webView = new WebView(getInstance().getApplicationContext());
        WebSettings webSettings = webView.getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowUniversalAccessFromFileURLs(true);
        }
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient() {
            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A page load error stops the time-out countdown for the current lookup.
                if (subscriberTimer != null) {
                    subscriberTimer.cancel();
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Local requests that isBlockedLocalUrl rejects get an empty text/plain response
                // instead of the file or provider content.
                if (isBlockedLocalUrl(url)) {
                    return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
                }
                // All other requests, including http and https, take the WebView's normal
                // handling.
                return super.shouldInterceptRequest(view, url);
            }
        });
        // JavaScript must be on for the downloaded operator script to run and to reach the
        // telcoSubscriberId bridge.
        webSettings.setJavaScriptEnabled(true);
    }

    private boolean isBlockedLocalUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (!"file".equalsIgnoreCase(scheme) && !"content".equalsIgnoreCase(scheme)) {
            return false;
        }
        // Reads the volatile field once so both checks below use the same value even if
        // onPostExecute updates it meanwhile.
        String pageUrl = subscriberPageUrl;
        if ("file".equalsIgnoreCase(scheme) && pageUrl != null) {
            String pagePath = Uri.parse(pageUrl).getPath();
            return pagePath == null || !pagePath.equals(uri.getPath());
        }
        return true;
    }

    /**
     * Gives the listener the subscriber id, or a 3002 failure when there is none.
     */
    private void answerSubscriberId(VmaxDataListener listener) {
        // A null listener makes this a no-op; otherwise a non-empty VmaxAdView.subscriber_Id goes
        // to onSuccess and null or "" goes to onFailure.
        if (listener != null) {
            if (VmaxAdView.subscriber_Id != null && !TextUtils.isEmpty(VmaxAdView.subscriber_Id)) {
                listener.onSuccess(VmaxAdView.subscriber_Id);
            } else {
                VmaxError error = VmaxError.getErrorList().get("3002");
                error.setErrorDescription("UID fetching failed");
                listener.onFailure(error);
            }
        }
    }

    /**
     * synchronized on the instance, so the uidProcessing test and set below cannot interleave with
     * another caller of this method. Requests are refused while a lookup runs, when the service is
     * disabled, or under limit ad tracking; an id already in memory is answered at once. Otherwise
     * keys are built and the branch depends on UI mode, the inherited uid field and the network
     * state.
     */
    synchronized void handleSubscriberId(final Context context, final VmaxDataListener listener) {
        try {
            // The processing check comes before the disabled check, so a caller arriving during a
            // lookup always hears "already processing".
            if (uidProcessing) {
                if (listener != null) {
                    VmaxError error = VmaxError.getErrorList().get("3002");
                    error.setErrorDescription("UID service is already processing");
                    listener.onFailure(error);
                }
                return;
            }
            if (uidServiceDisabled) {
                if (listener != null) {
                    VmaxError error = VmaxError.getErrorList().get("3002");
                    error.setErrorDescription("UID service is disabled");
                    listener.onFailure(error);
                }
                return;
            }
            Utility.showDebugLog("vmax_uid", "handleTelcoSubscriberId()");
            // Both the stored limit flag and the in-memory flag must be true to refuse; this
            // branch leaves uidProcessing untouched.
            if (VmaxAdView.getIsLimitAdTrackingEnabledFlag(context) && VmaxAdView.isLimitAdTrackingEnabled) {
                if (listener != null) {
                    VmaxError error = VmaxError.getErrorList().get("3002");
                    error.setErrorDescription("Cannot process UID service");
                    listener.onFailure(error);
                }
            } else {
                // Set before any lookup; the cache-only exits below clear it directly, while a
                // page load leaves it set until the bridge, the time-out or the loader clears it.
                uidProcessing = true;
                // Only an empty in-memory id starts a lookup; a non-empty one goes straight to the
                // listener in the else branch below.
                if (TextUtils.isEmpty(VmaxAdView.subscriber_Id)) {
                    String uidKey = null;
                    String uidTimeKey = null;
                    String mappingKey = null;
                    // Sim operator keys, kept in sync when the IMSI hash keys are used
                    String uidKeyAlt = null;
                    String uidTimeKeyAlt = null;
                    String mappingKeyAlt = null;
                    // Set once the subscriber page is loaded to fetch the uid
                    boolean fetchStarted = false;
                    SharedPreferences preferences = context.getSharedPreferences("SubscriberId_Pref", Context.MODE_PRIVATE);
                    String imsiHash = null;
                    if (Utility.isPermitted(context, Manifest.permission.READ_PHONE_STATE)) {
                        // Without READ_PHONE_STATE the hash stays null and every key below falls
                        // back to the SIM operator.
                        imsiHash = Utility.convertToSHA2(Utility.getIMSI(context));
                    }
                    // Append mccmnc as key if IMSI id is null
                    String mccmnc = Utility.getSimOperator(context);
                    if (mccmnc == null) {
                        // The literal "mccmnc" keeps the key format when no SIM operator is known,
                        // giving "uid_mccmnc" or "uid_<advid>_mccmnc".
                        mccmnc = "mccmnc";
                    }
                    String connectionType = Utility.getNetworkState(context);
                    // The phone path runs only outside television mode and while the inherited uid
                    // field is empty; otherwise the else branch below uses that field or, on
                    // television, the content providers.
                    if (Utility.getCurrentModeType(context) != Configuration.UI_MODE_TYPE_TELEVISION && (uid == null || TextUtils.isEmpty(uid))) {
                        // The network state text is parsed as an int; a non-numeric value throws
                        // and the outer catch swallows it. The value 1 only reads the cache and
                        // never loads the page; any other value may fetch.
                        if (Integer.parseInt(connectionType) == 1) {

                            // Only read the stored uid
                            if (imsiHash != null && !TextUtils.isEmpty(imsiHash)) {
                                if (VmaxAdView.mAdvertisingId != null && !TextUtils.isEmpty(VmaxAdView.mAdvertisingId)) {
                                    // Keys combine the advertising id with the IMSI hash when both
                                    // exist: advid "A" and hash "H" give "uid_A_H" and
                                    // "uidMapping_A_H"; with no advid they are "uid_H" and
                                    // "uidMapping_H".
                                    uidKey = "uid_" + VmaxAdView.mAdvertisingId + "_" + imsiHash;
                                } else {
                                    uidKey = "uid_" + imsiHash;
                                }
                                VmaxAdView.subscriber_Id = preferences.getString(uidKey, null);
                                if (VmaxAdView.mAdvertisingId != null && !TextUtils.isEmpty(VmaxAdView.mAdvertisingId)) {
                                    mappingKey = "uidMapping_" + VmaxAdView.mAdvertisingId + "_" + imsiHash;
                                } else {
                                    mappingKey = "uidMapping_" + imsiHash;
                                }
                                mappingDone = preferences.getBoolean(mappingKey, false);
                            }
                            // Fall back to the sim operator keys
                            if (imsiHash == null || TextUtils.isEmpty(imsiHash) || (VmaxAdView.subscriber_Id == null)) {
                                if (mccmnc != null && !TextUtils.isEmpty(mccmnc)) {
                                    if (VmaxAdView.mAdvertisingId != null && !TextUtils.isEmpty(VmaxAdView.mAdvertisingId)) {
                                        uidKey = "uid_" + VmaxAdView.mAdvertisingId + "_" + mccmnc;
                                    } else {
                                        uidKey = "uid_" + mccmnc;
                                    }
                                    VmaxAdView.subscriber_Id = preferences.getString(uidKey, null);
                                    if (VmaxAdView.mAdvertisingId != null && !TextUtils.isEmpty(VmaxAdView.mAdvertisingId)) {
                                        mappingKey = "uidMapping_" + VmaxAdView.mAdvertisingId + "_" + mccmnc;
                                    } else {
                                        mappingKey = "uidMapping_" + mccmnc;
                                    }
                                    mappingDone = preferences.getBoolean(mappingKey, false);
                                }
                            }
                            // Fetch any available uid from store
                            if (VmaxAdView.subscriber_Id == null || TextUtils.isEmpty(VmaxAdView.subscriber_Id)) {
                                // Last resort: the first stored key starting with "uid_" in
                                // whatever order getAll's map gives, so with several cached ids
                                // which one is used is not fixed. Keys such as "uidTime_x" and
                                // "uidMapping_x" do not start with "uid_" and are never picked.
                                Map<String, ?> map = preferences.getAll();
                                for (Map.Entry<String, ?> entry : map.entrySet()) {
                                    if (entry.getKey().startsWith("uid_")) {
                                        VmaxAdView.subscriber_Id = entry.getValue().toString();
                                        break;
                                    }
                                }
                            }
                        } else {
                            // Set when an IMSI hash exists; the age check below is then skipped,
                            // so a stored id is reused whatever its age and only a missing id
                            // triggers a fetch.
                            boolean ignoreDatahit = false;
                            // Read the stored uid and fetch it again when missing or expired
                            if (imsiHash != null && !TextUtils.isEmpty(imsiHash)) {
                                if (VmaxAdView.mAdvertisingId != null && !TextUtils.isEmpty(VmaxAdView.mAdvertisingId)) {
                                    uidKey = "uid_" + VmaxAdView.mAdvertisingId + "_" + imsiHash;
                                } else {
                                    uidKey = "uid_" + imsiHash;
                                }
                                if (VmaxAdView.mAdvertisingId != null && !TextUtils.isEmpty(VmaxAdView.mAdvertisingId)) {
                                    uidTimeKey = "uidTime_" + VmaxAdView.mAdvertisingId + "_" + imsiHash;
                                } else {
                                    uidTimeKey = "uidTime_" + imsiHash;
                                }
                                VmaxAdView.subscriber_Id = preferences.getString(uidKey, null);
                                if (VmaxAdView.mAdvertisingId != null && !TextUtils.isEmpty(VmaxAdView.mAdvertisingId)) {
                                    mappingKey = "uidMapping_" + VmaxAdView.mAdvertisingId + "_" + imsiHash;
                                } else {
                                    mappingKey = "uidMapping_" + imsiHash;
                                }
                                mappingDone = preferences.getBoolean(mappingKey, false);
                                // Keep old keys intact also if imsiHash is not null
                                if (VmaxAdView.mAdvertisingId != null && !TextUtils.isEmpty(VmaxAdView.mAdvertisingId)) {
                                    uidKeyAlt = "uid_" + VmaxAdView.mAdvertisingId + "_" + mccmnc;
                                } else {
                                    uidKeyAlt = "uid_" + mccmnc;
                                }
                                if (VmaxAdView.mAdvertisingId != null && !TextUtils.isEmpty(VmaxAdView.mAdvertisingId)) {
                                    uidTimeKeyAlt = "uidTime_" + VmaxAdView.mAdvertisingId + "_" + mccmnc;
                                } else {
                                    uidTimeKeyAlt = "uidTime_" + mccmnc;
                                }
                                if (VmaxAdView.mAdvertisingId != null && !TextUtils.isEmpty(VmaxAdView.mAdvertisingId)) {
                                    mappingKeyAlt = "uidMapping_" + VmaxAdView.mAdvertisingId + "_" + mccmnc;
                                } else {
                                    mappingKeyAlt = "uidMapping_" + mccmnc;
                                }
                                ignoreDatahit = true;
                            } else {
                                if (VmaxAdView.mAdvertisingId != null && !TextUtils.isEmpty(VmaxAdView.mAdvertisingId)) {
                                    uidKey = "uid_" + VmaxAdView.mAdvertisingId + "_" + mccmnc;
                                } else {
                                    uidKey = "uid_" + mccmnc;
                                }
                                if (VmaxAdView.mAdvertisingId != null && !TextUtils.isEmpty(VmaxAdView.mAdvertisingId)) {
                                    uidTimeKey = "uidTime_" + VmaxAdView.mAdvertisingId + "_" + mccmnc;
                                } else {
                                    uidTimeKey = "uidTime_" + mccmnc;
                                }
                                VmaxAdView.subscriber_Id = preferences.getString(uidKey, null);
                                if (VmaxAdView.mAdvertisingId != null && !TextUtils.isEmpty(VmaxAdView.mAdvertisingId)) {
                                    mappingKey = "uidMapping_" + VmaxAdView.mAdvertisingId + "_" + mccmnc;
                                } else {
                                    mappingKey = "uidMapping_" + mccmnc;
                                }
                                mappingDone = preferences.getBoolean(mappingKey, false);
                            }
                            // A stored id is checked for age only without a hash; with no id, or
                            // with a hash and no id, the else branch loads the page.
                            if ((VmaxAdView.subscriber_Id != null) && !ignoreDatahit) {
                                Long old = preferences.getLong(uidTimeKey, 0);
                                // Example: a uid stored at 1,000,000 ms is fetched again once now
                                // reaches 1,000,000 + 2,592,000,000 = 2,593,000,000 ms (30 days
                                // later). A missing time reads as 0, so an id with no time is
                                // always treated as expired. The L in expiryMillis keeps
                                // 2,592,000,000 from overflowing int, whose limit is
                                // 2,147,483,647.
                                if (Long.valueOf(System.currentTimeMillis()) >= (old + expiryMillis)) {
                                    // Clearing the id first means the page script gets no "uid"
                                    // variable and the listener hears back only through
                                    // setSubscriberid.
                                    VmaxAdView.subscriber_Id = null;
                                    loadSubscriberPage(context, uidKey, uidTimeKey, uidKeyAlt, uidTimeKeyAlt, preferences, mappingKey, mappingKeyAlt, listener);
                                    fetchStarted = true;
                                }
                            } else {
                                if (VmaxAdView.subscriber_Id == null) {
                                    loadSubscriberPage(context, uidKey, uidTimeKey, uidKeyAlt, uidTimeKeyAlt, preferences, mappingKey, mappingKeyAlt, listener);
                                    fetchStarted = true;
                                }
                            }
                        }
                    } else {
                        // Television mode swaps the operator part for "STB", so keys become
                        // "uid_STB" or "uid_<advid>_STB".
                        if (Utility.getCurrentModeType(context) == Configuration.UI_MODE_TYPE_TELEVISION) {
                            mccmnc = "STB";
                        }
                        if (VmaxAdView.mAdvertisingId != null && !TextUtils.isEmpty(VmaxAdView.mAdvertisingId)) {
                            uidKey = "uid_" + VmaxAdView.mAdvertisingId + "_" + mccmnc;
                        } else {
                            uidKey = "uid_" + mccmnc;
                        }
                        if (VmaxAdView.mAdvertisingId != null && !TextUtils.isEmpty(VmaxAdView.mAdvertisingId)) {
                            uidTimeKey = "uidTime_" + VmaxAdView.mAdvertisingId + "_" + mccmnc;
                        } else {
                            uidTimeKey = "uidTime_" + mccmnc;
                        }
                        // Fetch uid from the STB content providers
                        if (Utility.getCurrentModeType(context) == Configuration.UI_MODE_TYPE_TELEVISION && context != null) {
                            try {
                                // A cached id under uidKey wins; only when it is absent are the
                                // two content-provider URIs queried, the newer one for column
                                // "subid", then the older one for column "name".
                                String storedUid = preferences.getString(uidKey, null);
                                Utility.showDebugLog("vmax", "Stored UID : " + storedUid);
                                if (storedUid == null || TextUtils.isEmpty(storedUid)) {
                                    Utility.showDebugLog("vmax", "Attempting to fetch UID from service/store");
                                    // Fetch with new URI
                                    Utility.showDebugLog("vmax", "Attempting to fetch with new URI");
                                    try {
                                        storedUid = queryColumn(context, JIO_STORE_NEW_URI, "subid");
                                    } catch (Exception e) {
                                        Utility.showDebugLog("vmax", "Not found");
                                        storedUid = null;
                                    }
                                    if (storedUid != null && !TextUtils.isEmpty(storedUid)) {
                                        // Found UID from Service
                                    } else {
                                        // If not, attempt to fetch using old URI
                                        Utility.showDebugLog("vmax", "Attempting to fetch with old URI");
                                        try {
                                            storedUid = queryColumn(context, JIO_STORE_OLD_URI, "name");
                                        } catch (Exception e) {
                                            Utility.showDebugLog("vmax", "Not found");
                                        }
                                    }
                                    if (storedUid != null && !TextUtils.isEmpty(storedUid)) {
                                        // Found UID from Service
                                        Utility.showErrorLog("vmax", "Fetched JIO UID = " + storedUid);
                                        // Writing the inherited uid field means later calls skip
                                        // the phone path, since that path requires the field to be
                                        // empty.
                                        uid = storedUid;
                                    } else {
                                        // Did not find UID
                                        reportError(context, "EXCEPTION_UID_NOT_FOUND", "4002",
                                                "UID not found from JIO service/store", "handleTelcoSubscriberId");
                                        Utility.showErrorLog("vmax", "UID not found from JIO service/store");
                                    }
                                } else {
                                    uid = storedUid;
                                }
                            } catch (Exception e) {
                                Utility.showErrorLog("vmax", "Error in fetching JIO Store UID");
                            }
                        }
                        if (uid != null && !TextUtils.isEmpty(uid)) {
                            VmaxAdView.subscriber_Id = uid;
                            if (VmaxAdView.mAdvertisingId != null && !TextUtils.isEmpty(VmaxAdView.mAdvertisingId)) {
                                mappingKey = "uidMapping_" + VmaxAdView.mAdvertisingId + "_" + mccmnc;
                            } else {
                                mappingKey = "uidMapping_" + mccmnc;
                            }
                            // No WebView here: the bridge is driven from Java to store the id and
                            // mark the mapping done. Its Alt keys are null, so only the main keys
                            // are written, and setMappingState(true) also broadcasts the user keys
                            // and posts destruction of any existing subscriber WebView.
                            SubscriberIdBridge bridge = new SubscriberIdBridge(getInstance().getApplicationContext(), uidKey, uidTimeKey,
                                    null, null, preferences, mappingKey, null, listener);
                            bridge.setSubscriberid(uid);
                            bridge.setMappingState(true);
                        } else {
                            // Fetch from store
                            VmaxAdView.subscriber_Id = preferences.getString(uidKey, null);
                            uidProcessing = false;
                            answerSubscriberId(listener);
                        }
                    }
                    // No fetch was started, so the listener is answered now from whatever is
                    // cached; television mode is excluded because the branch above has already
                    // answered.
                    if (!fetchStarted) {
                        if (Utility.getCurrentModeType(context) != Configuration.UI_MODE_TYPE_TELEVISION) {
                            answerSubscriberId(listener);
                            if (VmaxAdView.subscriber_Id == null || TextUtils.isEmpty(VmaxAdView.subscriber_Id)) {
                                uidProcessing = false;
                                return;
                            }
                            // Check new mapping done flag
                            boolean newMapping = preferences.getBoolean("newKeysMappingDone", false);
                            if (mappingDone && newMapping) {
                                uidProcessing = false;
                                return;
                            }
                            // The listener has its id already; the page only does the mapping
                            loadSubscriberPage(context, uidKey, uidTimeKey, uidKeyAlt, uidTimeKeyAlt, preferences, mappingKey, mappingKeyAlt, null);
                        }
                    }
                } else {
                    uidProcessing = false;
                    answerSubscriberId(listener);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The Runnable registers the bridge before SubscriberJsLoader starts, and a WebView exposes an
     * added interface to the page only from its next load, so the interface must exist before
     * onPostExecute calls loadUrl.
     */
    @SuppressLint("JavascriptInterface")
    void loadSubscriberPage(final Context context, String uidKey, String uidTimeKey, String uidKeyAlt, String uidTimeKeyAlt, SharedPreferences preferences, String mappingKey, String mappingKeyAlt,
                            final VmaxDataListener dataListener) {
        // The WebView is made and used on the main thread; the UID lookups run in the background
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                createSubscriberWebView(context);
                // Each load gets a fresh bridge carrying this call's keys and listener, so the
                // page's callbacks write under exactly the keys chosen by handleSubscriberId.
                webView.addJavascriptInterface(new SubscriberIdBridge(context.getApplicationContext(), uidKey, uidTimeKey, uidKeyAlt, uidTimeKeyAlt, preferences, mappingKey, mappingKeyAlt, dataListener), "telcoSubscriberId");
                // The AsyncTask is started from the main thread; its download runs in the
                // background and onPostExecute comes back on the main thread to load the page.
                new SubscriberJsLoader(context, webView, dataListener).execute();
            }
        });
    }

    void setMultiAdData(String multiAdData) {
        this.multiAdData = multiAdData;
    }

    void setMultiAdActive(boolean multiAdActive) {
        this.multiAdActive = multiAdActive;
    }

    boolean isStartAllowed() {
        return startAllowed;
    }

    /**
     * Runs once per process: the flag is set before any deletion, so a second call does nothing
     * even if the first threw midway. It removes the Audio, Video and Image folders under the
     * files directory and empties two cache preference files; a null application context throws
     * into the catch with the flag already set.
     */
    public void archiveOlderCache() {
        // Removing older file structure
        try {
            if (!cacheArchived) {
                cacheArchived = true;
                Utility.showDebugLog("vmax", "Archiving older cache directory");
                String path = getApplicationContext().getFilesDir().getAbsolutePath();
                File file = new File(path + File.separator + "Audio");
                Utility.removeDirectory(file);// removing Audio folder
                file = new File(path + File.separator + "Video");
                Utility.removeDirectory(file);// removing Video folder
                file = new File(path + File.separator + "Image");
                Utility.removeDirectory(file);// removing Image folder

                SharedPreferences prefs = getApplicationContext().getSharedPreferences("VastCaching_Pref", Context.MODE_PRIVATE);
                prefs.edit().clear().commit();
                prefs = getApplicationContext().getSharedPreferences("NativeAsset_pref", Context.MODE_PRIVATE);
                prefs.edit().clear().commit();

            }
        } catch (Exception e) {
        }
    }

    String getMultiAdData() {
        return multiAdData;
    }

    /**
     * Sets startAllowed from the stored counter without changing it: a value of 1 or more blocks,
     * 0 or less allows, and a missing key leaves the flag as it was. A read failure allows
     * starting.
     */
    void loadStartAfterCount(final Context context) {
        try {
            SharedPreferences startAfterPref = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                startAfterPref = context.getSharedPreferences("vmax_startAfterCount", Context.MODE_MULTI_PROCESS);
            } else {
                startAfterPref = context.getSharedPreferences("vmax_startAfterCount", Context.MODE_PRIVATE);
            }
            // Fetching Vmaxcapping counter for Start After
            if (startAfterPref.contains("startAfterCount_start")) {
                int store = startAfterPref.getInt("startAfterCount_start", startAfterCount);
                if (store >= 1) {
                    startAllowed = false;
                } else {
                    startAllowed = true;
                }
            }
        } catch (Exception e) {
            startAllowed = true;
        }
    }

    /**
     * With Google Play services allowed, the id comes through reflection, so the identifier
     * library is not needed at compile time; any failure, including calling from the main thread
     * where that lookup throws, falls back to the stored id. Otherwise an explicit id, an existing
     * one, or a generated one is used. The listener is answered at the end either way.
     */
    void calculateAdvId(final Context context, final VmaxDataListener dataListener) {
        String errorMessage = "Error fetching ADVID";
        if (!getInstance().googlePlayServiceDisabled) {
            try {
                VmaxAdView.isAdvIdFetching = true;
                Class<?> advertisingIdClient = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                Method getInfo = advertisingIdClient.getMethod("getAdvertisingIdInfo", Context.class);
                Object adInfo = getInfo.invoke(null, context);
                Method isLimitEnabled = adInfo.getClass().getMethod("isLimitAdTrackingEnabled");
                // The limit-ad-tracking answer decides everything after it: when limited, the id
                // is cleared and only the tracking keys are broadcast.
                VmaxAdView.isLimitAdTrackingEnabled = (Boolean) isLimitEnabled.invoke(adInfo);
                if (!VmaxAdView.isLimitAdTrackingEnabled) {
                    Method getId = adInfo.getClass().getMethod("getId");
                    String advId = (String) getId.invoke(adInfo);
                    VmaxAdView.mAdvertisingId = advId;
                    // Broadcasting advid and uid
                    Utility.broadcastAndStoreAdTrackingKeys(context, VmaxAdView.subscriber_Id,
                            VmaxAdView.isLimitAdTrackingEnabled);
                    if (advId != null) {
                        VmaxAdView.isAdvIdAvailable = true;
                        VmaxAdView.isAdvIdFetching = false;
                        if (VmaxAdView.mAdvertisingId != null) {
                            Utility.showDebugLog("vmax", "Device Advertisement Id: " + VmaxAdView.mAdvertisingId);
                        }
                    } else {
                        reportError(context, "EXCEPTION_ADVID_NOT_FOUND", "4003",
                                "Error in fetching advid from GPS", "calculateAdvId");
                        VmaxAdView.mAdvertisingId = null;
                        VmaxAdView.isAdvIdAvailable = false;
                        VmaxAdView.isAdvIdFetching = false;
                        // A null id from the lookup falls back to the last id saved in storage,
                        // but isAdvIdAvailable stays false.
                        VmaxAdView.mAdvertisingId = Utility.getAdvidFromStorage(context);
                        errorMessage = "Unknow Error fetching ADVID";
                    }
                } else {
                    VmaxAdView.mAdvertisingId = null;
                    VmaxAdView.isAdvIdAvailable = false;
                    VmaxAdView.isAdvIdFetching = false;
                    Utility.broadcastAndStoreAdTrackingKeys(context, VmaxAdView.subscriber_Id,
                            VmaxAdView.isLimitAdTrackingEnabled);
                    errorMessage = "Limit ad tracking is enabled in device";
                }
            } catch (Exception e) {
                Utility.showDebugLog("vmax", "AdvertisingIdClient dependency not found");
                VmaxAdView.isAdvIdAvailable = false;
                VmaxAdView.isAdvIdFetching = false;
                VmaxAdView.mAdvertisingId = Utility.getAdvidFromStorage(context);
            }
        } else {
            Utility.showDebugLog("vmax", "GooglePlayService is disabled");
            // Order on this path: an advertisingId set on the instance wins, then any id already
            // in memory is kept, and only when both are empty is one computed.
            if (getInstance().advertisingId != null && !TextUtils.isEmpty(getInstance().advertisingId)) {
                VmaxAdView.mAdvertisingId = getInstance().advertisingId;
            } else if (VmaxAdView.mAdvertisingId == null || TextUtils.isEmpty(VmaxAdView.mAdvertisingId)) {
                // Television devices on Android O and later get a stable id from content providers
                // or preferences in "store_advid_pref"; all other devices get a generated id.
                if (Utility.getCurrentModeType(context) == Configuration.UI_MODE_TYPE_TELEVISION
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // O and above
                    Utility.showDebugLog("vmax", "Computing ADVID for STB. For Oreo and above");
                    SharedPreferences preferences = context.getSharedPreferences("store_advid_pref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    // Get advid from store if available, else fetch from the content providers
                    try {
                        boolean getAdvidFromStore = preferences.getBoolean("isFetchedFromStore", false);
                        String storedAdvid = preferences.getString("storeAdvid", null);
                        Utility.showDebugLog("vmax", "isFetchedFromStore : " + getAdvidFromStore);
                        // "isFetchedFromStore" true means the stored id came from a provider and
                        // is reused without asking again; false means the stored id was generated,
                        // so the providers are asked again and a found id replaces it.
                        if (getAdvidFromStore) {
                            // If stored advid present, return it. Else create a random UUID, store it and return it
                            if (storedAdvid != null && !TextUtils.isEmpty(storedAdvid)) {
                                Utility.showDebugLog("vmax", "stored ADVID : " + storedAdvid);
                                VmaxAdView.mAdvertisingId = storedAdvid;
                            } else {
                                Utility.showDebugLog("vmax", "Generating Unique ADVID : ");
                                storedAdvid = Utility.generateUniqueID(context);
                                VmaxAdView.mAdvertisingId = storedAdvid;
                                // The flag is written as false so the next resolution still asks
                                // the providers for an id.
                                editor.putBoolean("isFetchedFromStore", false);
                                editor.putString("storeAdvid", storedAdvid);
                                editor.commit();
                            }
                        } else {
                            Utility.showDebugLog("vmax", "Attempting to fetch ADVID from JIO service/store : ");
                            // Fetch with new URI
                            Utility.showDebugLog("vmax", "Attempting to fetch with new URI");
                            String advId = null;
                            try {
                                advId = queryColumn(context, JIO_STORE_NEW_URI, "advid");
                            } catch (Exception e) {
                                Utility.showDebugLog("vmax", "Not found");
                                e.printStackTrace();
                            }
                            if (advId != null && !TextUtils.isEmpty(advId)) {
                                // Found Advid from Service
                            } else {
                                // If not, attempt to fetch using old URI
                                Utility.showDebugLog("vmax", "Attempting to fetch with old URI");
                                try {
                                    advId = queryColumn(context, JIO_STORE_OLD_URI, "advId");
                                } catch (Exception e) {
                                    Utility.showDebugLog("vmax", "Not found");
                                }
                            }
                            Utility.showDebugLog("vmax", "ADVID fetched from JIO service/store : " + advId);
                            if (advId != null && !TextUtils.isEmpty(advId)) {
                                // Found Advid from Service
                                editor.putString("storeAdvid", advId);
                                editor.putBoolean("isFetchedFromStore", true);
                                editor.commit();
                                VmaxAdView.mAdvertisingId = advId;
                            } else {
                                // Did not find ADVID
                                try {
                                    reportError(context, "EXCEPTION_ADVID_NOT_FOUND", "4003",
                                            "ADVID not found from JIO service/store", "handleTelcoSubscriberId");
                                } catch (Exception e) {

                                }
                                // On a provider miss the earlier stored id is kept rather than
                                // generating a new one, so the id stays the same across launches.
                                if (storedAdvid != null && !TextUtils.isEmpty(storedAdvid)) {
                                    Utility.showDebugLog("vmax", "Failed to fetch from store. Hence using ADVID stored in SP : ");
                                    VmaxAdView.mAdvertisingId = storedAdvid;
                                } else {
                                    Utility.showDebugLog("vmax", "Failed to fetch from store. Computing ADVID : ");
                                    storedAdvid = Utility.generateUniqueID(context);
                                    VmaxAdView.mAdvertisingId = storedAdvid;
                                    editor.putBoolean("isFetchedFromStore", false);
                                    editor.putString("storeAdvid", storedAdvid);
                                    editor.commit();
                                }
                            }
                        }
                    } catch (Exception e) {
                        Utility.showDebugLog("vmax", "Exception while computing ADVID");
                        String storedAdvid = Utility.generateUniqueID(context);
                        VmaxAdView.mAdvertisingId = storedAdvid;
                        editor.putBoolean("isFetchedFromStore", false);
                        editor.putString("storeAdvid", storedAdvid);
                        editor.commit();
                    }
                } else {
                    VmaxAdView.mAdvertisingId = Utility.generateUniqueID(context);
                }
                // Caching on the instance makes the next call take the explicit-id branch above
                // and reuse this id instead of generating another.
                getInstance().advertisingId = VmaxAdView.mAdvertisingId;
            }
            Utility.showDebugLog("vmax", "ADVID: " + VmaxAdView.mAdvertisingId);
            if (VmaxAdView.mAdvertisingId != null && !TextUtils.isEmpty(VmaxAdView.mAdvertisingId)) {
                VmaxAdView.isAdvIdAvailable = true;
                // Store advid
                Utility.broadcastAndStoreAdTrackingKeys(context, VmaxAdView.subscriber_Id,
                        VmaxAdView.isLimitAdTrackingEnabled);
            }
            VmaxAdView.isAdvIdFetching = false;
        }

        // Answered after either path: a non-empty id gives onSuccess, otherwise 3001 with the last
        // errorMessage, which on this non-Play-services path is always "Error fetching ADVID".
        if (dataListener != null) {
            if (VmaxAdView.mAdvertisingId != null && !TextUtils.isEmpty(VmaxAdView.mAdvertisingId)) {
                dataListener.onSuccess(VmaxAdView.mAdvertisingId);
            } else {
                if (dataListener != null) {
                    VmaxError error = VmaxError.getErrorList().get("3001");
                    error.setErrorDescription(errorMessage);
                    dataListener.onFailure(error);
                }
            }
        }
    }

    /**
     * Does nothing until initBackupSets has made the set; adding an id that is already present
     * leaves the set as it was.
     */
    void addConsumedBackupAd(String adId) {
        if (consumedBackupAds != null) {
            consumedBackupAds.add(adId);
            Utility.showErrorLog("vmax", "Consumed backup ads : " + consumedBackupAds.toString());
        }
    }

    /**
     * Trace with a stored 2: the first call stores 1 and blocks, the second stores 0 and blocks,
     * the third sees 0 and allows. A missing key changes nothing; a null context skips the whole
     * method.
     */
    void decrementStartAfterCount(Context context) {
        if (context != null) {
            try {
                SharedPreferences startAfterPref = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    startAfterPref = context.getSharedPreferences("vmax_startAfterCount", Context.MODE_MULTI_PROCESS);
                } else {
                    startAfterPref = context.getSharedPreferences("vmax_startAfterCount", Context.MODE_PRIVATE);
                }
                // Fetching Vmaxcapping counter for Start After
                if (startAfterPref.contains("startAfterCount_start")) {
                    int store = startAfterPref.getInt("startAfterCount_start", startAfterCount);
                    if (store >= 1) {
                        store--;
                        // commit writes synchronously, so another process reading with
                        // MODE_MULTI_PROCESS sees the new count at once.
                        startAfterPref.edit().putInt("startAfterCount_start", store).commit();
                        startAllowed = false;
                    } else {
                        startAllowed = true;
                    }
                }
            } catch (Exception e) {
                startAllowed = true;
            }
        }
    }

    void addConsumedBackupCampaign(String campaignId) {
        if (consumedBackupCampaigns != null) {
            consumedBackupCampaigns.add(campaignId);
            Utility.showErrorLog("vmax", "Consumed backup campaigns : " + consumedBackupCampaigns.toString());
        }
    }

    boolean isMultiAdActive() {
        return multiAdActive;
    }

    /**
     * PUBLIC API : To calculate user subscriber id.
     */
    public void calculateSubscriberId(final Context context, final VmaxDataListener dataListener) {
        try {
            if (environment == Environment.DISABLE) {
                if (dataListener != null) {
                    VmaxError error = VmaxError.getErrorList().get("3002");
                    error.setErrorDescription("UID service is disabled");
                    dataListener.onFailure(error);
                }
                return;
            }
            handleSubscriberId(context, dataListener);
        } catch (Exception e) {
        }
    }

    /**
     * PUBLIC API : To Clear data cached for the given cache mode
     */
    public void clearCachedMedia(Context context, int cacheMode) {
        // The context is not used; the int is passed on as it stands, such as the values
        // CacheMode.getCacheMode gives.
        MediaCacheManager.clearCache(cacheMode);
    }

    /**
     * PUBLIC API : To Clear data cached, for Video / Image / Audio or All
     *
     * @return whether the cache was deleted
     */
    public boolean clearCachedMedia(Context context, MediaType mediaType) {
        // VIDEO and AUDIO return their own result; ALL clears video and audio but returns only the
        // image result, so true means just the images went. A null context or type logs and
        // returns false.
        boolean isDeleted = false;
        try {
            if (context != null && mediaType != null) {
                if (mediaType == MediaType.VIDEO) {
                    isDeleted = MediaCacheManager.clearVideoCache(context);
                } else if (mediaType == MediaType.AUDIO) {
                    isDeleted = MediaCacheManager.clearAudioCache(context);
                } else if (mediaType == MediaType.IMAGE || mediaType == MediaType.ALL) {
                    if (mediaType == MediaType.ALL) {
                        MediaCacheManager.clearVideoCache(context);
                        MediaCacheManager.clearAudioCache(context);
                    }
                    isDeleted = MediaCacheManager.clearImageCache(context);
                }
            } else {
                Utility.showErrorLog("vmax",
                        "Context or MediaType is null hence ignoring this api to clear cached media");
            }
        } catch (Exception e) {
        }
        return isDeleted;
    }

    /**
     * Needs the BLUETOOTH permission; after a successful registration the flag makes later calls
     * do nothing, so registration and the first device scan happen once. A failed registration
     * still runs the scan, and both are tried again on the next call.
     */
    void registerBluetoothIfPermitted() {
        if (Utility.isPermitted(applicationContext,
                Manifest.permission.BLUETOOTH)) {
            if (!bluetoothRegistered) {
                registerBluetoothReceiver();
                collectBluetoothDevices();
            }
        }
    }

    /**
     * "lastDataHitTime" holds milliseconds as text. Example: last 1,000,000 and now 50,000,000
     * gives 49,000,000, at most 86,400,000, so nothing is scheduled; from now 87,400,001 on, it
     * schedules. A missing key schedules at once. The stored text must be numeric, or Long.valueOf
     * throws to the caller.
     */
    void scheduleDataHitIfDue(final Context context) {
        SharedPreferences preferences = getDataPrefs(context);
        if (preferences.contains(lastDataHitTimeKey)) {
            Long lastDataHit = Long.valueOf(preferences.getString(lastDataHitTimeKey, null));
            if ((System.currentTimeMillis() - lastDataHit) <= dataHitIntervalMillis) {
                return;
            }
        }
        scheduleUidJob(context);
    }

    /**
     * Looks up "UD_IFA_<advid>" first and falls back to "UD_UID_<subscriber id>". The stored text
     * must be a JSON object with a "UserData" member holding a JSON object or its text; that
     * member is parsed and returned as JSON text. A missing entry or any parse failure returns
     * null.
     */
    public String getUserDataJson(Context context) {
        try {
            SharedPreferences pref = context.getSharedPreferences("UserData_Pref", Context.MODE_PRIVATE);
            String storedUserDataString = null;
            if (VmaxAdView.mAdvertisingId != null && !TextUtils.isEmpty(VmaxAdView.mAdvertisingId)) {
                storedUserDataString = pref.getString("UD_IFA_" + VmaxAdView.mAdvertisingId, null);
            }
            if (storedUserDataString == null || TextUtils.isEmpty(storedUserDataString)) {
                if (VmaxAdView.subscriber_Id != null && !TextUtils.isEmpty(VmaxAdView.subscriber_Id)) {
                    storedUserDataString = pref.getString("UD_UID_" + VmaxAdView.subscriber_Id, null);
                }
            }
            if (storedUserDataString != null && !TextUtils.isEmpty(storedUserDataString)) {
                JSONObject object = new JSONObject(storedUserDataString);
                if (object.has("UserData")) {
                    String value = object.optString("UserData");
                    if (value != null && !TextUtils.isEmpty(value)) {
                        JSONObject finalJson = new JSONObject(value.toString());
                        return finalJson.toString();
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Creates each set only when missing, so existing entries survive repeated calls; the add
     * methods ignore ids until this has run.
     */
    void initBackupSets() {
        if (consumedBackupAds == null) {
            consumedBackupAds = new HashSet<String>();
        }
        if (consumedBackupCampaigns == null) {
            consumedBackupCampaigns = new HashSet<String>();
        }
    }

    /**
     * Empties the campaign set in place, so a caller still holding it from
     * getConsumedBackupCampaigns sees it empty.
     */
    void clearBackupCampaigns() {
        if (consumedBackupCampaigns != null) {
            consumedBackupCampaigns.clear();
        }
    }

    /**
     * Needs fine or coarse location permission. The LocationManager listener is made once,
     * capturing the first context. Fused location is used only when Play services are allowed, its
     * class is on the classpath, and the context is an Activity; every other case asks the network
     * provider for updates with no minimum time or distance, so every update is delivered.
     */
    void startLocationUpdates(final Context context) {
        try {
            boolean isPermittedFineLocation = Utility.isPermitted(context, Manifest.permission.ACCESS_FINE_LOCATION);
            boolean isPermittedCoarseLocation = Utility.isPermitted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (context != null && (isPermittedFineLocation || isPermittedCoarseLocation)) {
                Utility.showDebugLog("vmax_location", "Location permission is granted");
                if (locationManager == null) {
                    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    // Define a listener that responds to location updates
                    locationListener = new LocationListener() {
                        public void onLocationChanged(Location location) {
                            Utility.showDebugLog("vmax_location", "onLocationChanged() : ");
                            Utility.showDebugLog("vmax_location", "Accuracy: " + location.getAccuracy() + "Latitude; " + location.getLatitude() + "Longitude: " + location.getLongitude());
                            SharedPreferences preferences = context.getSharedPreferences("data_pref", Context.MODE_PRIVATE);
                            try {
                                JSONObject jsonObject = null;
                                Location old = null;
                                // The stored "ad_body" supplies the previous fix; when "ad" is
                                // missing getJSONObject throws and the catch drops this update,
                                // while a body without "location" leaves old null.
                                if (preferences.contains("ad_body")) {
                                    jsonObject = new JSONObject(preferences.getString("ad_body", null));
                                    JSONObject adObject = jsonObject.getJSONObject("ad");
                                    if (adObject == null) {
                                        return;
                                    }
                                    JSONObject body = null;
                                    if (adObject.has("body")) {
                                        body = adObject.getJSONObject("body");
                                    }
                                    if (body == null) {
                                        return;
                                    }
                                    if (body.has("location")) {
                                        JSONObject oldlocationObject = jsonObject.getJSONObject("ad").getJSONObject("body").getJSONObject("location");
                                        old = new Location(oldlocationObject.optString("provider"));
                                        // optString gives the stored number as text, such as
                                        // "12.5", for Double.valueOf; a missing field gives "" and
                                        // a NumberFormatException, so the update is dropped.
                                        old.setLatitude(Double.valueOf(oldlocationObject.optString("lat")));
                                        old.setLongitude(Double.valueOf(oldlocationObject.optString("lon")));
                                        old.setAccuracy(Float.valueOf(oldlocationObject.optString("accu")));
                                        old.setTime(Long.valueOf(oldlocationObject.optString("gts")));
                                    }
                                }
                                // Called when a new location is found by the network location provider.
                                saveBetterLocation(context, location, old, preferences, jsonObject);
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {
                        }

                        @Override
                        public void onProviderEnabled(String provider) {
                        }

                        @Override
                        public void onProviderDisabled(String provider) {
                        }
                    };
                }
                if (getInstance().googlePlayServiceDisabled == false) {
                    boolean fusedLocationAvalible = false;
                    try {
                        // Check fused location is in the classpath or not
                        Class.forName("com.google.android.gms.location.FusedLocationProviderClient");
                        fusedLocationAvalible = true;
                    } catch (Exception e) {
                        Utility.showDebugLog("vmax", "FusedLocationProviderClient dependency not found");
                    }
                    if (fusedLocationAvalible) {
                        if (context instanceof Activity) {
                            Utility.showDebugLog("vmax_location", "FusedLocationProviderClient exist : ");
                            Context activity = context;
                            if (context instanceof MutableContextWrapper) {
                                activity = ((MutableContextWrapper) context).getBaseContext();
                            }
                            if (fusedLocationClient == null) {
                                // The client and listener are made once and reused; each later
                                // call asks for the last location again.
                                fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
                                fusedLocationListener = new OnSuccessListener() {
                                    @Override
                                    public void onSuccess(Object result) {
                                        try {
                                            Utility.showDebugLog("vmax_location", "onSuccess() of FusedLocationProviderClient : ");
                                            Location location = (Location) result;
                                            if (location != null) {
                                                Utility.showDebugLog("vmax_location", "Accuracy: " + location.getAccuracy() + "Latitude; " + location.getLatitude() + "Longitude: " + location.getLongitude());
                                                SharedPreferences preferences = context.getSharedPreferences("data_pref", Context.MODE_PRIVATE);
                                                JSONObject jsonObject = null;
                                                Location old = null;
                                                if (preferences.contains("ad_body")) {
                                                    jsonObject = new JSONObject(preferences.getString("ad_body", null));
                                                    JSONObject adObject = jsonObject.getJSONObject("ad");
                                                    if (adObject == null) {
                                                        return;
                                                    }
                                                    JSONObject body = null;
                                                    if (adObject.has("body")) {
                                                        body = adObject.getJSONObject("body");
                                                    }
                                                    if (body == null) {
                                                        return;
                                                    }
                                                    if (body.has("location")) {
                                                        JSONObject oldlocationObject = jsonObject.getJSONObject("ad").getJSONObject("body").getJSONObject("location");
                                                        old = new Location(oldlocationObject.optString("provider"));
                                                        old.setLatitude(Double.valueOf(oldlocationObject.optString("lat")));
                                                        old.setLongitude(Double.valueOf(oldlocationObject.optString("lon")));
                                                        old.setAccuracy(Float.valueOf(oldlocationObject.optString("accu")));
                                                        old.setTime(Long.valueOf(oldlocationObject.optString("gts")));
                                                    }
                                                }
                                                saveBetterLocation(context, location, old, preferences, jsonObject);
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                };
                                Utility.showDebugLog("vmax_location", "FusedLocationProviderClient registered ");
                            }
                            // getLastLocation is a one-shot read of the last known fix and may
                            // give null, which the listener skips; tying the listener to the
                            // Activity removes it when that Activity stops.
                            fusedLocationClient.getLastLocation().addOnSuccessListener((Activity) activity, fusedLocationListener);
                        } else {
                            Utility.showDebugLog("vmax_location", "LocationManager registered ");
                            if (locationManager != null) {
                                // Asking again with the same listener updates its registration
                                // rather than adding a second one.
                                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                            }
                        }
                    } else {
                        Utility.showDebugLog("vmax_location", "LocationManager registered ");
                        if (locationManager != null) {
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                        }
                    }
                } else {
                    Utility.showDebugLog("vmax_location", "LocationManager registered ");
                    if (locationManager != null) {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes {"bt":[{"nm":name,"ty":type,"cmj":major class,"cmn":device class},...]} to
     * "bluetoothDataString", then "true" to "blutoothIsNewDeviceAdded" in a second commit. Only
     * JSONException is caught here; other exceptions reach the caller.
     */
    public void fetchBlutoothDevices(Set<BluetoothDevice> paired, SharedPreferences preferences) {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray deviceArray = new JSONArray();
            for (BluetoothDevice device : paired) {
                JSONObject object = new JSONObject();
                object.put("nm", device.getName());
                object.put("ty", device.getType());
                object.put("cmj", device.getBluetoothClass().getMajorDeviceClass());
                object.put("cmn", device.getBluetoothClass().getDeviceClass());
                deviceArray.put(object);
            }
            jsonObject.put("bt", deviceArray);
            preferences.edit().putString("bluetoothDataString", jsonObject.toString()).commit();
            // Making isNewdevice as true
            preferences.edit().putString("blutoothIsNewDeviceAdded", "true").commit();
            Utility.showDebugLog("vmax", "Devices Stored:: " + jsonObject.toString().trim());
        } catch (JSONException e) {
        }
    }

    void clearBackupAds() {
        if (consumedBackupAds != null) {
            consumedBackupAds.clear();
        }
    }

    /**
     * Stores the context as given; Bluetooth registration and scanning, the subscriber WebView and
     * archiveOlderCache all read this field, so it must be set before them.
     */
    void setApplicationContext(Context context) {
        this.applicationContext = context;
    }

    /**
     * Public API getter for AdAuthKey
     */
    public String getAdAuthKey() {
        return adAuthKey;
    }

    /**
     * Public API getter for AppName of Application
     */
    public String getAppName(Context context) {
        // Caches the label after the first success. loadLabel returns a CharSequence; if it is not
        // a String the cast throws, the catch swallows it, and null is returned.
        try {
            if (appName == null || TextUtils.isEmpty(appName)) {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
                appName = (String) applicationInfo.loadLabel(packageManager);
            }
            return appName;
        } catch (Exception e) {

        }
        return null;
    }

    public Context getApplicationContext() {
        return this.applicationContext;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public String getLoginId() {
        return this.logLoginId;
    }

    /**
     * Public API getter for PPID
     */
    public String getPPID(Context context, String packageName) {
        // Reads "X-AID_<package>" from "VmaxMaskingPref" and expects JSON such as
        // {"<package>":{"id":"abc"}}, which gives "abc". A missing entry, missing "id" or a value
        // that is not an object gives null.
        String ppid = null;
        try {
            SharedPreferences maskingPref = context.getSharedPreferences(
                    "VmaxMaskingPref",
                    Context.MODE_PRIVATE);
            String maskedIds = maskingPref
                    .getString("X-AID_"
                            + packageName, "");
            if (!TextUtils.isEmpty(maskedIds)) {
                JSONObject object = new JSONObject(maskedIds);
                if (object.has(packageName)) {
                    final JSONObject adId = object.optJSONObject(packageName);
                    if (adId.has("id")) {
                        ppid = adId.optString("id");
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return ppid;
    }

    /**
     * Public API getter for PackageName of Application
     */
    public String getPackageName(Context context) {
        // Caches the package name after the first lookup; a lookup failure returns null and is
        // tried again next call.
        try {
            if (packageName == null || TextUtils.isEmpty(packageName)) {
                PackageManager manager = context.getPackageManager();
                PackageInfo info = manager.getPackageInfo(
                        context.getPackageName(), 0);
                packageName = info.packageName;
            }
            return packageName;
        } catch (Exception e) {

        }
        return null;
    }

    public int getUserAge() {
        return userAge;
    }

    public String getUserCity() {
        return userCity;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public Gender getUserGender() {
        return userGender;
    }

    public int getUserPincode() {
        return userPincode;
    }

    public String getUserState() {
        return userState;
    }

    /**
     * Returns the live set, not a copy, so callers see later adds and clears and can change it;
     * before initBackupSets it is null.
     */
    HashSet<String> getConsumedBackupAds() {
        if (consumedBackupAds != null) {
            return consumedBackupAds;
        }
        return null;
    }

    HashSet<String> getConsumedBackupCampaigns() {
        if (consumedBackupCampaigns != null) {
            return consumedBackupCampaigns;
        }
        return null;
    }

    /**
     * Check whether Chromium dependencey is present or not.
     */
    public boolean isChromiumDependencyPresent() {
        return chromiumPresent;
    }

    /**
     * Public API to get gdpr status of particular country
     **/

    public void isUserInEEA(Context context, RegionCheckListener listener) {
        // Answers through the listener; when the operator code is known, the answer arrives on the
        // calling thread before this returns.
        checkRegion(context, listener);
    }

    /**
     * Public API method for loading json from assets for GDPR use case.
     */
    public String loadJSONFromAsset(Context context) {
        // Sizes the buffer from available() and does a single read; any failure, such as a missing
        // asset, returns null, which then makes checkRegion's JSON parse fail and report 2001.
        String json = null;
        try {
            InputStream is = context.getAssets().open("vmax_GDPR.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (Exception ex) {
            // do nothing
        }
        return json;
    }

    /**
     * Tears down shared state so the SDK can start over: caches, location, WebView, custom data,
     * Bluetooth receiver, backup sets and the in-memory ids. All steps share one try, so a throw
     * stops the steps after it, except Bluetooth unregistering, which has its own try.
     */
    public void release() {
        try {
            Utility.showDebugLog("vmax", "Releasing Vmax resources");
            AdViewSession.clearInstance();
            VastCache.clearCache();
            if (locationManager != null && locationListener != null) {
                locationManager.removeUpdates(locationListener);
                locationListener = null;
                locationManager = null;
            }
            if (fusedLocationClient != null && fusedLocationListener != null) {
                fusedLocationClient = null;
                fusedLocationListener = null;
            }

            if (webView != null) {
                webView.setOnTouchListener(null);
                webView.destroy();
            }
            if (multiAdData != null) {
                multiAdData = null;
            }
            if (globalCustomData != null) {
                globalCustomData.clear();
                globalCustomData = null;
            }
            try {
                if (bluetoothReceiver != null && applicationContext != null) {
                    Utility.showDebugLog("vmax", "Unregistering bluetooth receiver");
                    applicationContext.unregisterReceiver(bluetoothReceiver);
                }
            } catch (Exception e) {
            }
            if (consumedBackupCampaigns != null) {
                consumedBackupCampaigns.clear();
            }
            if (consumedBackupAds != null) {
                consumedBackupAds.clear();
            }
            // Clearing both ids means the next handleSubscriberId and calculateAdvId calls resolve
            // them again instead of answering from memory.
            VmaxAdView.mAdvertisingId = null;
            VmaxAdView.subscriber_Id = null;
            multiAdActive = false;
            ResourceManager.getInstance().clear();
        } catch (Exception e) {
        }
    }

    /**
     * Method to set the AdAuth Key of the app
     *
     * @param adAuthKey AdAuth Key for the registered App
     */
    public void setAdAuthKey(String adAuthKey) {
        this.adAuthKey = adAuthKey;
    }

    /**
     * Stored with MODE_MULTI_PROCESS on API 11 and later, and committed synchronously, so another
     * process reading "blockAdKey" sees the new value at once.
     */
    public void setBlockAd(boolean blockAd, Context context) {
        try {
            SharedPreferences pref = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                pref = context.getSharedPreferences("vmax_BlockAd", Context.MODE_MULTI_PROCESS);
            } else {
                pref = context.getSharedPreferences("vmax_BlockAd", Context.MODE_PRIVATE);
            }
            pref.edit().putBoolean("blockAdKey", blockAd).commit();
        } catch (Exception e) {
        }
    }

    /**
     * When false, SubscriberJsLoader adds the WebView user agent as "ua" to the data it gives the
     * operator script.
     */
    public void setChromium(boolean chromium) {
        chromiumPresent = chromium;
    }

    public void setCustomData(Map<String, String> map) {
        globalCustomData = map;
    }

    public void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    public void setLoginId(String id) {
        logLoginId = id;
    }

    public void setUserAge(int age) {
        userAge = age;
    }

    public void setUserCity(String city) {
        userCity = city;
    }

    /**
     * Public API to set the user's GDPR Consent
     *
     * @param isGdprApplicable    Is GDPR is enabled of disabled
     * @param userConsentAcquired state of user consent
     */
    public void setUserConsent(boolean isGdprApplicable, boolean userConsentAcquired) {
        // These are static fields on Constants, so consent applies process-wide and not just to
        // this instance.
        Constants.userConsentAcquired = userConsentAcquired;
        Constants.isGdprApplicable = isGdprApplicable;
    }

    public void setUserEmail(String email) {
        // Stores whatever Utility.emailValidation returns for the input, not the raw text.
        userEmail = Utility.emailValidation(email);
    }

    public void setUserGender(Gender userGender) {
        this.userGender = userGender;
    }

    public void setUserPincode(int pincode) {
        userPincode = pincode;
    }

    public void setUserState(String state) {
        userState = state;
    }

    public enum ContentVideoHandler {
        IMA_SDK("Ima"),
        OTHER("Other");

        private String contentVideoHandler;

        ContentVideoHandler(String contentVideoHandler) {
            this.contentVideoHandler = contentVideoHandler;
        }

        public String getContentVideoHandler() {
            return contentVideoHandler;
        }
    }

    /**
     * Viewability Partner Enum
     */
    public enum ViewabilityPartner {
        IAS("1"),
        MOAT("2");

        private String viewabilityPartner;

        ViewabilityPartner(String viewabilityPartner) {
            this.viewabilityPartner = viewabilityPartner;
        }

        public String getViewabilityPartner() {
            return viewabilityPartner;
        }
    }

    /**
     * getGender gives the one-letter code, "M" or "F".
     */
    public enum Gender {
        GENDER_MALE("M"),
        GENDER_FEMALE("F");

        private String gender;

        Gender(String gen) {
            this.gender = gen;
        }

        public String getGender() {
            return gender;
        }
    }

    public enum MediaType {
        VIDEO, IMAGE, AUDIO, ALL
    }

    /**
     * Content Video Player Enum
     */
    public enum ContentVideoPlayer {
        EXO_PLAYER("ExoPlayer"),
        JW_PLAYER("JwPlayer"),
        OTHER("Other");

        private String contentVideoPlayer;

        ContentVideoPlayer(String contentVideoPlayer) {
            this.contentVideoPlayer = contentVideoPlayer;
        }

        public String getContentVideoPlayer() {
            return contentVideoPlayer;
        }
    }

    /**
     * Public API to understand the type of request to be performed like VMAP.
     */
    public enum RequestType {
        REQUEST_TYPE_VMAP("VMAP");

        private String requestType;

        RequestType(final String request) {
            this.requestType = request;
        }
    }

    /**
     * getCacheMode gives the int that clearCachedMedia(Context, int) passes on: VIDEO 1, IMAGE 2,
     * AUDIO 3, ALL 0.
     */
    public enum CacheMode {
        VIDEO(1), IMAGE(2), AUDIO(3), ALL(0);

        private int cacheMode;

        CacheMode(int cacheMode) {
            this.cacheMode = cacheMode;
        }

        public int getCacheMode() {
            return cacheMode;
        }
    }

    /**
     * PUBLIC API ENUM : Adchoice related data
     */
    public enum AdChoicePlacement {
        /**
         * The codes run clockwise from the top-left corner: 0 top-left, 1 top-right, 2
         * bottom-right, 3 bottom-left.
         */
        ADCHOICES_TOP_LEFT(0),
        ADCHOICES_TOP_RIGHT(1),
        ADCHOICES_BOTTOM_RIGHT(2),
        ADCHOICES_BOTTOM_LEFT(3);

        private int adchoicePlacement;

        AdChoicePlacement(int adchoicePlacement) {
            this.adchoicePlacement = adchoicePlacement;
        }

        public int getAdchoicePlacement() {
            return adchoicePlacement;
        }
    }

    /**
     * Receives the subscriber page's callbacks through the "telcoSubscriberId" interface and is
     * also driven directly from Java in television mode. Methods a page calls through a JavaScript
     * interface run on a WebView background thread, not the main thread, which is why WebView
     * destruction is posted to the main looper.
     */
    class SubscriberIdBridge {
        Context context;
        VmaxDataListener listener;
        String uidKey;
        String uidTimeKey;
        String uidKeyAlt;
        String uidTimeKeyAlt;
        String mappingKey;
        String mappingKeyAlt = null;
        SharedPreferences preferences = null;

        public SubscriberIdBridge(Context context, String uidKey, String uidTimeKey, String uidKeyAlt, String uidTimeKeyAlt, SharedPreferences preferences, String mappingKey, String mappingKeyAlt,
                                  VmaxDataListener dataListener) {
            this.uidKey = uidKey;
            this.uidTimeKey = uidTimeKey;
            this.uidKeyAlt = uidKeyAlt;
            this.uidTimeKeyAlt = uidTimeKeyAlt;
            this.preferences = preferences;
            this.mappingKey = mappingKey;
            this.mappingKeyAlt = mappingKeyAlt;
            this.context = context;
            this.listener = dataListener;
        }

        @JavascriptInterface
        public void setMappingState(final boolean mappingState) {
            try {
                uidProcessing = false;
                Utility.showInfoLog("vmax", "setMappingState: " + mappingState);
                SharedPreferences.Editor editor = preferences.edit();
                if (mappingKey != null) {
                    editor.putBoolean(mappingKey, mappingState);
                }
                if (mappingKeyAlt != null) {
                    editor.putBoolean(mappingKeyAlt, mappingState);
                }
                // Setting new mapping done flag
                editor.putBoolean("newKeysMappingDone", mappingState);
                editor.commit();
                // With no id and a false state it returns here, keeping the WebView and sending no
                // broadcast.
                if (VmaxAdView.subscriber_Id == null && !mappingState) {
                    return;
                }

                try {
                    // Broadcast userdata
                    String imsiHash = null;
                    String advid = null;
                    String mccmnc = null;
                    if (uidKey != null) {
                        if (VmaxAdView.mAdvertisingId != null && !TextUtils.isEmpty(VmaxAdView.mAdvertisingId)) {
                            // Keys look like uid_<advid>_<id>
                            String[] split = uidKey.split("_");
                            if (split.length > 1) {
                                advid = split[1];
                            }
                            if (uidKeyAlt != null && uidTimeKeyAlt != null) {
                                if (split.length > 2) {
                                    imsiHash = split[2];
                                }
                                String[] altSplit = uidKeyAlt.split("_");
                                if (split.length > 2) {
                                    mccmnc = altSplit[2];
                                }
                            } else {
                                mccmnc = split[2];
                            }

                        } else {
                            // Keys look like uid_<id>
                            String[] split = uidKey.split("_");
                            if (uidKeyAlt != null && uidTimeKeyAlt != null) {
                                if (split.length > 1) {
                                    imsiHash = split[1];
                                }
                                String[] altSplit = uidKeyAlt.split("_");
                                if (split.length > 1) {
                                    mccmnc = altSplit[1];
                                }
                            } else {
                                mccmnc = split[1];
                            }
                        }
                    }

                    JSONObject object = new JSONObject();
                    JSONObject user = new JSONObject();
                    JSONObject body = new JSONObject();
                    JSONObject userKeys = new JSONObject();
                    userKeys.put("uidMappingFlag", mappingState);
                    userKeys.put("uid", VmaxAdView.subscriber_Id);
                    // extractTime is set only by setSubscriberid in this process; when it or the
                    // subscriber id is null, put removes the entry, so the broadcast simply lacks
                    // that field.
                    userKeys.put("extractTime", extractTime);
                    if (imsiHash != null) {
                        userKeys.put("imsiSHA2", imsiHash);
                    }
                    if (mccmnc != null) {
                        userKeys.put("mccmnc", mccmnc);
                    }
                    if (advid != null) {
                        userKeys.put("advid", advid);
                    }
                    // Add stored values whose keys contain "unknown_"
                    Map<String, ?> all_data = preferences.getAll();
                    if (all_data.size() > 0) {
                        for (Map.Entry<String, ?> entry : all_data.entrySet()) {
                            String key = entry.getKey();
                            if (key != null && !TextUtils.isEmpty(key)) {
                                if (key.contains("unknown_")) {
                                    String[] split = key.split("_");
                                    if (split.length > 1) {
                                        userKeys.put(split[1], entry.getValue());
                                    }
                                }
                            }
                        }
                    }
                    body.put("userKeys", userKeys);
                    user.put("body", body);
                    object.put("user", user);
                    // The broadcast payload is {"user":{"body":{"userKeys":{...}}}}.
                    Utility.sendDataBroadCast(context, object.toString());
                } catch (Exception e) {
                    Utility.showErrorLog("vmax", "Error while broadcasting userdate");
                }

                // Destroying a WebView must happen on the main thread, and this method can be
                // called from the page's background thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (webView != null) {
                                webView.setOnTouchListener(null);
                                webView.destroy();
                                webView = null;
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            } catch (Exception e) {
            }
        }

        @JavascriptInterface
        public void setSubscriberid(final String subscriber_Id) {
            try {
                uidProcessing = false;
                if (subscriberTimer != null) {
                    subscriberTimer.cancel();
                }
                VmaxAdView.subscriber_Id = subscriber_Id;
                if (listener != null) {
                    if (VmaxAdView.subscriber_Id != null && !TextUtils.isEmpty(VmaxAdView.subscriber_Id)) {
                        listener.onSuccess(VmaxAdView.subscriber_Id);
                    }
                }
                Utility.showInfoLog("vmax", "SubscriberId: " + VmaxAdView.subscriber_Id);
                // Saving uid in main keys
                if (VmaxAdView.subscriber_Id != null && !TextUtils.isEmpty(VmaxAdView.subscriber_Id)) {
                    SharedPreferences.Editor editor = preferences.edit();
                    extractTime = System.currentTimeMillis();
                    editor.putString(uidKey, VmaxAdView.subscriber_Id);
                    // The age check in handleSubscriberId reads this time under uidTimeKey, so the
                    // id counts as fresh for 30 days from this moment.
                    editor.putLong(uidTimeKey, extractTime);
                    // Keep old keys updated too
                    if (uidKeyAlt != null && uidTimeKeyAlt != null) {
                        editor.putString(uidKeyAlt, VmaxAdView.subscriber_Id);
                        editor.putLong(uidTimeKeyAlt, extractTime);
                    }
                    editor.commit();
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * JS downloader for subscriber id
     */
    class SubscriberJsLoader extends AsyncTask<Void, String, AdContent> {
        Context context;
        VmaxDataListener listener;
        WebView webView;
        final String pageName = "subscriberId.html";
        String baseUrl = "file://";

        public SubscriberJsLoader(Context context, WebView webView, VmaxDataListener dataListener) {
            this.webView = webView;
            this.context = context;
            this.listener = dataListener;
        }

        @Override
        protected AdContent doInBackground(Void... params) {
            try {
                String jspath = environment.getUrl();
                String simOperator = Utility.getSimOperator(context);
                // With no SIM operator the flag is cleared and null returned without a listener
                // callback; onPostExecute then loads nothing.
                if (simOperator == null || TextUtils.isEmpty(simOperator)) {
                    uidProcessing = false;
                    return null;
                }
                jspath += Utility.getSimOperator(context) + ".js";
                Utility.showDebugLog("vmax", "Telco subscriberId Url: " + jspath);
                URL url;
                url = new URL(UrlUtils.rewriteHost(jspath));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // 20-second connect and read limits; the 60-second page time-out starts only after
                // the download, so download time does not count against it.
                connection.setConnectTimeout(20000);
                connection.setRequestMethod("GET");
                connection.setReadTimeout(20000);
                connection.connect();
                InputStream inputStream = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder builder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line endings, so each line is rejoined with "\r\n" to keep
                    // the script's line breaks.
                    builder.append(line + "\r\n");
                }
                inputStream.close();
                connection.disconnect();
                String sha1IMSI = Utility.convertToSHA1(Utility.getIMSI(context));
                String sha2IMSI = Utility.convertToSHA2(Utility.getIMSI(context));
                // Creating jsonobject
                JSONObject dataObject = null;
                Map<String, Object> userDataMap = new HashMap<String, Object>();
                if (VmaxAdView.mAdvertisingId != null && !TextUtils.isEmpty(VmaxAdView.mAdvertisingId)) {
                    userDataMap.put("ifa", VmaxAdView.mAdvertisingId);
                }
                if (sha1IMSI != null && !TextUtils.isEmpty(sha1IMSI)) {
                    userDataMap.put("sha1Imsi", sha1IMSI);
                }
                if (sha2IMSI != null && !TextUtils.isEmpty(sha2IMSI)) {
                    userDataMap.put("sha2Imsi", sha2IMSI);
                }
                // A failure partway, such as in the app name or operator parsing, drops only the
                // fields after it; the page is still built with what the map already holds.
                try {
                    userDataMap.put("vr", VmaxSdk.getSDKVersion());
                    if (!VmaxSdk.getInstance().isChromiumDependencyPresent()) {
                        userDataMap.put("ua", UserAgentProvider.getUserAgent(context));
                    }
                    userDataMap.put("mn", VmaxSdk.getInstance().getAppName(context));
                    userDataMap.put("ai", VmaxSdk.getInstance().getPackageName(context));
                    // "40410" splits into mcc "404" and mnc "10", which pads to "010"; "405854"
                    // keeps its 3-digit mnc "854".
                    String mcc = simOperator.substring(0, 3);
                    String mnc = simOperator.substring(3);
                    // Ensure 3-digit mnc
                    if (String.valueOf(mnc).length() == 2) {
                        mnc = String.format("%03d", Integer.parseInt(mnc));
                    }
                    userDataMap.put("mcc", mcc);
                    userDataMap.put("mnc", mnc);
                } catch (Exception e) {
                    // Ignore
                }
                // The data text reads like {...}; var platform ="Android"; var uid="..."; and
                // JSONObject.quote escapes the id so it stays one JavaScript string literal.
                dataObject = new JSONObject(userDataMap);
                StringBuilder data = new StringBuilder();
                data.append(dataObject.toString() + ";");
                data.append(" var platform =\"Android\";");
                if (VmaxAdView.subscriber_Id != null && !TextUtils.isEmpty(VmaxAdView.subscriber_Id)) {
                    data.append(" var uid=" + JSONObject.quote(VmaxAdView.subscriber_Id) + ";");
                }
                String userheader = null;
                JSONObject headerObject = null;
                Map<String, Object> headerMap = new HashMap<String, Object>();
                try {
                    // "user_header" holds {"user":{"header":{"a":{"k":"v"},...}}}; the inner
                    // objects are flattened into one map, so a name present in two inner objects
                    // keeps whichever value is read last.
                    final SharedPreferences prefs = context.getSharedPreferences("data_pref", Context.MODE_PRIVATE);
                    String headerBody = prefs.getString("user_header", null);
                    if (headerBody != null && !TextUtils.isEmpty(headerBody)) {
                        JSONObject jsonObject = new JSONObject(headerBody);
                        if (jsonObject.has("user")) {
                            JSONObject user = jsonObject.optJSONObject("user");
                            if (user.has("header")) {
                                JSONObject header = user.optJSONObject("header");
                                Iterator<String> headerKeys = header.keys();
                                while (headerKeys.hasNext()) {
                                    String key = headerKeys.next();
                                    JSONObject headerEntry = (JSONObject) header.get(key);
                                    Iterator<String> inerKeys = headerEntry.keys();
                                    while (inerKeys.hasNext()) {
                                        final String value = inerKeys.next();
                                        headerMap.put(value, headerEntry.get(value).toString());
                                    }
                                }
                                if(headerMap.size() > 0 ) {
                                    headerObject = new JSONObject(headerMap);
                                    userheader = headerObject.toString() + ";";
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // do nothing
                }
                StringBuilder pageContent = new StringBuilder();
                if (userheader != null && !TextUtils.isEmpty(userheader)) {
                    // Data and header sit in the first script, so the downloaded code in the
                    // second script finds them already defined as globals.
                    pageContent.append("<!DOCTYPE html><body><script>var data =" + data.toString() + " var header =" + userheader + "</script><script>" + builder.toString() + "</script></body></html>");
                } else {
                    pageContent.append("<!DOCTYPE html><body><script>var data =" + data.toString() + "</script><script>" + builder.toString() + "</script></body></html>");
                }
                // HtmlBuilder writes the page under pageName and returns the AdContent that
                // onPostExecute asks for the file path.
                return HtmlBuilder.createHtmlFile(pageContent.toString(), pageName, context);
            } catch (Exception e) {
                Utility.showErrorLog("vmax", "js not found error");
                reportError(context, "EXCEPTION_UID_NOT_FOUND", "4002", e.toString(), "JSStreamDownloader");
                uidProcessing = false;
                // No fallback ,just pass error info
                if (listener != null) {
                    VmaxError error = VmaxError.getErrorList().get("3002");
                    error.setErrorDescription(!Utility.isInternetOn(context) ? "No internet connection" : "UID service JS not found");
                    listener.onFailure(error);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final AdContent content) {
            super.onPostExecute(content);
            // Null content, from a missing operator or a failure, loads nothing and never starts
            // the time-out timer.
            if (content != null) {
                try {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String pageUrl = baseUrl + content.getFilePath(pageName);
                                // The URL is recorded before loadUrl so isBlockedLocalUrl lets the
                                // WebView read this one file while still blocking other local
                                // paths.
                                subscriberPageUrl = pageUrl;
                                webView.loadUrl(pageUrl);
                                // The 60-second countdown starts once the load is requested; if
                                // the page never calls back, onFinish clears uidProcessing and
                                // removes the bridge.
                                startSubscriberTimer();
                            } catch (Exception e) {
                            }
                        }
                    });
                } catch (Exception e) {
                }
            }
        }
    }

}
