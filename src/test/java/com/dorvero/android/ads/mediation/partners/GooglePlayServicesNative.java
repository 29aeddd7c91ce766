package com.dorvero.android.ads.mediation.partners;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RelativeLayout;

import com.dorvero.android.ads.mediation.VmaxMediationSelector;
import com.google.android.gms.ads.formats.AdChoicesView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Test double of the Google network's native adapter, which the SDK finds by the name the
 * mediation header gives: the network answers the ad unit with a unified native ad, and the
 * adapter hands its assets to the selector as the SDK's native JSON.
 */
public class GooglePlayServicesNative {

    /**
     * Static so the test can read what the SDK handed the adapter.
     */
    public static String adUnitId;
    public static RelativeLayout registeredLayout;

    /**
     * Looked up by name, so the class name, package and this signature have to stay as the SDK
     * expects.
     */
    public void loadNativeAd(Context context, JSONObject mediation, VmaxMediationSelector selector) throws JSONException {
        adUnitId = mediation.getString("adunit_id");
        UnifiedNativeAd unifiedAd = new UnifiedNativeAd() {
            @Override
            public NativeAd.Image getIcon() {
                return new NativeAd.Image() {
                    @Override
                    public Drawable getDrawable() {
                        return new ColorDrawable(Color.GREEN);
                    }
                };
            }
        };
        // The selector gets the native JSON with the unified ad and the ad choices view as values.
        selector.onAdLoaded(new JSONObject().put("type", "UNIFIED_AD").put("title", "Dorvero Mediated")
                .put("desc", "From the Google network").put("ctaText", "Open").put("unifiedNativeAd", unifiedAd)
                .put("adChoiceView", new AdChoicesView(context)));
    }

    /**
     * Only the layout is recorded; the native view and the clickable views are ignored.
     */
    public void handleImpression(RelativeLayout layout, View nativeView, List<View> clickableViews) {
        registeredLayout = layout;
    }
}
