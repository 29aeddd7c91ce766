package com.dorvero.android.ads.common.vast.model;

import java.util.List;

/**
 * Creative carrying UI info, impressions, companion and click-through.
 */
public class VastCreative2 {
    public AdUiInfo adUiInfo;
    public List<String> impressions;
    public CompanionInfo companion;
    public String clickThrough;
}
