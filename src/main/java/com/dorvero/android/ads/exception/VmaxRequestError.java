/*
 * Builds a shared catalogue of request errors, each with a code and title, the first time it is
 * asked for. Callers fetch an entry by its code string, such as "2001", and may set its
 * description.
 */
package com.dorvero.android.ads.exception;

import java.util.HashMap;

/**
 * An error of a VmaxRequest (VMAP URL or XML), keyed by its code string in getErrorList.
 */
public class VmaxRequestError {
    /**
     * Built on the first getErrorList call; the method is synchronized so two threads cannot build
     * it twice.
     */
    private static HashMap<String, VmaxRequestError> errorList;

    private static String[][] errorData = { { "2001", "ERROR_VMAP_RESPONSE" },
            { "2002", "ERROR_INVALID_REQUEST_KEY" } };

    private String errorCode;
    private String errorTitle;
    private String errorDescription;

    public static synchronized HashMap<String, VmaxRequestError> getErrorList() {
        if (errorList == null) {
            errorList = new HashMap<>();
            for (int i = 0; i < errorData.length; i++) {
                VmaxRequestError error = new VmaxRequestError();
                error.errorCode = errorData[i][0];
                // No description is set here, so getErrorDescription returns null until
                // setErrorDescription is called on the shared entry.
                error.errorTitle = errorData[i][1];
                errorList.put(errorData[i][0], error);
            }
        }
        return errorList;
    }

    public int getErrorCode() {
        return Integer.parseInt(errorCode);
    }

    public String getErrorTitle() {
        return errorTitle;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }
}
