// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.tracking;

import java.util.List;

public class UrlFiringTask {
    public void fireUrls(List<String> a0) { /* SKELETON */ }
}
