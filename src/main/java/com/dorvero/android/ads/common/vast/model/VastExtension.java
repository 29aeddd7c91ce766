package com.dorvero.android.ads.common.vast.model;

import java.util.List;

/**
 * Extension carrying UI info, impressions, companion and click-through.
 */
public class VastExtension {
    public AdUiInfo adUiInfo;
    /**
     * Impression URLs carried by the extension.
     */
    public List<String> impressions;
    public CompanionInfo companion;
    public String clickThrough;
}
