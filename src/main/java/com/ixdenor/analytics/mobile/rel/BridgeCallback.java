/*
 * Handles results of JavaScript run in a WebView and updates the WebViewBridge it was built with.
 * A "true" result marks the ad as found, flushes trackers the first time, and resets the retry
 * counter. A null, "null" or "false" result counts as a retry, and "false" also marks the DOM as
 * ready.
 */
package com.ixdenor.analytics.mobile.rel;

import android.util.Log;
import android.webkit.ValueCallback;

final class BridgeCallback implements ValueCallback<String> {
    private WebViewBridge bridge;

    BridgeCallback(final WebViewBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void onReceiveValue(final String value) {
        if (value == null || value.equalsIgnoreCase("null") || value.equalsIgnoreCase("false")) {
            Logger.log(Log.DEBUG, "JavaScriptBridge", this.bridge, "Received value is:" + ((value != null) ? ("(String)" + value) : "null"));
            // The check comes before the increment, so counting from a reset to 0, the 151st empty
            // result in a row disposes the bridge.
            if (this.bridge.retryCount >= 150) {
                Logger.log(Log.DEBUG, "JavaScriptBridge", this.bridge, "Giving up on finding ad");
                this.bridge.dispose();
            }
            this.bridge.retryCount++;
            if (value != null) {
                if (value.equalsIgnoreCase("false")) {
                    // The flag makes the connection message log only once.
                    if (!this.bridge.domReady) {
                        this.bridge.domReady = true;
                        Logger.log(Log.DEBUG, "JavaScriptBridge", this.bridge, "Bridge connection established");
                    }
                }
            }
        }
        else if (value.equalsIgnoreCase("true")) {
            if (!this.bridge.adFound) {
                this.bridge.adFound = true;
                Logger.log(Log.DEBUG, "JavaScriptBridge", this.bridge, "Javascript has found ad");
                this.bridge.flushTrackers();
            }
            // Every "true" resets the count, so disposal only follows empty results in a row.
            this.bridge.retryCount = 0;
        }
        else {
            Logger.log(Log.DEBUG, "JavaScriptBridge", this.bridge, "Received unusual value from Javascript:".concat(String.valueOf(value)));
        }
    }
}
