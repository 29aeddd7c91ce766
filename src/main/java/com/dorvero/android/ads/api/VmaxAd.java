/*
 * Turns a parsed VAST response and its ad view into JSON that a caller can use to play and track
 * the video itself, with meta, media, impression, click and tracking-event URLs. setVastDto must
 * run before getMetaData, getDuration or getUrl. getMetaData also builds the VmaxTracker objects,
 * so both getVmaxTracker methods return null until it has run. A response with one ad is built
 * from the cached controller alone. In a pod, each ad gets its own controller, and the cached
 * controller is merged in as a wrapper with its click-id placeholders substituted.
 */
package com.dorvero.android.ads.api;

import android.content.Context;
import android.text.TextUtils;

import com.dorvero.android.ads.common.VmaxTracker;
import com.dorvero.android.ads.common.vast.cache.VastCache;
import com.dorvero.android.ads.common.vast.model.MediaFile;
import com.dorvero.android.ads.common.vast.model.VastAdItem;
import com.dorvero.android.ads.common.vast.model.VastResponse;
import com.dorvero.android.ads.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VmaxAd {

    /**
     * Null until setVastDto is called; while null, getDuration returns -1, getUrl returns null,
     * and getMetaData returns null after its exception is caught.
     */
    private VastResponse vastDto;
    /**
     * Controller read from the shared VAST cache. For a single ad it supplies the URL lists and
     * skip offset; for a pod it is the wrapper whose custom fields and URLs are added to every
     * item.
     */
    private VastAdController vastAd;
    private VmaxAdView adView;
    /**
     * When true, buildAdJson leaves out both the skipOffset meta entry and the skip tracking URLs.
     */
    private boolean nonSkippable;
    private Context context;

    /**
     * Maps each pod item's ad id to its tracker; filled only when getMetaData runs on a pod
     * response, and a repeated ad id keeps the last tracker built.
     */
    private HashMap<String, VmaxTracker> trackersByAdId;
    /**
     * Set only when getMetaData runs on a single-ad response, and replaced on every such call.
     */
    private VmaxTracker singleTracker;

    public VmaxAd(Context a_context, VmaxAdView a_adView, boolean isNonSkippable) {
        this.context = a_context;
        adView = a_adView;
        nonSkippable = isNonSkippable;
        // The cache key is the ad spot id followed directly by the view's hash, so it must match
        // how the cache entry was stored.
        vastAd = (VastAdController) VastCache.getInstance().getCache().get(a_adView.getAdSpotId() + a_adView.getHash());
        trackersByAdId = new HashMap<String, VmaxTracker>();
    }

    public void setVastDto(VastResponse vastDto) {
        this.vastDto = vastDto;
    }

    /**
     * Returns the duration only for a single-ad response; for a pod it logs and returns -1,
     * because each item's duration is in its own media entry from getMetaData.
     */
    public long getDuration() {
        if (vastDto != null) {
            if (vastDto.ads.size() == 1) {
                return vastDto.getAdDuration();
            } else {
                Utility.showErrorLog("vmax", "Its Vast Pod Ad. Use Json received using getMetaData() and parse.");
            }
        }
        return -1L;
    }

    public JSONObject getMetaData() {
        return buildMetaData();
    }

    /**
     * Returns {"ads":[...]} holding one object per ad and rebuilds the trackers on every call. For
     * a single ad, a failed buildAdJson falls through to null; for a pod, failed items are dropped
     * and the array may end up empty.
     */
    private JSONObject buildMetaData() {
        try {
            if(vastDto.ads.size() == 1) {
                final String ccb = Utility.getCcb(context, adView.getAdSpotId());
                // The single ad's tracker gets the cached controller as its main ad and no
                // wrapper, matching the buildAdJson call below.
                singleTracker = new VmaxTracker(context, vastAd, null, adView, this, nonSkippable, adView.getOldCcbString(), ccb);
                final JSONObject adObj = buildAdJson(vastDto, vastAd, null, ccb);
                if(adObj != null) {
                    final JSONArray adsArr = new JSONArray();
                    adsArr.put(adObj);
                    final JSONObject wrObj = new JSONObject();
                    wrObj.put("ads", adsArr);
                    return wrObj;
                }
            }
            else {
                final JSONArray adsArr = new JSONArray();
                for(VastAdItem item: vastDto.ads) {
                    // Read once per item, so that item's tracker and its wrapper URL substitution
                    // in buildAdJson use the same value.
                    String ccb = Utility.getCcb(context, adView.getAdSpotId());
                    // Each item is wrapped in its own one-ad response and parsed into a fresh
                    // controller, so buildAdJson and the tracker see only that item's URLs.
                    VastAdController mainAd = new VastAdController();
                    VastResponse itemResponse = new VastResponse();
                    ArrayList<VastAdItem> items = new ArrayList<>();
                    items.add(item);
                    itemResponse.ads = items;
                    mainAd.onParseComplete(itemResponse, null);
                    // This is called before buildAdJson, which reads the selected media file from
                    // itemResponse.
                    itemResponse.getMediaFileUrl(context, adView);
                    // The item's own controller is the main ad, and the shared cached controller
                    // is passed second as its wrapper.
                    VmaxTracker vmaxTracker = new VmaxTracker (context, mainAd, vastAd,adView, this, nonSkippable, adView.getOldCcbString(),ccb);
                    trackersByAdId.put(item.adId, vmaxTracker);
                    JSONObject adObj = buildAdJson(itemResponse, mainAd, vastAd, ccb);
                    if(adObj != null) {
                        adsArr.put(adObj);
                    }
                }

                final JSONObject wrObj = new JSONObject();
                wrObj.put("ads", adsArr);
                return wrObj;
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * a_vast supplies the ad fields and media file, a_vastAd the impression, click and event URLs
     * and the skip offset. When wrAd is non-null, it replaces the custom display fields and adds
     * its own URLs after passing them through replaceCcb. Any exception, such as a missing "ad"
     * object or no selected media file, makes it return null for this ad.
     */
    private JSONObject buildAdJson(VastResponse a_vast, VastAdController a_vastAd, VastAdController wrAd, String ccb) {
        try {
            String adId;
            String adIconCustom, adTitleCustom, adDescCustom;
            String adCtaCustom, adCtaBtnColorCustom, adCtaTextColorCustom, adTitleTextColorCustom, adDescColorCustom;

            JSONObject obj = new JSONObject();
            JSONObject adObj = a_vast.toJsonObject().optJSONObject("ad");
            adId = adObj.optString("id");
            String adSysWrapper = adObj.optString("adSystem");
            String adTitleWrapper = adObj.optString("title");
            String adDescWrapper = adObj.optString("description");

            // Custom display fields come from the ad's own JSON only when there is no wrapper; in
            // a pod they always come from the wrapper controller.
            if(wrAd == null) {
                adCtaCustom = adObj.optString("ctaText");
                adCtaTextColorCustom = adObj.optString("ctaTextColor");
                adCtaBtnColorCustom = adObj.optString("ctaBtnColor");
                adIconCustom = adObj.optString("iconUrl");
                adTitleCustom = adObj.optString("titleText");
                adTitleTextColorCustom = adObj.optString("titleTextColor");
                adDescCustom = adObj.optString("adDescription");
                adDescColorCustom = adObj.optString("adDescriptionColor");
            }
            else {
                adCtaCustom = wrAd.getCtaText();
                adCtaTextColorCustom = wrAd.getCtaTextColor();
                adCtaBtnColorCustom = wrAd.getCtaBtnColor();
                adIconCustom = wrAd.getIconUrl();
                adTitleCustom = wrAd.getTitleText();
                adTitleTextColorCustom = wrAd.getTitleTextColor();
                adDescCustom = wrAd.getAdDescription();
                adDescColorCustom = wrAd.getAdDescriptionColor();
            }

            final JSONObject meta = new JSONObject();
            meta.put("id", adId);
            meta.put("system", adSysWrapper);
            meta.put("title", adTitleWrapper);
            meta.put("description", adDescWrapper);

            // Each custom field is added only when non-empty, so a caller must treat an absent key
            // as unset.
            if(!TextUtils.isEmpty(adCtaCustom)) {
                meta.put("ctaText", adCtaCustom);
            }
            if(!TextUtils.isEmpty(adCtaTextColorCustom)) {
                meta.put("ctaTextColor", adCtaTextColorCustom);
            }
            if(!TextUtils.isEmpty(adCtaBtnColorCustom)) {
                meta.put("ctaBtnColor", adCtaBtnColorCustom);
            }
            if(!TextUtils.isEmpty(adIconCustom)) {
                meta.put("iconUrl", adIconCustom);
            }
            if(!TextUtils.isEmpty(adTitleCustom)) {
                meta.put("titleText", adTitleCustom);
            }
            if(!TextUtils.isEmpty(adTitleTextColorCustom)) {
                meta.put("titleTextColor", adTitleTextColorCustom);
            }
            if(!TextUtils.isEmpty(adDescCustom)) {
                meta.put("adDescription", adDescCustom);
            }
            if(!TextUtils.isEmpty(adDescColorCustom)) {
                meta.put("adDescriptionColor", adDescColorCustom);
            }
            if(nonSkippable == false) {
                // The view's close delay wins when it is at least 1. Otherwise a positive VAST
                // skip offset is used, cast to int: delay 0 and offset 5 gives "5", delay 3 gives
                // "3", and delay 0 with offset 0 gives "0".
                int skipValue = adView.getCloseDelay();
                if(skipValue < 1 && a_vastAd.getSkipOffset() > 0) {
                    skipValue = (int)a_vastAd.getSkipOffset();
                }
                meta.put("skipOffset", "" + skipValue);
            }
            obj.put("meta", meta);

            // getMediaFileUrl is called first, and getSelectedMediaFile then reads the file behind
            // that URL; if it returns null, the field reads throw and the ad is dropped.
            String url = a_vast.getMediaFileUrl(context, adView);
            MediaFile f = a_vast.getSelectedMediaFile();
            String delivery = f.delivery;
            String bitrate = f.bitrate;
            String width = f.width;
            String height = f.height;
            String codec = f.type;
            long duration = a_vast.getAdDuration();

            final JSONObject mediaFile = new JSONObject();
            mediaFile.put("url", url);
            mediaFile.put("delivery", delivery);
            mediaFile.put("bitrate", bitrate);
            mediaFile.put("width", width);
            mediaFile.put("height", height);
            mediaFile.put("type", codec);
            mediaFile.put("duration", "" + duration);
            obj.put("media", mediaFile);

            // Impression and creativeView URLs are merged into one list, with the ad's own URLs
            // first and then the wrapper's; only the wrapper's URLs get ccb substitution.
            List<String> impressions = new ArrayList<>();
            impressions.addAll(a_vastAd.getImpressionUrls());
            impressions.addAll(a_vastAd.getTrackingUrlsForEvent("creativeView"));
            if(wrAd != null) {
                impressions.addAll(replaceCcb(wrAd.getImpressionUrls(), ccb));
                impressions.addAll(replaceCcb(wrAd.getTrackingUrlsForEvent("creativeView"), ccb));
            }
            final JSONArray imp = new JSONArray();
            for(String s: impressions) {
                imp.put(s);
            }
            obj.put("impression", imp);

            // The companion URL is written under "clickThrough" and the click-through URL under
            // "deepLinkURL"; either key is left out when its value is empty.
            String companion = a_vastAd.getCompanionUrl();
            String deepLinkUrl = a_vastAd.getClickThroughUrl();

            List<String> adClicks = new ArrayList<>();
            adClicks.addAll(a_vastAd.getClickUrls());
            if(wrAd != null) {
                adClicks.addAll(replaceCcb(wrAd.getClickUrls(), ccb));
            }

            JSONArray arr = new JSONArray();
            for(String s: adClicks) {
                arr.put(s);
            }

            final JSONObject videoClicks = new JSONObject();
            if(!TextUtils.isEmpty(deepLinkUrl)) {
                videoClicks.put("deepLinkURL", deepLinkUrl);
            }
            if(!TextUtils.isEmpty(companion)) {
                videoClicks.put("clickThrough", companion);
            }
            if(arr.length() > 0) {
                videoClicks.put("clickTracking", arr);
            }
            obj.put("videoClicks", videoClicks);


            /* tracking events related */
            JSONObject trackingObj = new JSONObject();
            // One list is reused for all nine events and cleared before each one. Each event key
            // is written only when it has at least one URL, so events with no trackers are missing
            // from trackingEvents.
            List<String> trackers = new ArrayList<>();

            // firstQuartile
            JSONArray arrTrackers;
            trackers.addAll(a_vastAd.getTrackingUrlsForEvent("firstQuartile"));
            if(wrAd != null) {
                trackers.addAll(replaceCcb(wrAd.getTrackingUrlsForEvent("firstQuartile"), ccb));
            }
            arrTrackers = new JSONArray();
            for(String s: trackers) {
                arrTrackers.put(s);
            }
            if(arrTrackers.length() > 0) {
                trackingObj.put("firstQuartile", arrTrackers);
            }

            // midpoint
            trackers.clear();
            trackers.addAll(a_vastAd.getTrackingUrlsForEvent("midpoint"));
            if(wrAd != null) {
                trackers.addAll(replaceCcb(wrAd.getTrackingUrlsForEvent("midpoint"), ccb));
            }
            arrTrackers = new JSONArray();
            for(String s: trackers) {
                arrTrackers.put(s);
            }
            if(arrTrackers.length() > 0) {
                trackingObj.put("midpoint", arrTrackers);
            }

            // thirdQuartile
            trackers.clear();
            trackers.addAll(a_vastAd.getTrackingUrlsForEvent("thirdQuartile"));
            if(wrAd != null) {
                trackers.addAll(replaceCcb(wrAd.getTrackingUrlsForEvent("thirdQuartile"), ccb));
            }
            arrTrackers = new JSONArray();
            for(String s: trackers) {
                arrTrackers.put(s);
            }
            if(arrTrackers.length() > 0) {
                trackingObj.put("thirdQuartile", arrTrackers);
            }

            // complete
            trackers.clear();
            trackers.addAll(a_vastAd.getTrackingUrlsForEvent("complete"));
            if(wrAd != null) {
                trackers.addAll(replaceCcb(wrAd.getTrackingUrlsForEvent("complete"), ccb));
            }
            arrTrackers = new JSONArray();
            for(String s: trackers) {
                arrTrackers.put(s);
            }
            if(arrTrackers.length() > 0) {
                trackingObj.put("complete", arrTrackers);
            }

            // start
            trackers.clear();
            trackers.addAll(a_vastAd.getTrackingUrlsForEvent("start"));
            if(wrAd != null) {
                trackers.addAll(replaceCcb(wrAd.getTrackingUrlsForEvent("start"), ccb));
            }
            arrTrackers = new JSONArray();
            for(String s: trackers) {
                arrTrackers.put(s);
            }
            if(arrTrackers.length() > 0) {
                trackingObj.put("start", arrTrackers);
            }

            // mute
            trackers.clear();
            trackers.addAll(a_vastAd.getTrackingUrlsForEvent("mute"));
            if(wrAd != null) {
                trackers.addAll(replaceCcb(wrAd.getTrackingUrlsForEvent("mute"), ccb));
            }
            arrTrackers = new JSONArray();
            for(String s: trackers) {
                arrTrackers.put(s);
            }
            if(arrTrackers.length() > 0) {
                trackingObj.put("mute", arrTrackers);
            }

            // unmute
            trackers.clear();
            trackers.addAll(a_vastAd.getTrackingUrlsForEvent("unmute"));
            if(wrAd != null) {
                trackers.addAll(replaceCcb(wrAd.getTrackingUrlsForEvent("unmute"), ccb));
            }
            arrTrackers = new JSONArray();
            for(String s: trackers) {
                arrTrackers.put(s);
            }
            if(arrTrackers.length() > 0) {
                trackingObj.put("unmute", arrTrackers);
            }

            // pause
            trackers.clear();
            trackers.addAll(a_vastAd.getTrackingUrlsForEvent("pause"));
            if(wrAd != null) {
                trackers.addAll(replaceCcb(wrAd.getTrackingUrlsForEvent("pause"), ccb));
            }
            arrTrackers = new JSONArray();
            for(String s: trackers) {
                arrTrackers.put(s);
            }
            if(arrTrackers.length() > 0) {
                trackingObj.put("pause", arrTrackers);
            }

            // resume
            trackers.clear();
            trackers.addAll(a_vastAd.getTrackingUrlsForEvent("resume"));
            if(wrAd != null) {
                trackers.addAll(replaceCcb(wrAd.getTrackingUrlsForEvent("resume"), ccb));
            }
            arrTrackers = new JSONArray();
            for(String s: trackers) {
                arrTrackers.put(s);
            }
            if(arrTrackers.length() > 0) {
                trackingObj.put("resume", arrTrackers);
            }

            // skip
            if(nonSkippable == false) {
                // Reached only for skippable ads, matching the presence of skipOffset in meta.
                trackers.clear();
                trackers.addAll(a_vastAd.getTrackingUrlsForEvent("skip"));
                if(wrAd != null) {
                    trackers.addAll(replaceCcb(wrAd.getTrackingUrlsForEvent("skip"), ccb));
                }
                arrTrackers = new JSONArray();
                for(String s: trackers) {
                    arrTrackers.put(s);
                }
                if(arrTrackers.length() > 0) {
                    trackingObj.put("skip", arrTrackers);
                }
            }

            obj.put("trackingEvents", trackingObj);
            return obj;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Like getDuration, this only answers for a single-ad response; pod callers must read each
     * item's media URL from getMetaData.
     */
    public String getUrl() {
        if (vastDto != null) {
            if(vastDto.ads.size() == 1) {
                return vastDto.getMediaFileUrl(context, adView);
            }
            else {
                Utility.showErrorLog("vmax", "Its Vast Pod Ad. Use Json received using getMetaData() and parse.");
            }
        }
        return null;
    }

    /**
     * Delegates impression recording to the ad view and does nothing if the view is null.
     */
    public void handleImpression() {
        if (adView != null) {
            adView.recordImpression();
        }
    }

    /**
     * Null until getMetaData has run on a single-ad response; pod ads use the overload keyed by ad
     * id.
     */
    public VmaxTracker getVmaxTracker() {
        return singleTracker;
    }

    /**
     * Returns the tracker built for that pod item by getMetaData, or null for an unknown id or
     * before getMetaData has run.
     */
    public VmaxTracker getVmaxTracker(String a_adId) {
        if(trackersByAdId != null && trackersByAdId.containsKey(a_adId)) {
            return trackersByAdId.get(a_adId);
        }

        return null;
    }

    /**
     * Returns a new list, one URL per input in the same order, with click-id placeholders replaced
     * by ccb; the input list is not modified.
     */
    private List<String> replaceCcb(List<String> urls, String ccb) {
        List<String> replaced = new ArrayList<>();

        for(String url: urls) {
            // Fetched from the view for each URL and used below as a literal string to replace.
            String oldCcbStr = adView.getOldCcbString();
            if(url.toLowerCase().contains("ccb")) {
                // The placeholder block runs only when the lowercased URL contains "ccb". The
                // patterns are case-insensitive and accept "[ccb]", "[cc]", "{ccb}", "{cc}" and
                // the URL-encoded "%5Bccb%5D" and "%7Bccb%7D"; for example, with ccb "abc",
                // "x?c=[CCB]" becomes "x?c=abc".
                url = url.replaceAll("(?i)\\[(ccb?)\\]", ccb);
                url = url.replaceAll("(?i)\\{(ccb?)\\}", ccb);
                url = url.replaceAll("(?i)%5Bccb%5D", ccb);
                url = url.replaceAll("(?i)%7Bccb%7D", ccb);
            }
            // A second pass replaces every literal occurrence of the view's old ccb string, but
            // only when both the old and new values are non-empty.
            if(!TextUtils.isEmpty(oldCcbStr) && !TextUtils.isEmpty(ccb)) {
                if(url.contains(oldCcbStr)) {
                    url = url.replace(oldCcbStr, ccb);
                }
            }
            replaced.add(url);
        }

        return replaced;
    }
}
