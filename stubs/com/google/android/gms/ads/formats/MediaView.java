package com.google.android.gms.ads.formats;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Mobile Ads' MediaView (play-services-ads, which no package registry here
 * serves): the view the Google network shows a native ad's main image or video in once the ad is
 * bound to it.
 */
public class MediaView extends FrameLayout {

    public MediaView(Context context) {
        super(context);
    }
}
