package com.dorvero.android.ads.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorvero.android.ads.api.AdDataHolder;
import com.dorvero.android.ads.common.BaseAdController;
import com.dorvero.android.ads.util.UrlUtils;
import com.dorvero.android.ads.util.Utility;

/**
 * The SDK's in-app browser: shows an ad's click-through URL (extra "url") full screen, in the
 * orientation the ad asks for (extra "screen_orientation", or "unityOrientation" under Unity; -1
 * for none). Links that are not web pages (market:, tel:, ...) open outside. An MRAID ad that
 * opened it (AdDataHolder.activeController) hears true when the browser closes after showing the
 * page, false when the page failed to load.
 */
public class WebViewFullscreenActivity extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // Without extras the URL is null; the emptiness check below then treats it like an empty
        // one.
        String url = extras != null ? extras.getString("url") : null;
        if (TextUtils.isEmpty(url)) {
            Utility.showErrorLog("vmax", "No URL to open");
            // The ad hears false before finishing so it is not left waiting. The later onDestroy
            // call finds no controller and sends nothing.
            notifyController(false);
            finish();
            return;
        }
        // A Unity orientation takes precedence over screen_orientation. -1 from both keeps the
        // activity's own orientation.
        int orientation = extras.getInt("unityOrientation", -1);
        if (orientation == -1) {
            orientation = extras.getInt("screen_orientation", -1);
        }
        if (orientation != -1) {
            setRequestedOrientation(orientation);
        }
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                // Returning false lets the web view load web pages itself. Any other scheme is
                // handed to the system, and true keeps the web view from trying to load it.
                if (link.startsWith("http://") || link.startsWith("https://")) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                } catch (Exception e) {
                    Utility.showErrorLog("vmax", "No activity to open " + link);
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failed images or scripts are ignored. Only a page that cannot load at all closes
                // the browser.
                if (request.isForMainFrame()) {
                    Utility.showErrorLog("vmax", "Unable to load " + request.getUrl());
                    notifyController(false);
                    finish();
                }
            }
        });
        setContentView(webView);
        webView.loadUrl(UrlUtils.rewriteHost(url));
    }

    @Override
    protected void onDestroy() {
        // This sends true only if nothing was sent before, because notifyController clears the
        // controller on its first call.
        notifyController(true);
        // Null when onCreate returned early for a missing URL.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    private static void notifyController(boolean shown) {
        BaseAdController.ControllerCallback controller = AdDataHolder.activeController;
        // The controller is cleared before calling it, so each one hears one result at most.
        AdDataHolder.activeController = null;
        if (controller != null) {
            controller.onCallBack(shown);
        }
    }
}
