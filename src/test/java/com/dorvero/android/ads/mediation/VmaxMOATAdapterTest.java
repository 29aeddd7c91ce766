package com.dorvero.android.ads.mediation;

import static com.dorvero.android.ads.TestSupport.logged;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.webkit.WebView;

import com.dorvero.android.ads.api.VmaxSdk;
import com.dorvero.android.ads.network.response.ResponseHeaders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VmaxMOATAdapterTest {

    @Test
    public void htmlAdStartsTheLibraryAndAWebAdTrackerThatStartAndStopReach() {
        VmaxSdk.getInstance().setLogLevel(VmaxSdk.LogLevel.DEBUG);
        Application app = RuntimeEnvironment.getApplication();
        WebView webView = new WebView(app);
        webView.getSettings().setJavaScriptEnabled(true);

        VmaxMOATAdapter adapter = new VmaxMOATAdapter(app);
        assertTrue(logged("MoatAnalytics", "Started"));
        adapter.registerDisplayAd(webView);
        assertFalse(logged("MoatException", "WebViewBridge"));

        // The bridge's string table is empty, so building the tracker's bridge ends in its
        // decodeString and the tracker reports that it could not start.
        adapter.displayStartTracking();
        assertTrue(logged("MoatException", "ArrayIndexOutOfBoundsException"));
        assertTrue(logged("MoatException", "WebViewBridge.decodeString"));

        adapter.endDisplayAdSession();
        assertTrue(logged("MoatTracker", "is not tracking"));
    }

    @Test
    public void onlyThePartnerKeyOfTheViewabilityHeaderCounts() {
        ResponseHeaders moat = new ResponseHeaders(Collections.singletonMap(
                "X-VSERV-VIEWABILITY-PARTNER", "{\"2\":{\"partnerCode\":\"p1\"}}"));
        assertTrue(moat.hasViewabilityPartner());

        ResponseHeaders other = new ResponseHeaders(Collections.singletonMap(
                "X-VSERV-VIEWABILITY-PARTNER", "{\"1\":{}}"));
        assertFalse(other.hasViewabilityPartner());

        ResponseHeaders absent = new ResponseHeaders(Collections.<String, String>emptyMap());
        assertFalse(absent.hasViewabilityPartner());
        assertFalse(new ResponseHeaders(Collections.singletonMap(
                "X-VSERV-VIEWABILITY-PARTNER", "not json")).hasViewabilityPartner());
    }
}
