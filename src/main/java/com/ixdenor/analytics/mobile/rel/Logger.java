// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.ixdenor.analytics.mobile.rel;


public class Logger {
    public static void debug(String a0, WebViewBridge a1, String a2) { /* SKELETON */ }
    public static void error(String a0, WebViewBridge a1, String a2, Exception a3) { /* SKELETON */ }
    public static void log(int a0, String a1, WebViewBridge a2, String a3) { /* SKELETON */ }
}
