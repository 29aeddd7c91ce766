package com.google.android.gms.ads.formats;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Mobile Ads' AdChoicesView (play-services-ads, which no package registry here
 * serves): the view the Google network shows its AdChoices icon in; a mediation adapter hands it
 * to the SDK with the ad.
 */
public class AdChoicesView extends FrameLayout {

    public AdChoicesView(Context context) {
        super(context);
    }
}
