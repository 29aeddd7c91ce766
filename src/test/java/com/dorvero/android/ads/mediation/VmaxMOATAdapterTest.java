/*
 * Runs two banners through the local server. A plain "banner" gets no MOAT adapter, while
 * "moat-banner" gets one, and the library logs that it started. Showing that ad ends in a logged
 * MoatException. Closing it logs that the tracker is not tracking and finishes the Open
 * Measurement session. The second test checks that ResponseHeaders.hasViewabilityPartner is true
 * only for key "2" in the header's JSON, and false when the header is missing, has another key or
 * is not JSON.
 */
package com.dorvero.android.ads.mediation;

import static com.dorvero.android.ads.TestSupport.logged;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dorvero.adserver.AdServerStub;
import com.dorvero.android.ads.TestSupport;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.api.VmaxSdk;
import com.dorvero.android.ads.network.response.ResponseHeaders;
import com.iab.omid.library.vmax.adsession.AdSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VmaxMOATAdapterTest {

    @Test
    public void htmlAdWithThePartnerHeaderStartsTheLibraryAndAWebAdTrackerThatStartAndStopReach() throws Exception {
        AdServerStub server = TestSupport.startServer();
        try {
            // Debug logging is switched on before any check on logged lines.
            VmaxSdk.getInstance().setLogLevel(VmaxSdk.LogLevel.DEBUG);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            List<String> events = new ArrayList<>();

            VmaxAdView plain = TestSupport.adView(activity, "banner", 0, events);
            plain.cacheAd();
            TestSupport.await(events, "ready");
            // Without the partner header, no adapter is attached to the view.
            assertNull(plain.vmaxMOATAdapter);

            events.clear();
            VmaxAdView adView = TestSupport.adView(activity, "moat-banner", 0, events);
            adView.cacheAd();
            TestSupport.await(events, "ready");
            assertNotNull(adView.vmaxMOATAdapter);
            assertTrue(logged("MoatAnalytics", "Started"));

            // The bridge's string table is empty, so building the tracker's bridge ends in its
            // decodeString and the tracker reports that it could not start.
            adView.showAd();
            TestSupport.await(events, "render");
            assertTrue(logged("MoatException", "ArrayIndexOutOfBoundsException"));
            assertTrue(logged("MoatException", "WebViewBridge.decodeString"));

            // closing the banner ends its viewability: the tracker and the Open Measurement session
            AdSession om = AdSession.getSessions().get(AdSession.getSessions().size() - 1);
            adView.closeAd();
            assertTrue(logged("MoatTracker", "is not tracking"));
            assertTrue(om.isFinished());
        } finally {
            TestSupport.stopServer(server);
        }
    }

    @Test
    public void onlyThePartnerKeyOfTheViewabilityHeaderCounts() {
        ResponseHeaders moat = new ResponseHeaders(Collections.singletonMap(
                "X-VSERV-VIEWABILITY-PARTNER", "{\"2\":{\"partnerCode\":\"p1\"}}"));
        // The header's JSON has key "2", which counts as the partner.
        assertTrue(moat.hasViewabilityPartner());

        ResponseHeaders other = new ResponseHeaders(Collections.singletonMap(
                "X-VSERV-VIEWABILITY-PARTNER", "{\"1\":{}}"));
        // Key "1" does not count, even though the header is present.
        assertFalse(other.hasViewabilityPartner());

        ResponseHeaders absent = new ResponseHeaders(Collections.<String, String>emptyMap());
        assertFalse(absent.hasViewabilityPartner());
        // A header that is not JSON yields false rather than an exception.
        assertFalse(new ResponseHeaders(Collections.singletonMap(
                "X-VSERV-VIEWABILITY-PARTNER", "not json")).hasViewabilityPartner());
    }
}
