/*
 * Builds, sends and answers one ad request, and keeps a backup ad per ad spot. requestAd saves the
 * ad spot, its key and the request id, then builds the common parameters through
 * buildRequestParams. It adds the spot-specific ones, keeps the result in requestParams and POSTs
 * it through send. send reads the chunk size and request id from each response's headers before
 * the caller's listener runs. cacheBackupAd needs an earlier requestAd: it reuses requestParams
 * and stores the answer in shared preferences. serveBackupAd replays the stored answer once, then
 * removes it.
 */
package com.dorvero.android.ads.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dorvero.android.ads.api.AdPodController;
import com.dorvero.android.ads.api.InfiniteAdPodController;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.api.VmaxSdk;
import com.dorvero.android.ads.network.NetworkRequest.ErrorListener;
import com.dorvero.android.ads.network.NetworkRequest.SuccessListener;
import com.dorvero.android.ads.util.Constants;
import com.dorvero.android.ads.util.UrlUtils;
import com.dorvero.android.ads.util.Utility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds and sends one ad request: its parameters come from the view, the user data set on
 * VmaxSdk and the request's extras. It also keeps a backup ad per ad spot, fetched after a
 * response and served on a later no-fill.
 */
public class AdRequestHandler {

    /**
     * The one endpoint that both the ad request and the backup request are sent to.
     */
    private static final String AD_REQUEST_URL = "https://adserver.example/getad.php";
    /**
     * Name of the preference file that holds backup ads. It is opened on the application context,
     * so every handler in the app shares the same backups.
     */
    private static final String BACKUP_PREF = "vmax_BackupAd_Pref";
    /**
     * The chunk size used until a response header gives another one.
     */
    private static final int DEFAULT_CHUNK_SIZE_LIMIT = 1536;

    private Context context;
    /**
     * Kept so that cancel and serveBackupAd can stop the request.
     */
    private NetworkRequest.RequestTask requestTask;
    private NetworkRequest.RequestTask backupTask;
    /**
     * The parameters of the last requestAd; cacheBackupAd copies them, and it does nothing while
     * this is null.
     */
    private HashMap<String, String> requestParams;
    private String adSpotId;
    private String adSpotKey;
    /**
     * Starts as the id the caller passed to requestAd; a non-empty request-id header in any later
     * response replaces it.
     */
    private String requestId;
    /**
     * Set through setAffiliateData and sent as "aff" by the next buildRequestParams.
     */
    private String affiliateData;
    private int chunkSizeLimit = DEFAULT_CHUNK_SIZE_LIMIT;
    /**
     * True while a backup request runs, so a second one is not started. It is cleared on success,
     * on error and by cancel.
     */
    private boolean backupCaching = false;

    /**
     * The parameters every request carries. Empty values are left out; custom data goes out as
     * ck_&lt;key&gt;, the SDK-wide custom data first, so a key set on the request wins.
     */
    public HashMap<String, String> buildRequestParams(Context context, String advertisingId, int adType, boolean reportTime,
                                                      String pageCategory, String sectionCategory, String languageOfArticle,
                                                      int orientation, String keyword, Map<String, String> customData,
                                                      String subscriberId, String packageName, String userDataJson) {
        VmaxSdk sdk = VmaxSdk.getInstance();
        HashMap<String, String> params = new HashMap<>();
        params.put("sdkv", VmaxSdk.getSDKVersion());
        params.put("at", String.valueOf(adType));
        params.put("ot", String.valueOf(orientation));
        putIfSet(params, "idfa", advertisingId);
        putIfSet(params, "uid", subscriberId);
        putIfSet(params, "pcat", pageCategory);
        putIfSet(params, "scat", sectionCategory);
        putIfSet(params, "lc", languageOfArticle);
        putIfSet(params, "kw", keyword);
        // requestAd passes null here, so its requests always carry the package name the SDK
        // reports.
        putIfSet(params, "bundle", TextUtils.isEmpty(packageName) ? sdk.getPackageName(context) : packageName);
        putIfSet(params, "ud", userDataJson);
        putIfSet(params, "aff", affiliateData);
        // Age and pincode are sent only when positive, so 0 means not set.
        if (sdk.getUserAge() > 0) {
            params.put("age", String.valueOf(sdk.getUserAge()));
        }
        if (sdk.getUserGender() != null) {
            params.put("gender", sdk.getUserGender().getGender());
        }
        putIfSet(params, "city", sdk.getUserCity());
        putIfSet(params, "email", sdk.getUserEmail());
        putIfSet(params, "state", sdk.getUserState());
        if (sdk.getUserPincode() > 0) {
            params.put("pin", String.valueOf(sdk.getUserPincode()));
        }
        // Both flags always go out, as "1" or "0".
        params.put("gdpr", Constants.isGdprApplicable ? "1" : "0");
        params.put("consent", Constants.userConsentAcquired ? "1" : "0");
        if (reportTime) {
            params.put("ts", String.valueOf(System.currentTimeMillis()));
        }
        // An empty value on the request is skipped by putIfSet, so it does not clear a global ck_
        // value of the same key.
        putCustomData(params, sdk.globalCustomData);
        putCustomData(params, customData);
        return params;
    }

