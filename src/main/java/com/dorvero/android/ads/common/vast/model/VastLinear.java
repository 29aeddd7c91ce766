/*
 * Plain holder for a linear creative: duration and skip offset as text, click trackers, media
 * files and tracking events.
 */
package com.dorvero.android.ads.common.vast.model;

import java.util.List;

public class VastLinear {
    public String duration;
    public String skipOffset;
    public VastClickTrackers videoClicks;
    public List<MediaFile> mediaFiles;
    public List<TrackingEvent> trackingEvents;
}
