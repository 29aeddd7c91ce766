package com.dorvero.android.ads.mediation;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.dorvero.android.ads.api.NativeAd;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.common.BaseAdController;
import com.dorvero.android.ads.exception.VmaxAdError;
import com.dorvero.android.ads.network.response.ResponseHeaders;
import com.dorvero.android.ads.util.Utility;

import java.util.List;

import org.json.JSONObject;

/**
 * Loads a mediated native ad from the ad network the X-VSERV-MEDIATION header names in
 * "adnetwork_class". The network's adapter class is looked up by that name (in the partners
 * package when the name has none), so the SDK builds without any network's library. The adapter
 * gets loadNativeAd(Context, JSONObject mediationHeader, VmaxMediationSelector) and answers with
 * onAdLoaded (the ad's assets under the keys NativeAd reads) or onAdFailed. When the network is
 * absent or has no ad, the network of X-VSERV-MEDIATION-FALLBACK is tried, then a no fill is
 * reported.
 */
public class VmaxMediationSelector {

    private static final String PARTNER_PACKAGE = "com.dorvero.android.ads.mediation.partners.";

    private final VmaxAdView adView;
    private final BaseAdController.AdLoadListener loadListener;
    private String fallbackHeader;
    private String adnetworkClass;
    private Class<?> partnerClass;
    private Object partnerInstance;

    /**
     * @param loadListener hears the loaded ad as a NativeAd
     */
    public VmaxMediationSelector(VmaxAdView adView, BaseAdController.AdLoadListener loadListener) {
        this.adView = adView;
        this.loadListener = loadListener;
    }

    public void loadAd(ResponseHeaders headers) {
        // Read before the first load, because a failure of that network goes straight to it.
        fallbackHeader = headers.getMediationFallback();
        loadPartnerAd(headers.getMediation());
    }

    private void loadPartnerAd(String mediationHeader) {
        // Cleared first so that handleMediationImpression ignores a network that failed to load.
        partnerInstance = null;
        try {
            JSONObject mediation = new JSONObject(mediationHeader);
            adnetworkClass = mediation.getString("adnetwork_class");
            // A name without a dot is a simple class name in the partners package. For example,
            // "Foo" becomes com.dorvero.android.ads.mediation.partners.Foo. A dotted name is used
            // as the full class name.
            String className = adnetworkClass.indexOf('.') < 0 ? PARTNER_PACKAGE + adnetworkClass : adnetworkClass;
            partnerClass = Class.forName(className);
            // The adapter needs a public no-argument constructor.
            partnerInstance = partnerClass.getConstructor().newInstance();
            Utility.showDebugLog("vmax", "Mediation: loading native ad from " + className);
            // getMethod finds only a public loadNativeAd with exactly these parameter types.
            partnerClass.getMethod("loadNativeAd", Context.class, JSONObject.class, VmaxMediationSelector.class)
                    .invoke(partnerInstance, adView.getContext(), mediation, this);
        } catch (Exception e) {
            // Every failure counts as no ad and moves on to the fallback. That includes bad JSON,
            // a missing adnetwork_class, an absent class or method, and an exception thrown inside
            // loadNativeAd.
            partnerInstance = null;
            onAdFailed("Mediation partner " + adnetworkClass + " not available: " + e);
        }
    }

    /**
     * The network loaded its ad; adData holds its assets under the keys NativeAd reads.
     */
    public void onAdLoaded(JSONObject adData) {
        // The ad is given the network name and this selector along with its assets.
        NativeAd nativeAd = new NativeAd(adData, adView.getContext());
        nativeAd.setMediation(adnetworkClass, this);
        loadListener.onAdLoaded(nativeAd);
    }

    public void onAdFailed(String reason) {
        Utility.showDebugLog("vmax", "Mediation failed: " + reason);
        // The header is cleared before the retry, so the fallback is tried at most once. If it
        // fails too, the result is a no fill instead of a loop.
        if (fallbackHeader != null) {
            String fallback = fallbackHeader;
            fallbackHeader = null;
            loadPartnerAd(fallback);
            return;
        }
        // This is the catalogue's shared 1001 entry, so the description set here stays for every
        // later user of that code.
        VmaxAdError error = VmaxAdError.getErrorList().get("1001");
        error.setErrorDescription("No Ad in Inventory");
        adView.reportAdError(error, "VmaxMediationSelector", "onAdFailed");
    }

    /**
     * Hands the views the ad was registered on to the network, which counts its impression and
     * clicks on them (the adapter's handleImpression(RelativeLayout, View, List)).
     */
    public void handleMediationImpression(RelativeLayout adLayout, View nativeView, List<View> clickableViews) {
        // No adapter was loaded, so there is nothing to hand over.
        if (partnerInstance == null) {
            return;
        }
        try {
            // The method is optional on the adapter; if it is missing or throws, that is only
            // logged.
            partnerClass.getMethod("handleImpression", RelativeLayout.class, View.class, List.class)
                    .invoke(partnerInstance, adLayout, nativeView, clickableViews);
        } catch (Exception e) {
            Utility.showErrorLog("vmax", "Mediation partner did not take the ad's views: " + e);
        }
    }
}
