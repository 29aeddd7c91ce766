/*
 * Drives one ad spot. cacheAd checks the spot id, the start count and any block, arms an optional
 * timeout, and hands the request to AdRequester with loadListener, which routes the response by
 * responseType. A successful load ends in onAdLoadComplete, which moves adState to READY. showAd
 * renders by responseType and uxType, then arms a refresh. For banner and native spots that
 * refresh calls cacheAd with keepView set, so the next ad shows itself once ready. The public
 * notify and onVideo methods, called as the ad plays, update adState and tell the VmaxAdListener.
 * onDestroy cancels the timers and releases players and web views.
 */
package com.dorvero.android.ads.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.browser.customtabs.CustomTabsIntent;

import com.dorvero.android.ads.common.AdCustomizer;
import com.dorvero.android.ads.common.BaseAdController;
import com.dorvero.android.ads.common.ClickThroughCallback;
import com.dorvero.android.ads.common.VmaxAdListener;
import com.dorvero.android.ads.common.VmaxDataListener;
import com.dorvero.android.ads.common.vast.cache.VastCache;
import com.dorvero.android.ads.common.vast.model.CompanionInfo;
import com.dorvero.android.ads.common.vast.model.TrackingEvent;
import com.dorvero.android.ads.common.vast.model.VastResponse;
import com.dorvero.android.ads.exception.VmaxAdError;
import com.dorvero.android.ads.exception.VmaxError;
import com.dorvero.android.ads.mediation.VmaxMOATAdapter;
import com.dorvero.android.ads.mediation.VmaxMediationSelector;
import com.dorvero.android.ads.mediation.partners.VmaxOM;
import com.dorvero.android.ads.nativeads.NativeAssetCache.NativeCustomAssetCacher;
import com.dorvero.android.ads.nativeads.NativeViewListener;
import com.dorvero.android.ads.nativeads.VmaxNativeMediaView;
import com.dorvero.android.ads.network.AdLoadListener;
import com.dorvero.android.ads.network.AdRequestHandler;
import com.dorvero.android.ads.network.NetworkRequest;
import com.dorvero.android.ads.network.response.ResponseHeaders;
import com.dorvero.android.ads.util.BackgroundTask;
import com.dorvero.android.ads.util.Utility;
import com.dorvero.android.ads.vast.InlineVastVideo;
import com.dorvero.android.ads.vast.InstreamAudioAd;
import com.dorvero.android.ads.vast.InstreamVideoView;
import com.dorvero.android.ads.vast.VastUrls;
import com.dorvero.android.ads.vast.VmaxInstreamController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's ad view: an app places it in its layout for an ad spot, sets a {@link VmaxAdListener},
 * calls {@link #cacheAd()} and, once the ad is ready, {@link #showAd()}. The response is routed by
 * AdRequester to the controller of its kind (HTML, native, VAST); the view shows the ad and tells
 * the listener what happens to it.
 */
public class VmaxAdView extends RelativeLayout {

    public static String mAdvertisingId;
    public static String subscriber_Id;
    /**
     * Static and shared by every view. initSdk sets it before starting an advertising id fetch and
     * clears it when the task ends, so a second view built meanwhile does not start another fetch.
     */
    public static boolean advIdFetchInProgress;
    public static boolean isAdvIdAvailable;
    public static boolean isAdvIdFetching;
    public static boolean isLimitAdTrackingEnabled;
    /**
     * Overwritten by each view's initSdk with the result of the reflective Unity check.
     */
    public static boolean isUnityPresent;

    /**
     * Ux types: 0 banner, 1 interstitial, 3 native, 4 instream video, 5 native banner.
     */
    private static final int UX_BANNER = 0;
    /**
     * Ux type 1 is shown full screen and reported as the INTERSTITIAL placement. Types 0 and 3 are
     * the only spots startRefresh will auto-refresh.
     */
    private static final int UX_INTERSTITIAL = 1;
    private static final int UX_NATIVE = 3;
    /**
     * Values for responseType, which is set from outside through setResponseType. It is -1 until
     * then and is reset to -1 by every cacheAd.
     */
    private static final int RESPONSE_HTML = 0;
    private static final int RESPONSE_NATIVE = 1;
    private static final int RESPONSE_VAST = 2;

    /**
     * Holds banner web views, instream video views and audio companions. The constructor points it
     * at the view itself.
     */
    public ViewGroup adContainer;
    public VmaxAdListener adListener;
    public boolean adStorageEnabled = false;
    public boolean handleCompanionDismissCase = false;
    /**
     * Set by sendFillStatus when the status equals stsNoFill; cleared by each cacheAd.
     */
    public boolean isNoFill = false;
    public boolean isVMAXNATIVEAD = false;
    public Activity sContext;
    public boolean showCompanionAd = false;
    /**
     * Fill status codes compared in sendFillStatus: 1 for a fill and 0 for a no-fill.
     */
    public int stsFill = 1;
    public int stsNoFill = 0;
    public boolean unityRefreshRequested = false;
    public VmaxMOATAdapter vmaxMOATAdapter;
    public VmaxOM vmaxOM;

    /**
     * Sends requests and holds the current ad controller, whose headers getHeaderWrapper, getAdId
     * and startRefresh read.
     */
    private final AdRequester adRequester = new AdRequester();
    /**
     * A main-looper handler. It runs the timeout and refresh runnables, and onAdError uses it to
     * move onto the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final VmaxAdPartner vmaxAdPartner = new VmaxAdPartner();
    private String adSpotId;
    private int uxType;
    /**
     * Only READY lets showAd render. onAdLoadComplete sets RECEIVED then READY, the show paths set
     * STARTED, a click sets INTERACTED, a close sets END and a failure sets ERROR.
     */
    private AdState adState = AdState.STATE_AD_NOT_REQUESTED;
    private AdViewState adViewState = AdViewState.STATE_INSTANTIATED;
    private int responseType = -1;

    private String keyword;
    private String languageOfArticle;
    private String packageName;
    private Section.PageCategory pageCategory;
    private Section.SectionCategory sectionCategory;
    private HashMap<String, String> customData;
    private int requestCode;
    /**
     * Stored as a string because it goes into the full-screen and audio bundles as bgColor,
     * besides being parsed for the view background.
     */
    private String backgroundColor = "#000000";
    private AdspotSize strictSize;
    private MediaQuality mediaQuality;
    private String admobBannerAdSize;
    private int testMode = -1;
    private String testDeviceId;
    private VmaxSdk.CacheMode cacheMode;
    private int requestedBitRate;
    private int requestedAdDuration;
    /**
     * Video prepare limit in seconds, 20 by default. adTimeout is separate: it limits the request,
     * and its default of 0 arms no timeout check.
     */
    private int timeout = 20;
    private int adTimeout;
    private int closeDelay;
    private int refreshRate;
    private int adPodVariant;
    private boolean keepScreenOn;
    /**
     * Set only by refreshTask. onAdLoadComplete reads it to show the new ad at once, and both the
     * load and the error path clear it.
     */
    private boolean keepView = false;
    private boolean refreshPaused = false;
    private AdCustomizer adCustomizer;
    private VmaxDataListener dataListener;
    private boolean customShowAdEnabled;
    private boolean transitionLoaderDisabled;
    private boolean stbInstreamAdFocusDisabled;
    private boolean nativeMuted;
    private AdPodController.AdPodCounter adPodCounter;
    private AdPodController developerAdPodController;
    private InfiniteAdPodController developerInfiniteAdPodController;
    /**
     * -1 selects the SDK's own player layout; it goes to the pod controller and the instream view
     * as their position or layout.
     */
    private int layoutId = -1;
    private int layoutFlag;
    private ViewGroup videoPlayerContainer;
    private int companionWidth;
    private int companionHeight;

    private String htmlResponse;
    private String companionHtml;
    private VastUrls vastUrls;
    private VastResponse vastDto;
    private NativeAd nativeAd;
    private DestroyableWebView bannerWebView;
    private ProgressBar transitionLoader;
    private FullscreenHtmlAdActivity fullscreenActivity;
    private Activity vastBillboardContext;
    private VmaxInstreamController instreamController;
    private InstreamVideoView instreamVideoView;
    private InlineVastVideo inlineVastVideo;
    private InstreamAudioAd instreamAudioAd;
    /**
     * Set whenever a player is asked to play and cleared in onVideoAdEnd; isVideoPlaying combines
     * it with videoPaused.
     */
    private boolean playbackRequested = false;
    private boolean videoPaused = false;
    private boolean mediaCompleted = false;
    private boolean playerPreparedInCache = false;
    /**
     * Recorded by launchFullscreen as LANDSCAPE or PORTRAIT. It is sent as prevOrientation and
     * returned by getPreviousOrientation.
     */
    private int previousOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    /**
     * cacheAd posts this adTimeout seconds ahead. onAdLoadComplete, onAdError, cancelAd and
     * onDestroy remove it, and the state check covers a load that finished just as it ran. For
     * example, with setAdTimeout(5) and no ad after 5 s, adState is still not READY and the backup
     * path runs.
     */
    private final Runnable adTimeoutCheck = new Runnable() {
        @Override
        public void run() {
            // The request ran past the ad timeout: a backup ad is served if one is cached,
            // otherwise the request is cancelled and reported.
            if (adState != AdState.STATE_AD_RECEIVED && adState != AdState.STATE_AD_READY) {
                Utility.showDebugLog("vmax", "Ad timeout for adspot=" + adSpotId);
                if (!adRequester.checkBackupAd()) {
                    adRequester.cancelAd();
                }
            }
        }
    };

    /**
     * While refresh is paused or the view is not VISIBLE it re-posts itself at the same rate
     * instead of requesting, so no request is made for an ad that cannot be seen.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (refreshPaused || getVisibility() != VISIBLE) {
                handler.postDelayed(this, refreshRate * 1000L);
                return;
            }
            // keepView makes onAdLoadComplete call showAd itself, and showAd then posts the next
            // refresh through startRefresh.
            keepView = true;
            cacheAd();
        }
    };

    /**
     * One callback object is shared by every request of this view. onAdLoaded takes parsed
     * responses and, for native ads, both mediated and direct ones; onResponse takes raw HTML.
     */
    private final BaseAdController.AdLoadListener loadListener = new BaseAdController.AdLoadListener() {
        @Override
        public void onAdLoaded(Object response) {
            // The VAST response is kept for getAdId, getVideoUrl and the metadata listener, then
            // the code falls through to onAdLoadComplete.
            if (response instanceof VastResponse) {
                vastDto = (VastResponse) response;
                sendMetaData();
            } else if (response == null && responseType == RESPONSE_NATIVE) {
                // A mediated native ad: the network the mediation header names loads it, and the
                // selector hands it back here as a NativeAd or reports the failure.
                new VmaxMediationSelector(VmaxAdView.this, this).loadAd(getHeaderWrapper());
                return;
            } else if (responseType == RESPONSE_NATIVE) {
                try {
                    // The response is either a NativeAd handed back by mediation or a JSON string.
                    // A failed cast or parse reports error 1011 and leaves the ad not ready.
                    nativeAd = response instanceof NativeAd ? (NativeAd) response
                            : new NativeAd(new JSONObject((String) response), getContext());
                } catch (Exception e) {
                    reportAdError(errorOf("1011", "Invalid native ad response"), "VmaxAdView", "onAdLoaded");
                    return;
                }
                // The ad gets the listener current at this moment; a later setAdListener passes
                // the new one on to it.
                nativeAd.setAdView(VmaxAdView.this);
                nativeAd.setAdListener(adListener);
                isVMAXNATIVEAD = true;
                // With a VAST video tag, completeNativeAd runs only after the video's controller
                // has loaded; otherwise it runs straight away.
                if (!TextUtils.isEmpty(nativeAd.getVastVideoTag())) {
                    loadNativeVideo(nativeAd.getVastVideoTag());
                } else {
                    completeNativeAd();
                }
                return;
            }
            onAdLoadComplete();
        }

        @Override
        public void onResponse(String response) {
            // A null or empty HTML body is reported as rendering error 1010 rather than treated as
            // an ad.
            if (TextUtils.isEmpty(response)) {
                reportAdError(errorOf("1010", "Rendering error"), "VmaxAdView", "onResponse");
                return;
            }
            htmlResponse = response;
            onAdLoadComplete();
        }
    };

    /**
     * adContainer starts as the view itself, and sContext is set only when the context is an
     * Activity. The SDK set-up in initSdk runs for every view constructed.
     */
    public VmaxAdView(Context context, String adSpotId, int uxType) {
        super(context);
        this.adSpotId = adSpotId;
        this.uxType = uxType;
        this.adContainer = this;
        if (context instanceof Activity) {
            sContext = (Activity) context;
        }
        initSdk(context);
    }

    /**
     * The SDK set-up that a view triggers: the application context, the start count, the old
     * cache, bluetooth, location, the daily data hit, and the advertising and subscriber ids.
     */
    private void initSdk(Context context) {
        final VmaxSdk sdk = VmaxSdk.getInstance();
        final Context appContext = context.getApplicationContext();
        sdk.setApplicationContext(appContext);
        sdk.loadStartAfterCount(context);
        sdk.archiveOlderCache();
        sdk.registerBluetoothIfPermitted();
        sdk.startLocationUpdates(context);
        sdk.scheduleDataHitIfDue(context);
        isUnityPresent = isUnityActive();
        // Open Measurement is set up only when the application context is an Application;
        // otherwise vmaxOM stays null, which isOmEnabled reports.
        if (appContext instanceof Application) {
            vmaxOM = new VmaxOM((Application) appContext);
        }
        // The id fetch starts only while mAdvertisingId is null and no fetch is running, so views
        // built later reuse a known id.
        if (mAdvertisingId == null && !advIdFetchInProgress) {
            advIdFetchInProgress = true;
            new BackgroundTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // The subscriber id is requested only after the advertising id succeeds; a
                    // failure is ignored.
                    sdk.calculateAdvId(appContext, new VmaxDataListener() {
                        @Override
                        public void onSuccess(String advId) {
                            sdk.calculateSubscriberId(appContext, null);
                        }

                        @Override
                        public void onFailure(VmaxError error) {
                        }
                    });
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // Clearing the flag lets a later view start a new fetch if mAdvertisingId is
                    // still null.
                    advIdFetchInProgress = false;
                }
            }.execute();
        }
    }

    private static boolean isUnityActive() {
        try {
            // Reads UnityPlayer.currentActivity by reflection. The result is true only when the
            // class exists and the field is non-null; any reflection failure gives false.
            return Class.forName("com.unity3d.player.UnityPlayer").getField("currentActivity").get(null) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Whether the device limits ad tracking, as Google Play services' advertising id client tells;
     * false when that client is not in the app.
     */
    public static boolean getIsLimitAdTrackingEnabledFlag(Context context) {
        // Everything goes through reflection, so a missing class or method gives false.
        // getAdvertisingIdInfo may not be called on the main thread; there it throws, and this
        // method returns false.
        try {
            Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
            Method isLimited = info.getClass().getMethod("isLimitAdTrackingEnabled");
            return (Boolean) isLimited.invoke(info);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Requests an ad for the ad spot. The listener hears onAdReceived and onAdReady, or onAdError.
     * Requests are held back while VmaxSdk.setBlockAd is on or the server's block time for the ad
     * spot runs.
     */
    public void cacheAd() {
        Context context = getContext();
        // Checks run in this order, and each failure reports through onAdError without sending a
        // request: a missing spot id gives 1012, a start count not yet reached gives 1001, and a
        // block flag or block time gives 1001.
        if (TextUtils.isEmpty(adSpotId)) {
            reportAdError(errorOf("1012", "Ad spot id is missing"), "VmaxAdView", "cacheAd");
            return;
        }
        VmaxSdk sdk = VmaxSdk.getInstance();
        if (!sdk.isStartAllowed()) {
            // Each refused call counts the start-after count down, so ads begin once enough calls
            // have been refused.
            sdk.decrementStartAfterCount(context);
            reportAdError(errorOf("1001", "Ads start after more app starts"), "VmaxAdView", "cacheAd");
            return;
        }
        if (isRequestBlocked(context)) {
            reportAdError(errorOf("1001", "Ad request is blocked"), "VmaxAdView", "cacheAd");
            return;
        }
        Utility.showDebugLog("vmax", "cacheAd for adspot=" + adSpotId);
        // The previous response's state is cleared before the new request, so a stale responseType
        // cannot route the new one.
        isNoFill = false;
        responseType = -1;
        // Any earlier check is removed first so at most one timeout is pending; with adTimeout at
        // 0 or less none is armed.
        handler.removeCallbacks(adTimeoutCheck);
        if (adTimeout > 0) {
            handler.postDelayed(adTimeoutCheck, adTimeout * 1000L);
        }
        // The orientation is the current configuration's. Categories go as their lowercase values
        // or null, cacheMode goes as its numeric code as a string, and keepView tells the request
        // whether it is a refresh.
        adRequester.loadAd(adSpotId, context, uxType, this, buildExtraParams(),
                context.getResources().getConfiguration().orientation, false,
                pageCategory != null ? pageCategory.getValue() : null,
                sectionCategory != null ? sectionCategory.getValue() : null, languageOfArticle, strictSize,
                loadListener, requestedBitRate, sdk.getLoginId(), null, sdk.globalCustomData, null, customData,
                cacheMode != null ? String.valueOf(cacheMode.getCacheMode()) : null, keepView, null, null, null,
                0, requestedAdDuration, 0, developerAdPodController, developerInfiniteAdPodController);
    }

    private boolean isRequestBlocked(Context context) {
        // A global switch in vmax_BlockAd blocks every spot. Otherwise BlockAd_Pref holds, per
        // spot id, the epoch millisecond until which requests are blocked, with 0 when never set.
        // For example, a stored now plus 60000 blocks this spot for one minute.
        if (context.getSharedPreferences("vmax_BlockAd", Context.MODE_PRIVATE).getBoolean("blockAdKey", false)) {
            return true;
        }
        long blockedTill = context.getSharedPreferences("BlockAd_Pref", Context.MODE_PRIVATE).getLong(adSpotId, 0);
        return System.currentTimeMillis() < blockedTill;
    }

    /**
     * The view's own request parameters, added to those AdRequestHandler builds.
     */
    private Map<String, String> buildExtraParams() {
        // kw, bundle and abs go only when set. mq is sd or hd. tm and tdid go only after
        // setTestDevices with a mode of 0 or more, since the default of -1 leaves both out.
        Map<String, String> params = new HashMap<>();
        AdRequestHandler.putIfSet(params, "kw", keyword);
        AdRequestHandler.putIfSet(params, "bundle", packageName);
        AdRequestHandler.putIfSet(params, "abs", admobBannerAdSize);
        if (mediaQuality != null) {
            params.put("mq", mediaQuality.name().toLowerCase());
        }
        if (testMode >= 0) {
            params.put("tm", String.valueOf(testMode));
            AdRequestHandler.putIfSet(params, "tdid", testDeviceId);
        }
        return params;
    }

    private static VmaxAdError errorOf(String code, String description) {
        // Takes the VmaxAdError the error list holds for the code and sets the given description
        // on it; the code must be present in that list.
        VmaxAdError error = VmaxAdError.getErrorList().get(code);
        error.setErrorDescription(description);
        return error;
    }

    public void cancelAd() {
        // Removing the timeout first keeps it from firing for a request that was already
        // cancelled.
        handler.removeCallbacks(adTimeoutCheck);
        adRequester.cancelAd();
    }

    /**
     * A native ad's VAST video ("video") is parsed by a VastAdController kept in the VAST cache,
     * where VmaxNativeMediaView finds it; the media view then goes into the ad as its "mediaView".
     */
    private void loadNativeVideo(String vastTag) {
        // The controller is keyed by adSpotId plus this view's hash, the same key
        // getVastController and onDestroy use. A new map is created when the cache has none.
        VastCache cache = VastCache.getInstance();
        HashMap<String, VastAdController> map = cache.getCache() == null ? new HashMap<String, VastAdController>() : cache.getCache();
        VastAdController videoController = new VastAdController();
        map.put(adSpotId + getHash(), videoController);
        cache.setCache(map);
        videoController.loadAd(vastTag, getHeaderWrapper().getHeaderMap(), new BaseAdController.AdLoadListener() {
            @Override
            public void onAdLoaded(Object response) {
                ResponseHeaders headers = getHeaderWrapper();
                // The media view gets landscape only when the headers' orientation resolves to
                // SCREEN_ORIENTATION_LANDSCAPE.
                boolean landscape = headers.resolveOrientation(-1) == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                VmaxNativeMediaView mediaView = new VmaxNativeMediaView(getContext(), VmaxAdView.this, adSpotId, nativeMuted,
                        closeDelay, backgroundColor, landscape, nativeAd.getAdData());
                mediaView.setHeaderWrapper(headers);
                mediaView.setLayout(-1);
                mediaView.preparePlayer();
                try {
                    // The media view goes into the ad's JSON under mediaView. If put throws, the
                    // ad still completes without it.
                    nativeAd.getAdData().put("mediaView", mediaView);
                } catch (JSONException ignored) {
                }
                completeNativeAd();
            }

            @Override
            public void onResponse(String response) {
            }
        }, this);
    }

    /**
     * With image caching on, the native ad's images are stored on disk and their bytes put into
     * its JSON before the ad is ready.
     */
    private void completeNativeAd() {
        // Only the IMAGE and ALL modes cache images. Any other mode, including no mode set,
        // completes the ad at once.
        if (cacheMode != VmaxSdk.CacheMode.IMAGE && cacheMode != VmaxSdk.CacheMode.ALL) {
            onAdLoadComplete();
            return;
        }
        new NativeCustomAssetCacher().cacheAssets(getContext(), new VmaxDataListener() {
            @Override
            public void onSuccess(String data) {
                onAdLoadComplete();
            }

            // A caching failure does not fail the ad: both outcomes complete it.
            @Override
            public void onFailure(VmaxError error) {
                onAdLoadComplete();
            }
        }, nativeAd.getAdData(), null, getAdId(), this);
    }

    private void onAdLoadComplete() {
        // The timeout is removed before anything else, so it cannot fire once the ad is ready.
        handler.removeCallbacks(adTimeoutCheck);
        createMoatAdapter();
        // keepView is read and cleared before the listeners run, so a cacheAd called from inside
        // them is treated as a normal request, not a refresh.
        boolean refreshing = keepView;
        keepView = false;
        setAdState(AdState.STATE_AD_RECEIVED);
        if (adListener != null) {
            adListener.onAdReceived(this);
        }
        // adState is READY before onAdReady runs, so a showAd called from that callback renders.
        setAdState(AdState.STATE_AD_READY);
        if (adListener != null) {
            adListener.onAdReady(this);
        }
        // On a refresh the new ad is shown at once and onAdRefresh follows; on a first load the
        // app calls showAd itself.
        if (refreshing) {
            showAd();
            if (adListener != null) {
                adListener.onAdRefresh(this);
            }
        }
    }

    private void createMoatAdapter() {
        ResponseHeaders headers = getHeaderWrapper();
        // The adapter is created only when the headers name a viewability partner, MOAT is
        // compatible and the application context is an Application.
        if (headers != null && headers.hasViewabilityPartner() && Utility.checkMOATCompatibility()
                && getContext().getApplicationContext() instanceof Application) {
            vmaxMOATAdapter = new VmaxMOATAdapter((Application) getContext().getApplicationContext());
        }
    }

    private void sendMetaData() {
        // Called both when a VAST response arrives and when getMetaData sets a listener. It sends
        // only once both exist, so their order does not matter.
        if (dataListener == null || vastDto == null) {
            return;
        }
        JSONObject data = vastDto.toJsonObject();
        if (data != null) {
            dataListener.onSuccess(data.toString());
        } else {
            // A VAST response that yields no JSON reports error 3003 to the data listener.
            VmaxError error = VmaxError.getErrorList().get("3003");
            error.setErrorDescription("No data found");
            dataListener.onFailure(error);
        }
    }

    /**
     * Sets the view's state and, on a fill or a no-fill, logs the status with the request id.
     */
    public void sendFillStatus(Map<String, String> headers, int status, boolean log) {
        // Any status other than stsNoFill, including 1, clears isNoFill; the log also carries the
        // request id from the headers.
        isNoFill = status == stsNoFill;
        if (log) {
            Utility.showDebugLog("vmax", "Fill status for adspot=" + adSpotId + " : " + status
                    + " request id : " + new ResponseHeaders(headers).getRequestId());
        }
    }

    public void reportAdError(VmaxAdError error, String className, String methodName) {
        Utility.showErrorLog("vmax", className + "." + methodName + " : " + error.getErrorDescription());
        onAdError(error);
    }

    public void onAdError(final VmaxAdError error) {
        // Callers may be on any thread. Off the main looper the call is re-posted, so the listener
        // and view changes run on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onAdError(error);
                }
            });
            return;
        }
        handler.removeCallbacks(adTimeoutCheck);
        // The timer and the refresh flag are cleared first, so a failed refresh does not cause the
        // next success to show itself.
        keepView = false;
        dismissDummyPopupImmediat();
        setAdState(AdState.STATE_AD_ERROR);
        if (adListener != null) {
            adListener.onAdError(error, this);
        }
    }

    /**
     * Shows the cached ad: an HTML banner in the view, an HTML interstitial full screen, a VAST
     * video in the player, a native ad in the layout the app registered.
     */
    public void showAd() {
        if (adState != AdState.STATE_AD_READY) {
            Utility.showErrorLog("vmax", "No ad is ready to show for adspot=" + adSpotId);
            return;
        }
        // Only ever turned on here; resetFullscreenState turns it off.
        if (keepScreenOn) {
            setKeepScreenOn(true);
        }
        // HTML on an interstitial spot goes full screen, and other HTML goes into a banner web
        // view. VAST goes to showVastAd, and a native ad on an interstitial spot gets its own
        // activity. Anything else, including responseType -1, falls to showNativeAdView.
        if (responseType == RESPONSE_HTML) {
            if (uxType == UX_INTERSTITIAL) {
                showHtmlInterstitial();
            } else {
                showHtmlBanner();
            }
        } else if (responseType == RESPONSE_VAST) {
            showVastAd();
        } else if (uxType == UX_INTERSTITIAL && nativeAd != null) {
            showNativeInterstitial();
        } else {
            showNativeAdView();
        }
        // Called after every show. startRefresh arms the timer only for banner and native spots
        // that have a rate.
        startRefresh();
    }

    /**
     * A native ad on an interstitial ad spot is shown full screen by FullscreenNativeAdActivity,
     * which takes this view, the ad and the listener from NativeViewHolder.
     */
    private void showNativeInterstitial() {
        // NativeViewHolder carries the view, the callback and the ad to the activity, so it is
        // filled before startActivity.
        NativeViewHolder.getInstance().init(this, new NativeViewListener() {
            @Override
            public void onAttachSuccess(RelativeLayout layout) {
                Utility.showDebugLog("vmax", "Native interstitial shown for adspot=" + adSpotId);
            }

            @Override
            public void onAttachFailed(String reason) {
                reportAdError(errorOf("1010", reason), "FullscreenNativeAdActivity", "attachNativeAd");
            }
        }, nativeAd);
        Context context = getContext();
        Intent intent = new Intent(context, FullscreenNativeAdActivity.class);
        intent.putExtra("keepScreenOn", keepScreenOn);
        intent.putExtra("close_delay", closeDelay);
        // -1: no layout of the app's own, the activity picks the SDK's for the screen
        intent.putExtra("nativePortraitLayoutId", -1);
        intent.putExtra("nativeLandscapeLayoutId", -1);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private void showHtmlBanner() {
        // The current controller is cast to AdDataHolder, which handles MRAID URLs and the initial
        // state for an HTML ad.
        final AdDataHolder holder = (AdDataHolder) adRequester.getCurrentAd();
        // Destroys any previous banner web view and ends its viewability sessions before the new
        // one is made.
        clearAdView();
        bannerWebView = new DestroyableWebView(getContext());
        bannerWebView.getSettings().setJavaScriptEnabled(true);
        bannerWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // mraid URLs go to the holder. Every other navigation is taken as a click-through
                // that counts as an interaction once opened. Returning true stops the web view
                // from loading the URL itself.
                if (url.startsWith("mraid://")) {
                    holder.handleMraidUrl(url);
                } else {
                    handleVmaxSchemeClick(url, false, new ClickThroughCallback() {
                        @Override
                        public void onClickThrough() {
                            didInteractWithAd();
                        }
                    });
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Fires the initial MRAID state after each page load.
                holder.fireInitialState();
            }
        });
        adContainer.addView(bannerWebView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // the MRAID script comes first, so the creative finds window.mraid when its own scripts run
        String mraidScript = "<script>" + Utility.loadJavaScriptFiles(getContext(), "vmax_mraid.js", getClass()) + "</script>";
        bannerWebView.loadDataWithBaseURL(null, mraidScript + htmlResponse, "text/html", "UTF-8", null);
        // Viewability sessions start as soon as loading begins. notifyAdShown then reports the
        // banner as rendered and in view (1).
        if (vmaxMOATAdapter != null) {
            vmaxMOATAdapter.registerDisplayAd(bannerWebView);
            vmaxMOATAdapter.displayStartTracking();
        }
        if (vmaxOM != null) {
            vmaxOM.registerDisplayAd(bannerWebView, null);
            vmaxOM.displayStartTracking();
        }
        notifyAdShown();
    }

    private void showHtmlInterstitial() {
        // The web view and holder are left in AdViewSession. The loader shows until notifyAdShown,
        // onAdError or clearAdView removes it.
        AdDataHolder holder = (AdDataHolder) adRequester.getCurrentAd();
        DestroyableWebView webView = new DestroyableWebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        AdViewSession.getInstance().init(this, holder, webView, null);
        showTransitionLoader();
        launchFullscreen(htmlResponse, false, holder.getAdConfig());
    }

    private void launchFullscreen(String html, boolean companion, ResponseHeaders headers) {
        Context context = getContext();
        // Any orientation other than landscape, including square or undefined, is recorded as
        // portrait.
        previousOrientation = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        Bundle bundle = new Bundle();
        bundle.putString("bgColor", backgroundColor);
        bundle.putString("htmlData", html);
        // For example, a view hash of 12345678 gives 12345678.html for the ad and
        // 12345678_companion.html for its companion, so the two never share a name.
        bundle.putString("htmlPath", getHash() + (companion ? "_companion.html" : ".html"));
        bundle.putBoolean("adNotCached", true);
        bundle.putBoolean("keepScreenOn", keepScreenOn);
        bundle.putBoolean("isCompanionAd", companion);
        bundle.putInt("prevOrientation", previousOrientation);
        // Without headers the orientation goes as -1. The viewability type is Moat only when an
        // adapter was created.
        bundle.putInt("screen_orientation", headers != null ? headers.resolveOrientation(-1) : -1);
        bundle.putString("viewAbilityType", vmaxMOATAdapter != null ? "Moat" : "");
        Intent intent = new Intent(context, FullscreenHtmlAdActivity.class);
        intent.putExtras(bundle);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private void showVastAd() {
        VastAdController vastController = getVastController();
        // Four cases, in this order: a pod (a player container and more than one VAST ad), a
        // cached controller played as audio, a banner spot played inline, and otherwise the
        // instream player inside this view.
        if (videoPlayerContainer != null && vastDto != null && vastDto.ads.size() > 1) {
            // a VAST pod: the instream controller prepares the first ad and shows it once its
            // player is ready (startPlayback), in the app's player container
            instreamController = new VmaxInstreamController(getContext(), this, closeDelay, true, adPodCounter, uxType,
                    developerAdPodController, developerInfiniteAdPodController, false, getHeaderWrapper(), cacheMode, nativeMuted);
            instreamController.setAdContainer(videoPlayerContainer);
            instreamController.setPosition(layoutId);
            // The pod controller and the instream view take the same flag: a non-zero layout flag
            // or a disabled transition loader.
            instreamController.setSkippable(layoutFlag != 0 || transitionLoaderDisabled);
            instreamController.setAdListener(adListener);
            instreamController.setAdCustomizer(adCustomizer);
            instreamController.setDataListener(dataListener);
            instreamController.cacheAd();
        } else if (vastController != null && vastController.cacheEnabled) {
            // DAAST: the audio ad plays in the view, which holds its companion
            Bundle bundle = new Bundle();
            bundle.putString("adSpotId", adSpotId);
            bundle.putString("close_delay", String.valueOf(closeDelay));
            bundle.putString("bgColor", backgroundColor);
            instreamAudioAd = new InstreamAudioAd(getContext(), bundle, this, mAdvertisingId);
            // Each companion side falls back to -1 when setCompanionSize gave 0 or less.
            instreamAudioAd.setCompanionContainer(adContainer, companionWidth > 0 ? companionWidth : -1,
                    companionHeight > 0 ? companionHeight : -1);
            playbackRequested = true;
            instreamAudioAd.prepare();
        } else if (uxType == UX_BANNER) {
            // a video in a banner spot plays inline, in its 300x250 box
            inlineVastVideo = new InlineVastVideo(getContext(), this, null, adSpotId, nativeMuted, closeDelay);
            inlineVastVideo.setLayout(-1);
            playbackRequested = true;
            inlineVastVideo.launchVastVideo();
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("adSpotId", adSpotId);
            bundle.putString("close_delay", String.valueOf(closeDelay));
            instreamVideoView = new InstreamVideoView(getContext(), bundle, this, vastController, false, adPodCounter, -1,
                    developerAdPodController, developerInfiniteAdPodController, false, false);
            instreamVideoView.setAdCustomizer(adCustomizer);
            instreamVideoView.setLayout(layoutId, layoutFlag != 0 || transitionLoaderDisabled);
            adContainer.addView(instreamVideoView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            if (videoPlayerContainer != null) {
                // an ad of a pod plays in the app's player container
                videoPlayerContainer.addView(this);
            }
            playbackRequested = true;
            instreamVideoView.preparePlayer();
        }
        // Every path reports STARTED and onAdRender right away, before any player has started;
        // startPlayback starts them.
        setAdState(AdState.STATE_AD_STARTED);
        if (adListener != null) {
            adListener.onAdRender(this);
        }
    }

    private void startRefresh() {
        // The app's rate wins. The headers are asked only when it is 0 or less, and an unparsable
        // header leaves it unchanged. For example, setRefreshRate(0) with a header of 30 posts
        // refreshTask in 30 s and stores 30, which later refreshes reuse without asking the
        // headers.
        int rate = refreshRate;
        ResponseHeaders headers = getHeaderWrapper();
        if (rate <= 0 && headers != null) {
            try {
                rate = headers.getRefreshRate();
            } catch (NumberFormatException ignored) {
            }
        }
        // Removing first keeps at most one refresh pending, even when showAd runs again.
        handler.removeCallbacks(refreshTask);
        if (rate > 0 && (uxType == UX_BANNER || uxType == UX_NATIVE)) {
            refreshRate = rate;
            handler.postDelayed(refreshTask, rate * 1000L);
        }
    }

    private void showTransitionLoader() {
        // Does nothing when the loader is disabled or already shown, so repeated calls add only
        // one loader.
        if (transitionLoaderDisabled || transitionLoader != null) {
            return;
        }
        transitionLoader = new ProgressBar(getContext(), null, android.R.attr.progressBarStyle);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(transitionLoader, params);
    }

    /**
     * Removes the loader shown while a full-screen ad opens.
     */
    public void dismissDummyPopupImmediat() {
        if (transitionLoader != null) {
            removeView(transitionLoader);
            transitionLoader = null;
        }
    }

    /**
     * A full-screen ad is on screen.
     */
    public void notifyAdShown() {
        // Removes the loader, moves to STARTED and tells the listener the ad rendered and is in
        // view (1).
        dismissDummyPopupImmediat();
        setAdState(AdState.STATE_AD_STARTED);
        if (adListener != null) {
            adListener.onAdRender(this);
        }
        onAdView(1);
    }

    /**
     * A full-screen ad was closed.
     */
    public void notifyAdClosed() {
        // Dropping the activity means closeAd no longer routes to it.
        fullscreenActivity = null;
        setAdState(AdState.STATE_AD_END);
        if (adListener != null) {
            adListener.onAdClose(this);
        }
    }

    public void setFullscreenHTMLActivityContenxt(FullscreenHtmlAdActivity activity) {
        fullscreenActivity = activity;
    }

    public void resetFullscreenState() {
        setKeepScreenOn(false);
    }

    /**
     * Closes the ad on screen. Returns false when none is shown.
     */
    public boolean closeAd() {
        // Refresh stops first. Then the first present of the full-screen activity, the pod
        // controller and the instream view is closed. A banner or native ad closes only in STARTED
        // or INTERACTED, and it is cleared and reported here.
        handler.removeCallbacks(refreshTask);
        if (fullscreenActivity != null) {
            fullscreenActivity.closeAd();
            return true;
        }
        if (instreamController != null) {
            instreamController.endAd();
            return true;
        }
        if (instreamVideoView != null) {
            instreamVideoView.closeAd();
            return true;
        }
        if (adState != AdState.STATE_AD_STARTED && adState != AdState.STATE_AD_INTERACTED) {
            return false;
        }
        clearAdView();
        notifyAdClosed();
        return true;
    }

    /**
     * An MRAID interstitial asked to close.
     */
    public void willDismissAd() {
        // When there is nothing to close, the listener still hears onAdClose.
        if (!closeAd()) {
            notifyAdClosed();
        }
    }

    public void dismissAd() {
        closeAd();
    }

    /**
     * Removes the ad shown in the view.
     */
    public void clearAdView() {
        // Destroying the banner ends both viewability display sessions. instreamVideoView is only
        // removed from the layout and kept, while the inline video is released and dropped.
        if (bannerWebView != null) {
            bannerWebView.destroy();
            bannerWebView = null;
            if (vmaxOM != null) {
                vmaxOM.endDisplayAdSession();
            }
            if (vmaxMOATAdapter != null) {
                vmaxMOATAdapter.endDisplayAdSession();
            }
        }
        if (instreamVideoView != null) {
            adContainer.removeView(instreamVideoView);
        }
        if (inlineVastVideo != null) {
            inlineVastVideo.release();
            removeView(inlineVastVideo);
            inlineVastVideo = null;
        }
        dismissDummyPopupImmediat();
    }

    /**
     * The ad view is expanded (2), in view (1) or out of view (0).
     */
    public void onAdView(int viewState) {
        if (adListener != null) {
            adListener.onAdView(viewState, this);
        }
    }

    /**
     * An expanded banner went back into the view.
     */
    public void onAdCollapsed() {
        onAdView(1);
        // Refresh, paused while expanded, runs again after the collapse.
        resumeRefreshForNative();
    }

    /**
     * The user clicked the ad.
     */
    public void didInteractWithAd() {
        // INTERACTED also lets closeAd close a banner or native ad.
        setAdState(AdState.STATE_AD_INTERACTED);
        if (adListener != null) {
            adListener.onAdClick(this);
        }
    }

    /**
     * Opens a click-through URL. A URL with the vmax scheme carries the target in its "url"
     * parameter (vmax://open?url=...). With custom set, the target opens in a custom tab when the
     * app has one; otherwise in the browser. The callback hears when it opened.
     */
    public void handleVmaxSchemeClick(String url, boolean custom, ClickThroughCallback callback) {
        try {
            Uri uri = Uri.parse(url);
            // A vmax URL opens its decoded url parameter; any other URL opens as given. A missing
            // or empty target does nothing, and the callback is not called.
            String target = "vmax".equals(uri.getScheme()) ? uri.getQueryParameter("url") : url;
            if (TextUtils.isEmpty(target)) {
                return;
            }
            Context context = getContext();
            // The helper is asked only when custom is set. Only a CustomTabsIntent result opens a
            // custom tab; any other result opens an ACTION_VIEW intent.
            Object handlerObject = custom ? Utility.handleChromeandExternalClick(context, target) : null;
            if (handlerObject instanceof CustomTabsIntent) {
                ((CustomTabsIntent) handlerObject).launchUrl(context, Uri.parse(target));
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
                // NEW_TASK is always set because the view's context need not be an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            // The callback runs only after a start that did not throw. An exception, for example
            // when no app can open the URL, is logged and skips it.
            if (callback != null) {
                callback.onClickThrough();
            }
        } catch (Exception e) {
            Utility.showErrorLog("vmax", "Unable to open " + url);
        }
    }

    public void onVideoPrepared(ViewGroup container, VmaxAdListener listener) {
        playerPreparedInCache = true;
        Utility.showDebugLog("vmax", "Video prepared for adspot=" + adSpotId);
    }

    public void onVideoStarted() {
        // Resetting here means onAdMediaEnd reports completion only for the current play.
        mediaCompleted = false;
        if (adListener != null) {
            adListener.onAdMediaStart(this);
        }
    }

    public void onVideoPaused() {
        videoPaused = true;
    }

    public void onVideoResumed() {
        videoPaused = false;
    }

    public void onVideoCompleted() {
        // Completion is reported through onAdMediaEnd; a skip or a new start clears it.
        mediaCompleted = true;
    }

    public void onVideoSkipped() {
        mediaCompleted = false;
    }

    /**
     * The video ad ended: the listener hears onAdMediaEnd; then the companion is shown when one
     * is cached, or the ad closes.
     */
    public void onVideoAdEnd(boolean videoEnded) {
        // onAdMediaEnd gets mediaCompleted, which is true only after onVideoCompleted with no
        // later start or skip, along with 0.
        playbackRequested = false;
        if (adListener != null) {
            adListener.onAdMediaEnd(mediaCompleted, 0, this);
        }
        if (responseType == RESPONSE_NATIVE) {
            // a native ad's video plays on in its layout: the ad stays
            return;
        }
        if (vmaxOM != null) {
            // ended after the ad's last events, which VmaxOM posts to the main thread
            handler.post(new Runnable() {
                @Override
                public void run() {
                    vmaxOM.endVastAdSession();
                }
            });
        }
        // Players are released before the companion or the close; this also finishes any billboard
        // activity.
        releaseAd();
        // The companion shows at most once because showCompanionAd is cleared first. It needs
        // companionHtml from cacheCompanionAd and handleCompanionDismissCase off. notifyAdClosed
        // is not called on this path.
        if (showCompanionAd && !handleCompanionDismissCase && companionHtml != null) {
            showCompanionAd = false;
            DestroyableWebView webView = new DestroyableWebView(getContext());
            webView.getSettings().setJavaScriptEnabled(true);
            trackCompanion(webView);
            AdViewSession.getInstance().init(this, null, webView, null);
            launchFullscreen(companionHtml, true, getHeaderWrapper());
            return;
        }
        notifyAdClosed();
    }

    private VastAdController getVastController() {
        // The key is adSpotId plus this view's hash, the same key loadNativeVideo stores under;
        // null when the cache or the entry is missing.
        return VastCache.getInstance().getCache() != null ? VastCache.getInstance().getCache().get(adSpotId + getHash()) : null;
    }

    /**
     * The companion shown after the video, as InstreamAudioAd joins its own: its creativeView URLs
     * are hit once when it shows, and a tap goes to the companion click-through with its trackers.
     */
    private void trackCompanion(final DestroyableWebView webView) {
        final VastAdController vastController = getVastController();
        if (vastController == null) {
            return;
        }
        webView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each ACTION_DOWN triggers the companion click-through. Returning false lets the
                // web view handle the touch as well.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    vastController.handleVastCompanionClickThrough(getContext(), false);
                }
                return false;
            }
        });
        webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on the first layout with the web view visible, so
                // the creativeView URLs fire once. Only the first companion's events are used.
                if (webView.getVisibility() == VISIBLE) {
                    webView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    List<String> urls = new ArrayList<>();
                    if (vastController.getCompanions() != null && !vastController.getCompanions().isEmpty()) {
                        for (TrackingEvent event : vastController.getCompanions().get(0).trackingEvents) {
                            if ("creativeView".equalsIgnoreCase(event.eventName)) {
                                urls.add(event.url);
                            }
                        }
                    }
                    new AdLoadListener().fireTrackingUrls(urls);
                }
            }
        });
    }

    /**
     * Builds the companion shown after the video from the VAST ad's HTML or static resource.
     */
    public void cacheCompanionAd() {
        VastAdController vastController = getVastController();
        if (vastController == null) {
            return;
        }
        // The HTML resource wins over the static one. With neither, companionHtml is left as it
        // was.
        if (!TextUtils.isEmpty(vastController.getHtmlResource())) {
            companionHtml = vastController.getHtmlResource();
        } else if (!TextUtils.isEmpty(vastController.getStaticResourceUrl())) {
            // Width and height go in only when a companion width is set. For example,
            // setCompanionSize(300, 250) adds width 300 and height 250 to the img tag.
            String size = companionWidth > 0 ? " width=\"" + companionWidth + "\" height=\"" + companionHeight + "\"" : "";
            companionHtml = "<img src=\"" + vastController.getStaticResourceUrl() + "\"" + size + "/>";
        }
    }

    public void setCompanionSize(int width, int height) {
        companionWidth = width;
        companionHeight = height;
    }

    public void setVastBillBoardContext(Activity activity) {
        vastBillboardContext = activity;
    }

    /**
     * Whether the app asked to play the video and it is not paused.
     */
    public boolean isVideoPlaying() {
        // Paused playback counts as not playing; onVideoAdEnd clears playbackRequested.
        return playbackRequested && !videoPaused;
    }

    public void startPlayback() {
        // Only the first player present is started, in the same order showVastAd chooses them.
        if (instreamController != null) {
            instreamController.showAd();
        } else if (instreamVideoView != null) {
            instreamVideoView.showAd();
        } else if (instreamAudioAd != null) {
            instreamAudioAd.show();
        } else if (inlineVastVideo != null) {
            inlineVastVideo.startPlayback();
        }
    }

    /**
     * The video went full screen.
     */
    public void stopAd() {
        if (adListener != null) {
            adListener.onAdMediaExpand(this);
        }
    }

    /**
     * The video came back from full screen.
     */
    public void resetAd() {
        if (adListener != null) {
            adListener.onAdMediaCollapse(this);
        }
    }

    public void releaseAd() {
        // The pod controller is released but its reference is kept, unlike the instream view and
        // audio ad, which are dropped. The view also leaves the app's player container.
        if (instreamController != null) {
            instreamController.release();
        }
        if (videoPlayerContainer != null) {
            videoPlayerContainer.removeView(this);
        }
        if (instreamVideoView != null) {
            instreamVideoView.releasePlayer();
            adContainer.removeView(instreamVideoView);
            instreamVideoView = null;
        }
        if (instreamAudioAd != null) {
            instreamAudioAd.release();
            instreamAudioAd = null;
        }
        if (vastBillboardContext != null) {
            // The billboard activity registered by setVastBillBoardContext is finished and
            // forgotten.
            vastBillboardContext.finish();
            vastBillboardContext = null;
        }
    }

    public void setPlayerPreparedinCache(boolean prepared) {
        playerPreparedInCache = prepared;
    }

    public void registerVideoViewability(MediaPlayer player, View view, List<String> trackingUrls, CompanionInfo interactiveAd,
                                         List<View> friendlyObstructions) {
        // The OM session starts only with an interactive verification and OM set up, and MOAT only
        // with tracking URLs; both may run together.
        if (vmaxOM != null && interactiveAd != null) {
            // the parser keeps the omid verification's vendor in resourceUrl, its parameters in
            // width and its script URL in height; the skip offset is the ad's own, in seconds
            VastAdController vastController = getVastController();
            // The skip offset is -1 without a controller; otherwise the cast drops any fraction of
            // a second.
            int skipOffset = vastController != null ? (int) vastController.getSkipOffset() : -1;
            vmaxOM.startVastAdSession(player, view, interactiveAd.resourceUrl, interactiveAd.height, interactiveAd.width,
                    "", skipOffset, friendlyObstructions, uxType == UX_INTERSTITIAL);
        }
        if (vmaxMOATAdapter != null && trackingUrls != null && !trackingUrls.isEmpty()) {
            vmaxMOATAdapter.startVastAdSession(adSpotId, player, view, getAdId(), trackingUrls, getCampaignId());
        }
    }

    /**
     * The app's own player is about to report a VAST ad (VastAdEventTracker).
     */
    public void prepareVastTracking() {
        // Marks playback as requested and not yet complete, as showVastAd would for the SDK's own
        // players.
        mediaCompleted = false;
        playbackRequested = true;
    }

    public void onVastTrackingStarted() {
        setAdState(AdState.STATE_AD_STARTED);
        if (adListener != null) {
            adListener.onAdRender(this);
        }
    }

    public void notifyAdStarted() {
        onVideoStarted();
    }

    /**
     * The app's own player reports an impression: the impression URL of the response is hit.
     */
    public void recordImpression() {
        ResponseHeaders headers = getHeaderWrapper();
        if (headers != null && !TextUtils.isEmpty(headers.getImpression())) {
            // The impression URL is hit once per call, and nothing happens when the headers lack
            // one. hitMediationImpression and onNativeAdImpression use this same path.
            new NetworkRequest().new RequestTask(0, headers.getImpression(), null, null, null, 0, getContext()).execute();
        }
    }

    public void hitMediationImpression() {
        recordImpression();
    }

    public void showNativeAdView() {
        // Makes the view visible and starts the MOAT native session only when the ad has a holder
        // view, then reports STARTED and onAdRender.
        setVisibility(VISIBLE);
        if (vmaxMOATAdapter != null && nativeAd != null && nativeAd.getmAdHolderView() != null) {
            vmaxMOATAdapter.startNativeAdSession(nativeAd.getmAdHolderView(), getAdId(), adSpotId, getCampaignId());
        }
        setAdState(AdState.STATE_AD_STARTED);
        if (adListener != null) {
            adListener.onAdRender(this);
        }
    }

    public void cancelRendering() {
        // Removes every child and clears the native flag set when the native ad loaded.
        removeAllViews();
        isVMAXNATIVEAD = false;
    }

    /**
     * A click on a native ad, after the click-through told the listener (didInteractWithAd): the
     * viewability partner counts it.
     */
    public void onNativeAdClicked() {
        if (vmaxMOATAdapter != null) {
            vmaxMOATAdapter.registerNativeAdClick();
        }
    }

    public void onNativeAdImpression() {
        recordImpression();
    }

    /**
     * The native ad is at least half on screen: its impression trackers are hit.
     */
    public void onNativeAdViewable() {
        // Does nothing when no native ad is held, for example after onDestroy.
        if (nativeAd != null) {
            nativeAd.sendImpressionTrackers();
        }
    }

    public void onNativeAdExpand() {
        if (adListener != null) {
            adListener.onAdMediaExpand(this);
        }
    }

    public void onNativeInterstitialClosed() {
        notifyAdClosed();
    }

    public void setNativeMuteStateForNonFullscreen(boolean muted) {
        // Read when a media view or a player is built, so it affects only ads prepared after this
        // call.
        nativeMuted = muted;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    public void setRefreshRate(int seconds) {
        refreshRate = seconds;
    }

    public void pauseRefreshForNative() {
        // refreshTask keeps re-posting while paused rather than stopping, so resuming needs no new
        // post.
        refreshPaused = true;
    }

    public void resumeRefreshForNative() {
        refreshPaused = false;
    }

    public void onPause() {
        // Only one player is paused: the pod controller if present, otherwise the instream view.
        pauseRefreshForNative();
        if (instreamController != null) {
            instreamController.onPause();
        } else if (instreamVideoView != null) {
            instreamVideoView.pauseAd();
        }
    }

    public void onResume() {
        resumeRefreshForNative();
        if (instreamController != null) {
            instreamController.onResume();
        } else if (instreamVideoView != null) {
            instreamVideoView.resumeAd();
        }
    }

    /**
     * Releases the view's ad: the request, timers, players and web views.
     */
    public void onDestroy() {
        // Timers go first so none fires during teardown. The players, the web view and the current
        // controller are then cleaned up, and the VAST cache entry under this view's key is
        // removed.
        handler.removeCallbacks(adTimeoutCheck);
        handler.removeCallbacks(refreshTask);
        adRequester.cancelBackupRequest();
        if (instreamController != null) {
            instreamController.release();
        }
        releaseAd();
        clearAdView();
        BaseAdController currentAd = adRequester.getCurrentAd();
        if (currentAd != null) {
            currentAd.cleanUp();
        }
        if (VastCache.getInstance().getCache() != null) {
            VastCache.getInstance().getCache().remove(adSpotId + getHash());
        }
        if (vmaxOM != null) {
            vmaxOM.endDisplayAdSession();
        }
        if (vmaxMOATAdapter != null) {
            vmaxMOATAdapter.endNativeAdSession();
        }
        nativeAd = null;
        // Back to NOT_REQUESTED with the listener kept, so the view can request again;
        // releasePodAd drops the listener first.
        setAdState(AdState.STATE_AD_NOT_REQUESTED);
    }

    public void loadPodAd() {
        cacheAd();
    }

    public void requestPodAd() {
        cacheAd();
    }

    public void showPodAd() {
        showAd();
    }

    public void pausePodAd() {
        onPause();
    }

    public void resumePodAd() {
        onResume();
    }

    /**
     * Stops the pod's ad and releases it without telling the pod controller, which reports the end
     * of the pod itself.
     */
    public void forceClosePodAd() {
        releasePodAd();
    }

    public void releasePodAd() {
        // The listener is dropped before onDestroy, so the teardown sends nothing to the app.
        adListener = null;
        onDestroy();
    }

    public void destroyPodAd() {
        onDestroy();
    }

    /**
     * The pod of this view ended.
     */
    public void onAdPodCleanup() {
        // Resets the view state and clears the shown ad, but leaves the players alone.
        adViewState = AdViewState.STATE_INSTANTIATED;
        clearAdView();
    }

    public void clearInstreamControllerInstance() {
        instreamController = null;
    }

    public void setAdpodCounter(AdPodController.AdPodCounter counter) {
        adPodCounter = counter;
    }

    public void setDeveloperAdPodController(AdPodController controller) {
        developerAdPodController = controller;
    }

    public void setDeveloperInfiniteAdPodController(InfiniteAdPodController controller) {
        developerInfiniteAdPodController = controller;
    }

    public boolean isAdPodEnabled() {
        // True when either kind of pod controller was set.
        return developerAdPodController != null || developerInfiniteAdPodController != null;
    }

    public void setVideoPlayerDetails(ViewGroup container) {
        videoPlayerContainer = container;
    }

    /**
     * The player layout for video ads (-1: the SDK's own); a non-zero flag hides its loader.
     */
    public void setLayout(int layoutId, int flag) {
        this.layoutId = layoutId;
        this.layoutFlag = flag;
    }

    public void setAdPodVariant(int variant) {
        adPodVariant = variant;
    }

    public int getAdPodVariant() {
        return adPodVariant;
    }

    /**
     * Seconds a pod may wait for its first ad: the view's ad timeout.
     */
    public int getPodTimeout() {
        return adTimeout;
    }

    public void enableCustomShowAd(boolean enabled) {
        customShowAdEnabled = enabled;
    }

    public boolean isCustomShowAdEnabled() {
        return customShowAdEnabled;
    }

    public void disableTransitionLoader(boolean disabled) {
        transitionLoaderDisabled = disabled;
    }

    public boolean isTransitionLoaderDisabled() {
        return transitionLoaderDisabled;
    }

    public void disableSTBInstreamAdFocus(boolean disabled) {
        stbInstreamAdFocusDisabled = disabled;
    }

    public boolean shouldDisableSTBInstreamAdFocus() {
        return stbInstreamAdFocusDisabled;
    }

    public AdState getAdState() {
        return adState;
    }

    /**
     * No transition is checked; any state may follow any other.
     */
    public void setAdState(AdState adState) {
        this.adState = adState;
    }

    public void setAdViewState(AdViewState adViewState) {
        this.adViewState = adViewState;
    }

    public void setAdListener(VmaxAdListener listener) {
        adListener = listener;
        // The listener also goes to a native ad that is already loaded, so it hears callbacks
        // without a new request.
        if (nativeAd != null) {
            nativeAd.setAdListener(listener);
        }
    }

    public String getAdSpotId() {
        return adSpotId;
    }

    public void setAdSpotId(String adSpotId) {
        this.adSpotId = adSpotId;
    }

    public int getUxType() {
        return uxType;
    }

    public void setUxType(int uxType) {
        this.uxType = uxType;
    }

    public void setResponseType(int responseType) {
        this.responseType = responseType;
    }

    public PlacementType getPlacementType() {
        // Only ux type 1 is interstitial; every other type, banner included, is inline.
        return uxType == UX_INTERSTITIAL ? PlacementType.INTERSTITIAL : PlacementType.INLINE;
    }

    /**
     * Identifies this view in the VAST cache and in file names.
     */
    public String getHash() {
        // View does not override hashCode, so this is the view's identity hash in decimal, for
        // example 12345678.
        return String.valueOf(hashCode());
    }

    /**
     * The current ad's response headers.
     */
    public ResponseHeaders getHeaderWrapper() {
        // Null before any request has a controller; many callers check for null.
        BaseAdController currentAd = adRequester.getCurrentAd();
        return currentAd != null ? currentAd.getAdConfig() : null;
    }

    public String getAdId() {
        // A VAST response's own ad id comes first; otherwise the X-VSERV-AD-ID header, or null
        // without headers.
        if (vastDto != null) {
            return vastDto.getAdId();
        }
        ResponseHeaders headers = getHeaderWrapper();
        return headers != null ? headers.getHeaderMap().get("X-VSERV-AD-ID") : null;
    }

    public String getCampaignId() {
        ResponseHeaders headers = getHeaderWrapper();
        return headers != null ? headers.getHeaderMap().get("X-VSERV-CAMPAIGN-ID") : null;
    }

    public String getOldCcbString() {
        ResponseHeaders headers = getHeaderWrapper();
        // Gives an empty string rather than null when there are no headers.
        return headers != null ? headers.getCcbString() : "";
    }

    public VmaxAdPartner getVmaxAdPartner() {
        return vmaxAdPartner;
    }

    public VastResponse getVastDto() {
        return vastDto;
    }

    public void setVastAD(VastUrls vastUrls) {
        this.vastUrls = vastUrls;
    }

    /**
     * The VAST URL the server allowed the app to extract, null when extraction is off.
     */
    public String getVastUrl() {
        return vastUrls != null ? vastUrls.getClickUrl() : null;
    }

    public String getVideoUrl() {
        // With a parsed VAST response the media file is chosen from it; otherwise the extracted
        // media URL, or null.
        if (vastDto != null) {
            return vastDto.getMediaFileUrl(getContext(), this);
        }
        return vastUrls != null ? vastUrls.getMediaUrl() : null;
    }

    public void getMetaData(VmaxDataListener listener) {
        // If a VAST response is already held, the listener hears its metadata at once.
        dataListener = listener;
        sendMetaData();
    }

    public VmaxDataListener getDataListener() {
        return dataListener;
    }

    public void enableAdStorage(boolean enabled) {
        adStorageEnabled = enabled;
    }

    public void enableMediaCaching(VmaxSdk.CacheMode cacheMode) {
        this.cacheMode = cacheMode;
    }

    public VmaxSdk.CacheMode getCacheMode() {
        return cacheMode;
    }

    public void setCustomizer(AdCustomizer adCustomizer) {
        this.adCustomizer = adCustomizer;
    }

    public AdCustomizer getAdCustomizer() {
        return adCustomizer;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setLanguageOfArticle(String languageOfArticle) {
        this.languageOfArticle = languageOfArticle;
    }

    public String getLoa() {
        return languageOfArticle;
    }

    public void setPageCategory(Section.PageCategory pageCategory) {
        this.pageCategory = pageCategory;
    }

    public Section.PageCategory getPageCategogory() {
        return pageCategory;
    }

    public void setSectionCategory(Section.SectionCategory sectionCategory) {
        this.sectionCategory = sectionCategory;
    }

    public Section.SectionCategory getSectionCategory() {
        return sectionCategory;
    }

    public void setCustomData(HashMap<String, String> customData) {
        this.customData = customData;
    }

    public HashMap<String, String> getCustomData() {
        return customData;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setAdviewBackgroundColor(String color) {
        backgroundColor = color;
        // Color.parseColor takes forms such as #RRGGBB or #AARRGGBB and throws
        // IllegalArgumentException on anything it cannot parse.
        setBackgroundColor(Color.parseColor(color));
    }

    public void setAdVisibility(int visibility) {
        setVisibility(visibility);
    }

    public void setStrictSize(AdspotSize size) {
        strictSize = size;
    }

    public void requestMediaQuality(MediaQuality quality) {
        mediaQuality = quality;
    }

    public void setAdmobBannerAdSize(String size) {
        admobBannerAdSize = size;
    }

    public void setTestDevices(int testMode, String testDeviceId) {
        // A mode of 0 or more adds tm, and tdid when given, to the request.
        this.testMode = testMode;
        this.testDeviceId = testDeviceId;
    }

    public void keepScreenOn(boolean keepScreenOn) {
        this.keepScreenOn = keepScreenOn;
    }

    public void setCloseAfter(int seconds) {
        closeDelay = seconds;
    }

    public int getCloseDelay() {
        return closeDelay;
    }

    /**
     * Seconds a video may take to prepare before it is given up (20 by default).
     */
    public void setTimeout(int seconds) {
        timeout = seconds;
    }

    public int getTimeOut() {
        return timeout;
    }

    /**
     * Seconds the ad request may take before a backup ad is served or the request is cancelled.
     */
    public void setAdTimeout(int seconds) {
        adTimeout = seconds;
    }

    public int getAdTimeOut() {
        return adTimeout;
    }

    public void setRequestedBitRate(int bitRate) {
        requestedBitRate = bitRate;
    }

    public int getRequestedBitRate() {
        return requestedBitRate;
    }

    public void setRequestedAdDuration(int seconds) {
        requestedAdDuration = seconds;
    }

    public int getRequestedAdDuration() {
        return requestedAdDuration;
    }

    /**
     * The orientation the ad is shown in: the activity's when the view has one.
     */
    public int getRequestedOrientation() {
        // Without an Activity behind the context, the orientation is UNSPECIFIED.
        Activity activity = getActivity();
        return activity != null ? activity.getRequestedOrientation() : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    public boolean isSpecificOrientation() {
        int orientation = getRequestedOrientation();
        // UNSPECIFIED and SENSOR count as free; any other value, such as PORTRAIT or LANDSCAPE,
        // counts as specific.
        return orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED && orientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    }

    public int getPreviousOrientation() {
        return previousOrientation;
    }

    public boolean isOmEnabled() {
        return vmaxOM != null;
    }

    private Activity getActivity() {
        Context context = getContext();
        // Unwraps the ContextWrapper chain until it reaches an Activity; null when the chain ends
        // without one.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * The first seven constants are the lifecycle states setAdState moves through.
     */
    public enum AdState {
        STATE_AD_NOT_REQUESTED, STATE_AD_RECEIVED, STATE_AD_READY, STATE_AD_STARTED, STATE_AD_INTERACTED,
        STATE_AD_END, STATE_AD_ERROR,
        // MRAID states of an HTML ad
        DEFAULT, EXPANDED, RESIZED
    }

    public enum AdViewState {
        STATE_INSTANTIATED, STATE_INVIEW
    }

    public enum AdspotSize {
        /**
         * The strict size goes to the request as set by setStrictSize; getSize gives the
         * width-by-height string, such as 320x50.
         */
        STANDARD_BANNER_320x50("320x50"), LEADERBOARD_728x90("728x90");

        private final String size;

        AdspotSize(String size) {
            this.size = size;
        }

        public String getSize() {
            return size;
        }
    }

    public enum MediaQuality {
        /**
         * Sent in the request as mq, lowercased to sd or hd.
         */
        SD, HD
    }

    /**
     * The MRAID placement type, sent to the creative as 'inline' or 'interstitial'.
     */
    public enum PlacementType {
        /**
         * getPlacementType gives INTERSTITIAL only for ux type 1.
         */
        INLINE, INTERSTITIAL
    }
}
