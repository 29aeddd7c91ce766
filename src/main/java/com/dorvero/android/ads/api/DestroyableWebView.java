package com.dorvero.android.ads.api;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * A sub-class of WebView that remembers whether destroy was called.
 * Wraps the destroy method and removes itself from parent prior to destroying
 */
public class DestroyableWebView extends WebView {

    private boolean isDestroyed;

    public DestroyableWebView(Context context) {
        super(context);
        this.setVerticalScrollBarEnabled(false);
        setBackgroundColor(getResources().getColor(android.R.color.black));
        // the SDK writes its HTML ads to its files and loads them through file URLs
        getSettings().setAllowFileAccess(true);
    }

    public boolean getIsDestroyed() {
        return isDestroyed;
    }

    @Deprecated
    void setIsDestroyed(boolean isDestroyed) {
        this.isDestroyed = isDestroyed;
    }

    @Override
    public void destroy() {
        // The flag is set before anything that can throw, so getIsDestroyed is true even if
        // detaching or destroying fails.
        isDestroyed = true;
        try {
            final ViewGroup parent = (ViewGroup) getParent();
            if (parent != null) {
                // The view is detached from its parent before super.destroy, so the layout never
                // keeps a destroyed WebView. Errors from either step are ignored.
                parent.removeView(this);
            }
            super.destroy();
        } catch (Exception ignored) {
        }
    }
}
