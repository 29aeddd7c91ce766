/*
 * Holds a media URL and a click URL for a VAST ad; both are null until set.
 */
package com.dorvero.android.ads.vast;

public class VastUrls {

    private String mediaUrl;
    private String clickUrl;

    public VastUrls() {
        mediaUrl = null;
        clickUrl = null;

    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }
}
