// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.google.android.gms.ads.formats;

import android.content.Context;

public class AdChoicesView extends android.widget.FrameLayout {
    public AdChoicesView(Context a0) { super(a0); /* SKELETON */ }
}
