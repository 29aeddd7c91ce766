// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.util;

import android.content.Context;
import java.util.Map;

public class UserAgentProvider {
    public static Map<String,String> getHeaders(Context a0) { /* SKELETON */ return null; }
    public static String getUserAgent(Context a0) { /* SKELETON */ return null; }
}
