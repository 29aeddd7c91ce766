package com.dorvero.android.ads.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorvero.adserver.AdServerStub;
import com.dorvero.android.ads.R;
import com.dorvero.android.ads.TestSupport;
import com.dorvero.android.ads.util.UrlUtils;
import com.dorvero.android.ads.webview.WebViewFullscreenActivity;
import com.iab.omid.library.vmax.adsession.AdSession;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * HTML and MRAID ads through VmaxAdView as an app shows them, against the ad-server stand-in.
 * Robolectric's WebView runs no JavaScript: the tests hand the WebViewClient the page loads and
 * the mraid:// URLs the ad's script would send.
 */
@RunWith(RobolectricTestRunner.class)
public class HtmlAdTest {

    private AdServerStub server;
    private Activity activity;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopServer(server);
    }

    /**
     * uxType is 0 in the banner tests and 1 in the interstitial ones; showAd is only called after
     * "ready", as the SDK requires a cached ad.
     */
    private VmaxAdView showAd(String adSpotId, int uxType) throws Exception {
        VmaxAdView adView = TestSupport.adView(activity, adSpotId, uxType, events);
        adView.cacheAd();
        TestSupport.await(events, "ready");
        adView.showAd();
        return adView;
    }

    /**
     * A call as vmax_mraid.js sends it.
     */
    private static String mraid(String command, String args) {
        // The JSON is URI-encoded into the URL; e.g. mraid("close", "{}") carries
        // {"functionName":"close","args":{}}.
        return "mraid://" + Uri.encode("{\"functionName\":\"" + command + "\",\"args\":" + args + "}");
    }

    private static void idle(long millis) {
        // Runs the main looper's tasks due within that many milliseconds, for steps the SDK posts
        // with a delay, such as expand and close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void mraidBannerGetsItsScriptAndStateAndHandlesItsCommands() throws Exception {
        VmaxAdView adView = showAd("mraid", 0);
        DestroyableWebView webView = (DestroyableWebView) adView.getChildAt(0);
        ShadowWebView web = shadowOf(webView);
        String markup = web.getLastLoadDataWithBaseURL().data;
        // The bridge script is put in front of the creative's HTML.
        assertTrue(markup.startsWith("<script>") && markup.contains("window.mraidbridge = {") && markup.endsWith("</html>"));
        WebViewClient client = web.getWebViewClient();
        client.onPageFinished(webView, "about:blank");
        // Only the page's finish makes the SDK fire the ready event into the script.
        assertEquals("window.mraidbridge.fireReadyEvent();", web.getLastEvaluatedJavascript());
        assertEquals(List.of("received", "ready", "render", "view 1"), events);
        // the ad's Open Measurement session: its web view, with the impression
        AdSession om = AdSession.getSessions().get(AdSession.getSessions().size() - 1);
        // The newest session is this ad's, bound to its web view, with only the impression
        // recorded so far.
        assertSame(webView, om.getAdView());
        assertEquals(List.of("impression"), om.getEvents());

        // a link of the creative: the click, and the browser on its click URL
        client.shouldOverrideUrlLoading(webView, "https://ads-cdn.example/click/mraid");
        assertEquals("https://ads-cdn.example/click/mraid", shadowOf(activity).getNextStartedActivity().getDataString());
        // mraid.open: the click, and the SDK's in-app browser
        client.shouldOverrideUrlLoading(webView, mraid("open", "{\"url\":\"https://ads-cdn.example/landing\"}"));
        Intent inApp = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewFullscreenActivity.class.getName(), inApp.getComponent().getClassName());
        assertEquals("https://ads-cdn.example/landing", inApp.getStringExtra("url"));
        ActivityController<WebViewFullscreenActivity> browser = Robolectric.buildActivity(WebViewFullscreenActivity.class, inApp).setup();
        WebView page = (WebView) ((ViewGroup) browser.get().findViewById(android.R.id.content)).getChildAt(0);
        // The in-app browser loads the landing page from the test server's base URL.
        assertEquals(System.getProperty(UrlUtils.SERVER_PROPERTY) + "/landing", shadowOf(page).getLastLoadedUrl());
        // closing the browser brings the ad back in view
        browser.pause().stop().destroy();
        assertEquals(List.of("received", "ready", "render", "view 1", "click", "click", "view 1"), events);
        // mraid.storePicture: the image is fetched and put into the gallery
        client.shouldOverrideUrlLoading(webView, mraid("storePicture", "{\"uri\":\"https://ads-cdn.example/mraid-picture.png\"}"));
        assertTrue(TestSupport.await(() -> !shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty()));
        // The picture is fetched once and written through the content resolver.
        assertEquals(1, server.requests("/mraid-picture.png").size());

        // mraid.expand: the ad goes full screen; its close button puts it back in the view
        client.shouldOverrideUrlLoading(webView, mraid("expand", "{}"));
        idle(300);
        // After expanding, the web view hangs in a full-screen layout, no longer in the ad view.
        ViewGroup expanded = (ViewGroup) webView.getParent();
        assertNotSame(adView, expanded);
        assertTrue(web.getLastEvaluatedJavascript().contains("sizeChange"));
        assertTrue(events.contains("view 2"));
        expanded.findViewById(R.id.iv_close_button).performClick();
        assertSame(adView, webView.getParent());
        // On close the size goes back to the banner's 320 by 50.
        assertEquals("window.mraidbridge.fireChangeEvent({sizeChange: { width: 320, height: 50 }});",
                web.getLastEvaluatedJavascript());
        assertEquals("view 1", events.get(events.size() - 1));

        // with a custom close the ad has no close button; mraid.close puts it back
        client.shouldOverrideUrlLoading(webView, mraid("usecustomclose", "{\"shouldUseCustomClose\":\"true\"}"));
        client.shouldOverrideUrlLoading(webView, mraid("expand", "{}"));
        idle(300);
        expanded = (ViewGroup) webView.getParent();
        // With a custom close the close button stays hidden, so only mraid.close can end the
        // expansion.
        assertEquals(View.GONE, expanded.findViewById(R.id.iv_close_button).getVisibility());
        client.shouldOverrideUrlLoading(webView, mraid("close", "{}"));
        assertSame(adView, webView.getParent());
    }

    /**
     * Keeps every script a web view is given, not only the last.
     */
    @Implements(WebView.class)
    public static class ShadowScriptsWebView extends ShadowWebView {
        /**
         * Static and shared by every test that uses this shadow, so tests clear it first.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Calls super so the shadow still keeps the last script too.
            super.evaluateJavascript(script, callback);
        }
    }

    @Test
    @Config(shadows = ShadowScriptsWebView.class)
    public void mraidOrientationAndResizeAreReportedAndOpenTakesALinkWithoutScheme() throws Exception {
        VmaxAdView adView = showAd("mraid", 0);
        DestroyableWebView webView = (DestroyableWebView) adView.getChildAt(0);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, "about:blank");
        List<String> scripts = ShadowScriptsWebView.scripts;
        // Drops the scripts from the page load, so index 0 is the reply to the first command.
        scripts.clear();

        client.shouldOverrideUrlLoading(webView, mraid("setOrientationProperties",
                "{\"orientationProperties\":{\"allowOrientationChange\":true,\"forceOrientation\":\"none\"}}"));
        assertEquals("window.mraidbridge.fireChangeEvent({orientationProperties: { allowOrientationChange: true, forceOrientation: 'none' }});",
                scripts.get(0));
        client.shouldOverrideUrlLoading(webView, mraid("setResizeProperties", "{\"resizeProperties\":{\"width\":300,\"height\":250}}"));
        // resize applies the stored resize properties, reported as a 300 by 250 size change.
        client.shouldOverrideUrlLoading(webView, mraid("resize", "{}"));
        assertTrue(scripts.toString(), scripts.contains("window.mraidbridge.fireChangeEvent({sizeChange: { width: 300, height: 250 }});"));

        client.shouldOverrideUrlLoading(webView, mraid("open", "{\"url\":\"landing.html\"}"));
        Intent inApp = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewFullscreenActivity.class.getName(), inApp.getComponent().getClassName());
        // A URL without a scheme reaches the in-app browser unchanged.
        assertEquals("landing.html", inApp.getStringExtra("url"));
    }

    @Test
    public void mraidHandlerRejectsUnknownCommandsAndMalformedUrls() throws Exception {
        VmaxAdView adView = showAd("mraid", 0);
        DestroyableWebView webView = (DestroyableWebView) adView.getChildAt(0);
        ShadowWebView web = shadowOf(webView);
        web.getWebViewClient().onPageFinished(webView, "about:blank");
        List<String> shown = new ArrayList<>(events);

        // an unknown command does nothing, but completes so the script's next call can leave
        String unknown = mraid("vibrate", "{}");
        // True means the web view does not load the URL itself.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, unknown));
        String completed = "window.mraidbridge.nativeCallComplete(" + JSONObject.quote(unknown) + ");";
        assertEquals(completed, web.getLastEvaluatedJavascript());
        // a URL that holds no command is dropped
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, "mraid://" + Uri.encode("{\"functionName\":\"open\"")));
        // The broken URL is dropped before any script is run, so the last script is still the
        // earlier completion.
        assertEquals(completed, web.getLastEvaluatedJavascript());

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertSame(adView, webView.getParent());
        // Neither call started an activity, moved the web view or added an event.
        assertEquals(shown, events);
    }

    @Test
    public void htmlInterstitialShowsFullScreenAndCloses() throws Exception {
        VmaxAdView adView = showAd("interstitial", 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullscreenHtmlAdActivity.class.getName(), intent.getComponent().getClassName());
        // The interstitial's web view is held by the AdViewSession singleton, not by the ad view.
        DestroyableWebView webView = AdViewSession.getInstance().getWebView();
        ShadowWebView web = shadowOf(webView);
        // The page load is finished before the activity is built, as the ad would have it when the
        // activity opens.
        web.performSuccessfulPageLoadClientCallbacks();
        FullscreenHtmlAdActivity fullscreen = Robolectric.buildActivity(FullscreenHtmlAdActivity.class, intent).setup().get();
        TestSupport.await(events, "render");
        assertEquals(List.of("received", "ready", "render", "view 1"), events);
        // the ad's page, written to the SDK's files
        String page = new String(Files.readAllBytes(Paths.get(Uri.parse(web.getLastLoadedUrl()).getPath())), StandardCharsets.UTF_8);
        assertTrue(page.contains("Dorvero interstitial"));
        assertEquals(View.VISIBLE, webView.getVisibility());

        // the close button shows once the page has loaded; Back closes the ad
        assertEquals(View.VISIBLE, fullscreen.findViewById(R.id.iv_close_button).getVisibility());
        fullscreen.onBackPressed();
        // 600 ms lets the delayed close run.
        idle(600);
        assertEquals(List.of("received", "ready", "render", "view 1", "close"), events);
        // The ad view ends in STATE_AD_END, and the full-screen activity finishes.
        assertEquals(VmaxAdView.AdState.STATE_AD_END, adView.getAdState());
        assertTrue(fullscreen.isFinishing());
    }

    @Test
    @Config(qualifiers = "television")
    public void htmlInterstitialOnASetTopBoxClosesOnceOnBack() throws Exception {
        showAd("interstitial", 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        shadowOf(AdViewSession.getInstance().getWebView()).performSuccessfulPageLoadClientCallbacks();
        FullscreenHtmlAdActivity fullscreen = Robolectric.buildActivity(FullscreenHtmlAdActivity.class, intent).setup().get();
        TestSupport.await(events, "render");
        // A set-top box sends Back as a key-down then a key-up; the ad must close once, not once
        // per event.
        fullscreen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        fullscreen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(600);
        assertEquals(List.of("received", "ready", "render", "view 1", "close"), events);
        assertTrue(fullscreen.isFinishing());
    }
}
