// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.exception;


public class AdErrorLog {
    public void setAction(String a0) { /* SKELETON */ }
    public void setAdError(VmaxAdError a0) { /* SKELETON */ }
    public void setAdId(String a0) { /* SKELETON */ }
    public void setAdSpotId(String a0) { /* SKELETON */ }
    public void setCampaignId(String a0) { /* SKELETON */ }
    public void setChainUrl(String a0) { /* SKELETON */ }
    public void setClassName(String a0) { /* SKELETON */ }
    public void setCreativeId(String a0) { /* SKELETON */ }
    public void setCreativeUrl(String a0) { /* SKELETON */ }
    public void setDateTime(String a0) { /* SKELETON */ }
    public void setError(VmaxAdError a0) { /* SKELETON */ }
    public void setMethodName(String a0) { /* SKELETON */ }
    public void setModuleName(String a0) { /* SKELETON */ }
    public void setSource(String a0) { /* SKELETON */ }
    public void setSourceClass(String a0) { /* SKELETON */ }
    public void setSourceMethod(String a0) { /* SKELETON */ }
    public void setTime(String a0) { /* SKELETON */ }
    public void setTimestamp(String a0) { /* SKELETON */ }
    public void setVmaxAdError(VmaxAdError a0) { /* SKELETON */ }
}
