/*
 * Builds a native display tracker for a laid-out 320x50 view through the started analytics
 * singleton and checks the JSON script it would hand to its tracking script. It then checks that
 * startTracking fails with one listener call, after which a click and stopTracking add no further
 * calls.
 */
package com.ixdenor.analytics.mobile.rel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeDisplayTrackerTest {

    @Test
    public void tracksTheNativeAdsViewAndReportsWhyItCouldNotStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Started with the application and prepared with the ad unit before the tracker is
        // created; "unit-1" then turns up as adUnit in the script below.
        MoatAnalytics.getInstance().start(app);
        MoatAnalytics.getInstance().prepareNativeDisplayTracking("unit-1");

        View adView = new View(app);
        // layout gives the view its 320x50 size without attaching it to a window; the script reads
        // back that size and reports shown as false.
        adView.layout(0, 0, 320, 50);
        NativeDisplayTracker tracker = TrackerFactory.createNativeDisplayTracker(adView,
                Collections.singletonMap("adId", "ad-7"));
        final List<String> calls = new ArrayList<>();
        // Each callback is logged so the test can count them; only a failure keeps its reason.
        tracker.setListener(new TrackerListener() {
            public void onTrackingFailedToStart(String reason) { calls.add("failed " + reason); }
            public void onTrackingStarted(String reason) { calls.add("started"); }
            public void onTrackingStopped(String reason) { calls.add("stopped"); }
        });

        // What the tracking script is given: the view, where it is and the ad it shows.
        JSONObject script = new JSONObject(((Tracker) tracker).getScript());
        assertEquals(320, script.getInt("width"));
        assertEquals(50, script.getInt("height"));
        assertEquals(false, script.getBoolean("shown"));
        assertEquals("ad-7", script.getJSONObject("adIds").getString("adId"));
        assertEquals("unit-1", script.getString("adUnit"));

        // The shared bridge's strings are hidden: it cannot be built, the tracker says so.
        tracker.startTracking();
        assertEquals(1, calls.size());
        // The failure reason must carry the name of the exception that stopped the start.
        assertTrue(calls.get(0), calls.get(0).startsWith("failed ")
                && calls.get(0).contains("ArrayIndexOutOfBoundsException"));

        // Not started: a click is dropped and stopping does not report a stop.
        tracker.reportUserInteractionEvent(NativeDisplayTracker.MoatUserInteractionType.CLICK);
        tracker.stopTracking();
        // Still only the failure call: the click and the stop added nothing.
        assertEquals(1, calls.size());
    }
}
