// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.util;


public class FileUtils {
    public static String getFileExtension(String a0) { /* SKELETON */ return null; }
    public static String getFileName(String a0) { /* SKELETON */ return null; }
}
