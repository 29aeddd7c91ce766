// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.api;

import android.view.View;

public interface VmaxAdEvent {
    void onAdClicked(View view);
    void onAdEnd();
    void onAdStart();
}
