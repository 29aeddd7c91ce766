package com.dorvero.android.ads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dorvero.adserver.AdServerStub;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.api.VmaxSdk;
import com.dorvero.android.ads.common.VmaxAdListener;
import com.dorvero.android.ads.exception.VmaxAdError;
import com.dorvero.android.ads.util.UrlUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;

/**
 * Shared test helpers: the ad-server stand-in with the SDK pointed at it, an ad view whose
 * callbacks are noted, and waiting for async work while running the paused main looper.
 */
public final class TestSupport {

    /**
     * Relative to the working directory the tests run in.
     */
    public static final File ADS_DIR = new File("stubs/com/dorvero/adserver/ads");

    private TestSupport() {
    }

    /**
     * Starts the stand-in on a free port and sets vmax.server to it, with the SDK as in a new
     * process.
     */
    public static AdServerStub startServer() throws Exception {
        resetSdk();
        AdServerStub server = new AdServerStub(ADS_DIR);
        // Port 0 lets the system pick a free port. The result becomes vmax.server.
        System.setProperty(UrlUtils.SERVER_PROPERTY, server.start(0));
        return server;
    }

    /**
     * A new process: a fresh VmaxSdk and no ids in VmaxAdView. The ids a view fetches in the
     * background end first, so that none of their work reaches the fresh SDK.
     */
    public static void resetSdk() throws Exception {
        // Waits up to 20 s. The result is not checked, so the reset goes on after a timeout.
        await(() -> !VmaxAdView.advIdFetchInProgress);
        Field instance = VmaxSdk.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the private static singleton makes the SDK behave as in a new process.
        instance.set(null, null);
        VmaxAdView.mAdvertisingId = null;
        VmaxAdView.subscriber_Id = null;
        VmaxAdView.isAdvIdAvailable = false;
        // Set false too, since the wait above may have timed out.
        VmaxAdView.advIdFetchInProgress = false;
    }

    public static void stopServer(AdServerStub server) throws Exception {
        // The property is cleared first so no later SDK reads the stopped server.
        System.clearProperty(UrlUtils.SERVER_PROPERTY);
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds; false when it still fails after 20 s.
     */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Runs tasks already due on the paused main looper without moving its clock.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The pause lets background threads progress. At 10 ms per step, 20 s allows roughly
            // 2000 checks.
            Thread.sleep(10);
        }
        return false;
    }

    /**
     * Waits for the event among the events noted; fails naming those noted.
     */
    public static void await(List<String> events, String event) throws InterruptedException {
        // The failure message lists every event noted so far.
        assertTrue("no '" + event + "' in " + events, await(() -> events.contains(event)));
    }

    /**
     * Plays the main looper's clock (and Robolectric's media player with it) for the given time,
     * in steps the progress trackers can follow.
     */
    public static void play(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            // Moves the clock 100 ms and runs the tasks due. millis is rounded up to a step, e.g.
            // play(250) plays 300 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The pause lets other threads react between steps.
            Thread.sleep(10);
        }
    }

    /**
     * Plays as play does until the condition holds; false when it still fails after 30 s of
     * playback.
     */
    public static boolean playUntil(BooleanSupplier condition) throws InterruptedException {
        // 300 steps of 100 ms give 30 s of playback. The condition is checked before each step and
        // once more after the last.
        for (int step = 0; step < 300 && !condition.getAsBoolean(); step++) {
            play(100);
        }
        return condition.getAsBoolean();
    }

    /**
     * Whether a line of the log under the tag holds the text.
     */
    public static boolean logged(String tag, String text) {
        // A substring match against the lines ShadowLog has collected for the tag.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    /**
     * A view for the ad spot as the activity's content; each callback of its listener is noted
     * in events.
     */
    public static VmaxAdView adView(Activity activity, String adSpotId, int uxType, List<String> events) {
        VmaxAdView adView = new VmaxAdView(activity, adSpotId, uxType);
        activity.setContentView(adView);
        // Set after the view is content, so callbacks before this point are not noted.
        adView.setAdListener(new Recorder(events));
        return adView;
    }

    /**
     * A listener noting each callback as a word ("ready", "view 1", "end true", "error 1001", ...).
     */
    public static class Recorder extends VmaxAdListener {
        private final List<String> events;

        public Recorder(List<String> events) {
            this.events = events;
        }

        @Override
        public void onAdReceived(VmaxAdView view) {
            events.add("received");
        }

        @Override
        public void onAdReady(VmaxAdView view) {
            events.add("ready");
        }

        @Override
        public void onAdError(VmaxAdError error, VmaxAdView view) {
            events.add("error " + error.getErrorCode());
        }

        @Override
        public void onAdRender(VmaxAdView view) {
            events.add("render");
        }

        @Override
        public void onAdClick(VmaxAdView view) {
            events.add("click");
        }

        @Override
        public void onAdClose(VmaxAdView view) {
            events.add("close");
        }

        @Override
        public void onAdView(int viewActive, VmaxAdView view) {
            // The int is noted as given, e.g. "view 1".
            events.add("view " + viewActive);
        }

        @Override
        public void onAdMediaStart(VmaxAdView view) {
            events.add("start");
        }

        @Override
        public void onAdMediaEnd(boolean completed, long reward, VmaxAdView view) {
            // Only completion is noted, e.g. "end true". The reward is not.
            events.add("end " + completed);
        }

        @Override
        public void onAdMediaExpand(VmaxAdView view) {
            events.add("expand");
        }
    }
}