    /**
     * Sends the ad request for the ad spot as a POST of the encoded parameters. The listeners hear
     * the result; a later cancel() stops it.
     */
    public void requestAd(Context context, int adType, SuccessListener<String> successListener, ErrorListener errorListener,
                          String adSpotId, Map<String, String> extraParams, int orientation, boolean reportTime,
                          String pageCategory, String sectionCategory, String languageOfArticle, VmaxAdView.AdspotSize size,
                          int requestedBitRate, String loginIdTag, String adSpotKeyValues, Map<String, String> customParams,
                          Map<String, String> requestExtraParams, String cacheMode, boolean keepView, String questionnaireData,
                          String adpodData, String requestIdData, int adPodSize, int adMaxDuration, int adPodMinDuration,
                          AdPodController adPodController, InfiniteAdPodController infiniteAdPodController) {
        // These fields are read later by cacheBackupAd, isBackupCached and getRequestId.
        this.context = context;
        this.adSpotId = adSpotId;
        this.adSpotKey = adSpotKeyValues;
        this.requestId = requestIdData;
        // Both maps become ck_ parameters; when a key is in both, requestExtraParams wins because
        // it is copied second.
        HashMap<String, String> customData = new HashMap<>();
        if (customParams != null) {
            customData.putAll(customParams);
        }
        if (requestExtraParams != null) {
            customData.putAll(requestExtraParams);
        }
        HashMap<String, String> params = buildRequestParams(context, VmaxAdView.mAdvertisingId, adType, reportTime,
                pageCategory, sectionCategory, languageOfArticle, orientation, null, customData,
                VmaxAdView.subscriber_Id, null, VmaxSdk.getInstance().getUserDataJson(context));
        // Extra parameters are added raw after the built ones, so they can replace any of them,
        // e.g. "at". zoneid and the values below are set afterwards and cannot be replaced this
        // way.
        if (extraParams != null) {
            params.putAll(extraParams);
        }
        params.put("zoneid", adSpotId);
        if (size != null) {
            params.put("sz", size.getSize());
        }
        if (requestedBitRate > 0) {
            params.put("br", String.valueOf(requestedBitRate));
        }
        putIfSet(params, "lid", loginIdTag);
        putIfSet(params, "kv", adSpotKeyValues);
        putIfSet(params, "cm", cacheMode);
        putIfSet(params, "qd", questionnaireData);
        putIfSet(params, "pod", adpodData);
        putIfSet(params, "reqid", requestIdData);
        // Pod size and the two durations are left out when 0 or less.
        if (adPodSize > 0) {
            params.put("pods", String.valueOf(adPodSize));
        }
        if (adMaxDuration > 0) {
            params.put("maxd", String.valueOf(adMaxDuration));
        }
        if (adPodMinDuration > 0) {
            params.put("mind", String.valueOf(adPodMinDuration));
        }
        // Stored before sending, so a backup request can be built even while this request is still
        // running.
        requestParams = params;
        Utility.showDebugLog("vmax", "Ad request for adspot=" + adSpotId + " : " + params);
        requestTask = send(params, successListener, errorListener);
    }

