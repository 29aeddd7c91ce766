package com.dorvero.android.ads.common.vast.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A companion creative: its size, resources, click URLs and tracking events.
 */
public class VastCreative {
    public String id;
    /**
     * Width and height are the raw XML strings, not numbers.
     */
    public String width;
    public String height;
    /**
     * Static, HTML and iframe resources are alternative forms of the companion's content.
     */
    public String staticResource;
    public String htmlResource;
    public String iframeResource;
    public String companionClickThrough;
    public ArrayList<ClickTracking> companionClickTrackers;
    public List<TrackingEvent> trackingEvents;
}
