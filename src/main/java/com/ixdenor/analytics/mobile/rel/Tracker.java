// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.ixdenor.analytics.mobile.rel;


public class Tracker {
    public boolean detached; // SKELETON
    public String id; // SKELETON
    public String getScript() { /* SKELETON */ return null; }
    public android.view.View getView() { /* SKELETON */ return null; }
    public boolean isActive() { /* SKELETON */ return false; }
}
