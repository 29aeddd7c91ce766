// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.util;

import java.util.HashMap;

public class QueryStringEncoder {
    public static String encode(HashMap<String,String> a0, String a1) { /* SKELETON */ return null; }
}
