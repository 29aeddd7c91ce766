// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.common.vast.model;

import java.util.ArrayList;
import java.util.List;

public class VastCreative {
    public String clickThrough; // SKELETON
    public List<ClickTracking> clickTrackings; // SKELETON
    public String companionClickThrough; // SKELETON
    public ArrayList<ClickTracking> companionClickTrackers; // SKELETON
    public List companions; // SKELETON
    public String height; // SKELETON
    public String htmlResource; // SKELETON
    public String id; // SKELETON
    public String iframeResource; // SKELETON
    public VastLinear linear; // SKELETON
    public AdUiInfo mediaFile; // SKELETON
    public String staticResource; // SKELETON
    public List<TrackingEvent> trackingEvents; // SKELETON
    public String width; // SKELETON
}
