package com.dorvero.android.ads.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.CalendarContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;

import com.dorvero.android.ads.api.FullscreenHtmlAdActivity;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.api.VmaxSdk;
import com.dorvero.android.ads.network.NetworkRequest;

import java.io.File;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers shared by the whole SDK: logging, device and network data, identifiers, hashing,
 * unit conversion, macros, and the data broadcast between apps that carry the SDK.
 */
public class Utility {

    /**
     * Action of the broadcast that carries SDK data to the other apps' DataReceiver, the same
     * action AppInstallReceiver answers with.
     */
    private static final String DATA_BROADCAST_ACTION = "com.jio.ads";

    /**
     * 1000 × 60 × 2 = 120,000 ms.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    /**
     * Boxed so that null means "not yet worked out in this run".
     */
    private static Boolean sdkUpgraded;

    private static boolean isLoggingEnabled() {
        // All three log helpers write only at the DEBUG level, so at other levels errors are
        // silent too.
        return VmaxSdk.getInstance().getLogLevel() == VmaxSdk.LogLevel.DEBUG;
    }

    public static void showDebugLog(String tag, String message) {
        if (isLoggingEnabled()) {
            // "" + message turns a null message into "null" instead of passing null to Log.
            Log.d(tag, "" + message);
        }
    }

    public static void showInfoLog(String tag, String message) {
        if (isLoggingEnabled()) {
            Log.i(tag, "" + message);
        }
    }

    public static void showErrorLog(String tag, String message) {
        if (isLoggingEnabled()) {
            Log.e(tag, "" + message);
        }
    }

