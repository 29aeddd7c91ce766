/*
 * Renders a screenSize entry for script code. The float dimensions are truncated toward zero at
 * construction, so 360.9 by 640.5 becomes width 360, height 640.
 */
package com.dorvero.android.ads.api;

class ScreenSizeProperty extends JsProperty {
    private final int width;
    private final int height;

    ScreenSizeProperty(float w, float h) {
        this.width = (int) w;
        this.height = (int) h;
    }

    public static ScreenSizeProperty create(float w, float h) {
        return new ScreenSizeProperty(w, h);
    }

    @Override
    public String toJsString() {
        return "screenSize: { width: " + width + ", height: " + height + " }";
    }
}
