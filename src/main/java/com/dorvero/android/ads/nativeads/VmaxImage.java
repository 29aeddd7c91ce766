package com.dorvero.android.ads.nativeads;

import android.widget.ImageView;

/**
 * One image of a native ad: its URL, the size the ad gives for it and, for a mediated ad, the
 * view the network already shows it in.
 */
public class VmaxImage {

    private String url;
    /**
     * Width and height stay 0 until set.
     */
    private int width;
    private int height;
    /**
     * null until setImageView is called.
     */
    private ImageView imageView;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }
}
