// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.common.vast.model;

import java.util.List;

public class VastAdBody {
    public List<VastAdDetail> creatives; // SKELETON
    public String errorUrl; // SKELETON
    public List<VastCreative2> extensions; // SKELETON
    public List<String> impressionUrls; // SKELETON
    public String vastAdTagUri; // SKELETON
}
