// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.exception;

import java.util.HashMap;

public class VmaxAdError {
    public int getErrorCode() { /* SKELETON */ return 0; }
    public String getErrorDescription() { /* SKELETON */ return null; }
    public static HashMap<String,VmaxAdError> getErrorList() { /* SKELETON */ return null; }
    public String getErrorTitle() { /* SKELETON */ return null; }
    public void setErrorCode(String a0) { /* SKELETON */ }
    public void setErrorDescription(String a0) { /* SKELETON */ }
    public void setErrorTitle(String a0) { /* SKELETON */ }
}
