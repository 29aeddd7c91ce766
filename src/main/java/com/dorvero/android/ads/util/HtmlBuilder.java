// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.util;

import android.content.Context;

public class HtmlBuilder extends AdContent {
    public static HtmlBuilder build(String html, String fileName, Context context) { /* SKELETON */ return null; }
    public static AdContent createHtmlFile(String a0, String a1, Context a2) { /* SKELETON */ return null; }
    public String getFilePath(String a0) { /* SKELETON */ return null; }
}
