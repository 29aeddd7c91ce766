/*
 * Builds SampleActivity through setup against a local ad server. It waits until the ad view
 * reaches STATE_AD_STARTED or STATE_AD_ERROR, then pauses, stops and destroys the activity and
 * prints every request the server received. The server is stopped in finally even when a step
 * throws.
 */
package com.dorvero.example;

import com.dorvero.adserver.AdServerStub;
import com.dorvero.android.ads.TestSupport;
import com.dorvero.android.ads.api.VmaxAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the sample app under Robolectric against the ad-server stand-in and prints what happens:
 * mvn -q -B test -Dtest=SampleAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class SampleAppExample {

    @Test
    public void runSampleApp() throws Exception {
        AdServerStub server = TestSupport.startServer();
        try {
            ActivityController<SampleActivity> app = Robolectric.buildActivity(SampleActivity.class).setup();
            // The wait's result is not asserted, so a timeout still goes on to tear down and
            // print.
            TestSupport.await(() -> app.get().adView.getAdState() == VmaxAdView.AdState.STATE_AD_STARTED
                    || app.get().adView.getAdState() == VmaxAdView.AdState.STATE_AD_ERROR);
            // Destroying the activity runs its onDestroy, which passes destruction on to the ad
            // view.
            app.pause().stop().destroy();
            for (AdServerStub.Request request : server.requests()) {
                System.out.println("[ad server] " + request);
            }
        } finally {
            TestSupport.stopServer(server);
        }
    }
}
