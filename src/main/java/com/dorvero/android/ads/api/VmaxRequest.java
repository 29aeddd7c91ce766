/*
 * Builds and sends ad server requests for video ad playlists (VMAP) and for SPC ads, and reports
 * results through listener callbacks. When no advertising id is known, construction starts a
 * background id and subscriber lookup. Targeting and video fields are set through setters and read
 * when buildVmapUrl assembles the parameter map, so those setters must run before a VMAP fetch.
 * fetchVMAPUrl builds the URL and reports success at once. fetchVMAPXml posts the query to the
 * server and keeps the reply and its headers, and getVMAPXml releases the XML only when a header
 * allows it. getAdsSPC parks its request in fields while the id lookup runs, so the constructor's
 * background task can send it afterwards.
 */
package com.dorvero.android.ads.api;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.dorvero.android.ads.common.AdsSPCListener;
import com.dorvero.android.ads.common.VmaxDataListener;
import com.dorvero.android.ads.common.VmaxRequestListener;
import com.dorvero.android.ads.exception.VmaxAdError;
import com.dorvero.android.ads.exception.VmaxError;
import com.dorvero.android.ads.exception.VmaxRequestError;
import com.dorvero.android.ads.mediation.VmaxMOATAdapter;
import com.dorvero.android.ads.network.AdLoadListener;
import com.dorvero.android.ads.network.NetworkRequest;
import com.dorvero.android.ads.util.BackgroundTask;
import com.dorvero.android.ads.util.Constants;
import com.dorvero.android.ads.util.UrlUtils;
import com.dorvero.android.ads.util.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * VmaxRequest is used to fetch the VMAP URL/XML and SPC ads. All video parameters are supplied here.
 */
public class VmaxRequest implements Constants.DebugTags {
    /**
     * Kept as passed in this constructor but as the application context in the other one;
     * initMoatAdapter takes its application context.
     */
    private Context context;
    /**
     * Sent with the VMAP parameters through initAdRequest; it is null unless setPackageName was
     * called.
     */
    private String packageName;
    private AdRequester paramBuilder;
    /**
     * Sent as vmapid in the VMAP request. fetchVMAPUrl checks it first with validateRequestKey,
     * while fetchVMAPXml does not check it.
     */
    private String requestKey;
    /**
     * Set only to -1, in both constructors, and passed as the ad type to both parameter builders.
     */
    private int adType;
    private VmaxRequestListener requestListener;
    private AdsSPCListener spcListener;
    private String spcPackageNames;
    /**
     * Set by getAdsSPC, cleared at the start of requestSpcAds, and read by the constructors'
     * background task. This way a request parked while the id lookup runs is sent once after the
     * lookup ends.
     */
    private boolean spcPending;

    /**
     * Raw VMAP response text; getVMAPXml hands it out only when the response headers allow it.
     */
    private String vmapXml;
    /**
     * Full request URL from the last buildVmapUrl call; requestVmapXml posts only the part after
     * the question mark.
     */
    private String vmapUrl;

    private String languageOfArticle = null;
    private String keyword = null;
    private Map<String, String> customData;

    private VmaxMOATAdapter moatAdapter;

    /**
     * Starts empty, so the an parameter is left out. fetchVMAPXml sets it to "3" and nothing
     * resets it, so later URL builds on this object include it too.
     */
    private String adNetwork = "";

    // for header check during extraction
    private Map responseHeaders;

    // video params
    private int contentVideoDuration;
    /**
     * Comma-joined list from setSupportedViewabilityPartners, sent as ve; it is null if never set.
     */
    private String viewabilityPartners;
    private VmaxSdk.ContentVideoPlayer contentVideoPlayer;
    private String contentVideoPlayerVersion;
    private VmaxSdk.ContentVideoHandler contentVideoHandler;
    private String contentVideoHandlerVersion;
    private Section.PageCategory pageCategory;
    private Section.SectionCategory sectionCategory;
    private VmaxSdk.RequestType requestType;

