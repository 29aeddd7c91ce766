package com.dorvero.android.ads.common.vast.model;

/**
 * A click tracking URL.
 */
public class ClickTracking {
    public String url;

    /**
     * The URL is stored as given; null is not rejected.
     */
    public ClickTracking(String url) {
        this.url = url;
    }
}
