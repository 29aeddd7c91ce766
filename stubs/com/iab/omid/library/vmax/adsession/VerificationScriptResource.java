// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.iab.omid.library.vmax.adsession;

import java.net.URL;

public class VerificationScriptResource {
    public static VerificationScriptResource createVerificationScriptResourceWithParameters(String a0, URL a1, String a2) { /* SKELETON */ return null; }
    public static VerificationScriptResource createVerificationScriptResourceWithoutParameters(String a0, URL a1) { /* SKELETON */ return null; }
}
