// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.util;


public class FileNameUtil {
    public static String fromUrl(String a0) { /* SKELETON */ return null; }
    public static String getFileName(String a0) { /* SKELETON */ return null; }
}
