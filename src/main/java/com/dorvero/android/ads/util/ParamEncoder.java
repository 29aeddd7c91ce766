// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.util;

import java.util.HashMap;

public class ParamEncoder {
    public static String toQueryString(HashMap<String,String> a0) { /* SKELETON */ return null; }
}
