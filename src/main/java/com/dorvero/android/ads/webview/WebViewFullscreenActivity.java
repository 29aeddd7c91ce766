// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.webview;


public class WebViewFullscreenActivity extends android.app.Activity {
}
