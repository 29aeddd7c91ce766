/*
 * Collects the fields of one error report through setters and turns them into an ordered map of
 * request parameters with toParams. All setters of the same meaning write one private field, so
 * whichever synonym runs last decides the value. toParams reads the fields only when it is called,
 * so the setters may run in any order before it.
 */
package com.dorvero.android.ads.exception;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One error report: the error, where it happened, when, and which ad it concerns. Callers use
 * several names for the same field; each synonym sets the one field of that meaning.
 */
public class AdErrorLog {
    /**
     * Optional: when it is null, toParams writes none of the three error keys.
     */
    private VmaxAdError vmaxAdError;
    private String className;
    private String methodName;
    private String dateTime;
    private String adSpotId;
    private String adId;
    private String campaignId;
    private String creativeId;
    private String creativeUrl;
    private String chainUrl;

    public void setVmaxAdError(VmaxAdError vmaxAdError) {
        this.vmaxAdError = vmaxAdError;
    }

    /**
     * Same as setVmaxAdError; the last call among setVmaxAdError, setError and setAdError wins.
     */
    public void setError(VmaxAdError vmaxAdError) {
        setVmaxAdError(vmaxAdError);
    }

    public void setAdError(VmaxAdError vmaxAdError) {
        setVmaxAdError(vmaxAdError);
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * Like setModuleName and setSource, this writes className, so a later call of any of the three
     * replaces it.
     */
    public void setSourceClass(String className) {
        setClassName(className);
    }

    public void setModuleName(String className) {
        setClassName(className);
    }

    public void setSource(String className) {
        setClassName(className);
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    /**
     * Like setAction, this writes methodName.
     */
    public void setSourceMethod(String methodName) {
        setMethodName(methodName);
    }

    public void setAction(String methodName) {
        setMethodName(methodName);
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    /**
     * Like setTime, this writes dateTime; the string is kept as given, with no format check.
     */
    public void setTimestamp(String dateTime) {
        setDateTime(dateTime);
    }

    public void setTime(String dateTime) {
        setDateTime(dateTime);
    }

    public void setAdSpotId(String adSpotId) {
        this.adSpotId = adSpotId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public void setCreativeId(String creativeId) {
        this.creativeId = creativeId;
    }

    public void setCreativeUrl(String creativeUrl) {
        this.creativeUrl = creativeUrl;
    }

    public void setChainUrl(String chainUrl) {
        this.chainUrl = chainUrl;
    }

    /**
     * The fields that are set, as report parameters in a fixed order.
     */
    public Map<String, String> toParams() {
        // LinkedHashMap keeps insertion order, so keys come out as errorCode, errorTitle,
        // errorDescription, className and so on down to chainUrl, with absent ones left out.
        Map<String, String> params = new LinkedHashMap<>();
        if (vmaxAdError != null) {
            // getErrorCode parses the stored code string, so a catalogue entry such as 1001 gives
            // "1001", while a code that is not numeric throws NumberFormatException out of
            // toParams.
            put(params, "errorCode", String.valueOf(vmaxAdError.getErrorCode()));
            put(params, "errorTitle", vmaxAdError.getErrorTitle());
            put(params, "errorDescription", vmaxAdError.getErrorDescription());
        }
        put(params, "className", className);
        put(params, "methodName", methodName);
        put(params, "dateTime", dateTime);
        put(params, "adSpotId", adSpotId);
        put(params, "adId", adId);
        put(params, "campaignId", campaignId);
        put(params, "creativeId", creativeId);
        put(params, "creativeUrl", creativeUrl);
        put(params, "chainUrl", chainUrl);
        return params;
    }

    private static void put(Map<String, String> params, String key, String value) {
        // Null values are dropped rather than sent as "null"; an empty string is still put.
        if (value != null) {
            params.put(key, value);
        }
    }
}
