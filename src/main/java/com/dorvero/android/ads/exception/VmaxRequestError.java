// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.exception;

import java.util.HashMap;

public class VmaxRequestError {
    public static HashMap<String,VmaxRequestError> getErrorList() { /* SKELETON */ return null; }
    public void setErrorDescription(String a0) { /* SKELETON */ }
}
