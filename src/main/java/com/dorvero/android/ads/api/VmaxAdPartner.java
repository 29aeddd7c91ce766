package com.dorvero.android.ads.api;

/**
 * The network that served the view's current ad and its SDK version.
 */
public class VmaxAdPartner {

    /**
     * Both fields stay null until their setter is called.
     */
    private String partnerName;
    private String partnerSDKVersion;

    public String getPartnerName() {
        return partnerName;
    }

    public void setPartnerName(String name) {
        partnerName = name;
    }

    public String getPartnerSDKVersion() {
        return partnerSDKVersion;
    }

    public void setPartnerSDKVersion(String version) {
        partnerSDKVersion = version;
    }
}
