// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.google.android.gms.ads.formats;


public abstract class UnifiedNativeAd {
    public com.google.android.gms.ads.formats.NativeAd.Image getIcon() { /* SKELETON */ return null; }
}
