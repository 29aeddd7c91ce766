/*
 * Renders the ad state as a quoted state entry, using the enum's toString text lower-cased with
 * the default locale.
 */
package com.dorvero.android.ads.api;

class StateProperty extends JsProperty {
    private final VmaxAdView.AdState state;

    StateProperty(VmaxAdView.AdState state) {
        this.state = state;
    }

    public static StateProperty create(VmaxAdView.AdState state) {
        return new StateProperty(state);
    }

    @Override
    public String toJsString() {
        return "state: '" + this.state.toString().toLowerCase() + "'";
    }
}
