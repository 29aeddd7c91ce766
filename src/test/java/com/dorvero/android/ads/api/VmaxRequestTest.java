/*
 * Drives VmaxRequest for VMAP and SPC requests, and one replay of pending conversions through
 * NetworkRequest, against the local ad server stub. The vmapRequest helper configures the content
 * player, video handler, duration and viewability partners, and turns listener outcomes into
 * strings in results. awaitResult advances the main looper by a second, then waits until any
 * result is present, so tests clear results between steps. The checks cover the built VMAP URL,
 * the POSTed XML request, error codes reaching onFailure and SPC ads returned as JSON keyed by
 * package name.
 */
package com.dorvero.android.ads.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.dorvero.adserver.AdServerStub;
import com.dorvero.android.ads.TestSupport;
import com.dorvero.android.ads.common.AdsSPCListener;
import com.dorvero.android.ads.common.VmaxRequestListener;
import com.dorvero.android.ads.exception.VmaxAdError;
import com.dorvero.android.ads.exception.VmaxRequestError;
import com.dorvero.android.ads.network.NetworkRequest;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * VMAP and SPC requests through VmaxRequest as an app calls it, against the ad-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VmaxRequestTest {

    private AdServerStub server;
    /**
     * Outcomes in arrival order, such as "success" or "failure 2001", shared by the VMAP and SPC
     * listeners.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * Set only by the SPC listener's onSuccess; it stays null after a failure.
     */
    private JSONObject spcAds;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopServer(server);
    }

    private VmaxRequest vmapRequest(String requestKey) {
        // The request key becomes the vmapid query parameter of the built URL.
        VmaxRequest request = new VmaxRequest(RuntimeEnvironment.getApplication(), requestKey, VmaxSdk.RequestType.REQUEST_TYPE_VMAP);
        request.setContentVideoPlayer(VmaxSdk.ContentVideoPlayer.EXO_PLAYER, "2.18");
        request.setContentVideoHandler(VmaxSdk.ContentVideoHandler.IMA_SDK, "3.29");
        request.setContentVideoDuration(600);
        // IAS and MOAT are sent as ve=1,2.
        request.setSupportedViewabilityPartners(VmaxSdk.ViewabilityPartner.IAS, VmaxSdk.ViewabilityPartner.MOAT);
        request.setListener(new VmaxRequestListener() {
            @Override
            public void onSuccess() {
                results.add("success");
            }

            @Override
            public void onFailure(VmaxRequestError error) {
                results.add("failure " + error.getErrorCode());
            }
        });
        return request;
    }

    /**
     * Without an advertising id the request waits a second for one before it goes out.
     */
    private void awaitResult() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue("requests " + server.requests(), TestSupport.await(() -> !results.isEmpty()));
    }

    @Test
    public void fetchesTheVmapUrlAndXml() throws Exception {
        VmaxRequest request = vmapRequest("vmap1");
        request.setCustomData(Map.of("genre", "drama"));
        // fetchVMAPUrl only builds the URL; the check that the server saw no request confirms
        // nothing was sent.
        request.fetchVMAPUrl();
        awaitResult();
        Uri url = Uri.parse(request.getVMAPUrl());
        assertEquals("adserver.example/delivery/vmap.php", url.getHost() + url.getPath());
        assertEquals("vmap1", url.getQueryParameter("vmapid"));
        // The player name and version are joined by "+", while the handler is sent as "Ima" with
        // its version in vhvr.
        assertEquals("ExoPlayer+2.18", url.getQueryParameter("vp"));
        assertEquals("Ima", url.getQueryParameter("vh"));
        assertEquals("3.29", url.getQueryParameter("vhvr"));
        assertEquals("600", url.getQueryParameter("vd"));
        assertEquals("1,2", url.getQueryParameter("ve"));
        assertEquals("drama", url.getQueryParameter("ck_genre"));
        assertTrue(server.requests().isEmpty());

        // Clearing results makes awaitResult wait for the XML fetch rather than the URL fetch
        // before it.
        results.clear();
        request.fetchVMAPXml();
        awaitResult();
        assertEquals(List.of("success"), results);
        // The XML returned must be the spot's stored body byte for byte, and the request must go
        // out as a POST with the same parameters.
        assertEquals(new String(Files.readAllBytes(new File(TestSupport.ADS_DIR, "vmap1.body").toPath())), request.getVMAPXml());
        AdServerStub.Request sent = server.requests("/delivery/vmap.php").get(0);
        assertEquals("POST", sent.method);
        assertEquals("ExoPlayer+2.18", sent.params.get("vp"));
        assertEquals("3", sent.params.get("an"));
    }

    @Test
    public void vmapXmlIsWithheldWhenExtractionIsNotAllowed() throws Exception {
        // For "vmap2" the fetch still succeeds, but getVMAPXml stays null because extraction is
        // not allowed.
        VmaxRequest request = vmapRequest("vmap2");
        request.fetchVMAPXml();
        awaitResult();
        assertEquals(List.of("success"), results);
        assertNull(request.getVMAPXml());
    }

    @Test
    public void aServerErrorReachesOnFailure() throws Exception {
        vmapRequest("server-error").fetchVMAPXml();
        awaitResult();
        // A server error on the VMAP request reaches onFailure as 2001.
        assertEquals(List.of("failure 2001"), results);
    }

    @Test
    public void eachPendingConversionIsDroppedOnlyWhenItsOwnRequestSucceeds() throws Exception {
        // Two pending conversions are stored as JSON with requestData and a URL; the one for
        // "failed" points at a spot the server answers with an error.
        SharedPreferences pending = RuntimeEnvironment.getApplication().getSharedPreferences("pending_conversion", Context.MODE_PRIVATE);
        pending.edit().putString("ok", "{\"requestData\":\"a=1\",\"conversionURL\":\"https://adserver.example/conversion\"}")
                .putString("failed", "{\"requestData\":\"a=2\",\"conversionURL\":\"https://adserver.example/getad.php?zoneid=server-error\"}")
                .commit();
        VmaxSdk.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        // After this beacon request runs, the test expects both stored conversions to have been
        // sent to the server.
        new NetworkRequest().new RequestTask(0, "https://adserver.example/beacon", null, null, null, 0, null).execute();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, server.requests("/conversion").size() + server.requests("/getad.php").size());
        // Only the entry whose own request failed is still pending.
        assertEquals(Set.of("failed"), pending.getAll().keySet());
    }

    @Test
    public void aRequestKeyWithoutBothLettersAndDigitsIsRefused() {
        // "vmap" has letters but no digits, so the key is refused with 2002 at once, with no
        // looper advance, and no URL is built.
        VmaxRequest request = vmapRequest("vmap");
        request.fetchVMAPUrl();
        assertEquals(List.of("failure 2002"), results);
        assertNull(request.getVMAPUrl());
    }

    private AdsSPCListener spcListener() {
        return new AdsSPCListener() {
            @Override
            public void onSuccess(JSONObject response) {
                spcAds = response;
                results.add("success");
            }

            @Override
            public void onFailure(VmaxAdError error) {
                results.add("failure " + error.getErrorCode());
            }
        };
    }

    @Test
    public void spcAdsComeBackAsJsonAndNoneIsNoFill() throws Exception {
        VmaxRequest request = new VmaxRequest(RuntimeEnvironment.getApplication());
        AdsSPCListener listener = spcListener();
        // Both package names go out together as the spc parameter; only the first has an ad, so
        // the second is missing from the JSON.
        request.getAdsSPC(listener, "com.example.news", "com.example.games");
        assertTrue(TestSupport.await(() -> !results.isEmpty()));
        assertEquals("Open", spcAds.getJSONObject("com.example.news").getString("cta"));
        assertFalse(spcAds.has("com.example.games"));
        assertEquals("com.example.news,com.example.games", server.requests("/getad.php").get(0).params.get("spc"));

        // With only a package that has no ad, onFailure gets 1001 rather than an empty success.
        request.getAdsSPC(listener, "com.example.games");
        assertTrue(TestSupport.await(() -> results.size() == 2));
        assertEquals("failure 1001", results.get(1));
    }

    @Test
    public void spcRequestWaitingForTheAdvertisingIdGoesOutOnceItIsKnown() throws Exception {
        // With Play services off and the shared static flag showing a lookup in progress, the SPC
        // request must wait and still succeed; the flag is reset in finally because it is static.
        VmaxSdk.getInstance().disableGooglePlayService(true);
        // a view's advertising id lookup is running
        VmaxAdView.advIdFetchInProgress = true;
        try {
            VmaxRequest request = vmapRequest("vmap1");
            request.getAdsSPC(spcListener(), "com.example.news");
            assertTrue(TestSupport.await(() -> !results.isEmpty()));
        } finally {
            VmaxAdView.advIdFetchInProgress = false;
        }
        assertEquals(List.of("success"), results);
    }

    @Test
    public void viewabilityTrackerIsGivenForAnActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built from an Activity rather than the Application, the request still gives a
        // viewability tracker.
        assertNotNull(new VmaxRequest(activity).getViewabilityTracker());
    }
}
