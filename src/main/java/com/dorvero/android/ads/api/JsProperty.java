package com.dorvero.android.ads.api;

/**
 * A property sent to the creative's MRAID script. toJsString gives it as "name: value", which
 * AdDataHolder.fireChangeEvent puts into the object literal of window.mraidbridge.fireChangeEvent.
 */
public abstract class JsProperty {

    public abstract String toJsString();

    @Override
    public String toString() {
        // A property joined into a script string with + prints in its "name: value" form.
        return toJsString();
    }
}
