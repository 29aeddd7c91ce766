// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.api;


public class VmaxAdPartner {
    public void setPartnerName(String name) { /* SKELETON */ }
    public void setPartnerSDKVersion(String version) { /* SKELETON */ }
}
