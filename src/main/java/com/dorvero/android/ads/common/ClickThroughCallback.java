package com.dorvero.android.ads.common;

/**
 * Called when a click has been handed on to its destination.
 */
public interface ClickThroughCallback {
    /**
     * Takes no arguments, so the callback gets no URL or outcome.
     */
    void onClickThrough();
}
