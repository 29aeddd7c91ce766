/*
 * Plays a VAST ad pod as a sequence of in-stream video views inside one ad view. The constructor
 * splits the cached pod response into one single-ad response, controller and InstreamVideoView per
 * ad; cacheAd prepares the first ad, showAd attaches and renders it, and the views then report
 * back through the VastEventCallback methods. Two indices drive the sequence: cacheIndex is the
 * last ad whose player was set up, possibly after a media download into a disk cache indexed in
 * SharedPreferences, and showIndex is the ad on screen. Each onStart prefetches the next ad and
 * each successful onComplete shows it. Tracking, impression and click urls come from the pod-level
 * controller and have their CCB macros replaced before they are fired. endAd or release tears the
 * pod down, after which the controller cannot show ads again.
 */
package com.dorvero.android.ads.vast;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dorvero.android.ads.reporting.ErrorReporter;
import com.dorvero.android.ads.api.AdPodController;
import com.dorvero.android.ads.api.InfiniteAdPodController;
import com.dorvero.android.ads.api.VastAdController;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.api.VmaxSdk;
import com.dorvero.android.ads.common.AdCustomizer;
import com.dorvero.android.ads.common.MediaCacheManager;
import com.dorvero.android.ads.common.VmaxAdListener;
import com.dorvero.android.ads.common.VmaxDataListener;
import com.dorvero.android.ads.common.vast.cache.VastCache;
import com.dorvero.android.ads.common.vast.model.VastAdItem;
import com.dorvero.android.ads.common.vast.model.VastResponse;
import com.dorvero.android.ads.exception.AdErrorLog;
import com.dorvero.android.ads.exception.VmaxAdError;
import com.dorvero.android.ads.exception.VmaxError;
import com.dorvero.android.ads.network.AdLoadListener;
import com.dorvero.android.ads.network.response.ResponseHeaders;
import com.dorvero.android.ads.util.BackgroundTask;
import com.dorvero.android.ads.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One instance serves one pod. It registers itself as the event callback on every view it
 * prepares, and it keeps all sequencing state in the fields below.
 */
public class VmaxInstreamController implements VastEventCallback {
    /**
     * One entry per ad of the pod response, in response order; cacheIndex and showIndex index into
     * it. It is null after release.
     */
    List<PodAd> adList;
    /**
     * True between cacheAd preparing the first player and showAd rendering it. It makes
     * onPlayerPrepared call startPlayback instead of showing, and it tells showAd that the player
     * was already requested.
     */
    private boolean pendingShow = false;
    /**
     * Index of the ad whose player was most recently set up. It starts at -1 so that the first
     * cacheAd lands on 0, and prefetching stops once it reaches adList.size() - 1.
     */
    int cacheIndex = -1;
    /**
     * Index of the ad attached to adView, -1 until showAd. onError can advance it past a failed
     * prefetched ad before that ad's turn comes, and onPlayerPrepared steps it back before a
     * retry.
     */
    private int showIndex = -1;
    /**
     * Layout passed to each view's setLayout. It is set through setPosition and stays -1 if never
     * set.
     */
    private int layoutId = -1;
    /**
     * Passed as the second argument of setLayout; set through setSkippable.
     */
    private boolean loaderHidden = false;
    /**
     * Set when an ad was asked to show before its player was ready. The next onPlayerPrepared
     * clears it, steps showIndex back and calls showNextAd, so the same ad is shown again.
     */
    private boolean waitingRender = false;
    /**
     * Set by onError when the last remaining prefetch fails during playback. The next onComplete
     * then ends the pod instead of advancing.
     */
    private boolean podAborted = false;
    /**
     * Becomes true on the first onStart and stays true. It switches onPlayerPrepared and onError
     * from first-ad handling to prefetch handling.
     */
    private boolean started = false;
    /**
     * Keeps onAdRender to one call per controller, even though handleRender runs for each ad.
     */
    private boolean renderNotified = false;

    private Context context;
    private AdPodController.AdPodCounter adPodCounter;
    private VmaxAdListener adListener;
    private VmaxDataListener dataListener;
    private AdCustomizer adCustomizer;
    VmaxAdView adView;
    private int closeDelay;
    private boolean autoPlay;
    private String adSpotId;
    private AdPodController adPodController;
    private int adSpotType;
    private VastAdController vastAd;
    private ViewGroup adContainer;
    private boolean skipCache;
    private ResponseHeaders podSource;
    private VmaxSdk.CacheMode cacheMode;
    private boolean muted;
    /**
     * CCB string from the pod's response headers; any literal occurrence of it in tracking and
     * click urls is swapped for newCcb.
     */
    private String oldCcb;
    /**
     * Fresh CCB value read in handleRender just before each ad is shown; null until the first
     * successful render.
     */
    private String newCcb;

    private ProgressBar loadingBar;
    /* the ad whose download finished, while its player is prepared */
    private PodAd downloadedAd;
    /**
     * Pod response taken from vastAd; each of its ads becomes one PodAd.
     */
    private VastResponse vastResponse;
    InfiniteAdPodController infiniteAdPodController;

