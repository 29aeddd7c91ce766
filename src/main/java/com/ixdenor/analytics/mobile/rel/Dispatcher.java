// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.ixdenor.analytics.mobile.rel;

import android.content.Context;

public class Dispatcher {
    public static Dispatcher getInstance() { /* SKELETON */ return null; }
    public void register(Context a0, Tracker a1) { /* SKELETON */ }
    public void register(Context a0, WebViewBridge a1) { /* SKELETON */ }
    public void register(Tracker a0) { /* SKELETON */ }
    public void unregister(WebViewBridge a0) { /* SKELETON */ }
}
