/*
 * Renders a sizeChange entry with integer width and height. The float arguments are cut toward
 * zero when constructed, so 320.7 becomes 320.
 */
package com.dorvero.android.ads.api;

class SizeChangeProperty extends JsProperty {
    private final int width;
    private final int height;

    SizeChangeProperty(float w, float h) {
        this.width = (int) w;
        this.height = (int) h;
    }

    public static SizeChangeProperty create(float w, float h) {
        return new SizeChangeProperty(w, h);
    }

    @Override
    public String toJsString() {
        return "sizeChange: { width: " + width + ", height: " + height + " }";
    }
}
