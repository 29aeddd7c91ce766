// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.common.listeners;


public interface ViewabilityListener {
    void onPageLoaded();
    void onPageStarted();
    void onWebViewInteraction();
}
