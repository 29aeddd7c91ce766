/*
 * Keeps a fixed table of error codes and titles and turns it, on first request, into one shared
 * map from code string to VmaxError, whose code can be read back as an integer.
 */
package com.dorvero.android.ads.exception;

import java.util.HashMap;

public class VmaxError {
    private static HashMap<String, VmaxError> errorList;

    /**
     * Each row is {code, title}; the code string is both the map key and the entry's errorCode, so
     * a repeated code would replace the earlier row's entry.
     */
    private static String[][] errorData = { { "3001", "Error fetching Advid" }, { "3002", "Error fetching UID" },
            { "3003", "Error fetching vast meta data" } };

    private String errorCode;
    private String errorTitle;
    private String errorDescription;

    /**
     * Synchronized so concurrent first callers cannot both see null and build two maps; every
     * later call returns the same map instance.
     */
    public static synchronized HashMap<String, VmaxError> getErrorList() {
        if (errorList == null) {
            errorList = new HashMap<>();
            for (int i = 0; i < errorData.length; i++) {
                VmaxError error = new VmaxError();
                error.setErrorCode(errorData[i][0]);
                error.setErrorTitle(errorData[i][1]);
                errorList.put(errorData[i][0], error);
            }
        }
        return errorList;
    }

    public Integer getErrorCode() {
        // Parses the stored string on each call, so code "3001" yields 3001; if errorCode was
        // never set, Integer.parseInt(null) throws NumberFormatException.
        return Integer.parseInt(errorCode);
    }

    /**
     * Entries built by getErrorList get only a code and a title, so this returns null for them.
     */
    public String getErrorDescription() {
        return errorDescription;
    }

    public String getErrorTitle() {
        return errorTitle;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public void setErrorTitle(String errorTitle) {
        this.errorTitle = errorTitle;
    }
}