    /**
     * Keeps the given context as it is. If the SDK has no application context yet, this context's
     * application context becomes it. When no advertising id is known, a background task runs the
     * id and subscriber lookups, then sends any SPC request that getAdsSPC parked in the meantime.
     */
    public VmaxRequest(Context context) {
        this.adType = -1;
        this.context = context;
        if (VmaxSdk.getInstance().getApplicationContext() == null)
            VmaxSdk.getInstance().setApplicationContext(context.getApplicationContext());
        // Starts empty, so fetchVMAPUrl fails validation until setRequestKey is called.
        requestKey = "";
        if (VmaxAdView.mAdvertisingId == null) {
            new BackgroundTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    initSdkAndSubscriber(context);
                    return null;
                }


                @Override
                protected void onPostExecute(Void result) {
                    // Replays only if the id arrived or no lookup is still running; otherwise a
                    // parked request stays parked.
                    if (VmaxAdView.mAdvertisingId != null || !VmaxAdView.advIdFetchInProgress) {
                        if (spcPending) {
                            requestSpcAds(spcListener, spcPackageNames);
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * Keeps the application context rather than the caller's context, and starts the same
     * background id lookup, which logs the result and replays a parked SPC request likewise.
     */
    public VmaxRequest(Context context, String requestKey, VmaxSdk.RequestType adFormat) {

        this.adType = -1;
        this.context = context.getApplicationContext();
        if (VmaxSdk.getInstance().getApplicationContext() == null)
            VmaxSdk.getInstance().setApplicationContext(context.getApplicationContext());
        this.requestKey = requestKey;
        this.requestType = adFormat;
        if (VmaxAdView.mAdvertisingId == null) {
            new BackgroundTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    // Uses the stored application context rather than the constructor parameter.
                    initSdkAndSubscriber(VmaxRequest.this.context);
                    return null;
                }


                @Override
                protected void onPostExecute(Void result) {
                    // Logs the advertising id the lookup left behind, which may still be null.
                    Utility.showDebugLog("vmax", "advid = " + VmaxAdView.mAdvertisingId);
                    if (VmaxAdView.mAdvertisingId != null || !VmaxAdView.advIdFetchInProgress) {
                        if (spcPending) {
                            requestSpcAds(spcListener, spcPackageNames);
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * Creates the viewability adapter only when Utility.checkMOATCompatibility passes. Any
     * exception, such as the application context not being an Application, is swallowed and leaves
     * moatAdapter at its previous value.
     */
    private void initMoatAdapter() {
        try {
            if (Utility.checkMOATCompatibility())
                moatAdapter = new VmaxMOATAdapter((Application) context.getApplicationContext());
        } catch (Exception e) {

        }

    }

    /**
     * Looks up the advertising id and, only when that succeeds, the subscriber id with no
     * listener; a failure is ignored here.
     */
    private void initSdkAndSubscriber(final Context context) {
        VmaxSdk.getInstance().calculateAdvId(context, new VmaxDataListener() {
            @Override
            public void onSuccess(String advId) {
                VmaxSdk.getInstance().calculateSubscriberId(context, null);
            }

            @Override
            public void onFailure(VmaxError error) {
            }
        });
    }

    /**
     * Builds the SPC parameter map from the stored targeting fields, the current orientation and
     * the package list. It encodes the map as UTF-8 and sends it, reporting the outcome to the
     * given listener.
     */
    private void requestSpcAds(final AdsSPCListener listener, String packageNames) {
        try {
            // Cleared first so the constructors' background task will not send this request a
            // second time.
            spcPending = false;
            // Categories default to empty strings when unset.
            String pageCat = "";
            String sectionCat = "";
            if (pageCategory != null) {
                pageCat = pageCategory.getValue();
            }
            if (sectionCategory != null) {
                sectionCat = sectionCategory.getValue();
            }
            // Orientation is read from the current configuration when the request is sent, so a
            // rotation between calls changes it.
            int orientation = context.getResources().getConfiguration().orientation;
            String userDataJson = VmaxSdk.getInstance().getUserDataJson(context);
            String encoded = UrlUtils.encodeParams(new AdLoadListener().initSpcRequest(context, VmaxAdView.mAdvertisingId, adType, false, pageCat, sectionCat, languageOfArticle, orientation, customData, VmaxAdView.subscriber_Id, packageNames, userDataJson), "UTF-8");
            Utility.showDebugLog("vmax", "SPC Request URL: https://adserver.example/getad.php?" + encoded);
            new NetworkRequest().new RequestTask(1, "https://adserver.example/getad.php", encoded, new NetworkRequest.SuccessListener() {
                @Override
                public void onSuccess(Object response, Map responseHeaders) {
                    try {
                        // A null or empty body counts as no fill and is reported as error 1001;
                        // any non-empty body must parse as a JSON object.
                        if (response != null && !TextUtils.isEmpty(response.toString())) {
                            String jsonAdResponse = response.toString();
                            Utility.showDebugLog("vmax", "SPC Response is: " + response.toString());
                            JSONObject jsonResponse = new JSONObject(jsonAdResponse);
                            listener.onSuccess(jsonResponse);
                        } else {
                            VmaxAdError error = VmaxAdError.getErrorList().get("1001");
                            error.setErrorDescription("No Fill");
                            listener.onFailure(error);
                        }
                    } catch (Exception e) {
                        // Reached when the body is not valid JSON or when the listener's onSuccess
                        // throws; reported as error 1012.
                        VmaxAdError error = VmaxAdError.getErrorList().get("1012");
                        error.setErrorDescription("Unknown error");
                        listener.onFailure(error);
                        e.printStackTrace();
                    }

                }
            }, new NetworkRequest.ErrorListener() {
                @Override
                public void onError(Object error) {
                    // Network failures are reported as error 1008, with the error's text appended
                    // to the description.
                    VmaxAdError adError = VmaxAdError.getErrorList().get("1008");
                    adError.setErrorDescription("Ad request failed." + error.toString());
                    listener.onFailure(adError);
                }
            }, null, 0, context
            ).execute();
        } catch (Exception e) {

        }

    }


    private void setResponseHeaders(Map responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    /**
     * Returns false, and notifies the listener if one is set, with error 2002 when the key is null
     * or empty or lacks either a digit or an ASCII letter. For example "abc123" passes, while
     * "123456" and "abcdef" fail.
     */
    private boolean validateRequestKey() {
        boolean isValid = true;
        if (requestKey == null || TextUtils.isEmpty(requestKey)) {
            Utility.showErrorLog("vmax", "Mandatory parameter Request Key  missing");
            isValid = false;

            if (requestListener != null) {
                VmaxRequestError es = VmaxRequestError.getErrorList().get("2002");
                es.setErrorDescription("Mandatory parameter Request Key  missing");
                requestListener.onFailure(es);
            }
        } else {
            // matches tests the whole string, hence the leading and trailing .* so each pattern
            // may match anywhere in the key.
            if (requestKey.matches(".*[0-9].*") && requestKey.matches(".*[a-zA-Z].*")) {
                isValid = true;
            } else {
                isValid = false;
                Utility.showErrorLog("vmax", "Invalid Request Key passed");
                if (requestListener != null) {
                    VmaxRequestError es = VmaxRequestError.getErrorList().get("2002");
                    es.setErrorDescription("Invalid Request Key passed");
                    requestListener.onFailure(es);
                }
            }
        }
        return isValid;
    }

    /**
     * Builds the URL without the immediate success callback, then posts its query string to the
     * VMAP endpoint, so the listener hears success only after the server replies.
     */
    private void requestVmapXml() {
        buildVmapUrl(false);
        if (vmapUrl != null) {
            // The substring after the first question mark is the encoded parameter string that
            // buildVmapUrl appended.
            new NetworkRequest().new RequestTask(1, "https://adserver.example/delivery/vmap.php", vmapUrl.substring(vmapUrl.indexOf("?") + 1),
                    new NetworkRequest.SuccessListener() {

                        @Override
                        public void onSuccess(Object response, Map responseHeaders) {
                            Utility.showDebugLog("vmax_vmap", "VMap response received successfully:");
                            // Headers are saved even without a listener, but the body is stored
                            // only when a listener is set.
                            setResponseHeaders(responseHeaders);
                            if (requestListener != null) {
                                vmapXml = response.toString();
                                requestListener.onSuccess();
                            }
                        }
                    }, new NetworkRequest.ErrorListener() {
                @Override
                public void onError(Object error) {
                    Utility.showDebugLog("vmax_vmap", "Error in VMap response");
                    if (requestListener != null) {
                        // Any network error becomes error 2001.
                        VmaxRequestError es = VmaxRequestError.getErrorList().get("2001");
                        es.setErrorDescription("Error in VMap response");
                        requestListener.onFailure(es);
                    }
                }
            }, null, 0, context).execute();
        } else {
            Utility.showErrorLog("vmax_vmap", "vmapUrl is null");
        }
    }

    /**
     * Assembles the full VMAP request URL from the base ad parameters plus the video fields, and
     * stores it in vmapUrl. setContentVideoPlayer and setContentVideoHandler must be called first,
     * since both objects are dereferenced here; otherwise a NullPointerException is thrown. With
     * isBtr true, the listener is told of success right after the URL is built.
     */
    void buildVmapUrl(boolean isBtr) {
        // Created once and reused for later builds.
        if (paramBuilder == null) {
            paramBuilder = new AdRequester();
        }
        String pageCat = "";
        String sectionCat = "";
        if (pageCategory != null) {
            pageCat = pageCategory.getValue();
        }
        if (sectionCategory != null) {
            sectionCat = sectionCategory.getValue();
        }

        int orientation = context.getResources().getConfiguration().orientation;
        String userDataJson = VmaxSdk.getInstance().getUserDataJson(context);

        HashMap<String, String> params = paramBuilder.initAdRequest(context, VmaxAdView.mAdvertisingId, adType, false, pageCat, sectionCat, languageOfArticle, orientation, keyword, customData, VmaxAdView.subscriber_Id, packageName, userDataJson);
        //add values to vmap url
        params.put("vmapid", requestKey);
        // Player value and version joined by a plus sign; for example, "P" and "2.1" give "P+2.1".
        params.put("vp", contentVideoPlayer.getContentVideoPlayer() + "+" + contentVideoPlayerVersion);
        params.put("vh", contentVideoHandler.getContentVideoHandler());
        params.put("vhvr", contentVideoHandlerVersion);
        // Duration in seconds as text; it is 0 when never set.
        params.put("vd", contentVideoDuration + "");
        params.put("ve", viewabilityPartners);
        // Only present after fetchVMAPXml has run on this object.
        if (this.adNetwork != null && !this.adNetwork.isEmpty()) {
            params.put("an", this.adNetwork);
        }
        vmapUrl = "https://adserver.example/delivery/vmap.php?" + UrlUtils.encodeParams(params, "UTF-8");
        Utility.showDebugLog("vmax_vmap", "Vmap URL = " + vmapUrl);
        // fetchVMAPUrl passes true, so its listener fires synchronously once the URL exists;
        // requestVmapXml passes false and waits for the network reply instead.
        if (isBtr && requestListener != null) {
            requestListener.onSuccess();
        }
    }

    /**
     * This method is used to fetch vmap url . The response is received by {@link VmaxRequestListener#onSuccess()}
     */
    public void fetchVMAPUrl() {
        try {
            // The key is validated first, and an invalid key stops here after the listener is
            // notified.
            if (validateRequestKey()) {
                if (VmaxAdView.mAdvertisingId == null) {
                    // If the advertising id is still unknown, the build runs once after 1000 ms
                    // whether or not the id has arrived. new Handler() binds to the calling
                    // thread's Looper, so the caller needs one; otherwise the exception is
                    // swallowed and nothing is built.
                    new android.os.Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    buildVmapUrl(true);
                                }
                            },
                            1000);
                } else {
                    buildVmapUrl(true);
                }
            }

        } catch (Exception e) {

        }
    }

    /**
     * Loads a VMAP from the Vmax Server.This method is used to fetch Vmap XML . The response is received by {@link VmaxRequestListener#onSuccess()}
     */
    public void fetchVMAPXml() {
        try {
            // Cleared so getVMAPXml returns null until headers from the new response arrive.
            responseHeaders = null;
            // Set before building, so the posted parameters include an=3.
            adNetwork = "3";
            // Waits once for 1000 ms when the id is unknown, as fetchVMAPUrl does, but the request
            // key is not validated on this path.
            if (VmaxAdView.mAdvertisingId == null) {
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                requestVmapXml();
                            }
                        },
                        1000);
            } else {
                requestVmapXml();
            }

        } catch (Exception e) {

        }
    }

    /**
     * Loads SPC ad for specified package names.
     *
     * @param listener     an {@link AdsSPCListener}
     * @param packageNames specifies packageName of SPC apps
     */
    public void getAdsSPC(AdsSPCListener listener, String... packageNames) {
        try {
            // The listener and package list from an earlier call are cleared first.
            spcListener = null;
            spcPackageNames = "";
            if (listener != null && packageNames != null) {
                spcListener = listener;
                // Joins the names with commas and trims the last comma; for example ("a.b", "c.d")
                // gives "a.b,c.d", and an empty array leaves the empty string.
                for (int i = 0; i < packageNames.length; i++) {
                    spcPackageNames = spcPackageNames + packageNames[i] + ",";
                }
                if (spcPackageNames.endsWith(",")) {
                    spcPackageNames = spcPackageNames.substring(0, spcPackageNames.length() - 1);
                }
                // Parked first, then sent now only if the id is known or no lookup is running.
                // Otherwise the constructors' background task sends it when the lookup ends.
                spcPending = true;
                if (VmaxAdView.mAdvertisingId != null || !VmaxAdView.advIdFetchInProgress)
                    requestSpcAds(listener, spcPackageNames);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns the last built VMAP URL.
     */
    public String getVMAPUrl() {
        return vmapUrl;
    }

    /**
     * Gets the VMAP XML.
     */
    public String getVMAPXml() {
        try {
            // Returns the XML only when the last response carried the allow-extraction header
            // equal to "1". A missing header, any other value or an exception gives null, and the
            // header value is logged at error level.
            if (responseHeaders != null && responseHeaders.containsKey("X-VSERV-ALLOW-EXTRACTION")) {
                String allowExtraction = responseHeaders.get("X-VSERV-ALLOW-EXTRACTION").toString();
                Utility.showErrorLog("vmax_EXTRACT", allowExtraction);
                if (allowExtraction != null && allowExtraction.equals("1")) {
                    return vmapXml;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Get Viewability tracker instance
     */
    public ViewabilityTracker getViewabilityTracker() {
        // Tries to create an adapter on every call. Returns a tracker bound to this request's
        // context and key, or null when no adapter has ever been created.
        initMoatAdapter();
        ViewabilityTracker tracker = null;
        if (moatAdapter != null)
            tracker = new ViewabilityTracker(moatAdapter, context, requestKey);
        return tracker;
    }

    /**
     * Set the content video's duration
     */
    public void setContentVideoDuration(int seconds) {
        // Sent as vd by buildVmapUrl.
        this.contentVideoDuration = seconds;
    }

    /**
     * Set the content video's handler and its version.
     */
    public void setContentVideoHandler(VmaxSdk.ContentVideoHandler contentVideoHandler, String version) {
        // Must be set before a VMAP fetch, because buildVmapUrl reads the handler object directly;
        // sent as vh and vhvr.
        this.contentVideoHandler = contentVideoHandler;
        this.contentVideoHandlerVersion = version;
    }

    /**
     * Set the content video's player and its version.
     */
    public void setContentVideoPlayer(VmaxSdk.ContentVideoPlayer contentVideoPlayer, String version) {
        // Sent together as vp; required before a VMAP fetch for the same reason as the handler.
        this.contentVideoPlayer = contentVideoPlayer;
        this.contentVideoPlayerVersion = version;
    }

    /**
     * Set custom parameter
     *
     * @param customData in key-value pair
     */
    public void setCustomData(Map<String, String> customData) {
        // The map reference is stored and passed to both the VMAP and SPC parameter builders.
        this.customData = customData;
    }

    /**
     * Sets the keyword
     *
     * @param keyword specifies the keyword
     */
    public void setKeyword(String keyword) {
        // Used only by the VMAP builder; SPC requests do not include it.
        this.keyword = keyword;
    }

    /**
     * Sets the default language for the article.
     *
     * @param languageOfArticle specifies the language of article
     */
    public void setLanguageOfArticle(String languageOfArticle) {
        // Sent with both VMAP and SPC requests.
        this.languageOfArticle = languageOfArticle;
    }

    /**
     * Sets {@link VmaxRequestListener} for listening to response
     *
     * @param vmaxRequestListener specifies VmaxRequestListener listener
     */
    public void setListener(VmaxRequestListener vmaxRequestListener) {
        // Without a listener, VMAP results and key errors are dropped and the VMAP body is not
        // stored.
        this.requestListener = vmaxRequestListener;
    }

    /**
     * Sets the packageName
     *
     * @param packageName specifies the packageName
     */
    public void setPackageName(String packageName) {
        // Passed only to the VMAP builder; SPC requests use the getAdsSPC package list instead.
        this.packageName = packageName;
    }

    /**
     * Sets {@link com.dorvero.android.ads.api.Section.PageCategory} for Page category
     *
     * @param pageCategory specifies the Page Category
     */
    public void setPageCategory(Section.PageCategory pageCategory) {
        // Its value is sent with both request kinds, or an empty string when null.
        this.pageCategory = pageCategory;
    }

    /**
     * Set the Request Key for the current impression.
     *
     * @param requestKey Request key
     */
    public void setRequestKey(String requestKey) {
        // Must contain at least one digit and one letter to pass fetchVMAPUrl's check.
        this.requestKey = requestKey;
    }

    /**
     * Set the Request Type
     *
     * @param requestType Request type
     */
    public void setRequestType(VmaxSdk.RequestType requestType) {
        this.requestType = requestType;
    }

    /**
     * Sets {@link Section.SectionCategory} for category specifies
     *
     * @param sectionCategory specifies the SectionCategory
     */
    public void setSectionCategory(Section.SectionCategory sectionCategory) {
        // Its value is sent with both request kinds, or an empty string when null.
        this.sectionCategory = sectionCategory;
    }

    /**
     * Sets the supported viewability partners.
     */
    public void setSupportedViewabilityPartners(VmaxSdk.ViewabilityPartner... viewabilityPartners) {

        // Joins each partner's getViewabilityPartner text with commas and drops the trailing
        // comma. A null or empty argument leaves the previous list unchanged.
        String partners = "";
        if (viewabilityPartners != null) {
            for (int i = 0; i < viewabilityPartners.length; i++) {
                partners = partners + viewabilityPartners[i].getViewabilityPartner() + ',';
            }
        }
        if (!TextUtils.isEmpty(partners))
            this.viewabilityPartners = partners.substring(0, partners.length() - 1);
    }
}
