// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.common.vast.model;

import java.util.ArrayList;
import java.util.List;

public class VastClickTrackers {
    public String clickThrough; // SKELETON
    public ArrayList<ClickTracking> clickTrackers; // SKELETON
    public List<ClickTracking> clickTrackings; // SKELETON
}
