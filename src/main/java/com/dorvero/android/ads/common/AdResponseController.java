// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.common;

import com.dorvero.android.ads.api.VmaxAdView;
import java.util.Map;

public class AdResponseController extends BaseAdController {
    public AdResponseController(String response, Map<String,String> headers, BaseAdController.AdLoadListener listener, VmaxAdView adView, boolean flag) { /* SKELETON */ }
}
