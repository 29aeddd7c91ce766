// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.common.vast.model;


public class AdUiInfo {
    public String adDescription; // SKELETON
    public String adDescriptionColor; // SKELETON
    public String apiFramework; // SKELETON
    public String bitrate; // SKELETON
    public String codec; // SKELETON
    public String ctaBtnColor; // SKELETON
    public String ctaText; // SKELETON
    public String ctaTextColor; // SKELETON
    public String description; // SKELETON
    public String descriptionColor; // SKELETON
    public String height; // SKELETON
    public String iconUrl; // SKELETON
    public String maxBitrate; // SKELETON
    public String titleText; // SKELETON
    public String titleTextColor; // SKELETON
    public String type; // SKELETON
    public String url; // SKELETON
    public String width; // SKELETON
}
