package com.dorvero.android.ads.common.vast.model;

import java.util.List;

/**
 * InLine ad data: metadata, error URLs, extensions and nested ads.
 */
public class VastInLine{
    public String adSystem;
    public String title;
    public String description;
    public String advertiser;
    public List<String> errorUrls;
    public List<String> impressionUrls;
    public List<VastExtension> extensions;
    public List<VastAdDetail> ads;
}
