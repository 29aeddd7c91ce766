// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.ixdenor.analytics.mobile.rel;


public class ExceptionLogger extends Exception {
    public ExceptionLogger(String a0) { /* SKELETON */ }
    public static void log(Exception a0) { /* SKELETON */ }
    public static void report(Exception a0) { /* SKELETON */ }
}
