package com.ixdenor.analytics.mobile.rel;

import android.webkit.ValueCallback;

final class BridgeCallback implements ValueCallback<String> {
    private WebViewBridge bridge;

    BridgeCallback(final WebViewBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void onReceiveValue(final String value) {
        // A null result, the text "null" or "false" take this branch. Only a non-null "false" can
        // reach the connection step below.
        if (value == null || value.equalsIgnoreCase("null") || value.equalsIgnoreCase("false")) {
            Logger.log(3, "JavaScriptBridge", this.bridge, "Received value is:" + ((value != null) ? ("(String)" + value) : "null"));
            // At 150 or more the bridge is disposed, but the steps after this check still run.
            if (WebViewBridge.access$3500(this.bridge) >= 150) {
                Logger.log(3, "JavaScriptBridge", this.bridge, "Giving up on finding ad");
                this.bridge.dispose();
            }
            WebViewBridge.access$3400(this.bridge);
            if (value != null) {
                if (value.equalsIgnoreCase("false")) {
                    if (!WebViewBridge.access$3600(this.bridge)) {
                        WebViewBridge.access$3300(this.bridge);
                        Logger.log(3, "JavaScriptBridge", this.bridge, "Bridge connection established");
                    }
                }
            }
        }
        else if (value.equalsIgnoreCase("true")) {
            if (!WebViewBridge.access$3200(this.bridge)) {
                WebViewBridge.access$2900(this.bridge);
                Logger.log(3, "JavaScriptBridge", this.bridge, "Javascript has found ad");
                this.bridge.flushTrackers();
            }
            // Runs on every "true", whether or not the found-ad step above ran.
            WebViewBridge.access$3100(this.bridge);
        }
        else {
            Logger.log(3, "JavaScriptBridge", this.bridge, "Received unusual value from Javascript:".concat(String.valueOf(value)));
        }
    }
}
