package com.ixdenor.analytics.mobile.rel;

import android.app.Activity;

import androidx.annotation.UiThread;

/**
 * All methods are annotated to be called on the UI thread.
 */
@UiThread
public interface NativeDisplayTracker {
    void startTracking();

    void stopTracking();

    void removeListener();

    void setListener(TrackerListener listener);

    /**
     * Used to send events regarding native display ad user-interaction with the MoatNativeDisplayTracker.
     * @param eventType The type of event being fired
     */
    void reportUserInteractionEvent(MoatUserInteractionType eventType);

    /**
     * Deprecated. Kept so existing callers still compile.
     */
    @Deprecated
    void setActivity(Activity activity);

    /**
     * This enum contains the types of events you may use if you would like Moat to track clicks and when they occur.
     */
    enum MoatUserInteractionType {
        /**
         * TOUCH and CLICK are the only interaction types a caller can report.
         */
        TOUCH,
        CLICK
    }
}
