/*
 * Renders the placement type as a quoted placementType entry. The value is the enum's toString
 * text lower-cased with the root locale, so the result does not depend on the device language.
 */
package com.dorvero.android.ads.api;

import java.util.Locale;

class PlacementTypeProperty extends JsProperty {
    private final VmaxAdView.PlacementType placementType;

    PlacementTypeProperty(VmaxAdView.PlacementType placementType) {
        this.placementType = placementType;
    }

    public static PlacementTypeProperty create(VmaxAdView.PlacementType placementType) {
        return new PlacementTypeProperty(placementType);
    }

    @Override
    public String toJsString() {
        return "placementType: '" + this.placementType.toString().toLowerCase(Locale.ROOT) + "'";
    }
}
