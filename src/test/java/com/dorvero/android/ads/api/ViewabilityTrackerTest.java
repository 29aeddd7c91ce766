package com.dorvero.android.ads.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import com.dorvero.android.ads.TestSupport;
import com.ixdenor.analytics.mobile.rel.MoatAdEventType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ViewabilityTrackerTest {

    /**
     * Matches text in messages logged under the MoatTracker tag, which is the only tag these
     * checks read.
     */
    private static boolean logged(String text) {
        return TestSupport.logged("MoatTracker", text);
    }

    @Test
    public void theAppsPlayerEventsReachAVideoTracker() {
        // The level is raised to DEBUG so that the tracker's messages, which the checks look for,
        // get logged.
        VmaxSdk.getInstance().setLogLevel(VmaxSdk.LogLevel.DEBUG);
        Application app = RuntimeEnvironment.getApplication();
        ViewabilityTracker tracker = new VmaxRequest(app).getViewabilityTracker();
        assertNotNull(tracker);

        // The same player object goes to every call, so all events land on the one video tracker
        // started for it.
        Object player = new Object();
        View playerView = new View(app);
        tracker.dispatchEvent(player, playerView, MoatAdEventType.AD_EVT_START.ordinal());
        // The first event starts a video tracker for the player; its bridge cannot be built (the
        // bridge's strings are hidden), so the tracker takes the events without sending them.
        assertTrue(logged("AD_EVT_START not sent"));

        tracker.setPlayerVolume(player, ViewabilityTracker.VOLUME_EVENTS.MUTED);
        assertTrue(logged("AD_EVT_VOLUME_CHANGE not sent"));

        // Checked before the event, so the later match can only come from this dispatch.
        assertFalse(logged("AD_EVT_COMPLETE"));
        tracker.dispatchEvent(player, playerView, MoatAdEventType.AD_EVT_COMPLETE.ordinal());
        assertTrue(logged("AD_EVT_COMPLETE not sent"));
        // An event that ends the ad stops the player's tracker.
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MoatTracker");
        assertTrue(logs.get(logs.size() - 1).msg.endsWith("is not tracking"));
    }
}
