/*
 * Defines the UI-thread calls that start and stop web ad tracking and attach or remove a
 * TrackerListener.
 */
package com.ixdenor.analytics.mobile.rel;

import android.app.Activity;

import androidx.annotation.UiThread;

@UiThread
public interface WebAdTracker {
    void startTracking();

    void stopTracking();

    void removeListener();

    void setListener(TrackerListener listener);

    @Deprecated
    void setActivity(Activity activity);
}
