/*
 * Turns video player callbacks into fired VAST tracking URLs for an inline ad and, when present,
 * the wrapper ad. Most event methods check the inline ad, send its URLs for the named event, then
 * send the wrapper's URLs for the same event after putting the creative id into macro tokens.
 * Impressions follow the same route through the impression lists and also notify the VmaxAd.
 * Errors while building or sending URLs are caught, so a tracking failure does not reach the
 * player.
 */
package com.dorvero.android.ads.common;

import android.content.Context;
import android.text.TextUtils;

import com.dorvero.android.ads.api.VastAdController;
import com.dorvero.android.ads.api.VmaxAd;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.network.AdLoadListener;
import com.dorvero.android.ads.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class VmaxTracker {

    private VastAdController inlineAd;
    private VastAdController wrapperAd;
    private Context context;
    private boolean skipDisabled;
    private VmaxAd vmaxAd;
    private String placeholder;
    private String creativeId;
    /**
     * Shared sender used for inline impressions and error URLs. The other paths create their own
     * sender on each call.
     */
    private AdLoadListener beaconSender;
    private VmaxAdView adView;

    public VmaxTracker(Context context, VastAdController inlineAd, VastAdController wrapperAd, VmaxAdView adView, VmaxAd vmaxAd, boolean skipDisabled, String placeholder, String creativeId) {
        this.context = context;
        this.inlineAd = inlineAd;
        this.wrapperAd = wrapperAd;
        this.vmaxAd = vmaxAd;
        this.skipDisabled = skipDisabled;
        this.placeholder = placeholder;
        this.creativeId = creativeId;
        this.adView=adView;
        beaconSender = new AdLoadListener();
    }

    /**
     * Does nothing without a wrapper. A URL that throws while being rewritten is dropped, and the
     * remaining URLs are still sent.
     */
    private void hitWrapperImpressions(){
        try{
            if (wrapperAd != null) {
                Utility.showDebugLog("vmax", "hitWrapperImpression() ");
                AdLoadListener beaconSender = new AdLoadListener();
                List<String> impressionUrls = wrapperAd.getImpressionUrls();
                List<String> beaconUrlList = new ArrayList<String>();
                for (int i = 0; i < impressionUrls.size(); i++) {
                    try{
                        String url = impressionUrls.get(i);
                        // Replaces [cc], [ccb], {cc} and {ccb} in any letter case, plus the
                        // percent-encoded ccb forms, with the creative id. For example,
                        // "...&c=[CCB]" with id 42 gives "...&c=42". This block runs only when
                        // "ccb" appears somewhere in the lower-cased URL.
                        if (creativeId != null && url.toLowerCase().contains("ccb")) {
                            url = url.replaceAll("(?i)" + "\\[(ccb?)\\]", creativeId);
                            url = url.replaceAll("(?i)" + "\\{(ccb?)\\}", creativeId);
                            url = url.replaceAll("(?i)" + "%5Bccb%5D", creativeId);
                            url = url.replaceAll("(?i)" + "%7Bccb%7D", creativeId);
                        }
                        // The configured placeholder is also replaced literally, at every
                        // occurrence, when both it and the creative id are non-empty.
                        if (!TextUtils.isEmpty(placeholder) && !TextUtils.isEmpty(creativeId)) {
                            if (url.contains(placeholder)) {
                                url = url.replace(placeholder,creativeId);
                            }
                        }
                        Utility.showDebugLog("vmax", "Firing VAST Impression: " + "url=" + url);
                        beaconUrlList.add(url);
                    }catch (Exception err){
                    }
                }
                beaconSender.fireTrackingUrls(beaconUrlList);
            }
        }catch (Exception err){
        }
    }


    /**
     * Inline URLs are sent as returned, with no macro substitution, followed by the wrapper's URLs
     * for the same event name. Callers check inlineAd for null before calling this.
     */
    private void fireVastEvent(String eventName) {

        try{
            final AdLoadListener beaconSender = new AdLoadListener();
            List<String> beaconUrlList = inlineAd.getTrackingUrlsForEvent(eventName);
            for (int i = 0; i < beaconUrlList.size(); i++) {
                String url = beaconUrlList.get(i);
                Utility.showDebugLog("vmax", "Firing VAST Event: "+eventName+" VAST url=" + url);
            }
            beaconSender.fireTrackingUrls(beaconUrlList);
            hitWrapperEvents(eventName);
        }catch (Exception err){
            err.printStackTrace();
        }

    }


    /**
     * Same rewriting as hitWrapperImpressions, but applied to the wrapper's tracking URLs for the
     * given event.
     */
    private void hitWrapperEvents(String eventName){
        try{

            if (wrapperAd != null) {
                Utility.showDebugLog("vmax", "hitWrapperEvents() ");
                AdLoadListener beaconSender = new AdLoadListener();
                List<String> impressionUrls = wrapperAd.getTrackingUrlsForEvent(eventName);
                List<String> beaconUrlList = new ArrayList<String>();
                for (int i = 0; i < impressionUrls.size(); i++) {
                    try{
                        String url = impressionUrls.get(i);
                        if (creativeId != null && url.toLowerCase().contains("ccb")) {
                            url = url.replaceAll("(?i)" + "\\[(ccb?)\\]", creativeId);
                            url = url.replaceAll("(?i)" + "\\{(ccb?)\\}", creativeId);
                            url = url.replaceAll("(?i)" + "%5Bccb%5D", creativeId);
                            url = url.replaceAll("(?i)" + "%7Bccb%7D", creativeId);
                        }
                        if (!TextUtils.isEmpty(placeholder) && !TextUtils.isEmpty(creativeId)) {
                            if (url.contains(placeholder)) {
                                url = url.replace(placeholder,creativeId);
                            }
                        }
                        Utility.showDebugLog("vmax", "Firing VAST Event: "+eventName+" VAST url=" + url);
                        beaconUrlList.add(url);
                    }catch (Exception err){
                        err.printStackTrace();
                    }
                }
                beaconSender.fireTrackingUrls(beaconUrlList);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    public void onClick(){
        // Hands click handling to the inline ad; no tracking URLs are fired here.
        if(inlineAd != null) inlineAd.handleVastClickThrough(context);
    }


    public void onComplete(){
        if(inlineAd != null) {
            fireVastEvent("complete");
        }
    }

    public void onError(){
        // Error URLs are sent only for the inline ad, with no macro substitution and no wrapper
        // URLs.
        if(inlineAd != null) beaconSender.fireTrackingUrls(inlineAd.getErrorUrls());
    }

    public void onExitFullscreen(){
        if(inlineAd != null) {
        }
    }

    public void onFirstQ(){
        if(inlineAd != null) {
            fireVastEvent("firstQuartile");
        }
    }

    public void onFullscreen(){
        if(inlineAd != null) {
            fireVastEvent("fullscreen");
        }
    }

    public void onImpression(){
        if(inlineAd != null) {
            // The inline ad's impression and creativeView URLs are sent together in one batch.
            List<String> impList = new ArrayList<>();
            impList.addAll(inlineAd.getImpressionUrls());
            impList.addAll(inlineAd.getTrackingUrlsForEvent("creativeView"));
            Utility.showDebugLog("vmax", "Impression URLs " + impList);
            beaconSender.fireTrackingUrls(impList);
        }
        // Wrapper impressions and the VmaxAd callback run even when there is no inline ad.
        hitWrapperImpressions();
        if(vmaxAd != null) vmaxAd.handleImpression();
    }

    public void onMidpoint(){
        if(inlineAd != null) {
            fireVastEvent("midpoint");
        }
    }

    public void onMute(){
        if(inlineAd != null) {
            fireVastEvent("mute");
        }
    }

    public void onPause(){
        if(inlineAd != null) {
            fireVastEvent("pause");
        }
    }

    public void onResume(){
        if(inlineAd != null) {
            fireVastEvent("resume");
        }
    }

    public void onSkip(){
        // Skip tracking is not sent when skipping was disabled for this ad.
        if(!skipDisabled && inlineAd != null) {
            fireVastEvent("skip");
        }
    }

    public void onStart(){
        if(inlineAd != null) {
            fireVastEvent("start");
        }
    }

    public void onStop(){
        try{
            Utility.showDebugLog("vmax", "VmaxTracker onStop()");
            // Resets the inline ad's state, and any exception from it is ignored.
            if(inlineAd != null) inlineAd.reset();
        }catch (Exception err){
        }
    }

    public void onThirdQ(){
        if(inlineAd != null) {
            fireVastEvent("thirdQuartile");
        }
    }

    public void onUnmute(){
        if(inlineAd != null) {
            fireVastEvent("unmute");
        }
    }
}
