// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.api;


public class FeatureSetBuilder extends JsProperty {
    public FeatureSetBuilder setCalendarAvailable(boolean a0) { /* SKELETON */ return null; }
    public FeatureSetBuilder setInlineVideo(boolean a0) { /* SKELETON */ return null; }
    public FeatureSetBuilder setSmsAvailable(boolean a0) { /* SKELETON */ return null; }
    public FeatureSetBuilder setStorePictureAvailable(boolean a0) { /* SKELETON */ return null; }
    public FeatureSetBuilder setTelAvailable(boolean a0) { /* SKELETON */ return null; }
    public String toJsString() { /* SKELETON */ return null; }
}
