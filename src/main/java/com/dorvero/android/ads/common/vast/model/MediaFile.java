// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.common.vast.model;


public class MediaFile {
    public String bitrate; // SKELETON
    public String delivery; // SKELETON
    public String height; // SKELETON
    public String maintainAspectRatio; // SKELETON
    public String scalable; // SKELETON
    public String type; // SKELETON
    public String url; // SKELETON
    public String width; // SKELETON
}
