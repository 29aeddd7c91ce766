// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.iab.omid.library.vmax.adsession;

import android.webkit.WebView;
import java.util.List;

public class AdSessionContext {
    public static AdSessionContext createHtmlAdSessionContext(Partner a0, WebView a1, String a2) { /* SKELETON */ return null; }
    public static AdSessionContext createNativeAdSessionContext(Partner a0, String a1, List<VerificationScriptResource> a2, String a3) { /* SKELETON */ return null; }
    public Object getAdSessionContextType() { /* SKELETON */ return null; }
}
