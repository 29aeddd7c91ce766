// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.util;

import android.content.Context;
import android.content.Intent;

public class IntentUtils {
    public static boolean deviceCanHandleIntent(Context a0, Intent a1) { /* SKELETON */ return false; }
    public static boolean isBrowserAvailable(Context a0, String a1) { /* SKELETON */ return false; }
    public static boolean isCalendarAvailable(Context a0) { /* SKELETON */ return false; }
    public static boolean isIntentActivityAvailable(Context a0, String a1) { /* SKELETON */ return false; }
    public static boolean isSmsAvailable(Context a0) { /* SKELETON */ return false; }
    public static boolean isStorePictureSupported(Context a0) { /* SKELETON */ return false; }
    public static boolean isTelAvailable(Context a0) { /* SKELETON */ return false; }
}
