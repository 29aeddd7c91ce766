package com.dorvero.android.ads.common.vast.model;

/**
 * One MediaFile of a linear creative: its URL and attributes, kept as the raw strings of the XML.
 */
public class MediaFile {
    public String url;
    public String type;
    public String delivery;
    /**
     * Numeric attributes stay unparsed strings; parse them where used.
     */
    public String bitrate;
    public String width;
    public String height;
    public String scalable;
    public String maintainAspectRatio;
}
