// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.ixdenor.analytics.mobile.rel.base.functional;


public class Optional<T> {
    public static Optional<String> empty() { /* SKELETON */ return null; }
    public static Optional<String> of(String a0) { /* SKELETON */ return null; }
}
