// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.network;

import android.graphics.Bitmap;

import com.dorvero.android.ads.network.NetworkRequest.SuccessListener;
import com.dorvero.android.ads.network.NetworkRequest.ErrorListener;


public class ImageDownloader {
    public void fetchImage(SuccessListener<Bitmap> a0, ErrorListener a1, String a2) { /* SKELETON */ }
}
