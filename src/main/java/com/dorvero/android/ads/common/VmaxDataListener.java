// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.common;

import com.dorvero.android.ads.exception.VmaxError;

public interface VmaxDataListener {
    void onFailure(VmaxError a0);
    void onSuccess(String a0);
}
