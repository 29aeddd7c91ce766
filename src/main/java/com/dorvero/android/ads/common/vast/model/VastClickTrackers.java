package com.dorvero.android.ads.common.vast.model;

import java.util.ArrayList;

/**
 * The VideoClicks of a linear creative: the click-through URL and the click tracking URLs.
 */
public class VastClickTrackers {
    public String clickThrough;
    /**
     * URLs hit on a click; clickThrough is the page opened.
     */
    public ArrayList<ClickTracking> clickTrackers;
}
