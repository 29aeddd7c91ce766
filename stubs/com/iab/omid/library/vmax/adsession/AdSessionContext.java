// Stand-in for the IAB Open Measurement SDK, partner build "vmax" (distributed by IAB Tech Lab to
// registered partners, not served by a package registry). Only the members the SDK calls; sessions
// keep their state and the events sent to them, so that runs and tests can check them.
package com.iab.omid.library.vmax.adsession;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdSessionContext {

    private final String type;
    private final Partner partner;
    private final WebView webView;
    private final String omidJsScriptContent;
    private final List<VerificationScriptResource> verificationScriptResources;
    private final String customReferenceData;

    private AdSessionContext(String type, Partner partner, WebView webView, String omidJsScriptContent,
                             List<VerificationScriptResource> verificationScriptResources, String customReferenceData) {
        if (partner == null) {
            throw new IllegalArgumentException("Partner is required");
        }
        this.type = type;
        this.partner = partner;
        this.webView = webView;
        this.omidJsScriptContent = omidJsScriptContent;
        this.verificationScriptResources = verificationScriptResources;
        this.customReferenceData = customReferenceData;
    }

    /**
     * Neither factory limits customReferenceData; the SDK throws when it is longer than 256
     * characters.
     */
    public static AdSessionContext createHtmlAdSessionContext(Partner partner, WebView webView, String customReferenceData) {
        if (webView == null) {
            throw new IllegalArgumentException("WebView is required");
        }
        return new AdSessionContext("html", partner, webView, null,
                Collections.<VerificationScriptResource>emptyList(), customReferenceData);
    }

    public static AdSessionContext createNativeAdSessionContext(Partner partner, String omidJsScriptContent,
                                                                List<VerificationScriptResource> verificationScriptResources,
                                                                String customReferenceData) {
        // This accepts a null omidJsScriptContent, which the SDK rejects.
        if (verificationScriptResources == null) {
            throw new IllegalArgumentException("Verification script resources are required");
        }
        return new AdSessionContext("native", partner, null, omidJsScriptContent,
                new ArrayList<>(verificationScriptResources), customReferenceData);
    }

    /**
     * "html" or "native".
     */
    public String getAdSessionContextType() {
        return type;
    }

    public List<VerificationScriptResource> getVerificationScriptResources() {
        return verificationScriptResources;
    }
}
