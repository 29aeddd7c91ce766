/*
 * Turns a VAST ad's player callbacks into tracking. On start, it looks up the ad's controller in
 * VastCache under the key adId + adUnitId and starts a VastEventTracker with the interface set
 * through setTrackingEventInterface. That setter must therefore be called before onAdStart. On
 * end, it fires the "complete" and "close" URLs, ends the video, stops tracking and removes the
 * cache entry. Clicks go to the companion or main click-through, depending on the view type and
 * the companion URL.
 */
package com.dorvero.android.ads.api;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.dorvero.android.ads.common.vast.VastEventTracker;
import com.dorvero.android.ads.common.vast.VmaxTrackingEventInterface;
import com.dorvero.android.ads.common.vast.cache.VastCache;
import com.dorvero.android.ads.network.AdLoadListener;
import com.dorvero.android.ads.util.Utility;

import java.util.List;

public class VastAdEventTracker implements VmaxAdEvent {

    private Context context;
    /**
     * Set only when tracking really started. It guards onAdEnd so that the end steps run once per
     * start.
     */
    private boolean adStarted = false;
    private VmaxAdView adView;
    private String adId, adUnitId;
    private VastAdController vastAd;
    private int adIndex;
    private VmaxTrackingEventInterface trackingEventInterface;
    private VastEventTracker vastTracker;

    public VastAdEventTracker(Context context, VmaxAdView adView, String adId, String adUnitId, int adIndex) {
        this.context = context;
        this.adView = adView;
        this.adId = adId;
        this.adUnitId = adUnitId;
        this.adIndex = adIndex;
    }

    public void setTrackingEventInterface(VmaxTrackingEventInterface trackingEventInterface) {
        this.trackingEventInterface = trackingEventInterface;
    }

    @Override
    public void onAdStart() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // With muted music volume, nothing is tracked and adStarted stays false, so a later
        // onAdEnd does nothing.
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) <= 0) {
            Utility.showErrorLog("vmax", "Cannot Track Ad in Zero MediaVolume");
            return;
        } else {
            // A repeated onAdStart stops and drops the earlier tracker, so only one tracker is
            // running.
            if (vastTracker != null) {
                vastTracker.stopTracking(true);
                vastTracker = null;
            }
            if (VastCache.getInstance().getCache() != null) {
                // The same key is removed from the cache in releaseTracking. If the cache is null,
                // vastAd keeps its previous value.
                vastAd = (VastAdController) VastCache.getInstance().getCache().get(adId + adUnitId);
            }
            if (adView != null) {
                adView.prepareVastTracking();
            }
            vastTracker = new VastEventTracker(trackingEventInterface);
            vastTracker.startTracking(vastAd, adIndex);
            if (adView != null) {
                adView.onVastTrackingStarted();
                adView.notifyAdStarted();
            }
            adStarted = true;
        }
    }

    @Override
    public void onAdEnd() {
        if (adStarted) {
            // Cleared before the events fire, so a second onAdEnd call cannot fire them again.
            adStarted = false;
            fireTrackingEvents("complete");
            fireTrackingEvents("close");
            vastAd.removeTrackingEvent("complete");
            vastAd.removeTrackingEvent("close");
            vastAd.onVideoAdEnd(true);
            releaseTracking();
        }
    }

    @Override
    public void onAdClicked(View view) {
        Utility.showDebugLog("vmax", "VmaxCustomVastAd onAdClicked()");
        if (view != null) {
            // A WebView source is treated as the companion, and true is passed to mark that.
            if (view instanceof WebView) {
                if (vastAd == null) {
                    return;
                }
                vastAd.handleVastCompanionClickThrough(context, true);
            } else if (vastAd == null) {
                return;
            } else {
                // Without a companion click URL, the click goes straight to the click-through.
                // Otherwise the ad handles the click itself, with false marking a non-WebView
                // source.
                if (vastAd.getCompanionClickUrl() == null || TextUtils.isEmpty(vastAd.getCompanionClickUrl())) {
                    vastAd.handleVastClickThrough(context);
                } else {
                    vastAd.handleVastCompanionClickThrough(context, false);
                }
            }
        }
    }

    /** Supporting Methods **/

    private void releaseTracking() {
        if (vastTracker != null) {
            vastTracker.stopTracking(true);
        }
        vastTracker = null;
        // The controller is reset before its cache entry is dropped. A later onAdStart then needs
        // the entry to be cached again.
        vastAd.reset();
        if (VastCache.getInstance().getCache() != null) {
            // removing from cache
            VastCache.getInstance().getCache().remove(adId + adUnitId);
        }
    }

    private void fireTrackingEvents(String eventName) {
        // Logs each URL, then hands the whole list to AdLoadListener. Any exception, such as a
        // missing controller or list, is swallowed, so a tracking failure never interrupts
        // onAdEnd.
        AdLoadListener asyncTask = new AdLoadListener();
        try {
            List<String> trackingUrlList = vastAd.getTrackingUrlsForEvent(eventName);
            for (int i = 0; i < trackingUrlList.size(); i++) {
                Utility.showDebugLog("vmax", "Firing VAST Event: " + eventName + " VAST url=" + trackingUrlList.get(i));
            }
            asyncTask.fireTrackingUrls(trackingUrlList);
        } catch (Exception e) {
        }
    }

}
