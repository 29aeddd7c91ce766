// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.common;

import android.content.Context;
import org.json.JSONObject;

public class DataPackager {
    public void handleData(Context a0, JSONObject a1, boolean a2) { /* SKELETON */ }
}
