package com.dorvero.android.ads.common.vast.model;

/**
 * What the ad shows around its media: the call-to-action data of the SDK's VAST extension.
 */
public class AdUiInfo {
    /**
     * Colours and texts are kept as the strings the ad sends.
     */
    public String ctaText;
    public String ctaTextColor;
    public String ctaBtnColor;
    public String iconUrl;
    public String titleText;
    public String titleTextColor;
    public String description;
    public String descriptionColor;
}
