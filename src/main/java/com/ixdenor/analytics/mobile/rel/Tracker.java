package com.ixdenor.analytics.mobile.rel;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * One ad view measured through a {@link WebViewBridge}. The bridge starts it, evaluates its
 * script on each page event and stops it; subclasses say which bridge they run on.
 */
abstract class Tracker {

    static final String TAG = "MoatTracker";

    /**
     * A random id per tracker, used by the bridge and the script to tell trackers apart.
     */
    final String id = UUID.randomUUID().toString();

    /**
     * True while the tracker has no view on purpose (a video moving to another view): the bridge
     * then keeps it instead of stopping it.
     */
    boolean detached = false;

    WebViewBridge bridge;
    TrackerListener listener;
    /**
     * Held weakly so the tracker does not keep the ad view alive. getView returns null once the
     * view is collected.
     */
    private WeakReference<View> viewRef;
    private boolean active = false;

    Tracker(View view) {
        setView(view);
    }

    /**
     * The bridge this tracker runs on.
     */
    abstract WebViewBridge openBridge() throws MoatException;

    final void setView(View view) {
        viewRef = new WeakReference<>(view);
        // Only an explicit null view detaches. A collected view gives null while detached stays
        // false, so the bridge can tell moved from gone.
        detached = view == null;
    }

    View getView() {
        return viewRef.get();
    }

    boolean isActive() {
        return active;
    }

    /**
     * The state of the view for the tracking script: where it is on screen and whether it shows.
     */
    String getScript() {
        try {
            return describe().toString();
        } catch (JSONException e) {
            MoatException.log(e);
            // An empty object keeps the script valid JSON.
            return "{}";
        }
    }

    JSONObject describe() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        View view = getView();
        if (view != null) {
            Rect visible = new Rect();
            // isShown checks every ancestor's visibility, and getGlobalVisibleRect is false when
            // the view is fully clipped. Both must pass.
            boolean shown = view.isShown() && view.getGlobalVisibleRect(visible);
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            json.put("shown", shown);
            json.put("x", location[0]);
            json.put("y", location[1]);
            json.put("width", view.getWidth());
            json.put("height", view.getHeight());
            // A 320x50 view half scrolled off gives visibleHeight 25. It is 0 whenever not shown.
            json.put("visibleWidth", shown ? visible.width() : 0);
            json.put("visibleHeight", shown ? visible.height() : 0);
            json.put("alpha", (double) view.getAlpha());
        }
        return json;
    }

    public void startTracking() {
        try {
            // The bridge is reused when a previous start failed after opening it. After a stop it
            // is null and a new one opens.
            if (bridge == null) {
                bridge = openBridge();
            }
            bridge.registerTracker(this);
            bridge.startTracker(this);
            // active is set only after both bridge calls succeed. A throw leaves the tracker
            // inactive.
            active = true;
            Logger.log(Log.DEBUG, TAG, bridge, "Tracker " + id + " started");
            if (listener != null) {
                listener.onTrackingStarted("Tracking started for view " + getView());
            }
        } catch (Exception e) {
            MoatException.report(e);
            if (listener != null) {
                listener.onTrackingFailedToStart("Tracking could not start: " + e);
            }
        }
    }

    public void stopTracking() {
        // A second stop, or a stop before any start, only logs.
        if (!active) {
            Logger.log(Log.DEBUG, TAG, bridge, "Tracker " + id + " is not tracking");
            return;
        }
        // active and bridge are cleared even when stopTracker throws, so the tracker always ends
        // up stopped.
        active = false;
        try {
            bridge.stopTracker(this);
        } catch (Exception e) {
            MoatException.report(e);
        }
        bridge = null;
        Logger.log(Log.DEBUG, TAG, null, "Tracker " + id + " stopped");
        if (listener != null) {
            listener.onTrackingStopped("Tracking stopped");
        }
    }

    /**
     * Called by the dispatcher once this tracker's bridge has let go of it (its web view is gone).
     */
    void onBridgeDisposed() {
        // The listener hears a stop once, even if a stop already happened.
        if (!active) {
            return;
        }
        active = false;
        bridge = null;
        Logger.log(Log.DEBUG, TAG, null, "Tracker " + id + " lost its bridge");
        if (listener != null) {
            listener.onTrackingStopped("The tracking web view is gone");
        }
    }

    public void setListener(TrackerListener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        listener = null;
    }

    /**
     * Deprecated in the trackers' interfaces; the view alone is measured.
     */
    @Deprecated
    public void setActivity(Activity activity) {
    }
}
