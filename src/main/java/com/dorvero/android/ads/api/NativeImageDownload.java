// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.api;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class NativeImageDownload {
    public NativeImageDownload(String a0, ImageView a1, int a2, int a3, Object a4) { /* SKELETON */ }
    public NativeImageDownload(String a0, ImageView a1, int a2, int a3, byte[] a4) { /* SKELETON */ }
    public NativeImageDownload(String a0, RelativeLayout a1, boolean a2, Object a3) { /* SKELETON */ }
    public NativeImageDownload(String a0, RelativeLayout a1, boolean a2, byte[] a3) { /* SKELETON */ }
    public NativeImageDownload(String a0, ViewGroup a1, boolean a2, Object a3) { /* SKELETON */ }
    public NativeImageDownload(String a0, ViewGroup a1, boolean a2, byte[] a3) { /* SKELETON */ }
}
