// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.iab.omid.library.vmax;

import android.content.Context;

public class Omid {
    public static boolean activateWithOmidApiVersion(String a0, Context a1) { /* SKELETON */ return false; }
    public static String getVersion() { /* SKELETON */ return null; }
    public static boolean isCompatibleWithOmidApiVersion(String a0) { /* SKELETON */ return false; }
}
