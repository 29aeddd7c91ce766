/*
 * Renders a viewable entry whose value is the bare script literal true or false, taken from the
 * flag given at construction.
 */
package com.dorvero.android.ads.api;

class ViewableProperty extends JsProperty {
    private final boolean viewable;

    ViewableProperty(boolean viewable) {
        this.viewable = viewable;
    }

    public static ViewableProperty create(boolean viewable) {
        return new ViewableProperty(viewable);
    }

    @Override
    public String toJsString() {
        return "viewable: " + (this.viewable ? "true" : "false");
    }
}
