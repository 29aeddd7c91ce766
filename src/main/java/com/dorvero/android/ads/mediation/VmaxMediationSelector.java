// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.mediation;

import android.view.View;
import android.widget.RelativeLayout;
import java.util.List;

public class VmaxMediationSelector {
    public void handleMediationImpression(RelativeLayout a0, View a1, List<View> a2) { /* SKELETON */ }
}
