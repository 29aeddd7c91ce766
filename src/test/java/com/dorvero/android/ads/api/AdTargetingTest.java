/*
 * Checks how CampaignQualifier picks an ad key from a fixed JSON ad list. Each qualifier is built
 * from a single request parameter that gives the language. evaluateTargeting and
 * evaluateTargetingWithOptions take the set of consumed ad keys and the app's custom keys, and
 * return the chosen key or null. isCampaignQualified judges one entry. The last test swaps in a
 * WebView shadow to capture the script that fetchSupportedTargeting runs.
 */
package com.dorvero.android.ads.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.dorvero.android.ads.common.VmaxDataListener;
import com.dorvero.android.ads.exception.VmaxError;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Choosing an ad from a campaign's ad list, as the multi-ad selectors ask CampaignQualifier.
 */
@RunWith(RobolectricTestRunner.class)
public class AdTargetingTest {

    /** Two Hindi ads, one matching two custom keys and one matching one, and an English fallback ad. */
    private static final String AD_LIST = "{"
            + "\"ad-two-keys\": {\"adparams\": {\"language\": \"Hindi\", \"custom-keys\": \"{\\\"Genre\\\": \\\"Drama, comedy\\\", \\\"city\\\": \\\"pune\\\"}\"}},"
            + "\"ad-one-key\": {\"adparams\": {\"language\": \"hindi\", \"custom-keys\": \"{\\\"genre\\\": \\\"comedy\\\", \\\"city\\\": \\\"delhi\\\"}\"}},"
            + "\"ad-fallback\": {\"adparams\": {\"language\": \"English\", \"is-fallback-ad\": 1}}"
            + "}";

    /**
     * The qualifier sees only this one parameter, so each test controls the language by the key
     * and the value alone.
     */
    private CampaignQualifier qualifier(String languageKey, String languageValue) {
        HashMap<String, String> params = new HashMap<>();
        params.put(languageKey, languageValue);
        return new CampaignQualifier(RuntimeEnvironment.getApplication(), params);
    }

    /**
     * Keys and values differ in case and comma spacing from the ad list, so a match has to ignore
     * both. Traced: ad-two-keys matches comedy and Pune (2 matches); ad-one-key matches comedy but
     * not Delhi (1 match).
     */
    private static HashMap<String, String> customKeys() {
        HashMap<String, String> keys = new HashMap<>();
        keys.put("genre", "thriller,COMEDY");
        keys.put("City", "Pune");
        return keys;
    }

    @Test
    public void choosesTheLanguageMatchedAdWithMostCustomKeyMatches() throws Exception {
        JSONObject ads = new JSONObject(AD_LIST);
        CampaignQualifier hindi = qualifier("ck_loa", "hi");

        // Both Hindi ads fit "hi" whatever the case of the language name; the one with more
        // custom-key matches wins.
        assertEquals("ad-two-keys", hindi.evaluateTargeting(ads, new HashSet<String>(), customKeys()));

        // A consumed ad is never chosen again; "lc" gives the language when "ck_loa" is absent.
        HashSet<String> consumed = new HashSet<>();
        consumed.add("ad-two-keys");
        // "hi_IN" under "lc" picks the Hindi ads just as "hi" under "ck_loa" does.
        assertEquals("ad-one-key", qualifier("lc", "hi_IN").evaluateTargeting(ads, consumed, customKeys()));

        // No ad in the request's language: only the fallback ad qualifies.
        assertEquals("ad-fallback", qualifier("ck_loa", "ta").evaluateTargeting(ads, new HashSet<String>(), customKeys()));

        assertTrue(hindi.isCampaignQualified(ads.getJSONObject("ad-one-key")));
        // The fallback ad qualifies even for a Hindi request.
        assertTrue(hindi.isCampaignQualified(ads.getJSONObject("ad-fallback")));
        assertFalse(qualifier("ck_loa", "ta").isCampaignQualified(ads.getJSONObject("ad-two-keys")));
    }

    @Test
    public void exclusionSkipsTheGivenAdUnlessTheListWasCleared() throws Exception {
        JSONObject ads = new JSONObject(AD_LIST);
        CampaignQualifier hindi = qualifier("ck_loa", "hi");

        // The fifth argument names the ad to exclude; with the sixth false it is skipped and the
        // next best Hindi ad is chosen.
        assertEquals("ad-one-key", hindi.evaluateTargetingWithOptions(ads, new HashSet<String>(), customKeys(),
                "ad-two-keys", false, null, false));
        // With the sixth argument true the exclusion does not apply, and the best match comes
        // back.
        assertEquals("ad-two-keys", hindi.evaluateTargetingWithOptions(ads, new HashSet<String>(), customKeys(),
                "ad-two-keys", true, null, false));
    }

    @Test
    public void malformedAdListGivesNoAd() throws Exception {
        // An entry that is not a JSON object fails the selection as a whole.
        JSONObject ads = new JSONObject(AD_LIST);
        ads.put("ad-broken", "not an ad");
        CampaignQualifier hindi = qualifier("ck_loa", "hi");

        assertNull(hindi.evaluateTargeting(ads, new HashSet<String>(), customKeys()));
        // The options variant fails the same way, with no ad excluded in practice.
        assertNull(hindi.evaluateTargetingWithOptions(ads, new HashSet<String>(), customKeys(), "none", false, null, false));
        // A non-object "adparams" makes the single entry unqualified rather than throwing.
        assertFalse(hindi.isCampaignQualified(new JSONObject("{\"adparams\": \"not an object\"}")));
    }

    /**
     * A web view whose pages finish as they are loaded; it keeps the last script it was given.
     */
    @Implements(WebView.class)
    public static class ShadowLoadingWebView extends ShadowWebView {
        /**
         * Static so the test can read it after the qualifier has made and dropped its web view.
         */
        static String lastScript;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            // Reporting the page as finished right away lets the qualifier go on to its script
            // within the same call.
            getWebViewClient().onPageFinished((WebView) realView, url);
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Does not call super, so the callback never runs and the listener below is never
            // called.
            lastScript = script;
        }
    }

    @Test
    @Config(shadows = ShadowLoadingWebView.class)
    public void supportedTargetingIsAskedForTheKeyAsText() {
        new CampaignQualifier(RuntimeEnvironment.getApplication()).fetchSupportedTargeting("genre", new VmaxDataListener() {
            @Override
            public void onSuccess(String data) {
            }

            @Override
            public void onFailure(VmaxError error) {
            }
        });
        // The key reaches the page as a quoted JavaScript string argument.
        assertEquals("cq.getSupportedTargeting(\"genre\")", ShadowLoadingWebView.lastScript);
    }
}
