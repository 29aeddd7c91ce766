package com.dorvero.android.ads.common.vast.model;

import java.util.List;

/**
 * One ad entry with its linear part and companion creatives.
 */
public class VastAdDetail {
    public String adId;
    public String adTitle;
    public VastLinear linear;
    public List<VastCreative> companions;
}