    public static String getCurrentDateTime() {
        // Uses the device's time zone and writes no zone; Locale.ENGLISH keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    public static boolean isKitkatandAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isMarshmallowandAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * The UI mode type, e.g. Configuration.UI_MODE_TYPE_TELEVISION (4) on a set-top box.
     */
    public static int getCurrentModeType(Context context) {
        // The mask keeps the type bits only, dropping the night-mode bits.
        return context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
    }

    /**
     * LARGE and XLARGE screens count as tablets.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int convertDpToPixel(int dp) {
        // Uses the system's display metrics, so no Context is needed. At density 2.0, 10 dp gives
        // 20 px.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
    }

    public static int convertPixelsToDp(int px) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // At density 3.0, 45 px gives 15 dp, and 44 px also rounds to 15.
        return Math.round(px / metrics.density);
    }

    /**
     * The centre of the activity's window, where a set-top box's DPAD centre press is replayed as
     * a touch.
     */
    public static int[] getScreenDim(FullscreenHtmlAdActivity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Integer division: a window 1081 px wide gives 540.
        return new int[]{metrics.widthPixels / 2, metrics.heightPixels / 2};
    }

    public static boolean isPermitted(Context context, String permission) {
        // A null context counts as "not granted".
        return context != null && context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            // Any exception, such as an unknown package, gives false; from Android 11, packages
            // this app may not see also give false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isValidURL(String url) {
        try {
            new URL(url).toURI();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Whether the storage of the SDK's files has more than the given number of megabytes free.
     */
    public static boolean isMemoryAvailable(int thresholdMegabytes) {
        Context context = VmaxSdk.getInstance().getApplicationContext();
        // Before the SDK has an application context, the system's data folder is measured instead.
        File directory = context != null ? context.getFilesDir() : Environment.getDataDirectory();
        // 1024L makes the product a long; 3000 MB is 3,145,728,000 bytes, more than an int holds.
        return directory.getUsableSpace() > thresholdMegabytes * 1024L * 1024L;
    }

    public static void removeDirectory(File directory) {
        if (directory == null || !directory.exists()) {
            return;
        }
        // listFiles gives null for a plain file, so a file ends the recursion and is only deleted.
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                removeDirectory(child);
            }
        }
        // Runs after the children, because a folder that still has contents is not deleted; a
        // failed delete is ignored.
        directory.delete();
    }

    public static boolean isInternetOn(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * The connection as a class code: "0" none, "1" WIFI, "2" mobile of unknown generation, "3"
     * 2G, "4" 3G, "5" 4G, "6" ethernet, "7" 5G.
     */
    public static String getNetworkClass(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return "0";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "1";
            case ConnectivityManager.TYPE_ETHERNET:
                return "6";
            case ConnectivityManager.TYPE_MOBILE:
                break;
            // Any other transport, such as a VPN, gives "0" even when connected.
            default:
                return "0";
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "3";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "4";
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                // IWLAN is counted as 4G.
                return "5";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "7";
            // A mobile subtype not listed here gives "2".
            default:
                return "2";
        }
    }

    /**
     * The same connection code as getNetworkClass.
     */
    public static String getNetworkState(Context context) {
        return getNetworkClass(context);
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing service gives null, which getNetworkClass reports as "0".
            return manager == null ? null : manager.getActiveNetworkInfo();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The SIM's MCC+MNC, or null when there is no SIM.
     */
    public static String getSimOperator(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = manager.getSimOperator();
            // An empty operator string is reported as null.
            return TextUtils.isEmpty(operator) ? null : operator;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The subscriber id, or null without READ_PHONE_STATE or when the platform withholds it.
     */
    public static String getIMSI(Context context) {
        if (!isPermitted(context, android.Manifest.permission.READ_PHONE_STATE)) {
            return null;
        }
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return manager.getSubscriberId();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The device's first non-loopback IPv4 address, or "" when it has none.
     */
    public static String getIPAddress() {
        try {
            // When several addresses qualify, the system's interface order decides; any exception
            // gives "".
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    public static String convertToSHA1(String text) {
        return hash("SHA-1", text);
    }

    public static String convertToSHA2(String text) {
        return hash("SHA-256", text);
    }

    /**
     * Lower-case hex digest of the UTF-8 text, or null for null text.
     */
    private static String hash(String algorithm, String text) {
        if (text == null) {
            return null;
        }
        try {
            // UTF-8 makes the digest independent of the platform charset.
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %x prints a Byte as unsigned, so -1 gives "ff" and every byte gives two digits.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The address itself when it is a valid e-mail address, otherwise "".
     */
    public static String emailValidation(String email) {
        if (email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
            return email.trim();
        }
        return "";
    }

    /**
     * A random id for this installation, made once and kept, so every later call gives the same.
     */
    public static String generateUniqueID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("store_advid_pref", Context.MODE_PRIVATE);
        String uniqueId = preferences.getString("uniqueId", null);
        // An empty stored id is replaced as well.
        if (TextUtils.isEmpty(uniqueId)) {
            uniqueId = UUID.randomUUID().toString();
            // The same preference file holds the stored advertising id.
            preferences.edit().putString("uniqueId", uniqueId).commit();
        }
        return uniqueId;
    }

    /**
     * The advertising id last stored by broadcastAndStoreAdTrackingKeys or the set-top box lookup.
     */
    public static String getAdvidFromStorage(Context context) {
        return context.getSharedPreferences("store_advid_pref", Context.MODE_PRIVATE).getString("storeAdvid", null);
    }

    /**
     * Stores the current advertising id (unless ad tracking is limited) and broadcasts it with
     * the subscriber id and the limit flag as user keys.
     */
    public static void broadcastAndStoreAdTrackingKeys(Context context, String subscriberId, boolean isLimitAdTrackingEnabled) {
        try {
            String advid = VmaxAdView.mAdvertisingId;
            // With ad tracking limited, the previously stored id is kept, not cleared, yet the
            // current id is still broadcast.
            if (!isLimitAdTrackingEnabled && !TextUtils.isEmpty(advid)) {
                context.getSharedPreferences("store_advid_pref", Context.MODE_PRIVATE).edit()
                        .putString("storeAdvid", advid).commit();
            }
            JSONObject userKeys = new JSONObject();
            // JSONObject.put with a null value removes the key, so a null uid or advid is left out
            // of the payload.
            userKeys.put("uid", subscriberId);
            userKeys.put("advid", advid);
            userKeys.put("limitAdTracking", isLimitAdTrackingEnabled);
            // The payload reads {"user":{"body":{"userKeys":{...}}}}.
            JSONObject body = new JSONObject();
            body.put("userKeys", userKeys);
            JSONObject user = new JSONObject();
            user.put("body", body);
            JSONObject payload = new JSONObject();
            payload.put("user", user);
            sendDataBroadCast(context, payload.toString());
        } catch (Exception e) {
            showErrorLog("vmax", "Error while broadcasting ad tracking keys");
        }
    }

    /**
     * Sends the JSON payload to the DataReceiver of every app that carries the SDK, naming this
     * app as its producer so that its own receiver ignores it.
     */
    public static void sendDataBroadCast(Context context, String data) {
        try {
            Intent intent = new Intent(DATA_BROADCAST_ACTION);
            intent.putExtra("data", data);
            intent.putExtra("producerPckgName", context.getPackageName());
            // Lets apps that were never launched receive it too.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            // One explicit broadcast per receiver, because from Android 8 implicit broadcasts do
            // not reach receivers declared in a manifest.
            List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
            for (ResolveInfo receiver : receivers) {
                // Each copy keeps the action, extras and flags, and gets its own component.
                Intent explicit = new Intent(intent);
                explicit.setComponent(new ComponentName(receiver.activityInfo.packageName, receiver.activityInfo.name));
                context.sendBroadcast(explicit);
            }
        } catch (Exception e) {
            showErrorLog("vmax", "Error while broadcasting data");
        }
    }

    /**
     * True in every call of this run when the SDK version differs from the one the previous run
     * stored; the current version is stored on the first call.
     */
    public static synchronized boolean isSdkUpgraded(Context context) {
        // Worked out once per process; later calls return the cached answer even though the new
        // version is already stored.
        if (sdkUpgraded == null) {
            SharedPreferences preferences = context.getSharedPreferences("vmax_sdk_pref", Context.MODE_PRIVATE);
            String storedVersion = preferences.getString("sdkVersion", null);
            // A first install, with no stored version, is not an upgrade.
            sdkUpgraded = storedVersion != null && !storedVersion.equals(VmaxSdk.getSDKVersion());
            preferences.edit().putString("sdkVersion", VmaxSdk.getSDKVersion()).commit();
        }
        return sdkUpgraded;
    }

    /**
     * Copies the request's custom key-values into the given map, leaving out empty ones.
     */
    public static void adCustomDataToParams(Context context, HashMap<String, String> params, Map<String, String> customData) {
        if (customData == null) {
            return;
        }
        for (Map.Entry<String, String> entry : customData.entrySet()) {
            // Unlike the request parameters built in AdRequestHandler, keys go in as they are,
            // without the ck_ prefix.
            if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                params.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * A cache-buster for the ad spot: the CRC32, in hex, of the time, package name, a random
     * number and the ad spot id.
     */
    public static String getCcb(Context context, String adSpotId) {
        String value = System.currentTimeMillis() + ":" + context.getPackageName() + ":" + new Random().nextLong() + adSpotId;
        CRC32 crc = new CRC32();
        // The CRC is between 0 and 2^32 − 1, and the hex has no leading zeros, so the result has 1
        // to 8 digits.
        crc.update(value.getBytes());
        return Long.toHexString(crc.getValue());
    }

    /**
     * Replaces the macros in the text: [ccb] and {ccb} (also URL-encoded, any case, and the short
     * form cc) with the cache-buster, [clientid] with the client id, [maskedid] with the masked ad
     * id, and [key] for every key of the params with its value. Null values leave their macro.
     */
    public static String replaceMacros(Context context, String text, String ccb, String clientId,
            HashMap<String, String> params, String maskedId) {
        if (text == null) {
            return null;
        }
        String result = text;
        if (ccb != null) {
            // "ccb?" matches both "cc" and "ccb"; the URL-encoded forms below match only "ccb".
            result = replaceAll(result, "(?i)\\[(ccb?)\\]", ccb);
            result = replaceAll(result, "(?i)\\{(ccb?)\\}", ccb);
            result = replaceAll(result, "(?i)%5Bccb%5D", ccb);
            result = replaceAll(result, "(?i)%7Bccb%7D", ccb);
        }
        if (clientId != null) {
            result = replaceAll(result, "(?i)\\[clientid\\]", clientId);
        }
        if (maskedId != null) {
            result = replaceAll(result, "(?i)\\[maskedid\\]", maskedId);
        }
        // Runs after the fixed macros, so a parameter named "ccb" or "clientid" never sees its
        // macro.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    // Pattern.quote makes the characters in the key literal.
                    result = replaceAll(result, "(?i)\\[" + Pattern.quote(entry.getKey()) + "\\]", entry.getValue());
                }
            }
        }
        return result;
    }

    private static String replaceAll(String text, String regex, String value) {
        // quoteReplacement keeps '$' and '\' in the value literal.
        return text.replaceAll(regex, Matcher.quoteReplacement(value));
    }

    /**
     * The text of the named asset, or "" when it cannot be read.
     */
    public static String loadJavaScriptFiles(Context context, String fileName, Class<?> caller) {
        try {
            InputStream in = context.getAssets().open(fileName);
            String text = new String(new NetworkRequest().readFully(in), "UTF-8");
            in.close();
            return text;
        } catch (Exception e) {
            showErrorLog("vmax", "Could not load " + fileName);
            return "";
        }
    }

    /**
     * Whether the analytics library (com.ixdenor.analytics.mobile.rel) is present in this build,
     * which the MOAT partner needs.
     */
    public static boolean checkMOATCompatibility() {
        try {
            // Throwable is caught, so a linkage error also counts as "absent".
            Class.forName("com.ixdenor.analytics.mobile.rel.MoatAnalytics");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * A custom tab (CustomTabsIntent) when a browser on the device supports them, else a plain
     * browser Intent for the URL in a new task.
     */
    public static Object handleChromeandExternalClick(Context context, String url) {
        try {
            if (CustomTabsClient.getPackageName(context, null) != null) {
                // The custom tab carries no URL; it must be launched with the URL.
                return new CustomTabsIntent.Builder().build();
            }
        } catch (Exception e) {
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * An insert-event Intent for the calendar. Dates are milliseconds or ISO 8601 date-times such
     * as 2024-03-01T10:00+05:30.
     */
    public static Intent getCallenderEvent(String start, String end, String location, String summary, String description) {
        Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);
        // A date that cannot be read becomes 0, the epoch.
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, parseDate(start));
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, parseDate(end));
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
        intent.putExtra(CalendarContract.Events.TITLE, summary);
        intent.putExtra(CalendarContract.Events.DESCRIPTION, description);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private static long parseDate(String date) {
        try {
            // A plain number is taken as epoch milliseconds; a null date falls through and ends as
            // 0.
            return Long.parseLong(date);
        } catch (NumberFormatException e) {
        }
        // The longest forms come first, because parse reads only a leading match and "yyyy-MM-dd"
        // would take a full date-time and drop its time. XXX reads "+05:30" or "Z"; the forms
        // without a zone use the device's time zone.
        String[] formats = {"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mmXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd"};
        for (String format : formats) {
            try {
                return new SimpleDateFormat(format, Locale.ENGLISH).parse(date).getTime();
            } catch (Exception e) {
            }
        }
        return 0;
    }

    /**
     * The JSON object as a map; nested objects become maps and arrays become lists.
     */
    public static Map<String, Object> toMap(JSONObject object) {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // A JSON null comes back as JSONObject.NULL, not as Java null, and is kept that way.
            map.put(key, toValue(object.opt(key)));
        }
        return map;
    }

    private static Object toValue(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // A JSON null comes back as JSONObject.NULL, not as Java null, and is kept that
                // way.
                list.add(toValue(array.opt(i)));
            }
            return list;
        }
        return value;
    }

    /**
     * Whether the new location fix is better than the current best one: a much newer fix wins, a
     * much older one loses, and otherwise accuracy decides, with the provider breaking ties.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            return true;
        }
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // More than 120,000 ms apart either way settles it.
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;
        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }
        // The cast truncates: fixes 0.9 m apart count as equally accurate.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // Worse by more than 200 m.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        // TextUtils.equals counts two null providers as the same.
        boolean isFromSameProvider = TextUtils.equals(location.getProvider(), currentBestLocation.getProvider());
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }
}
