/*
 * Exercises native ads through the public VmaxAdView flow against the ad-server stub. load()
 * creates an ad view on the activity's vertical screen, enables the chosen media caching and
 * caches an ad until the recorder reports ready or an error. The tests then read the NativeAd's
 * getters, attach it to appLayout() or to the SDK renderers, and drive playback time with
 * TestSupport.play. They assert on the shared events list and on how often the stub served each
 * tracker or image path. Listener callbacks append to events, and each await helper polls it,
 * reporting its contents on failure.
 */
package com.dorvero.android.ads.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvero.adserver.AdServerStub;
import com.dorvero.android.ads.R;
import com.dorvero.android.ads.TestSupport;
import com.dorvero.android.ads.infeed.InfeedAdRenderer;
import com.dorvero.android.ads.mediation.VmaxMediationSelector;
import com.dorvero.android.ads.mediation.partners.GooglePlayServicesNative;
import com.dorvero.android.ads.nativeads.NativeViewListener;
import com.dorvero.android.ads.nativeads.VmaxNativeMediaView;
import com.dorvero.android.ads.nativerender.NativeAdRenderer;
import com.google.android.gms.ads.formats.AdChoicesView;
import com.google.android.gms.ads.formats.MediaView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The native ad jobs as an app runs them: load through VmaxAdView against the ad-server stand-in,
 * then read, render, track, show full screen, cache and mediate.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {

    private AdServerStub server;
    private Activity activity;
    private LinearLayout screen;
    /**
     * A copy-on-write list, so the stream and contains checks in await can iterate while callbacks
     * keep adding entries.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Writes the attached layout into a throwaway one-slot array. Tests that need the layout call
     * attachInto with their own array.
     */
    private final NativeViewListener attachListener = attachInto(new RelativeLayout[1], 0);

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(screen);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopServer(server);
    }

    private VmaxAdView load(String adSpotId, int uxType, VmaxSdk.CacheMode cacheMode) throws Exception {
        // Drops the previous load's outcome so the wait below sees only this load's; other events
        // such as "render" are kept.
        events.removeIf(e -> e.equals("ready") || e.startsWith("error"));
        VmaxAdView adView = new VmaxAdView(activity, adSpotId, uxType);
        adView.enableMediaCaching(cacheMode);
        // The view goes on screen before caching so later on-screen checks can find it.
        screen.addView(adView);
        adView.setAdListener(new TestSupport.Recorder(events));
        adView.cacheAd();
        // Waits for either outcome without asserting which one; callers check events themselves.
        await(() -> events.contains("ready") || events.stream().anyMatch(e -> e.startsWith("error")));
        return adView;
    }

    /**
     * Keeps the layout the ad was attached to in rendered[index] and notes "attached"; a failure
     * is noted with its reason.
     */
    private NativeViewListener attachInto(RelativeLayout[] rendered, int index) {
        return new NativeViewListener() {
            @Override
            public void onAttachSuccess(RelativeLayout layout) {
                // Each listener writes only its own slot, so two renderers can report into one
                // array without overwriting each other.
                rendered[index] = layout;
                events.add("attached");
            }

            @Override
            public void onAttachFailed(String reason) {
                events.add("failed " + reason);
            }
        };
    }

    private void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Passes the event list as the failure message, so a timeout shows what did happen.
        assertTrue(events.toString(), TestSupport.await(condition));
    }

    /**
     * The app's own layout for the ad, its views tagged as NativeAd looks them up.
     */
    private RelativeLayout appLayout() {
        RelativeLayout layout = new RelativeLayout(activity);
        // The tags and views are paired by index: title and description text, icon and ad-choice
        // frames, a media layout and the CTA button.
        String[] tags = {"NativeTitle", "NativeDescription", "NativeIconLayout", "NativeMediaLayout", "NativeAdchoice", "NativeCTA"};
        View[] views = {new TextView(activity), new TextView(activity), new FrameLayout(activity), new RelativeLayout(activity),
                new FrameLayout(activity), new Button(activity)};
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < tags.length; i++) {
            views[i].setTag(tags[i]);
            // Generated ids are given so the views can be referenced by id as well as found by
            // tag.
            views[i].setId(View.generateViewId());
            column.addView(views[i], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 60));
        }
        layout.addView(column);
        // The 400-pixel-high block sits on screen, which the view and scroll checks in later tests
        // depend on.
        screen.addView(layout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
        return layout;
    }

    private long hits(String path) {
        // Counts requests the stub served whose path matches, so a tracker fired twice shows as 2.
        return server.requests(path).size();
    }

    @Test
    public void nativeAdFromTheServerGivesItsAssets() throws Exception {
        // uxType 3 loads the ad for the app to render itself. The getters come straight from the
        // server's native response.
        NativeAd ad = load("native-full", 3, null).getNativeAd();
        assertEquals("Dorvero Travel", ad.getTitle());
        assertEquals("Trips for every season", ad.getDesc());
        assertEquals("Book", ad.getCtaText());
        assertEquals("https://ads-cdn.example/native/icon.png", ad.getIcon().getUrl());
        assertEquals("https://ads-cdn.example/native/main.png", ad.getImageMain().getUrl());
        assertEquals("4.5", ad.getRating());
        assertEquals("https://adserver.example/native/imp?ad=7", ad.getImpressionURL().getString(0));
        assertEquals("native-ad-7", ad.getAdId());
        assertEquals("camp-3", ad.getCampaignId());
    }

    @Test
    public void appLayoutIsFilledImpressionFiresOnceShownAndClickOpensTheLink() throws Exception {
        VmaxAdView adView = load("native-full", 3, null);
        NativeAd ad = adView.getNativeAd();
        RelativeLayout layout = appLayout();
        ad.setNativeViewListener(attachListener);
        ad.showNativeCustomAd(adView, layout);
        await(() -> events.contains("attached"));
        assertEquals("Dorvero Travel", ((TextView) layout.findViewWithTag("NativeTitle")).getText().toString());
        assertNotNull(((ImageView) ((ViewGroup) layout.findViewWithTag("NativeIconLayout")).getChildAt(0)).getDrawable());
        assertTrue(events.contains("render"));
        // The impression tracker is hit once the layout is attached.
        await(() -> hits("/native/imp") == 1);
        // in view: view 2 at the scroll check, and the impression trackers tell the app nothing more
        TestSupport.play(1100);
        // The only view event is "view 2", from the scroll check during the simulated 1.1 s.
        assertEquals(List.of("view 2"), events.stream().filter(e -> e.startsWith("view")).collect(Collectors.toList()));

        Button cta = (Button) layout.findViewWithTag("NativeCTA");
        assertEquals("Book", cta.getText().toString());
        cta.performClick();
        await(() -> hits("/native/click") == 1);
        assertEquals(1, events.stream().filter("click"::equals).count());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://ads-cdn.example/native/landing", opened.getDataString());
        // A click fires the click tracker and opens the landing link without firing the impression
        // again.
        assertEquals(1, hits("/native/imp"));
    }

    @Test
    public void carouselIsRenderedIntoTheBareLayout() throws Exception {
        // Rendered by the SDK without an app layout.
        VmaxAdView adView = load("native-carousel", 3, null);
        NativeAdRenderer renderer = new NativeAdRenderer(adView, adView.getNativeAd());
        renderer.setListener(attachListener);
        renderer.renderNativeAd();
        await(() -> events.contains("attached"));
    }

    @Test
    public void templatesRenderTheAdIntoTheirLayouts() throws Exception {
        // The same ad goes through both templates, each writing its own slot of rendered.
        VmaxAdView adView = load("native-full", 3, null);
        final RelativeLayout[] rendered = new RelativeLayout[2];
        NativeAdRenderer renderer = new NativeAdRenderer(adView, adView.getNativeAd());
        renderer.setListener(attachInto(rendered, 0));
        renderer.renderNativeAd();
        InfeedAdRenderer infeed = new InfeedAdRenderer(adView, adView.getNativeAd());
        infeed.setListener(attachInto(rendered, 1));
        infeed.renderAd();
        await(() -> rendered[0] != null && rendered[1] != null);
        assertEquals("Dorvero Travel", ((TextView) rendered[0].findViewById(R.id.vmax_tv_title_cs)).getText().toString());
        // The template's description view shows "Book today", not the text getDesc returned in the
        // first test.
        assertEquals("Book today", ((TextView) rendered[0].findViewById(R.id.vmax_tv_desc_cs)).getText().toString());
        assertEquals("Book", ((Button) rendered[0].findViewById(R.id.vmax_cta_cs)).getText().toString());
        assertNotNull(((ImageView) ((ViewGroup) rendered[0].findViewById(R.id.fb_media_view)).getChildAt(0)).getDrawable());
        assertEquals("Dorvero Travel", ((TextView) rendered[1].findViewById(R.id.vmax_tv_title)).getText().toString());
        assertEquals("Book", ((Button) rendered[1].findViewById(R.id.vmax_cta)).getText().toString());
        assertNotNull(((ImageView) ((ViewGroup) rendered[1].findViewById(R.id.native_icon_layout)).getChildAt(0)).getDrawable());
    }

    @Test
    public void nativeVideoPlaysWithItsTrackingAndExpands() throws Exception {
        // Every media source reports a 4000 ms duration and 0 ms preparation delay, so 2.5 s and
        // then 3 s of simulated time are enough to start and finish the video.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        VmaxAdView adView = load("native-video", 3, null);
        NativeAd ad = adView.getNativeAd();
        VmaxNativeMediaView video = (VmaxNativeMediaView) ad.getMediaView();
        RelativeLayout layout = appLayout();
        ad.setNativeViewListener(attachListener);
        ad.showNativeCustomAd(adView, layout);
        await(() -> events.contains("attached"));
        // The media view is placed inside the app's tagged media layout.
        assertEquals(layout.findViewWithTag("NativeMediaLayout"), video.getParent());
        // the scroll check a second after attaching finds the video on screen and starts it; the
        // tracker reports start (with the impression) after one second of playback
        TestSupport.play(2500);
        assertTrue(events.contains("start"));
        await(() -> hits("/native/t/impression") == 1 && hits("/native/t/start") == 1);
        assertTrue(video.isStartVideoFired());

        // The resize icon switches the video to full screen and reports an expand.
        video.findViewWithTag("VideoAdResizeIcon").performClick();
        assertTrue(video.isNativeFullscreen());
        assertTrue(events.contains("expand"));
        TestSupport.play(3000);
        // Completion is tracked once and reported as "end true"; the expanded video is never
        // closed.
        await(() -> hits("/native/t/complete") == 1 && events.contains("end true"));
        assertFalse(events.contains("close"));
    }

    @Test
    public void nativeInterstitialShowsFullScreenAndCloses() throws Exception {
        // uxType 1 makes showAd open the full-screen native activity instead of rendering inline.
        VmaxAdView adView = load("native-full", 1, null);
        adView.showAd();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullscreenNativeAdActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the started intent, so the test builds the activity from it.
        FullscreenNativeAdActivity interstitial = Robolectric.buildActivity(FullscreenNativeAdActivity.class, intent).setup().get();
        await(() -> events.contains("render"));
        View root = interstitial.findViewById(R.id.vmax_native_interstitial_layout);
        assertEquals("Dorvero Travel", ((TextView) root.findViewWithTag("NativeTitle")).getText().toString());
        assertEquals("Book", ((Button) root.findViewWithTag("NativeCTA")).getText().toString());
        TextView close = (TextView) root.findViewWithTag("NativeAdSkipElement");
        // The close element is clicked only once its text reads "Close".
        await(() -> "Close".contentEquals(close.getText()));
        close.performClick();
        assertTrue(events.contains("close"));
        assertTrue(interstitial.isFinishing());
    }

    @Test
    public void imagesAreCachedOnDiskAndReusedByTheNextAd() throws Exception {
        // IMAGE caching stores the icon and main image on disk and puts their bytes into the ad.
        NativeAd ad = load("native-full", 3, VmaxSdk.CacheMode.IMAGE).getNativeAd();
        byte[] icon = Files.readAllBytes(new File(TestSupport.ADS_DIR, "native/icon.png").toPath());
        assertArrayEquals(icon, ad.getAssetByteArray("iconByteArray"));
        assertNotNull(ad.getAssetByteArray("mainImageByteArray"));
        // Both images are written under vmax/Image in the app's files directory.
        assertEquals(2, new File(activity.getFilesDir(), "vmax/Image").list().length);

        events.clear();
        NativeAd next = load("native-full", 3, VmaxSdk.CacheMode.IMAGE).getNativeAd();
        assertArrayEquals(icon, next.getAssetByteArray("iconByteArray"));
        // The second ad gets the same icon bytes while the stub served the icon only once, so it
        // was read from disk.
        assertEquals(1, hits("/native/icon.png"));
    }

    @Test
    public void imagesServedWithCacheControlDirectivesAreStillPutIntoTheAd() throws Exception {
        // the icon comes with "no-cache", the main image with "max-age=3600, public"
        NativeAd ad = load("native-cachecontrol", 3, VmaxSdk.CacheMode.IMAGE).getNativeAd();
        assertArrayEquals(Files.readAllBytes(new File(TestSupport.ADS_DIR, "native-icon-nocache.body").toPath()),
                ad.getAssetByteArray("iconByteArray"));
        assertArrayEquals(Files.readAllBytes(new File(TestSupport.ADS_DIR, "native-main-maxage.body").toPath()),
                ad.getAssetByteArray("mainImageByteArray"));
        // The bytes of both images reach the ad, yet only one file is found in the image
        // directory.
        assertEquals(1, new File(activity.getFilesDir(), "vmax/Image").list().length);
    }

    @Test
    public void configChangeFlagSkipsTrackingOnlyUntilItIsDropped() throws Exception {
        VmaxAdView adView = load("native-full", 3, null);
        NativeAd ad = adView.getNativeAd();
        // The flag is set on the ad data before attaching.
        ad.getAdData().put("onConfigChangeHappened", true);
        RelativeLayout layout = appLayout();
        ad.setNativeViewListener(attachListener);
        ad.showNativeCustomAd(adView, layout);
        await(() -> events.contains("attached"));
        // the scroll check a second after attaching is skipped, and the flag dropped a second later
        TestSupport.play(2200);
        // After the flag is dropped, a scroll triggers the check that reports "view 2".
        ad.onScrollChanged();
        assertTrue(events.toString(), events.contains("view 2"));
    }

    @Test
    public void mediatedAdFallsBackToTheNextNetworkAndFillsTheSameGetters() throws Exception {
        VmaxAdView adView = load("native-mediated", 3, null);
        NativeAd ad = adView.getNativeAd();
        // The adapter's static fields record the ad unit it was given and, further down, the
        // layout it registered.
        assertEquals("google-unit-1", GooglePlayServicesNative.adUnitId);
        assertEquals("admob", ad.getNativeAdPartner());
        assertEquals("Dorvero Mediated", ad.getTitle());
        assertEquals("Open", ad.getCtaText());

        RelativeLayout layout = appLayout();
        ad.setNativeViewListener(attachListener);
        ad.showNativeCustomAd(adView, layout);
        await(() -> events.contains("attached"));
        assertNotNull(((ImageView) ((ViewGroup) layout.findViewWithTag("NativeIconLayout")).getChildAt(0)).getDrawable());
        // The media and ad-choice slots hold the network's own view types.
        assertTrue(((ViewGroup) layout.findViewWithTag("NativeMediaLayout")).getChildAt(0) instanceof MediaView);
        assertTrue(((ViewGroup) layout.findViewWithTag("NativeAdchoice")).getChildAt(0) instanceof AdChoicesView);
        assertEquals(layout, GooglePlayServicesNative.registeredLayout);
        // The mediated ad fires its own impression tracker once after attaching.
        await(() -> hits("/native/mediation-imp") == 1);
    }

    /**
     * The Facebook network's adapter, found by the name in native-facebook.headers: its ad has an
     * icon URL but no icon object of the network's own.
     */
    public static class FaceBookNative {
        /**
         * Answers the selector at once with the ad fields as JSON. imageIcon is a URL string only,
         * which is the case the next test checks.
         */
        public void loadNativeAd(Context context, JSONObject mediation, VmaxMediationSelector selector) throws JSONException {
            selector.onAdLoaded(new JSONObject().put("title", "Dorvero Social").put("desc", "Seen by friends")
                    .put("ctaText", "Open").put("imageIcon", "https://ads-cdn.example/native/icon.png"));
        }
    }

    @Test
    public void facebookAdWithoutItsIconObjectShowsTheIconFromItsUrl() throws Exception {
        VmaxAdView adView = load("native-facebook", 3, null);
        NativeAd ad = adView.getNativeAd();
        assertEquals("facebook", ad.getNativeAdPartner());
        RelativeLayout layout = appLayout();
        ad.setNativeViewListener(attachListener);
        ad.showNativeCustomAd(adView, layout);
        await(() -> events.contains("attached"));
        // The icon is loaded from its URL, so the icon slot still shows an image.
        assertNotNull(((ImageView) ((ViewGroup) layout.findViewWithTag("NativeIconLayout")).getChildAt(0)).getDrawable());
    }

    @Test
    public void brokenAdsAndFailedImagesAreReported() throws Exception {
        load("native-broken", 3, null);
        // A broken response gives error 1011 and an unmediated one error 1001.
        assertTrue(events.toString(), events.contains("error 1011"));
        events.clear();
        load("native-unmediated", 3, null);
        assertTrue(events.toString(), events.contains("error 1001"));

        events.clear();
        VmaxAdView noImages = load("native", 3, null);
        // The "native" ad lacks the elements the renderer needs, so attaching fails at once with
        // this reason.
        NativeAdRenderer renderer = new NativeAdRenderer(noImages, noImages.getNativeAd());
        renderer.setListener(attachListener);
        renderer.renderNativeAd();
        assertTrue(events.toString(), events.contains("failed Insufficient elements for Native Ad"));

        // the CDN answers the ad's main image with HTTP 500
        VmaxAdView badImage = load("native-badimage", 3, null);
        // The earlier failure stays in events, since load only clears ready and error entries; the
        // wait below looks for the rendition error by its exact text.
        renderer = new NativeAdRenderer(badImage, badImage.getNativeAd());
        renderer.setListener(attachListener);
        renderer.renderNativeAd();
        await(() -> events.contains("failed Native ad rendition error"));
    }
}