    /**
     * Copies the settings and builds the pod at once, so vastAd must already be in VastCache for
     * this ad view. A failure anywhere, including a missing cache entry, is reported with code
     * 4013 and leaves the controller partly built, for example with adList null or only partly
     * filled.
     */
    public VmaxInstreamController(Context context, VmaxAdView adView, int closeDelay, boolean autoPlay, AdPodController.AdPodCounter adPodCounter, int
            adSpotType, AdPodController adPodController, InfiniteAdPodController infiniteAdPodController, boolean skipCache, ResponseHeaders podSource, VmaxSdk.CacheMode
            cacheMode, boolean muted) {
        Utility.showDebugLog("vmax", "VmaxInstreamController Constructor !!!");
        try {
            this.context = context;
            this.adPodController = adPodController;
            this.adSpotType = adSpotType;
            this.adView = adView;
            this.closeDelay = closeDelay;
            this.adPodCounter = adPodCounter;
            this.infiniteAdPodController = infiniteAdPodController;
            this.autoPlay = autoPlay;
            this.adSpotId = adView.getAdSpotId();
            this.skipCache = skipCache;
            this.podSource = podSource;
            this.muted = muted;
            this.cacheMode = cacheMode;
            // The cache key joins the spot id and the view hash with no separator.
            vastAd = VastCache.getInstance().getCache().get(this.adSpotId+adView.getHash());
            vastResponse = vastAd.getVastResponse();
            readOldCcb();
            prepareAdList();
        } catch (Exception ex) {
            Utility.showErrorLog("vmax", "Error in VmaxInstreamController Constructor");
            reportError("EXCEPTION_ADPOD", "4013", ex.toString(), "Constructor");
        }
    }

    /**
     * Runs 100 ms after a view is attached. A view with zero height or width is closed and
     * reported as render failure 1031. A prepared player is shown, with onAdRender fired only for
     * the first ad. An unprepared player sets waitingRender and shows the loader, leaving
     * onPlayerPrepared to retry.
     */
    private void handleRender(final InstreamVideoView instream) {
        if (instream != null) {
            Utility.showErrorLog("vmax", "vmaxInstreamVideo Heighttt = " + instream.getHeight());
        } else {
            Utility.showErrorLog("vmax", "Instream obj in null");
            return;
        }
        int height = instream.getHeight();
        int width = instream.getWidth();
        // Either dimension at 0, as when the container gives the view no room, fails the render
        // instead of playing the ad.
        if ((height == 0) || (width == 0)) {
            instream.closeAd();

            //Error: 1031 | Ad Render Failed
            VmaxAdError adError = VmaxAdError.getErrorList().get("1031");
            adError.setErrorDescription("Error in rendering ad");
            try {
                AdErrorLog errorLog = new AdErrorLog();
                errorLog.setError(adError);
                errorLog.setAdSpotId(adSpotId);
                errorLog.setClassName("VmaxAdView");
                errorLog.setMethodName("showVastAd");
                errorLog.setTimestamp(Utility.getCurrentDateTime());
                ErrorReporter.getInstance().logError(context, errorLog);
            } catch (Exception e) {

            }
            if (adListener != null)
                adListener.onAdError(adError, adView);
        } else if (instream.isPrepared()) {
            if (!renderNotified) {
                renderNotified = true;
                com.dorvero.android.ads.util.Utility.showDebugLog("vmax_" + adSpotId, "Callback onAdRender()");
                if (adListener != null)
                    adListener.onAdRender(adView);
            }
            // The CCB value is read here, right before showAd, so every later tracking and click
            // url for this ad uses it.
            newCcb = Utility.getCcb(context, adSpotId);
            Utility.showDebugLog("vmax", "New CCB string :: " + newCcb);
            instream.showAd();
        } else {
            // The view is attached but not ready. onPlayerPrepared will see waitingRender and redo
            // showNextAd for this same index.
            waitingRender = true;
            showLoader();
        }
    }

