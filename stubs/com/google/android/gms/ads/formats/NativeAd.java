// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.google.android.gms.ads.formats;


public abstract class NativeAd {
    public static abstract class Image {
        public abstract android.graphics.drawable.Drawable getDrawable();
    }
}
