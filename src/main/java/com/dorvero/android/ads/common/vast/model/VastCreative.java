package com.dorvero.android.ads.common.vast.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A creative: a companion with its size, resources, click URLs and tracking events, or a
 * creative holding a linear part, its media file data and its companions.
 */
public class VastCreative {
    public String id;
    public String width;
    public String height;
    public String staticResource;
    public String htmlResource;
    public String iframeResource;
    public String clickThrough;
    public List<ClickTracking> clickTrackings;
    public String companionClickThrough;
    public ArrayList<ClickTracking> companionClickTrackers;
    public List<TrackingEvent> trackingEvents;
    public VastLinear linear;
    public AdUiInfo mediaFile;
    public List companions;
}
