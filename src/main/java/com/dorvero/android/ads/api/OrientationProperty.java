/*
 * Renders orientation settings as an orientationProperties object literal for script code. The
 * flag is turned into the text true or false at construction, so (true, "portrait") yields
 * allowOrientationChange: true and forceOrientation: 'portrait'.
 */
package com.dorvero.android.ads.api;

/*
    JS property carrying allowOrientationChange [true/false] and forceOrientation.
 */
class OrientationProperty extends JsProperty {
    private final String forceOrientation;
    private final String allowOrientationChange;

    OrientationProperty(boolean allowOrientationChange, String forceOrientation) {
        this.forceOrientation = forceOrientation;
        this.allowOrientationChange = allowOrientationChange ? "true" : "false";
    }

    public static OrientationProperty create(boolean allowOrientationChange, String forceOrientation) {
        return new OrientationProperty(allowOrientationChange, forceOrientation);
    }


    @Override
    public String toJsString() {
        // forceOrientation goes in as a JS string.
        return "orientationProperties: { allowOrientationChange: " + allowOrientationChange + ", forceOrientation: '" + forceOrientation + "' }";
    }
}
