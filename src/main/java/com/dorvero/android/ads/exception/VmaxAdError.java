package com.dorvero.android.ads.exception;

import java.util.HashMap;

/**
 * An ad error with code, title and description. getErrorList holds the SDK's catalogue of ad
 * errors keyed by their code string, built once from the errorData table on first access.
 */
public class VmaxAdError {
    /**
     * Built lazily by getErrorList; the synchronized getter ensures only one map is ever built.
     */
    private static HashMap<String, VmaxAdError> errorList;

    /**
     * Each row is code, title, description. A repeated code would overwrite the earlier row's
     * entry.
     */
    private static String[][] errorData = { { "1001", "ERROR_NOFILL", "No Fill" },
            { "1004", "ERROR_TIMEOUT", "Ad timed out" },
            { "1008", "ERROR_NETWORK_ERROR", "Ad request failed" },
            { "1010", "ERROR_RENDITION_ERROR", "Rendering error" },
            { "1011", "ERROR_PARSING_ERROR", "Error in parsing ad" },
            { "1012", "ERROR_UNKNOWN", "Unknown error" },
            { "1030", "ERROR_AD_SERVER_ERROR", "Ad server error" },
            { "1031", "ERROR_AD_RENDER_FAILED", "Ad render failed" },
            { "1032", "ERROR_AD_DURATION_EXCEEDED", "Ad duration is exceeding requested break time" } };

    private String errorCode;
    private String errorTitle;
    private String errorDescription;

    /**
     * The entries are shared: a caller that sets a description on one changes it for every later
     * user of that code.
     */
    public static synchronized HashMap<String, VmaxAdError> getErrorList() {
        // getErrorList returns this map itself, not a copy, so changes made through it reach every
        // caller.
        if (errorList == null) {
            errorList = new HashMap<>();
            for (int i = 0; i < errorData.length; i++) {
                VmaxAdError error = new VmaxAdError();
                error.setErrorCode(errorData[i][0]);
                error.setErrorTitle(errorData[i][1]);
                error.setErrorDescription(errorData[i][2]);
                // Keyed by the code string, e.g. "1001", not by the int that getErrorCode returns.
                errorList.put(errorData[i][0], error);
            }
        }
        return errorList;
    }

    /**
     * Throws NumberFormatException if the code is null or not numeric.
     */
    public int getErrorCode() {
        return Integer.parseInt(errorCode);
    }

    public String getErrorTitle() {
        return errorTitle;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    /**
     * Kept as a string; getErrorCode parses it on every call.
     */
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorTitle(String errorTitle) {
        this.errorTitle = errorTitle;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }
}
