/*
 * Feeds ViewabilityTracker the WebView client callbacks a companion page produces, then checks
 * which listener events fire and which URL loads the tracker takes over. The first start and
 * finish report "started" and "loaded", and a redirect during that load is left to the WebView.
 * After setLoading(false), a second start and finish report nothing. A later navigation is
 * overridden, reported as interaction, and opened as an activity with that URL.
 */
package com.dorvero.android.ads.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.dorvero.android.ads.common.listeners.ViewabilityListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of the companion page's web view client (ViewabilityTracker), driven as the WebView
 * would drive it.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanionPageTrackerTest {

    @Test
    public void reportsTheFirstLoadOnceAndOnlyLaterNavigationAsInteraction() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> calls = new ArrayList<>();
        ViewabilityTracker tracker = new ViewabilityTracker(true, new ViewabilityListener() {
            @Override
            public void onPageStarted() {
                calls.add("started");
            }

            @Override
            public void onPageLoaded() {
                calls.add("loaded");
            }

            @Override
            public void onWebViewInteraction() {
                calls.add("interaction");
            }
        }, activity);
        WebView webView = new WebView(activity);
        String page = "https://ads-cdn.example/media/companion.png";

        tracker.onPageStarted(webView, page, null);
        // A redirect while the first page is still loading returns false, so the WebView follows
        // it and no event is recorded.
        assertFalse(tracker.shouldOverrideUrlLoading(webView, "https://ads-cdn.example/redirect"));
        tracker.onPageFinished(webView, page);
        // This marks the first load as done, which changes how the next callbacks are handled.
        tracker.setLoading(false);
        // A second start and finish of the same page add no "started" or "loaded", since the first
        // load is reported once only.
        tracker.onPageStarted(webView, page, null);
        tracker.onPageFinished(webView, page);
        // true means the tracker handled the navigation. The activity checked below shows it
        // opened the URL outside the WebView.
        assertTrue(tracker.shouldOverrideUrlLoading(webView, "https://ads-cdn.example/landing"));

        assertEquals(List.of("started", "loaded", "interaction"), calls);
        assertEquals("https://ads-cdn.example/landing", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
    }
}
