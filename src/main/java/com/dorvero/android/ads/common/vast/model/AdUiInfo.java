package com.dorvero.android.ads.common.vast.model;

/**
 * What the ad shows around its media: the call-to-action data of the SDK's VAST extension, and
 * the attributes of a media file.
 */
public class AdUiInfo {
    public String ctaText;
    public String ctaTextColor;
    public String ctaBtnColor;
    public String iconUrl;
    public String titleText;
    public String titleTextColor;
    public String description;
    public String descriptionColor;
    public String adDescription;
    public String adDescriptionColor;

    public String url;
    public String type;
    public String apiFramework;
    public String codec;
    public String bitrate;
    public String maxBitrate;
    public String width;
    public String height;
}
