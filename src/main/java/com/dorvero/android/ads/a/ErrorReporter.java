// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.a;

import android.content.Context;
import com.dorvero.android.ads.exception.AdErrorLog;

public class ErrorReporter {
    public static ErrorReporter getInstance() { /* SKELETON */ return null; }
    public void logError(Context a0, AdErrorLog a1) { /* SKELETON */ }
}