    private NetworkRequest.RequestTask send(HashMap<String, String> params, final SuccessListener<String> successListener,
                                            ErrorListener errorListener) {
        // The body is the UTF-8, URL-encoded parameter string. Only the success path is wrapped;
        // the error listener is passed as it is.
        NetworkRequest.RequestTask task = new NetworkRequest().new RequestTask(1, AD_REQUEST_URL,
                UrlUtils.encodeParams(params, "UTF-8"), new SuccessListener<String>() {
            @Override
            public void onSuccess(String response, Map<String, String> headers) {
                // Headers are read first, so a listener that calls getRequestId or
                // getChunkSizeLimit sees this response's values. Backup responses also pass
                // through here and update them.
                readResponseLimits(headers);
                successListener.onSuccess(response, headers);
            }
        }, errorListener, null, 0, context);
        task.execute();
        return task;
    }

    /**
     * A response may give the beacon's chunk size and the request id that error hits report.
     */
    private void readResponseLimits(Map<String, String> headers) {
        // With no headers, both values stay as they were.
        if (headers == null) {
            return;
        }
        // A chunk-size header that is not a number, e.g. "abc", leaves the previous value, which
        // is 1536 at first.
        try {
            if (headers.containsKey("X-VSERV-CHUNK-SIZE")) {
                chunkSizeLimit = Integer.parseInt(headers.get("X-VSERV-CHUNK-SIZE"));
            }
        } catch (NumberFormatException ignored) {
        }
        if (!TextUtils.isEmpty(headers.get("X-VSERV-REQUEST-ID"))) {
            requestId = headers.get("X-VSERV-REQUEST-ID");
        }
    }

