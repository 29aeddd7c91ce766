/*
 * Requests an ad for one ad spot, sorts the server's reply by its response headers and hands it to
 * the matching ad controller, falling back to a backup ad on no fill or error. loadAd records the
 * spot's state in fields and starts the request through a fresh AdRequestHandler; the success
 * listener built by createResponseListener then runs side effects (bluetooth broadcast, key-value
 * beacon, universal and store headers, ad storage, request blocking) before choosing a mediation,
 * native, HTML, VAST/DAAST or no-fill branch. Failures and cancellations go through handleError,
 * which tries the backup handler first and reports an error to the view only when no backup is
 * served. Both the listeners and handleError read the fields loadAd sets, so loadAd must run
 * before any response arrives.
 */
package com.dorvero.android.ads.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dorvero.android.ads.common.AdResponseController;
import com.dorvero.android.ads.common.BaseAdController;
import com.dorvero.android.ads.common.vast.cache.VastCache;
import com.dorvero.android.ads.exception.VmaxAdError;
import com.dorvero.android.ads.exception.VmaxError;
import com.dorvero.android.ads.network.AdRequestHandler;
import com.dorvero.android.ads.network.NetworkRequest;
import com.dorvero.android.ads.util.Constants;
import com.dorvero.android.ads.util.UrlUtils;
import com.dorvero.android.ads.util.Utility;
import com.dorvero.android.ads.vast.VastUrls;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.json.JSONObject;

public class AdRequester implements Constants.AdDataManager{

    /**
     * Controller for the ad most recently built from a response; each branch of the success
     * listener replaces it, and the recommend listener does too.
     */
    public BaseAdController currentAd;
    /**
     * mediationResponse holds the trimmed body of the last mediation reply, kept together with
     * responseHeaders and mediationListener so the mediation path can be picked up later.
     */
    public String adSpotId, mediationResponse = null;
    /**
     * mediated is reset to false by every non-mediation branch, while isMediationResponse is only
     * ever set true, in the native mediation branch, and is not cleared in this class.
     */
    public boolean mediated, isMediationResponse = false;
    public BaseAdController.AdLoadListener mediationListener = null;
    public Map<String, String> responseHeaders = null;
    private VmaxAdView adView;
    private String loaCategory, pageCategory, sectionCategory, adSpotKey;
    private boolean backupAvailable = false;
    private Context context;
    private BaseAdController.AdLoadListener responseListener = null;
    private AdRequestHandler backupRequester = null;
    /**
     * keepView stops the success branches from clearing the ad view before a new ad is shown;
     * timedOut is set only by checkBackupAd and makes handleError report a break-time error
     * instead of no fill.
     */
    private boolean keepView, timedOut = false;
    private Map<String, String> extraParams;
    private AdPodController adPodController = null;
    private InfiniteAdPodController infiniteAdPodController = null;
    private String adSpotType = null;

