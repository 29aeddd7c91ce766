/*
 * Builds a screen with a title and a 50 dp banner VmaxAdView, then caches an ad and shows it from
 * onAdReady. Each listener callback prints the callback with the view's ad spot, state, partner
 * and child count. The activity's pause, resume and destroy are passed on to the ad view.
 */
package com.dorvero.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.common.VmaxAdListener;
import com.dorvero.android.ads.exception.VmaxAdError;

/**
 * A sample app screen as an app developer writes it: a banner ad view for an ad spot in the
 * layout, a listener that shows the ad once it is ready, and the view's life cycle.
 */
public class SampleActivity extends Activity {

    static final String AD_SPOT_ID = "banner";

    VmaxAdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Sample app");
        layout.addView(title);
        // Ux type 0 is passed, the value the tests use for inline banner spots.
        adView = new VmaxAdView(this, AD_SPOT_ID, 0);
        // The height is 50 dp turned into pixels; at a density of 2.0 this gives 100 px.
        layout.addView(adView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (50 * getResources().getDisplayMetrics().density)));
        setContentView(layout);

        adView.setAdListener(new VmaxAdListener() {
            @Override
            public void onAdReceived(VmaxAdView view) {
                print("onAdReceived");
            }

            @Override
            public void onAdReady(VmaxAdView view) {
                print("onAdReady");
                // The ad is shown only from onAdReady, once caching has finished.
                view.showAd();
            }

            @Override
            public void onAdRender(VmaxAdView view) {
                print("onAdRender");
            }

            @Override
            public void onAdClick(VmaxAdView view) {
                print("onAdClick");
            }

            @Override
            public void onAdClose(VmaxAdView view) {
                print("onAdClose");
            }

            @Override
            public void onAdError(VmaxAdError error, VmaxAdView view) {
                print("onAdError " + error.getErrorCode() + " " + error.getErrorDescription());
            }
        });
        // Caching starts after the listener is set, so the first callbacks have somewhere to go.
        adView.cacheAd();
    }

    private void print(String callback) {
        System.out.println("[sample] " + callback + " | ad spot " + adView.getAdSpotId() + ", state "
                + adView.getAdState() + ", partner " + adView.getVmaxAdPartner().getPartnerName()
                + ", views in the ad view " + adView.getChildCount());
    }

    @Override
    protected void onPause() {
        // The ad view is paused before the activity and resumed after it.
        adView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adView.onResume();
    }

    @Override
    protected void onDestroy() {
        adView.onDestroy();
        super.onDestroy();
    }
}
