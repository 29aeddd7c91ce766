// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.nativeads;

import android.widget.RelativeLayout;

public interface NativeViewListener {
    void onAttachFailed(String a0);
    void onAttachSuccess(RelativeLayout a0);
}