    /**
     * Builds the listener that sorts a server reply; the same builder is used for the main request
     * and for backup ads, so a backup response goes through the same dispatch as a fresh one.
     */
    private NetworkRequest.SuccessListener<String> createResponseListener(final BaseAdController.AdLoadListener mLoadListener, final VmaxAdView vmaxAdView) {
        return new NetworkRequest.SuccessListener<String>() {
            @Override
            public void onSuccess(String response, Map<String, String> headers) {

                try {
                    // Starts caching a backup ad for this spot on the first reply, unless one is
                    // already cached or being cached.
                    if (backupRequester != null && !backupRequester.isBackupCached() && !backupRequester.isBackupCaching()) {
                        backupRequester.cacheBackupAd(adSpotId);
                    }

                    // A reply missing its body or headers returns here without calling the load
                    // listener or reporting an error.
                    if (response == null || headers == null) {
                        return;
                    }

                    try {
                        // Any failure in the bluetooth step, such as an unparsable stored
                        // timestamp or JSON, is caught below so ad handling still goes on.
                        SharedPreferences sharedPreferences = context.getSharedPreferences("blutoothdatapref",
                                Context.MODE_PRIVATE);

                        // bluetooth data is broadcast only for a new device, a stale timestamp or an sdk upgrade
                        if (!((!sharedPreferences.contains("blutoothIsNewDeviceAdded") && !sharedPreferences.contains("blutoothTimeStamp"))
                                && !Utility.isSdkUpgraded(context) || (!sharedPreferences.contains("blutoothIsNewDeviceAdded")
                                || !sharedPreferences.getString("blutoothIsNewDeviceAdded", null).equals("true")) && (!sharedPreferences.contains("blutoothTimeStamp")
                                || (System.currentTimeMillis() - Long.valueOf(sharedPreferences.getString("blutoothTimeStamp", null))) <= BLTH_ONE_MONTH)
                                && !Utility.isSdkUpgraded(context))) {

                            // Resets the new-device flag and stamps the current time, so later
                            // replies in the same period skip this broadcast until the timestamp
                            // is older than BLTH_ONE_MONTH or the flag is set again.
                            sharedPreferences.edit().putString("blutoothIsNewDeviceAdded", "false").commit();
                            sharedPreferences.edit().putString("blutoothTimeStamp", String.valueOf(System.currentTimeMillis())).commit();

                            if (sharedPreferences.contains("bluetoothDataString")) {
                                // Wraps the stored bluetooth JSON as
                                // {"ad":{"body":{"apro":...,"blutoothTimeStamp":...}}} before
                                // broadcasting it.
                                JSONObject finalJsonObject = new JSONObject();
                                JSONObject adJsonObject = new JSONObject();
                                JSONObject jsonObject = new JSONObject(sharedPreferences.getString("bluetoothDataString", null));
                                JSONObject bodyObject = new JSONObject();
                                bodyObject.put("apro", jsonObject);
                                bodyObject.put("blutoothTimeStamp", String.valueOf(System.currentTimeMillis()));
                                adJsonObject.put("body", bodyObject);
                                finalJsonObject.put("ad", adJsonObject);
                                Utility.sendDataBroadCast(context, finalJsonObject.toString());
                            }

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // An empty body marks the view as no fill; the final else branch then handles
                    // it as a no-fill reply.
                    if (response.isEmpty()) {
                        adView.isNoFill = true;
                    } else {
                        adView.isNoFill = false;
                    }

                    Utility.showInfoLog("vmax", "Response headers for adspot=" + adSpotId + " = ");

                    if (headers != null) {
                        Utility.showDebugLog("vmax", headers.toString());
                    }

                    Utility.showInfoLog("vmax", "Response for adspot=" + adSpotId + " ");

                    if (response != null) {
                        Utility.showDebugLog("vmax", response);
                    }

                    // NOTE - key value for analytic
                    sendKeyValueBeacon(headers);
                    // These helpers run before the dispatch for every reply that has headers,
                    // including no-fill replies, and each swallows its own errors.
                    storeUniversalData(context, headers);
                    saveStoreHeader(context, headers);
                    storeAd(response, headers);
                    applyBlockRequest(headers);

                    // Branch order matters: a mediation header wins over any markup header, and a
                    // mediation reply counts as native only when its adnetwork_class contains
                    // "native".
                    if (headers.containsKey("X-VSERV-MEDIATION") && isNativeMediation(headers)) {
                        // native mediation
                        Utility.showDebugLog("vmax_" + adSpotId, "Vmax Mediation Native AD.");
                        mediated = true;
                        isMediationResponse = true;
                        // Response type is 1 in both native branches, 0 in both HTML branches and
                        // 2 for VAST or DAAST.
                        vmaxAdView.setResponseType(1);
                        mediationResponse = response.trim();
                        responseHeaders = headers;
                        mediationListener = mLoadListener;

                        if (adView != null && !keepView) {
                            adView.clearAdView();
                        }

                        // The last argument is true for native mediation and false for non-native
                        // mediation at the next branch; both branches call onAdLoaded with null
                        // rather than the body.
                        currentAd = new AdResponseController(response.trim(), headers, mLoadListener, vmaxAdView, true);
                        mLoadListener.onAdLoaded(null);

                    } else if (headers.containsKey("X-VSERV-MEDIATION")) {

                        // non native mediation
                        Utility.showDebugLog("vmax_" + adSpotId, "Vmax Non-native Mediation AD");
                        mediated = true;
                        mediationResponse = response.trim();
                        responseHeaders = headers;
                        mediationListener = mLoadListener;

                        if (adView != null && !keepView) {
                            adView.clearAdView();
                        }

                        currentAd = new AdResponseController(response.trim(), headers, mLoadListener, vmaxAdView, false);
                        mLoadListener.onAdLoaded(null);

                    } else if (isNativeMarkup(headers) && !TextUtils.isEmpty(response)) {

                        // vserv non-mediated native ad
                        Utility.showInfoLog("vmax", "Vmax Native Ad");
                        vmaxAdView.setResponseType(1);
                        if (vmaxAdView != null && vmaxAdView.getVmaxAdPartner() != null) {
                            vmaxAdView.getVmaxAdPartner().setPartnerName("VMAX");
                            vmaxAdView.getVmaxAdPartner().setPartnerSDKVersion(VmaxSdk.getSDKVersion());
                        }
                        // Trim is needed because a body of only whitespace passes the isEmpty
                        // check above but is handled here as no fill.
                        if (response.trim() != null && !response.trim().equals("")) {
                            mediated = false;

                            if (adView != null && !keepView) {
                                adView.clearAdView();
                            }
                            if (adView != null) {
                                Utility.showInfoLog("vmax", "Vmax Native Ad sending fill status");
                                // Fill status is sent before the controller is built, so it is
                                // reported even if processing the ad later fails.
                                adView.sendFillStatus(headers, adView.stsFill, true);
                            }

                            currentAd = new AdResponseController(response.trim(), headers, mLoadListener, vmaxAdView, true);
                            mLoadListener.onAdLoaded(response.trim());

                        } else {
                            // no fill
                            VmaxAdError adError = VmaxAdError.getErrorList().get("1001");
                            adError.setErrorDescription("No Ad in Inventory");
                            adView.reportAdError(adError, "VmaxAdRequester",
                                    "getAdSuccessListener");
                        }

                    } else if (isHtmlMarkup(headers) && !TextUtils.isEmpty(response)) {

                        // vserv non-mediated mraid or html ad
                        Utility.showInfoLog("vmax", "Vmax Mraid or HTML Ad");
                        vmaxAdView.setResponseType(0);
                        if (vmaxAdView != null && vmaxAdView.getVmaxAdPartner() != null) {
                            vmaxAdView.getVmaxAdPartner().setPartnerName("VMAX");
                            vmaxAdView.getVmaxAdPartner().setPartnerSDKVersion(VmaxSdk.getSDKVersion());
                        }
                        mediated = false;

                        if (adView != null && !keepView) {
                            adView.clearAdView();
                        }
                        if (adView != null) {
                            adView.sendFillStatus(headers, adView.stsFill, true);
                        }

                        // AdDataHolder receives the ad spot type and processes the markup itself;
                        // no onAdLoaded call is made here, unlike the native branch.
                        currentAd = new AdDataHolder(response.trim(), headers, mLoadListener, vmaxAdView, adSpotType);
                        ((AdDataHolder) currentAd).processAd(true);

                    } else if ((isVastMarkup(headers) || isDaastMarkup(headers)) && !TextUtils.isEmpty(response)) {

                        Utility.showInfoLog("vmax", "Vmax Vast Ad");
                        vmaxAdView.setResponseType(2);
                        if (vmaxAdView != null && vmaxAdView.getVmaxAdPartner() != null) {
                            vmaxAdView.getVmaxAdPartner().setPartnerName("VMAX");
                            vmaxAdView.getVmaxAdPartner().setPartnerSDKVersion(VmaxSdk.getSDKVersion());
                        }
                        mediated = false;

                        // Extraction is allowed only when the header is exactly "1"; then the raw
                        // body becomes the media URL and the optional "vast-url" field of the
                        // X-VSERV-BODY JSON becomes the click URL.
                        if (headers.containsKey("X-VSERV-ALLOW-EXTRACTION")) {
                            if (headers.get("X-VSERV-ALLOW-EXTRACTION").equals("1")) {
                                // With extraction, ad break is enabled on the pod controller and
                                // STB focus is disabled on the infinite pod controller when they
                                // are present.
                                if (adPodController != null) {
                                    adPodController.setAdBreakEnabled(true);
                                }

                                if (infiniteAdPodController != null) {
                                    infiniteAdPodController.setDisableStbFocus(true);
                                }

                                VastUrls vastUrls = new VastUrls();
                                vastUrls.setMediaUrl(response);
                                // A malformed X-VSERV-BODY leaves the click URL unset but still
                                // passes the VastUrls to the view.
                                try {
                                    if (headers.containsKey("X-VSERV-BODY")) {
                                        JSONObject object = new JSONObject(headers.get("X-VSERV-BODY"));
                                        if (object.has("vast-url")) {
                                            vastUrls.setClickUrl(object.optString("vast-url"));
                                        }
                                    }
                                } catch (Exception ignored) {
                                }
                                vmaxAdView.setVastAD(vastUrls);
                            } else {
                                // Without extraction the view's VAST URLs are cleared so a value
                                // from an earlier ad does not carry over.
                                vmaxAdView.setVastAD(null);
                            }
                        } else {
                            vmaxAdView.setVastAD(null);
                        }

                        if (adView != null && !keepView) {
                            adView.clearAdView();
                        }
                        if (adView != null) {
                            adView.sendFillStatus(headers, adView.stsFill, true);
                        }

                        // Registers the new VAST controller in the shared VastCache under adSpotId
                        // joined with the view's hash, reusing the existing map when there is one
                        // and writing it back afterwards.
                        VastCache cache = VastCache.getInstance();
                        HashMap<String, VastAdController> map = cache.getCache() == null ? new HashMap<String, VastAdController>() : cache.getCache();
                        currentAd = new VastAdController();
                        map.put(adSpotId + vmaxAdView.getHash(), (VastAdController) currentAd);
                        // Only DAAST replies turn on caching in the VAST controller.
                        if (isDaastMarkup(headers)) {
                            ((VastAdController) currentAd).setCacheEnabled(true);
                        }
                        cache.setCache(map);
                        // The timeout comes from the leftOverDuration header; if it is missing or
                        // not a number, -1 is passed on.
                        int requestTimeout = -1;
                        try {
                            requestTimeout = Integer.parseInt(headers.get("leftOverDuration"));
                        } catch (Exception ignored) {
                        }
                        ((VastAdController) currentAd).setRequestTimeout(requestTimeout);
                        ((VastAdController) currentAd).loadAd(response, headers, mLoadListener, vmaxAdView);

                    } else if (!TextUtils.isEmpty(response)) {

                        Utility.showInfoLog("vmax", "Vmax HTML Ad");

                        vmaxAdView.setResponseType(0);
                        if (vmaxAdView != null && vmaxAdView.getVmaxAdPartner() != null) {
                            vmaxAdView.getVmaxAdPartner().setPartnerName("VMAX");
                            vmaxAdView.getVmaxAdPartner().setPartnerSDKVersion(VmaxSdk.getSDKVersion());
                        }
                        mediated = false;

                        if (adView != null && !keepView) {
                            adView.clearAdView();
                        }
                        if (adView != null) {
                            adView.sendFillStatus(headers, adView.stsFill, true);
                        }

                        currentAd = new AdDataHolder(response.trim(), headers, mLoadListener, vmaxAdView, adSpotType);
                        ((AdDataHolder) currentAd).processAd(true);

                    } else {

                        // no fill
                        Utility.showDebugLog("vmax_" + adSpotId, "No Fill case");
                        // On no fill the backup handler is asked first; an error is reported only
                        // when no backup ad was served or there is no backup handler.
                        boolean status = false;
                        if (backupRequester != null) {
                            Utility.showDebugLog("vmax", "Checking if backup ad available");
                            status = backupRequester.serveBackupAd(adSpotId, createResponseListener(mLoadListener, vmaxAdView),
                                    createErrorListener(), adSpotKey);
                            if (status) {
                                backupAvailable = true;
                            }
                        }
                        if (adView != null && !status) {
                            adView.sendFillStatus(headers, adView.stsNoFill, true);
                            VmaxAdError adError = VmaxAdError.getErrorList().get("1001");
                            adError.setErrorDescription("No Ad in Inventory");
                            adView.reportAdError(adError, "VmaxAdRequester",
                                    "getAdSuccessListener");
                        }

                    }

                } catch (Exception e) {
                    // Any exception thrown while dispatching is reported to the view as a 1001
                    // no-ad error.
                    e.printStackTrace();
                    if (adView != null) {
                        VmaxAdError adError = VmaxAdError.getErrorList().get("1001");
                        adError.setErrorDescription("No Ad in Inventory");
                        adView.reportAdError(adError, "VmaxAdRequester",
                                "getAdSuccessListener");
                    }
                }
            }
        };
    }

    /**
     * Merges the X-VSERV-UNIVERSAL header and the extraction time into the stored "ad_header" JSON
     * at ad.header.universal-storage, keeping the other stored fields, then saves and broadcasts
     * the result.
     */
    private void storeUniversalData(Context context, Map<String, String> headers) {
        if (headers.containsKey("X-VSERV-UNIVERSAL")) {
            try {
                JSONObject universalBody = new JSONObject();
                universalBody.put("X-VSERV-UNIVERSAL", headers.get("X-VSERV-UNIVERSAL"));
                universalBody.put("extractTime",System.currentTimeMillis());
                JSONObject finalJson;
                JSONObject adJson = null;
                JSONObject headerJson = null;

                SharedPreferences preferences = context.getSharedPreferences("data_pref", Context.MODE_PRIVATE);
                // With no stored value a new three-level structure is built; otherwise the stored
                // JSON is parsed and its ad and header objects are reused.
                if (!preferences.contains("ad_header")) {
                    finalJson = new JSONObject();
                    adJson = new JSONObject();
                    headerJson = new JSONObject();
                } else {
                    finalJson = new JSONObject(preferences.getString("ad_header", null));
                    if (finalJson.has("ad")) {
                        adJson = finalJson.optJSONObject("ad");
                        if (adJson.has("header")) {
                            headerJson = adJson.optJSONObject("header");
                        }
                    }
                }
                headerJson.put("universal-storage", universalBody);
                adJson.put("header", headerJson);
                finalJson.put("ad", adJson);
                // The merged JSON is parsed again from its text, and the saved and broadcast copy
                // is that parsed result.
                JSONObject json = new JSONObject(finalJson.toString());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("ad_header", json.toString());
                editor.commit();
                Utility.sendDataBroadCast(context, json.toString());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every request error, for the main request, backup ads and recommended ads, is sent to
     * handleError.
     */
    private NetworkRequest.ErrorListener createErrorListener() {
        return new NetworkRequest.ErrorListener() {

            @Override
            public void onError(Object error) {
                // check if backup request is available and is not done
                handleError(error);
            }
        };
    }

    /**
     * Handles a failed or cancelled request: a backup ad is tried first, and only if none is
     * served does it mark no fill, send the key-value beacon with the handler's request id and
     * report an error to the view.
     */
    private void handleError(Object error) {

        boolean status = false;
        if (backupRequester != null) {
            Utility.showDebugLog("vmax_" + adSpotId, "Checking if backup ad available");
            status = backupRequester.serveBackupAd(adSpotId, createResponseListener(responseListener, adView),
                    createErrorListener(), adSpotKey);
            if (status) {
                backupAvailable = true;
            }
        }
        if (adView != null && !status) {
            adView.isNoFill = true;
            try {
                String requestId = backupRequester.getRequestId();
                int chunkSize = backupRequester.getChunkSizeLimit();
                Utility.showErrorLog("vmax", "Attempting logging hit ");
                Utility.showDebugLog("vmax", "chunkSizeLimit : " + chunkSize);

                // Replaces the [ccb] or [cc] token, raw or URL-encoded as %5Bccb%5D, with a fresh
                // id from generateRequestId, so the beacon carries a filled-in request id.
                if (requestId != null && !TextUtils.isEmpty(requestId) && requestId.contains("ccb")) {
                    String ccbValue = generateRequestId();
                    Utility.showDebugLog("vmax", "ccb = " + ccbValue);
                    requestId = requestId.replaceAll("\\[(ccb?)\\]", ccbValue);
                    if (requestId.contains("%5Bccb%5D")) {
                        requestId = requestId.replaceAll("%5Bccb%5D", ccbValue);
                    }
                }

                Utility.showDebugLog("vmax", "requestId : " + requestId);

                // Builds headers by hand so sendKeyValueBeacon can read the chunk size and request
                // id just as it does for a server reply.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-VSERV-CHUNK-SIZE", chunkSize + "");
                headers.put("X-VSERV-REQUEST-ID", requestId);

                // NOTE - key value for analytic
                sendKeyValueBeacon(headers);

                // A timeout set by checkBackupAd overrides the error type and is reported as 1032.
                if (timedOut) {
                    VmaxAdError adError = VmaxAdError.getErrorList().get("1032");
                    adError.setErrorDescription("Ad duration is exceeding requested break time");
                    adView.reportAdError(adError, "VmaxAdRequester",
                            "onError");

                } else {
                    // A VmaxError is reported only when its code is 200, as 1001 with its own
                    // description; other VmaxError codes report nothing here.
                    if (error instanceof VmaxError) {
                        int errorCode = ((VmaxError) error).getErrorCode();
                        String errorText = ((VmaxError) error).getErrorDescription();
                        if (errorCode == 200) {
                            VmaxAdError adError = VmaxAdError.getErrorList().get("1001");
                            adError.setErrorDescription(errorText);
                            adView.reportAdError(
                                    adError,
                                    "VmaxAdRequester",
                                    "onError");
                        }
                    } else {
                        // Other errors are parsed from their text: cancelAd passes the Integer
                        // 200, whose text "200" gives a 1001 "No fill" report; any other number
                        // gives 1030, and text that is not a number throws and lands in the catch
                        // below, which also reports 1030.
                        int errorCode = Integer.parseInt(error.toString());
                        if (errorCode == 200) {
                            VmaxAdError adError = VmaxAdError.getErrorList().get("1001");
                            adError.setErrorDescription("No fill");
                            adView.reportAdError(
                                    adError,
                                    "VmaxAdRequester",
                                    "onError");
                        } else {
                            Utility.showInfoLog("vmax", "adrequester onErrorResponse : " + error);
                            VmaxAdError adError = VmaxAdError.getErrorList().get("1030");
                            adError.setErrorDescription("Ad server error");
                            adView.reportAdError(
                                    adError,
                                    "VmaxAdRequester",
                                    "onError");
                        }
                    }
                }
            } catch (Exception e) {
                VmaxAdError adError = VmaxAdError.getErrorList().get(
                        "1030");
                adError.setErrorDescription("Ad server error");
                adView.reportAdError(adError, "VmaxAdRequester",
                        "onError");
            }
        }
    }

    /**
     * Replaces the backup handler with a new one and returns the request parameters it builds, so
     * later backup, cancel and chunk-size calls use this handler.
     */
    public HashMap<String, String> initAdRequest(Context context, String url, int type, boolean reportTime, String userAgents,
                                                 String adSpotId, String pageCategory, int chunkSizeLimit, String requestId, Map<String, String> customData,
                                                 String affiliate, String questionnaire, String adpod) {

        backupRequester = new AdRequestHandler();
        return backupRequester.buildRequestParams(context, url, type, reportTime, userAgents, adSpotId, pageCategory,
                chunkSizeLimit, requestId, customData, affiliate, questionnaire, adpod);
    }

    public BaseAdController getCurrentAd() {
        return currentAd;
    }

    public void setCurrentAd(BaseAdController currentAd) {
        this.currentAd = currentAd;
    }

    /**
     * Stores every field the listeners and handleError read before starting the request, because
     * the responses read adView, adSpotId, keepView, the categories and the pod controllers from
     * these fields.
     */
    public void loadAd(String adSpotId, Context context, int type, VmaxAdView adView,
                       Map<String, String> extraParams, int placementType, boolean isChronus,
                       String pagecat, String sectionCategory, String loaCat, VmaxAdView.AdspotSize size,
                       BaseAdController.AdLoadListener mListener, int adTypeIndex, String userIdTag,
                       String adSpotKeyValues, Map<String, String> customParams,
                       String affiliateData, Map<String, String> requestExtraParams, String adSpotType, boolean keepView,
                       String questionnaireData, String adpodData, String requestIdData, int adPodsize,
                       int adMaxDuration, int adPodMinDuration, final AdPodController adPodController, final InfiniteAdPodController infiniteAdPodController) {
        this.adView = adView;
        // A new handler is created on each load, replacing any earlier one along with its pending
        // request and backup state.
        backupRequester = new AdRequestHandler();
        this.context = context;
        this.adSpotType = adSpotType;
        this.adSpotId = adSpotId;
        this.loaCategory = loaCat;
        this.keepView = keepView;
        this.sectionCategory = sectionCategory;
        this.pageCategory = pagecat;
        this.adPodController = adPodController;
        this.infiniteAdPodController = infiniteAdPodController;
        this.extraParams = requestExtraParams;
        responseListener = mListener;
        adSpotKey = adSpotKeyValues;
        backupRequester.setAffiliateData(affiliateData);
        backupRequester.requestAd(context, type, createResponseListener(responseListener, adView), createErrorListener(),
                adSpotId, extraParams, placementType, isChronus, pagecat,
                sectionCategory, loaCat, size, adTypeIndex, userIdTag, adSpotKeyValues, customParams,
                requestExtraParams, adSpotType, keepView, questionnaireData, adpodData, requestIdData,
                adPodsize, adMaxDuration, adPodMinDuration, adPodController, infiniteAdPodController);

    }

    /**
     * Returns true only when the mediation header parses as JSON with an adnetwork_class that
     * contains "native" in any letter case; a missing header, a missing key or a parse failure all
     * give false.
     */
    private boolean isNativeMediation(Map<String, String> responseHeaders) {
        try {
            if (responseHeaders.containsKey("X-VSERV-MEDIATION")) {
                String headerData = responseHeaders.get("X-VSERV-MEDIATION");
                JSONObject mJson = new JSONObject(headerData);
                if (mJson.has("adnetwork_class")) {
                    String adnetworkClass = mJson.getString("adnetwork_class");
                    if (adnetworkClass != null && adnetworkClass.toLowerCase().contains("native")) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The native, VAST and DAAST checks need the markup header to match exactly, in lower case.
     */
    public boolean isNativeMarkup(Map<String, String> responseHeaders) {
        return responseHeaders.containsKey("X-VSERV-MARKUP") && !TextUtils.isEmpty(responseHeaders.get("X-VSERV-MARKUP")) && responseHeaders.get("X-VSERV-MARKUP").equals("native");
    }

    public boolean isVastMarkup(Map<String, String> responseHeaders) {
        return responseHeaders.containsKey("X-VSERV-MARKUP") && !TextUtils.isEmpty(responseHeaders.get("X-VSERV-MARKUP")) && responseHeaders.get("X-VSERV-MARKUP").equals("vast");
    }

    public boolean isDaastMarkup(Map<String, String> responseHeaders) {
        return responseHeaders.containsKey("X-VSERV-MARKUP") && !TextUtils.isEmpty(responseHeaders.get("X-VSERV-MARKUP")) && responseHeaders.get("X-VSERV-MARKUP").equals("daast");
    }

    /**
     * Matches any markup value containing "html", which also covers values such as "xhtml".
     */
    public boolean isHtmlMarkup(Map<String, String> responseHeaders) {
        return responseHeaders.containsKey("X-VSERV-MARKUP")
                && !TextUtils.isEmpty(responseHeaders.get("X-VSERV-MARKUP"))
                && (responseHeaders.get("X-VSERV-MARKUP").contains("html") || responseHeaders
                .get("X-VSERV-MARKUP").contains("xhtml"));
    }

    /**
     * Sends custom key-values and page categories as one or more beacon hits for the reply's
     * request id; nothing is sent when there is no request id or no data.
     */
    public void sendKeyValueBeacon(Map<String, String> headers) {
        // 1536 is the default chunk length when the headers give no X-VSERV-CHUNK-SIZE or give a
        // value that is not a number.
        int chunkLimit = 1536;
        try {
            if (headers.containsKey("X-VSERV-CHUNK-SIZE")) {
                chunkLimit = Integer.parseInt(headers.get("X-VSERV-CHUNK-SIZE"));
            }
        } catch (Exception ignore) {
        }
        String requestId = null;
        try {
            if (headers.containsKey("X-VSERV-REQUEST-ID")) {
                requestId = headers.get("X-VSERV-REQUEST-ID");
            }
        } catch (Exception ignore) {
        }
        try {
            HashMap<String, String> map = new HashMap<>();
            // Custom data from the extra params is added first, then the loa, section and page
            // categories under ck_loa, ck_scat and ck_pcat.
            Utility.adCustomDataToParams(context, map, extraParams);
            try {
                if (loaCategory != null && !TextUtils.isEmpty(loaCategory)) {
                    map.put("ck_loa", loaCategory);
                }
                if (sectionCategory != null && !TextUtils.isEmpty(sectionCategory)) {
                    map.put("ck_scat", sectionCategory);
                }
                if (pageCategory != null && !TextUtils.isEmpty(pageCategory)) {
                    map.put("ck_pcat", pageCategory);
                }
            } catch (Exception ignore) {
            }
            if (requestId != null) {
                if (map.size() > 0) {
                    JSONObject jsonObject = new JSONObject(map);
                    String dataString = jsonObject.toString();
                    Utility.showDebugLog("vmax", "Original data string length : " + dataString.length());
                    // The limit is checked against the URL-encoded length, since the encoded text
                    // is what goes into the hit.
                    dataString = URLEncoder.encode(dataString, "UTF-8");
                    Utility.showDebugLog("vmax", "Encoded data string length : " + dataString.length());
                    // Data that fits is sent as a single hit with seq 1 and total 1.
                    if (dataString.length() <= chunkLimit) {

                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("data", dataString);
                        params.put("uid", VmaxAdView.subscriber_Id);
                        params.put("idfa", VmaxAdView.mAdvertisingId);
                        params.put("request-id", requestId);
                        params.put("seq", 1 + "");
                        params.put("total", 1 + "");

                        String url = "https://ads-cdn.example/beacon/kv.gif";
                        sendLogHit(url, UrlUtils.encodeParams(params, "UTF-8"));

                    } else {
                        int chunkSize = (chunkLimit - 1) / chunkLimit;
                        List<String> arrListDataStrings = new ArrayList<String>(chunkSize);

                        // Longer data is cut into pieces of chunkLimit characters: with an encoded
                        // length of 4000 and a limit of 1536, the pieces are 1536, 1536 and 928,
                        // sent as seq 1, 2 and 3 with total 3.
                        for (int i = 0; i < dataString.length(); i += chunkLimit) {
                            arrListDataStrings.add(dataString.substring(i, Math.min(dataString.length(), i + chunkLimit)));
                        }

                        for (int i = 0; i < arrListDataStrings.size(); i++) {

                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("data", arrListDataStrings.get(i));
                            params.put("uid", VmaxAdView.subscriber_Id);
                            params.put("idfa", VmaxAdView.mAdvertisingId);
                            params.put("request-id", requestId);
                            params.put("seq", (i + 1) + "");
                            params.put("total", arrListDataStrings.size() + "");

                            String url = "https://ads-cdn.example/beacon/kv.gif";
                            sendLogHit(url, UrlUtils.encodeParams(params, "UTF-8"));
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Fires one beacon request for the URL and its query; success and failure are only logged, and
     * neither is retried.
     */
    private void sendLogHit(String url, String params) {
        final String logUrl = url + "?" + params;
        Utility.showDebugLog("vmax", "Logging Url = " + logUrl);
        NetworkRequest.RequestTask vmaxLog = new NetworkRequest(). new RequestTask(0, logUrl, new NetworkRequest.SuccessListener() {
            @Override
            public void onSuccess(Object response, Map headers) {
                Utility.showErrorLog("vmax", "Logging hit success");
            }
        }, new NetworkRequest.ErrorListener() {
            @Override
            public void onError(Object error) {
                Utility.showErrorLog("vmax", "Logging hit failure");
            }
        }, null, 0, context);
        vmaxLog.execute(new String[]{});
    }

    /**
     * Reads X-VSERV-BLOCK-REQUEST as a count of seconds and stores now plus that time, in
     * milliseconds, under the ad spot id in BlockAd_Pref; for example 30 stores the current time
     * plus 30000.
     */
    private void applyBlockRequest(Map<String, String> headers) {
        try {
            int finalInseconds = 0;
            String blockRequestInSeconds = "";

            if (headers != null && headers.containsKey("X-VSERV-BLOCK-REQUEST")
                    && !TextUtils.isEmpty(headers.get("X-VSERV-BLOCK-REQUEST"))) {
                blockRequestInSeconds = headers.get("X-VSERV-BLOCK-REQUEST");
            }

            try {
                // A missing, empty or non-numeric value fails to parse, leaves zero and stores
                // nothing.
                finalInseconds = Integer.parseInt(blockRequestInSeconds);
            } catch (NumberFormatException e) {
            }

            if (finalInseconds > 0) {
                SharedPreferences adBlockPref = context.getSharedPreferences("BlockAd_Pref",
                        Context.MODE_PRIVATE);

                if (adBlockPref != null) {
                    SharedPreferences.Editor adBlockEditor = null;

                    // clear old settings of this adspotId from preference
                    adBlockPref.edit().remove(adSpotId).commit();

                    adBlockEditor = adBlockPref.edit();
                    // Multiplying by 1000L keeps the product in long arithmetic, so large second
                    // counts do not overflow int.
                    long timeInMillis = System.currentTimeMillis() + (finalInseconds * 1000L);
                    adBlockEditor.putLong(adSpotId, timeInMillis);
                    adBlockEditor.commit();
                    Utility.showDebugLog("vmax", "Ad request will be blocked till : " + new Date(timeInMillis));
                }
            }

        } catch (Exception e) {

        }

    }

    /**
     * Takes the mediation header as a JSON string and returns true only when its adnetwork_class
     * contains "GoogleIMA" or "FaceBookInstream"; a parse error gives false.
     */
    public boolean isInstreamAd(String headers) {
        try {
            JSONObject jsonObject = new JSONObject(headers);
            if (jsonObject.has("adnetwork_class")) {
                String adnetworkClass = jsonObject.getString("adnetwork_class");
                if (adnetworkClass != null) {
                    return adnetworkClass.contains("GoogleIMA") ||
                            adnetworkClass.contains("FaceBookInstream");
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * When the view has ad storage enabled, saves the latest headers, as the map's text, and the
     * body under the view's ad spot id, replacing any earlier stored ad.
     */
    private void storeAd(String responseBody, Map<String, String> headers) {
        try {
            if (adView != null && adView.adStorageEnabled) {
                SharedPreferences preferences = context.getSharedPreferences("AdStorage_pref", Context.MODE_PRIVATE);
                JSONObject finalJson = new JSONObject();
                finalJson.put("Headers", headers.toString());
                finalJson.put("Body", responseBody);
                preferences.edit().putString(adView.getAdSpotId(), finalJson.toString()).commit();
                Utility.showDebugLog("vmax", "Ad stored in SP");
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Saves the X-VSERV-STORE header whenever it is present; an empty value is saved as the marker
     * "blank_header" so a present-but-empty header can be told apart from an absent one.
     */
    private void saveStoreHeader(Context context, Map<String, String> headers) {
        try {
            if (headers.containsKey("X-VSERV-STORE")) {
                SharedPreferences preferencesNative = context.getSharedPreferences("vser_app_preference", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferencesNative.edit();
                String finalResponseJson = TextUtils.isEmpty(headers.get("X-VSERV-STORE")) ? "blank_header" : headers.get("X-VSERV-STORE");
                editor.putString("X-VSERV-STORE", finalResponseJson);
                editor.commit();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Handles a recommended-ad reply: a null or blank body reports 1001 to the given view, and any
     * other body is loaded straight as a native ad, without the header dispatch or the side
     * effects of the main listener.
     */
    private NetworkRequest.SuccessListener<String> createRecommendListener(final BaseAdController.AdLoadListener mLoadListener, final VmaxAdView vmaxAdView) {
        return new NetworkRequest.SuccessListener<String>() {
            @Override
            public void onSuccess(String response, Map<String, String> headers) {

                if (response == null || response.trim().equals("")) {
                    // no fill
                    VmaxAdError adError = VmaxAdError.getErrorList().get("1001");
                    adError.setErrorDescription("No Ad in Inventory");
                    vmaxAdView.reportAdError(adError, "VmaxAdRequester",
                            "getRecommendAdSuccessListener");

                } else {

                    Utility.showDebugLog("vmax", "Recommend AD Response headers = " + headers.toString());
                    Utility.showDebugLog("vmax", "Recommend AD Response  = " + response);

                    Utility.showInfoLog("vmax", "Vserv Recommended Native Ad");
                    mediated = false;
                    currentAd = new AdResponseController(response.trim(), headers, mLoadListener, vmaxAdView, true);
                    mLoadListener.onAdLoaded(response.trim());
                }
            }
        };
    }

    /**
     * Nothing is requested until loadAd or initAdRequest has created a handler.
     */
    public void requestRecommendAd(String url, BaseAdController.AdLoadListener mLoadListener, VmaxAdView vmaxAdView) {
        if (backupRequester != null) {
            backupRequester.fetchRecommendAd(url, createRecommendListener(mLoadListener, vmaxAdView), createErrorListener());
        }
    }

    /**
     * Builds a request id as the lowercase hex CRC32 of the time, package name, two random longs
     * and the ad spot id, so it is at most eight characters with no leading zeros.
     */
    private String generateRequestId() {
        try {
            Random rand = new Random();
            String request = System.currentTimeMillis() + ":" + context.getPackageName() +
                    ":" + rand.nextLong() + ":" + rand.nextLong() + adSpotId;
            byte[] buffer = request.getBytes();
            Checksum crc32 = new CRC32();
            crc32.update(buffer, 0, buffer.length);
            return Long.toHexString(crc32.getValue());
        } catch (Exception ex) {
            // If that fails, falls back to the first two characters of the package name, the first
            // half of a random long's digits and the first two characters of the ad spot id; an
            // empty string is returned if even that throws, for example on names shorter than two
            // characters.
            String packagePart = "";
            String randomPart = "";
            try {
                Random rand = new Random();
                packagePart = context.getPackageName();
                randomPart = rand.nextLong() + "";

                packagePart = packagePart.substring(0, 2);
                randomPart = randomPart.substring(0, randomPart.length() / 2);

                return packagePart.concat(":").concat(randomPart).concat(adSpotId.substring(0, 2));
            } catch (Exception ex1) {
                return "";
            }
        }
    }

    /**
     * Cancels a pending load unless an ad has already arrived; any exception in the process is
     * swallowed, so the caller never sees a failure.
     */
    public void cancelAd() {
        try {
            Utility.showErrorLog("vmax_"+adSpotId, "state : "+adView.getAdState());
            // An ad that is already received, ready, shown or ended is left alone. Otherwise the
            // request is cancelled and handled like a 200 error. That path still tries a backup ad
            // before reporting no-fill.
            VmaxAdView.AdState state = adView != null ? adView.getAdState() : null;
            if (state == VmaxAdView.AdState.STATE_AD_RECEIVED || state == VmaxAdView.AdState.STATE_AD_READY
                    || state == VmaxAdView.AdState.STATE_AD_STARTED || state == VmaxAdView.AdState.STATE_AD_INTERACTED
                    || state == VmaxAdView.AdState.STATE_AD_END) {
                Utility.showDebugLog("vmax", "Ad is received. Do not cancel the ad");
            } else {
                if (backupRequester != null) {
                    backupRequester.cancel();
                }
                handleError(200);
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Stops the handler's request without calling handleError, so unlike cancelAd no backup is
     * tried and no error is reported.
     */
    public void cancelBackupRequest() {
        try {
            if (backupRequester != null) {
                backupRequester.cancel();
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Tries to serve a backup ad after a timeout; setting timedOut first makes any later
     * handleError report error 1032 instead of no fill.
     */
    public boolean checkBackupAd() {
        boolean status = false;
        if (backupRequester != null) {
            Utility.showDebugLog("vmax", "Checking if backup ad available");
            timedOut = true;
            status = backupRequester.serveBackupAd(adSpotId, createResponseListener(responseListener, adView),
                    createErrorListener(),adSpotKey);
            if (status) {
                backupAvailable = true;
            }
        }
        // Returns false only when a view exists and no backup was served; with no view it returns
        // true even when nothing was served.
        if (adView != null && !status) {
            return false;
        }
        return true;
    }

    /**
     * True once any backup ad has been served; this class never sets it back to false.
     */
    public boolean isBackupAvailable() {
        return backupAvailable;
    }

    /**
     * Returns the current handler's chunk size limit, or 0 before any handler has been created.
     */
    public int getChunkSize() {
        if (backupRequester != null) {
            return backupRequester.getChunkSizeLimit();
        } else {
            return 0;
        }
    }
}