    /**
     * Records a downloaded media file in the VmaxMediaCachingPref preferences under the download
     * key, so checkCache can find it on later loads. expiry is a span added to the current time:
     * an expiry of 3600000 stored at time T gives a mediaExpiry of T + 3600000. commit writes
     * synchronously. Any failure is swallowed, and the file is then simply not found as cached.
     */
    private void storeCacheEntry(String path, long expiry, String key, String adId) {
        try {
            SharedPreferences preferences = VmaxSdk.getInstance().getApplicationContext().getSharedPreferences("VmaxMediaCachingPref", Context.MODE_PRIVATE);
            JSONObject data = new JSONObject();
            data.put("cachePath", path);
            data.put("adId", adId);
            data.put("mediaExpiry", expiry + System.currentTimeMillis());
            data.put("lastUsedOn", System.currentTimeMillis());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, data.toString());
            editor.commit();
            com.dorvero.android.ads.util.Utility.showDebugLog("vmax_cache", "Video/Audio Caching: Storing data in SP: " + data.toString() + " Key = " + key);
        } catch (Exception e) {
        }
    }


    /**
     * Sends an error with the given title, code and description to ErrorReporter, tagged with this
     * class and with the calling method's name passed in source. Failures while reporting are
     * ignored.
     */
    private void reportError(String title, String code, String description, String source) {
        try {
            VmaxAdError error = new VmaxAdError();
            error.setErrorTitle(title);
            error.setErrorCode(code);
            error.setErrorDescription(description);
            AdErrorLog adError = new AdErrorLog();
            adError.setError(error);
            adError.setClassName("VmaxInstreamController");
            adError.setMethodName(source);
            adError.setTimestamp(Utility.getCurrentDateTime());
            ErrorReporter.getInstance().logError(context, adError);
        } catch (Exception e) {

        }
    }

    /**
     * Returns true, and points podAd.cachePath at the stored file, only when an entry exists for
     * the url, its file is still on disk and the current time is before mediaExpiry. A stale entry
     * is removed together with its file, so the caller downloads the media again. A null or empty
     * url, a missing entry or any exception gives false.
     */
    private boolean checkCache(String url, PodAd podAd) {
        try {
            if (url != null && !TextUtils.isEmpty(url)) {
                SharedPreferences preferences = VmaxSdk.getInstance().getApplicationContext().getSharedPreferences("VmaxMediaCachingPref", Context.MODE_PRIVATE);
                String key = url;
                // The query string is cut off, so urls that differ only after '?' share one entry;
                // a url without '?' is its own key.
                if (key.contains("?")) key = key.substring(0, url.indexOf("?"));
                if (preferences.contains(key)) {
                    com.dorvero.android.ads.util.Utility.showDebugLog("vmax_cache", "Checking if Cached with key: " + key);
                    String existingData = preferences.getString(key, null);
                    if (existingData != null) {
                        JSONObject data = new JSONObject(existingData);
                        long expiry = data.optLong("mediaExpiry");
                        long lastUsedOn = System.currentTimeMillis();
                        String path = data.optString("cachePath");
                        // The comparison is strict: with a mediaExpiry of T + 3600000, a check at
                        // T + 10 passes and a check at exactly T + 3600000 fails.
                        if (new File(path).exists() && (lastUsedOn < expiry)) {
                            com.dorvero.android.ads.util.Utility.showDebugLog("vmax_cache", "Video/Audio is already cached. It will be shown from storage");
                            podAd.cachePath = path;
                            // Both the use time and the link to this ad view are recorded under
                            // the same query-less key the entry is stored under.
                            MediaCacheManager.updateLastUsed(key);
                            MediaCacheManager.linkMediaToAdView(adView, key);
                            return true;
                        } else {
                            if (new File(path).exists()) {
                                new File(path).delete();
                            }
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.remove(key);
                            editor.commit();
                            com.dorvero.android.ads.util.Utility.showDebugLog("vmax_cache", "Cached video/audio is different or expired. Deleting from storage");
                        }
                    }

                }
            }

        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Without response headers oldCcb stays null, and only the macro replacement applies to urls.
     */
    private void readOldCcb() {
        if (podSource != null) {
            oldCcb = podSource.getCcbString();
        }

    }

    /**
     * Splits the pod into one PodAd per ad item. Each gets its own single-item VastResponse, a
     * VastAdController parsed from it, and an InstreamVideoView. That controller inherits the
     * pod-level CTA, icon, title and description values wherever they are non-empty. Nothing is
     * prepared or played here, and an empty pod gives an empty adList.
     */
    private void prepareAdList() {
        Utility.showDebugLog("vmax", "prepareInstreamObjList()");
        adList = new ArrayList<>();
        VmaxInstreamController.PodAd ad;
        for (VastAdItem item : vastResponse.ads) {
            Bundle bundle = new Bundle();
            bundle.putString("adSpotId", this.adSpotId);
            // The close delay travels in the bundle as a string.
            bundle.putString("close_delay", "" + this.closeDelay);
            VastAdController vastController = new VastAdController();
            VastResponse response = new VastResponse();
            ArrayList<VastAdItem> items = new ArrayList<>();
            items.add(item);
            response.ads = items;
            // A failure while copying these values is ignored and leaves the remaining values
            // unset on this ad's controller.
            try {
                if (!TextUtils.isEmpty(vastAd.getCtaText())) {
                    vastController.setCtaText(vastAd.getCtaText());
                }
                if (!TextUtils.isEmpty(vastAd.getCtaBtnColor())) {
                    vastController.setCtaBtnColor(vastAd.getCtaBtnColor());
                }
                if (!TextUtils.isEmpty(vastAd.getCtaTextColor())) {
                    vastController.setCtaTextColor(vastAd.getCtaTextColor());
                }

                if (!TextUtils.isEmpty(vastAd.getIconUrl())) {
                    vastController.setIconUrl(vastAd.getIconUrl());
                }
                if (!TextUtils.isEmpty(vastAd.getTitleText())) {
                    vastController.setTitleText(vastAd.getTitleText());
                }
                if (!TextUtils.isEmpty(vastAd.getTitleTextColor())) {
                    vastController.setTitleTextColor(vastAd.getTitleTextColor());
                }
                if (!TextUtils.isEmpty(vastAd.getAdDescription())) {
                    vastController.setAdDescription(vastAd.getAdDescription());
                }
                if (!TextUtils.isEmpty(vastAd.getAdDescriptionColor())) {
                    vastController.setAdDescriptionColor(vastAd.getAdDescriptionColor());
                }
            } catch (Exception ignored) {
            }
            // Parsing the one-item response gives this ad's controller its own data; the second
            // argument is passed as null.
            vastController.onParseComplete(response, null);
            // This first value is the one cacheNextAd and cacheAd look up as a url in the disk
            // cache. A cache hit or a finished download later replaces it with a local file path.
            String cachePath = response.getMediaFileUrl(context, adView);
            InstreamVideoView view = new InstreamVideoView(context, bundle, adView, vastController, autoPlay, adPodCounter, adSpotType, adPodController, infiniteAdPodController,
                    true, muted);
            ad = new VmaxInstreamController.PodAd();
            ad.view = view;
            ad.media = response;
            ad.cachePath = cachePath;
            adList.add(ad);

        }
        Utility.showDebugLog("vmax", "prepareInstreamObjList :: " + adList.size());
    }

    /**
     * Prefetches the ad after cacheIndex while the current one plays. The caller must first check
     * that cacheIndex < adList.size() - 1, as onStart and onError do. The player is prepared
     * either straight away or after a media download, and onPlayerPrepared then decides what to do
     * with it.
     */
    private void cacheNextAd() {
        Utility.showDebugLog("vmax", "Caching Next Ad :: ");
        cacheIndex++;
        final PodAd ad = adList.get(cacheIndex);
        final InstreamVideoView view = adList.get(cacheIndex).view;
        final String path = adList.get(cacheIndex).cachePath;
        String deliveryType = adList.get(cacheIndex).media.getDeliveryType();
        final String adId = adList.get(cacheIndex).media.getAdId();
        // Registering this controller lets the view report start, completion, errors, clicks and
        // events back here.
        view.setVastAdEventInterface(this);
        // The 1-based pod position is set unless a present pod controller disables ad counting;
        // for example, cacheIndex 1 in a pod of 3 sets position 2 of 3.
        if (adPodController == null || adPodController.isAdCountEnabled())
            if ((infiniteAdPodController == null) || infiniteAdPodController.isAdCountEnabled())
                view.setAdPodPosition(cacheIndex + 1, adList.size());
        boolean isCached = false;
        // Streaming media is never looked up in the disk cache or stored in it.
        if (!deliveryType.equals("streaming")) {
            isCached = checkCache(path, adList.get(cacheIndex));
        }
        boolean isMemoryAvailable = Utility.isMemoryAvailable(VmaxSdk.THRESHOLD_CACHE_SIZE);
        // A download starts only when the cache mode covers video, audio or all,
        // Utility.isMemoryAvailable reports room for THRESHOLD_CACHE_SIZE, and the media is
        // neither already cached nor streamed.
        if ((cacheMode == VmaxSdk.CacheMode.VIDEO || cacheMode == VmaxSdk.CacheMode.AUDIO || cacheMode == VmaxSdk.CacheMode.ALL)
                && isMemoryAvailable && !isCached && !deliveryType.equals("streaming")) {
            Utility.showDebugLog("vmax", "Attempting Video Caching!!!");
            String networkType = com.dorvero.android.ads.util.Utility.getNetworkClass(context);
            // Downloads are also skipped when the network class is null or equals "3"; the player
            // then uses cachePath as it stands.
            if (networkType != null && !networkType.equals("3")) {
                new MediaCacheManager().new MediaDownloadTask(context, "Video", adId) {
                    @Override
                    protected void onPostExecute(MediaCacheManager.DownloadResult result) {
                        // With a null result the entry is left unchanged, but the player below is
                        // still prepared, using the path it had before the download.
                        if (result != null) {
                            try {
                                if (infiniteAdPodController != null && adId != null && !TextUtils.isEmpty(adId)) {
                                    Utility.showDebugLog("vmax", "Video is downloaded. remove ad id from invalid list if present : " + adId);
                                    infiniteAdPodController.removeInvalidAdId(adId);
                                }
                                if (view != null) {
                                    view.setEndedEarly();
                                }
                            } catch (Exception ex) {
                            }
                            try {
                                long expiry = result.expiry;
                                String path = result.cachePath;
                                String key = result.key;
                                String newAdId = result.adId;
                                // This updates the entry the download started for, which cacheIndex
                                // may have moved past by now.
                                ad.cachePath = path;
                                MediaCacheManager.linkMediaToAdView(adView, key);
                                storeCacheEntry(path, expiry, key, newAdId);
                            } catch (Exception ex) {
                            }
                        }
                        downloadedAd = ad;
                        view.preparePlayer();
                    }
                }.executeOnExecutor(BackgroundTask.EXECUTOR, new String[]{path});
            } else {
                // No download on this network, so the player is prepared straight from the current
                // cachePath.
                view.preparePlayer();
            }
        } else {
            view.preparePlayer();
        }
    }

    /**
     * Moves to the next ad after a completion or a prepare retry. It sends the ad's data to
     * dataListener, swaps its view into adView and renders it after 100 ms. Unlike showAd, it does
     * not add adView to the container, because showAd already did.
     */
    private void showNextAd() {
        Utility.showDebugLog("vmax", "showNextAds() :: ");
        showIndex++;
        try {
            if (dataListener != null) {
                VastResponse media = adList.get(showIndex).media;
                if (media != null) {
                    // The data is the ad's own response as JSON, with the pod-level CTA, icon,
                    // title and description values added where non-empty. Any failure while
                    // building or sending it is ignored, and the ad is still shown.
                    JSONObject data = media.toJsonObject();
                    if (!TextUtils.isEmpty(vastAd.getCtaText())) {
                        data.put("ctaText", vastAd.getCtaText());
                    }
                    if (!TextUtils.isEmpty(vastAd.getCtaTextColor())) {
                        data.put("ctaTextColor", vastAd.getCtaTextColor());
                    }
                    if (!TextUtils.isEmpty(vastAd.getCtaBtnColor())) {
                        data.put("ctaBtnColor", vastAd.getCtaBtnColor());
                    }
                    if (!TextUtils.isEmpty(vastAd.getIconUrl())) {
                        data.put("iconUrl", vastAd.getIconUrl());
                    }
                    if (!TextUtils.isEmpty(vastAd.getTitleText())) {
                        data.put("titleText", vastAd.getTitleText());
                    }
                    if (!TextUtils.isEmpty(vastAd.getTitleTextColor())) {
                        data.put("titleTextColor", vastAd.getTitleTextColor());
                    }
                    if (!TextUtils.isEmpty(vastAd.getAdDescription())) {
                        data.put("adDescription", vastAd.getAdDescription());
                    }
                    if (!TextUtils.isEmpty(vastAd.getAdDescriptionColor())) {
                        data.put("adDescriptionColor", vastAd.getAdDescriptionColor());
                    }
                    if (data != null)
                        dataListener.onSuccess(data.toString());
                    else {
                        VmaxError instreamError = VmaxError.getErrorList().get("3003");
                        instreamError.setErrorDescription("No data found");
                        dataListener.onFailure(instreamError);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Only one ad view is attached at a time; this also removes the previous ad's view and any
        // loader.
        adView.removeAllViews();
        final InstreamVideoView view = adList.get(showIndex).view;
        adView.addView(view);
        view.setAdCustomizer(adCustomizer);
        view.setLayout(layoutId, loaderHidden);
        // The delay gives the newly added view a layout pass, since handleRender fails an ad whose
        // height or width is still 0. new Handler() binds to the calling thread's Looper, so this
        // must run on a thread that has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                handleRender(view);
            }
        }, 100);
    }

    /**
     * Reuses one ProgressBar, first detaching it from any earlier parent because a view can have
     * only one parent. It then tints the bar with the fixed color and centres it in adView.
     * Failures are ignored.
     */
    private void showLoader() {
        try {
            if (loadingBar == null) loadingBar = new ProgressBar(context);
            if (loadingBar.getParent() != null) ((ViewGroup) loadingBar.getParent()).removeView(loadingBar);
            loadingBar.getIndeterminateDrawable().setColorFilter(-39168, android.graphics.PorterDuff.Mode.MULTIPLY);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            adView.addView(loadingBar, params);
        } catch (Exception ignored) {
        }
    }

    /**
     * Errors are ignored, including the case where no loader was ever created.
     */
    private void hideLoader() {
        try {
            adView.removeView(loadingBar);
        } catch (Exception ignored) {
        }
    }

    /**
     * The path of the ad whose download just finished, for its player, else of the ad most
     * recently set up for caching.
     */
    @Override
    public String getCachePath() {
        PodAd ad = downloadedAd != null ? downloadedAd : adList.get(cacheIndex);
        // Clearing downloadedAd makes the hand-off one-shot: a later call without a new download
        // falls back to the ad at cacheIndex.
        downloadedAd = null;
        return ad.cachePath;
    }

    /**
     * The layout id applies to every ad shown after this call.
     */
    public void setPosition(int layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    public void registerInteractiveViews(View adView, MediaPlayer player, List<View> childViews) {
        // Viewability is registered on the pod-level controller, whichever ad's view reports it.
        vastAd.registerViewabilityObservers(adView, player, childViews);
    }

    /**
     * Must be set before showAd, which adds adView to this container; endAd removes it again.
     */
    public void setAdContainer(ViewGroup adContainer) {
        this.adContainer = adContainer;
    }

    /**
     * Applied to each view in showAd and showNextAd, so it must be set before the first show.
     */
    public void setAdCustomizer(AdCustomizer adCustomizer) {
        this.adCustomizer = adCustomizer;
    }


    /**
     * Optional; every use checks for null first.
     */
    public void setAdListener(VmaxAdListener listener) {
        this.adListener = listener;
    }

    /**
     * Optional; receives each shown ad's data as a JSON string.
     */
    public void setDataListener(VmaxDataListener listener) {
        this.dataListener = listener;
    }

    /**
     * Fires the pod-level tracking urls for an event reported by any ad's view. On start it also
     * fires the impression and creativeView urls.
     */
    @Override
    public void onVastEvent(String event) { //fires events from vast response
        try {
            Utility.showDebugLog("vmax", "Firing events of wrapper vast");
            Utility.showDebugLog("vmax", "Old ccbstring :: " + oldCcb);
            Utility.showDebugLog("vmax", "generatedCcbString :: " + newCcb);
            AdLoadListener commonLoadedListener = new AdLoadListener();
            List<String> respectiveWrapperUrls = vastAd.getTrackingUrlsForEvent(event);
            List<String> updatedWrapperUrls = new ArrayList<>();
            String updatedUrl;
            for (int i = 0; i < respectiveWrapperUrls.size(); i++) {
                updatedUrl = respectiveWrapperUrls.get(i);
                // Each url gets a two-step rewrite. First, a CCB macro in brackets or braces, raw
                // or percent-encoded and in any case, becomes newCcb; the bracket and brace
                // patterns also match CC without the B. For example, newCcb "abc" turns "cb=[CCB]"
                // into "cb=abc".
                if (updatedUrl.toLowerCase().contains("ccb")) {
                    updatedUrl = updatedUrl.replaceAll("(?i)\\[(ccb?)\\]", newCcb); //[CCB]
                    updatedUrl = updatedUrl.replaceAll("(?i)\\{(ccb?)\\}", newCcb); // {CCB}
                    updatedUrl = updatedUrl.replaceAll("(?i)%5Bccb%5D", newCcb); //[CCB]
                    updatedUrl = updatedUrl.replaceAll("(?i)%7Bccb%7D", newCcb); // {CCB}
                }
                // The second step runs only when both values are non-empty. For example, with
                // oldCcb "k1" and newCcb "k2", "id=k1" becomes "id=k2".
                if (!TextUtils.isEmpty(oldCcb) && !TextUtils.isEmpty(newCcb)) {
                    if (updatedUrl.contains(oldCcb)) {
                        updatedUrl = updatedUrl.replaceAll(oldCcb, newCcb);
                    }
                }
                Utility.showDebugLog("vmax", "Firing VAST Event: " + event + " VAST url=" + updatedUrl);
                updatedWrapperUrls.add(updatedUrl);
            }
            commonLoadedListener.fireTrackingUrls(updatedWrapperUrls);
            vastAd.removeTrackingEvent(event);
            // On start, the impression urls and the creativeView tracking urls are joined into one
            // list, rewritten the same way and fired together, and creativeView is then marked as
            // fired.
            if (event.equals("start")) {
                List<String> percImpUrls = vastAd.getImpressionUrls();
                List<String> respectiveImpUrls = vastAd.getTrackingUrlsForEvent("creativeView");
                List<String> updatedImpUrls = new ArrayList<>();
                percImpUrls.addAll(respectiveImpUrls);
                for (int i = 0; i < percImpUrls.size(); i++) {
                    updatedUrl = percImpUrls.get(i);
                    if (updatedUrl.toLowerCase().contains("ccb")) {
                        updatedUrl = updatedUrl.replaceAll("(?i)\\[(ccb?)\\]", newCcb); //[CCB]
                        updatedUrl = updatedUrl.replaceAll("(?i)\\{(ccb?)\\}", newCcb); // {CCB}
                        updatedUrl = updatedUrl.replaceAll("(?i)%5Bccb%5D", newCcb); //[CCB]
                        updatedUrl = updatedUrl.replaceAll("(?i)%7Bccb%7D", newCcb); // {CCB}
                    }
                    if (!TextUtils.isEmpty(oldCcb) && !TextUtils.isEmpty(newCcb)) {
                        if (updatedUrl.contains(oldCcb)) {
                            updatedUrl = updatedUrl.replaceAll(oldCcb, newCcb);
                        }
                    }
                    Utility.showDebugLog("vmax", "Firing VAST Event: " + "event= Impression VAST url=" + updatedUrl);
                    updatedImpUrls.add(updatedUrl);
                }
                commonLoadedListener.fireTrackingUrls(updatedImpUrls);
                vastAd.markImpressionFired("creativeView");
            }
        } catch (Exception e) {
            // Any failure is reported as 4006 with this method's name, and the call ends without
            // firing the rest.
            reportError("EXCEPTION_ADPOD_EVENTS", "4006", e.toString(), "onVastEvent");
        }
    }

    /**
     * Advances to the next ad only when completed is true and the pod was not aborted. In every
     * other case the whole pod ends: end, release and cancel, in that order.
     */
    @Override
    public void onComplete(boolean completed) {
        Utility.showDebugLog("vmax", "onComplete() :: " + showIndex);
        // Example with a pod of 3: a completion at showIndex 0 or 1 shows the next ad, and a
        // completion at showIndex 2 ends the pod.
        if (!podAborted && completed) {
            if (showIndex < adList.size() - 1) {
                showNextAd();
            } else {
                if (vastAd != null) {
                    vastAd.onVideoAdEnd(true);
                    vastAd.releaseAd();
                    vastAd.cancelAd();
                }
            }
        } else {
            // A completion with completed false ends the whole pod instead of moving to the next
            // ad.
            if (completed)
                Utility.showDebugLog("vmax", "Entire Pod will be skipped");
            if (vastAd != null) {
                vastAd.onVideoAdEnd(true);
                vastAd.releaseAd();
                vastAd.cancelAd();
            }
        }
    }

    /**
     * There are three cases. Before the first start with pendingShow set, the first ad is ready
     * and vastAd.startPlayback is signalled. Before the first start without pendingShow, or
     * whenever a show is waiting, the ad is shown through showNextAd. After start with nothing
     * waiting, a prefetched player just stays ready until onComplete shows it.
     */
    @Override
    public void onPlayerPrepared() {
        Utility.showDebugLog("vmax", "onPlayerPrepared() :: ");
        if (!started && pendingShow)
            vastAd.startPlayback();
        else if (!started || waitingRender) {
            if (waitingRender) {
                waitingRender = false;
                // showNextAd increments showIndex, so stepping back first makes it show the ad
                // that was waiting, not the one after it.
                showIndex--;
            }
            hideLoader();
            showNextAd();
        }

    }


    /**
     * Handles a failed player prepare. While ads remain after cacheIndex, before start with
     * pendingShow set, the first ad is skipped and cacheAd retries with the next one. After start,
     * showIndex skips the failed prefetched ad and the one after it is prefetched. With no ads
     * left, the pod ends if nothing has started; otherwise podAborted makes the next onComplete
     * end it.
     */
    @Override
    public void onError(String error) {
        Utility.showDebugLog("vmax", "VmaxInstreamController onError()");
        if (cacheIndex < adList.size() - 1) {
            if (!started) {
                if (pendingShow) {
                    // showIndex goes from -1 to 0 and cacheAd takes cacheIndex from 0 to 1, so the
                    // later showAd lands on index 1, the ad now being prepared.
                    showIndex++;
                    pendingShow = false;
                    cacheAd();
                    return;
                }
            } else {
                // Example with 3 ads: ad 0 is playing and the prefetch of ad 1 fails. showIndex
                // goes 0 to 1 and cacheIndex goes 1 to 2, so when ad 0 completes, showNextAd takes
                // showIndex to 2 and plays ad 2.
                showIndex++;
            }
            cacheNextAd();
        } else {
            if (!started) {
                if (vastAd != null) {
                    vastAd.onVideoAdEnd(true);
                    vastAd.releaseAd();
                    vastAd.cancelAd();
                }
            } else {
                // Example with 2 ads: ad 0 is playing and the prefetch of ad 1 fails with
                // cacheIndex already at 1; the pod ends when ad 0 completes.
                podAborted = true;
            }
        }
    }

    /**
     * Stores the flag that each view's setLayout receives as loaderHidden.
     */
    public void setSkippable(boolean loaderHidden) {
        this.loaderHidden = loaderHidden;
    }

    /**
     * The first start tells the VAST controller the video started. Every start prepares the
     * companion ad and prefetches the next ad, if there is one.
     */
    @Override
    public void onStart() {
        Utility.showDebugLog("vmax", "onStart() :: " + cacheIndex);
        // Only the pod's first start reaches onVideoStarted; the starts of later ads skip it.
        if (!started) {
            started = true;
            if (vastAd != null) {
                vastAd.onVideoStarted();
            }
        }

        if (vastAd != null) {
            Utility.showDebugLog("vmax", "Calling handleFcap() for Vast pod ad");
            vastAd.initiateCachingCompanionAd();
        }

        // Example with 3 ads: ad 0 starts with cacheIndex 0, so ad 1 is prefetched. Ad 1 starts
        // with cacheIndex 1, so ad 2 is prefetched. Ad 2 starts with cacheIndex 2, so nothing is
        // prefetched. At most one ad ahead is prepared at a time.
        if (cacheIndex < adList.size() - 1) {
            cacheNextAd();
        } else {
            Utility.showDebugLog("vmax", "All ads of Vast pod are cached");
        }
    }

    /**
     * Fires the pod-level click urls with the same CCB rewrite as onVastEvent, then tells adView
     * about the interaction. Failures are reported as 4006.
     */
    @Override
    public void onClick() {
        try {
            AdLoadListener commonLoadedListener = new AdLoadListener();
            List<String> clickUrl = vastAd.getClickUrls();
            List<String> updatedClickUrls = new ArrayList<>();
            for (int i = 0; i < clickUrl.size(); i++) {
                String updatedUrl = clickUrl.get(i);
                if (updatedUrl.toLowerCase().contains("ccb")) {
                    updatedUrl = updatedUrl.replaceAll("(?i)\\[(ccb?)\\]", newCcb); //[CCB]
                    updatedUrl = updatedUrl.replaceAll("(?i)\\{(ccb?)\\}", newCcb); // {CCB}
                    updatedUrl = updatedUrl.replaceAll("(?i)%5Bccb%5D", newCcb); //[CCB]
                    updatedUrl = updatedUrl.replaceAll("(?i)%7Bccb%7D", newCcb); // {CCB}
                }
                if (!TextUtils.isEmpty(oldCcb) && !TextUtils.isEmpty(newCcb)) {
                    if (updatedUrl.contains(oldCcb)) {
                        updatedUrl = updatedUrl.replaceAll(oldCcb, newCcb);
                    }
                }
                updatedClickUrls.add(updatedUrl);
            }
            commonLoadedListener.fireTrackingUrls(updatedClickUrls);
            adView.didInteractWithAd();
        } catch (Exception e) {
            reportError("EXCEPTION_ADPOD_EVENTS", "4006", e.toString(), "onClick");
        }
    }

    /**
     * This callback and the next two are passed on to adListener with adView, and dropped when no
     * listener is set.
     */
    @Override
    public void onAdMediaExpand() {
        if (adListener != null) {
            adListener.onAdMediaExpand(adView);
        }
    }

    @Override
    public void onAdMediaCollapse() {
        if (adListener != null) {
            adListener.onAdMediaCollapse(adView);
        }
    }

    @Override
    public void onAdSkippable() {
        if (adListener != null) {
            adListener.onAdSkippable(adView);
        }
    }

    /**
     * Only the pod-level controller's OM session is ended here.
     */
    @Override
    public void onSkipRequest() {
        vastAd.endOmSession();
    }

    /**
     * Starts the pod. It sets up the ad after cacheIndex, which is index 0 on the first call and a
     * later one when onError retries. It signals vastAd.startPlayback either at once or once that
     * ad's player is prepared.
     */
    public void cacheAd() {
        Utility.showDebugLog("vmax", "VmaxInstreamController cacheAd() called");
        cacheIndex++;
        InstreamVideoView view = adList.get(cacheIndex).view;
        String path = adList.get(cacheIndex).cachePath;
        String deliveryType = adList.get(cacheIndex).media.getDeliveryType();
        view.setVastAdEventInterface(this);
        if (adPodController == null || adPodController.isAdCountEnabled())
            if ((infiniteAdPodController == null) || infiniteAdPodController.isAdCountEnabled())
                view.setAdPodPosition(cacheIndex + 1, adList.size());
        // For progressive media not in the disk cache, playback is signalled straight away without
        // preparing when the headers disable media caching, the pod controller is streaming-only,
        // or infinite-pod caching is off or skipCache is set. Other non-streaming types check only
        // the header flag. pendingShow then stays false, so showAd prepares the player itself.
        if (!deliveryType.equals("streaming")) {
            if (deliveryType.equals("progressive")) {
                if (!checkCache(path, adList.get(cacheIndex))) {
                    if (podSource.isMediaCacheDisabled(false)) {
                        vastAd.startPlayback();
                        return;
                    } else {
                        if ((adPodController != null) && adPodController.isStreamingOnly()) {
                            vastAd.startPlayback();
                            return;
                        }
                        if (((infiniteAdPodController != null) && infiniteAdPodController.isCachingDisabled()) || skipCache) {
                            vastAd.startPlayback();
                            return;
                        }
                    }
                }
            } else {
                if (podSource.isMediaCacheDisabled(false)) {
                    vastAd.startPlayback();
                    return;
                }
            }
        }
        // In every other case, streaming included, the player is prepared now. pendingShow makes
        // onPlayerPrepared signal startPlayback and tells showAd that the player is already under
        // way.
        pendingShow = true;
        view.preparePlayer();
    }

    /**
     * Puts the ad at showIndex + 1 on screen inside adContainer. adContainer must be set, and
     * adView must not already have a parent, or addView throws. If cacheAd already prepared the
     * player, data goes to dataListener and the ad renders after 100 ms. Otherwise the player is
     * prepared now and onPlayerPrepared shows the ad via showNextAd.
     */
    public void showAd() {
        Utility.showDebugLog("vmax", "VmaxInstreamController showAd() called");
        showIndex++;
        adView.removeAllViews();
        final InstreamVideoView view = adList.get(showIndex).view;
        adView.addView(view);
        adContainer.addView(adView);

        view.setAdCustomizer(adCustomizer);
        if (pendingShow) {
            try {
                if (dataListener != null) {
                    VastResponse media = adList.get(showIndex).media;
                    if (media != null) {
                        JSONObject data = media.toJsonObject();
                        if (!TextUtils.isEmpty(vastAd.getCtaText())) {
                            data.put("ctaText", vastAd.getCtaText());
                        }
                        if (!TextUtils.isEmpty(vastAd.getCtaTextColor())) {
                            data.put("ctaTextColor", vastAd.getCtaTextColor());
                        }
                        if (!TextUtils.isEmpty(vastAd.getCtaBtnColor())) {
                            data.put("ctaBtnColor", vastAd.getCtaBtnColor());
                        }
                        if (!TextUtils.isEmpty(vastAd.getIconUrl())) {
                            data.put("iconUrl", vastAd.getIconUrl());
                        }
                        if (!TextUtils.isEmpty(vastAd.getTitleText())) {
                            data.put("titleText", vastAd.getTitleText());
                        }
                        if (!TextUtils.isEmpty(vastAd.getTitleTextColor())) {
                            data.put("titleTextColor", vastAd.getTitleTextColor());
                        }
                        if (!TextUtils.isEmpty(vastAd.getAdDescription())) {
                            data.put("adDescription", vastAd.getAdDescription());
                        }
                        if (!TextUtils.isEmpty(vastAd.getAdDescriptionColor())) {
                            data.put("adDescriptionColor", vastAd.getAdDescriptionColor());
                        }
                        if (data != null)
                            dataListener.onSuccess(data.toString());
                        else {
                            VmaxError instreamError = VmaxError.getErrorList().get("3003");
                            instreamError.setErrorDescription("No data found");
                            dataListener.onFailure(instreamError);
                        }
                    }
                }
            } catch (Exception ignored) {
            }

            view.setLayout(layoutId, loaderHidden);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleRender(view);
                }
            }, 100);
            // Cleared so that later onPlayerPrepared calls, for prefetched ads, are not taken as
            // the first ad's.
            pendingShow = false;
        } else {
            // After the prepare, showNextAd re-adds this same view, because onPlayerPrepared steps
            // showIndex back first.
            waitingRender = true;
            view.preparePlayer();
        }
    }

    /**
     * Acts on the ad at showIndex. Before showAd, when the index is -1, or after release, the
     * lookup throws and the call does nothing.
     */
    public void onPause() {
        try {
            Utility.showDebugLog("vmax", "VmaxInstreamController onPause(): " + showIndex);
            adList.get(showIndex).view.pauseAd();
        } catch (Exception e) {
        }

    }

    /**
     * Resumes the current ad 200 ms later on a Handler of the calling thread. The view is looked
     * up now, so if the ad changes within the delay, the earlier view is still the one resumed.
     */
    public void onResume() {
        try {
            Utility.showDebugLog("vmax", "VmaxInstreamController onResume(): " + showIndex);
            final InstreamVideoView view = adList.get(showIndex).view;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.resumeAd();
                }
            }, 200);
        } catch (Exception e) {
        }
    }

    /**
     * Closes only the current ad's view; the rest of the pod and the container are left as they
     * are.
     */
    public void closeAd() {
        try {
            Utility.showDebugLog("vmax", "VmaxInstreamController closeAd(): " + showIndex);
            adList.get(showIndex).view.closeAd();
        } catch (Exception e) {

        }
    }


    /**
     * Tears the pod down in a fixed order: close the current view, detach adView from adContainer,
     * report onAdMediaEnd(false, 0, adView), release the players, then report onAdClose. An
     * exception at any step silently skips the remaining steps.
     */
    public void endAd() {
        try {
            closeAd();
            if (adContainer != null) {
                adContainer.removeView(adView);
            }
            Utility.showDebugLog("vmax", "callback onAdMediaEnd()");
            if (adListener != null) {
                adListener.onAdMediaEnd(false, 0, adView);
            }
            release();
            Utility.showDebugLog("vmax", "callback onAdClose()");
            if (adListener != null) {
                adListener.onAdClose(adView);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Releases the players of the pod. After this, adList is null and the ad view returns to the
     * instantiated state, so this controller cannot show ads again.
     */
    public void release() {
        if (adList != null) {
            for (PodAd ad : adList) {
                // Every view's player is released, prefetched ones included.
                ad.view.releasePlayer();
            }
            adList.clear();
            adList = null;
        }
        if (adView != null) {
            adView.setAdViewState(VmaxAdView.AdViewState.STATE_INSTANTIATED);
            adView.clearInstreamControllerInstance();
        }

    }


    /*
     ############ INNER CLASS #############
     */
    class PodAd {
        /**
         * Prepared view for this ad, playing the single-ad response held in media.
         */
        public InstreamVideoView view;
        /**
         * One-item response for this ad; showAd and showNextAd turn it into the JSON sent to
         * dataListener.
         */
        public VastResponse media;
        /**
         * Media location. It starts as the url from getMediaFileUrl and is replaced by a local
         * file path on a cache hit or after a finished download; the view reads it through
         * getCachePath.
         */
        public String cachePath;
    }
}