    /**
     * Requests a backup ad for the ad spot, with the last request's parameters and backup=1, and
     * stores a non-empty answer (body and headers) until serveBackupAd uses it.
     */
    public void cacheBackupAd(final String adSpotId) {
        // The stored-check looks at the ad spot and key of the last requestAd, not at the
        // argument.
        if (requestParams == null || isBackupCached() || backupCaching) {
            return;
        }
        // Set before sending, so a call made while the request runs returns early.
        backupCaching = true;
        // A copy, so backup=1 does not end up in requestParams and the next real request.
        HashMap<String, String> params = new HashMap<>(requestParams);
        params.put("backup", "1");
        backupTask = send(params, new SuccessListener<String>() {
            @Override
            public void onSuccess(String response, Map<String, String> headers) {
                // Cleared before the checks, so an empty answer still allows a later attempt.
                backupCaching = false;
                if (TextUtils.isEmpty(response) || headers == null) {
                    return;
                }
                try {
                    JSONObject headerJson = new JSONObject();
                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                        // A null header name is skipped, because JSONObject.put rejects a null
                        // name.
                        if (entry.getKey() != null) {
                            headerJson.put(entry.getKey(), entry.getValue());
                        }
                    }
                    JSONObject backup = new JSONObject();
                    backup.put("body", response);
                    backup.put("headers", headerJson);
                    // The key is built from the argument's ad spot id and the last request's ad
                    // spot key, e.g. "123" and "k=v" give "123_k=v". A newer backup for the same
                    // key replaces the older one.
                    getBackupPrefs().edit().putString(backupKey(adSpotId, adSpotKey), backup.toString()).commit();
                    Utility.showDebugLog("vmax", "Backup ad cached for adspot=" + adSpotId);
                } catch (Exception e) {
                    // Nothing is stored on any failure while building the JSON.
                    Utility.showErrorLog("vmax", "Backup ad not cached: " + e.getMessage());
                }
            }
        }, new ErrorListener() {
            @Override
            public void onError(Object error) {
                backupCaching = false;
            }
        });
    }

    /**
     * Hands the stored backup ad of the ad spot to the success listener, marked with the isBackupAd
     * header, and forgets it; the running ad request, whose answer it replaces, is stopped. Returns
     * false when there is none.
     */
    public boolean serveBackupAd(String adSpotId, SuccessListener<String> successListener, ErrorListener errorListener,
                                 String adSpotKey) {
        String key = backupKey(adSpotId, adSpotKey);
        // The entry is removed before it is parsed, so each backup is served at most once. An
        // entry that fails to parse is dropped as well.
        String stored = getBackupPrefs().getString(key, null);
        if (stored == null) {
            return false;
        }
        getBackupPrefs().edit().remove(key).commit();
        // The running request is stopped, so its answer does not arrive after the backup.
        if (requestTask != null) {
            requestTask.cancel(true);
        }
        try {
            JSONObject backup = new JSONObject(stored);
            JSONObject headerJson = backup.getJSONObject("headers");
            Map<String, String> headers = new HashMap<>();
            for (Iterator<String> keys = headerJson.keys(); keys.hasNext(); ) {
                String name = keys.next();
                headers.put(name, headerJson.getString(name));
            }
            // Set after the stored headers are restored, so it overrides a stored header of the
            // same name.
            headers.put("isBackupAd", "1");
            Utility.showDebugLog("vmax", "Serving backup ad for adspot=" + adSpotId);
            successListener.onSuccess(backup.getString("body"), headers);
            return true;
        } catch (Exception e) {
            // A parse failure returns false, but the entry is already removed and the running
            // request already cancelled.
            return false;
        }
    }

    public boolean isBackupCached() {
        // False before the first requestAd, when adSpotId is still null.
        return adSpotId != null && getBackupPrefs().contains(backupKey(adSpotId, adSpotKey));
    }

    public boolean isBackupCaching() {
        return backupCaching;
    }

    /**
     * Fetches a recommended ad from the given URL.
     */
    public void fetchRecommendAd(String url, SuccessListener<String> successListener, ErrorListener errorListener) {
        // The request is sent with the context from the last requestAd, which is null before one.
        // Its headers do not update the request id or chunk size.
        new NetworkRequest().new RequestTask(0, url, successListener, errorListener, null, 0, context).execute();
    }

    /**
     * Stops the running ad request and backup request; their listeners are not called.
     */
    public void cancel() {
        if (requestTask != null) {
            requestTask.cancel(true);
        }
        if (backupTask != null) {
            backupTask.cancel(true);
            // The flag is cleared here only when a backup task was ever started.
            backupCaching = false;
        }
    }

    public String getRequestId() {
        // The id passed to the last requestAd, or the one from the latest response header.
        return requestId;
    }

    public int getChunkSizeLimit() {
        return chunkSizeLimit;
    }

    public void setAffiliateData(String affiliateData) {
        // Takes effect on the next request; an empty value leaves "aff" out.
        this.affiliateData = affiliateData;
    }

    private SharedPreferences getBackupPrefs() {
        // Uses the SDK's application context, so backups outlive this handler.
        return VmaxSdk.getInstance().getApplicationContext().getSharedPreferences(BACKUP_PREF, Context.MODE_PRIVATE);
    }

    private static String backupKey(String adSpotId, String adSpotKey) {
        // With an empty key the ad spot id alone is the key, e.g. "123".
        return TextUtils.isEmpty(adSpotKey) ? adSpotId : adSpotId + "_" + adSpotKey;
    }

    /**
     * Puts the value under the key unless it is empty.
     */
    public static void putIfSet(Map<String, String> params, String key, String value) {
        // Null also counts as empty; an existing value under the key is then left in place.
        if (!TextUtils.isEmpty(value)) {
            params.put(key, value);
        }
    }

    /**
     * Each key is sent with a ck_ prefix, e.g. {"genre":"news"} gives ck_genre=news. A null map is
     * ignored.
     */
    private static void putCustomData(Map<String, String> params, Map<String, String> customData) {
        if (customData != null) {
            for (Map.Entry<String, String> entry : customData.entrySet()) {
                putIfSet(params, "ck_" + entry.getKey(), entry.getValue());
            }
        }
    }
}
