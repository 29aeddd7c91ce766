package com.dorvero.android.ads.common.vast.model;

import java.util.List;

/**
 * VAST ad node with version, id, details, extensions and error URLs.
 */
public class VastAd {
    public String version;
    public String id;
    public List<VastAdDetail> adDetails;
    public List<VastExtension> extensions;
    public List<String> errorUrls;
    public List<String> impressionUrls;
}
