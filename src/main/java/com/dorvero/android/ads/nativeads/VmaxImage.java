// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.nativeads;

import android.widget.ImageView;

public class VmaxImage {
    public String getUrl() { /* SKELETON */ return null; }
    public void setHeight(int a0) { /* SKELETON */ }
    public void setImageView(ImageView a0) { /* SKELETON */ }
    public void setUrl(String a0) { /* SKELETON */ }
    public void setWidth(int a0) { /* SKELETON */ }
}
