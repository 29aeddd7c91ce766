// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.common;

import com.dorvero.android.ads.exception.VmaxRequestError;

public interface VmaxRequestListener {
    void onFailure(VmaxRequestError a0);
    void onSuccess();
}
