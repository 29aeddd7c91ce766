/*
 * Shows a prepared HTML ad full screen, taking the ad view, its data and the web view from the
 * AdViewSession singleton and its settings from the launching intent's extras. When the ad was not
 * cached, onCreate builds the HTML file in the background and loads it; the ViewabilityTracker's
 * onPageLoaded callback then shows the ad and fires the impression. When the ad was cached,
 * onCreate reattaches the already loaded web view after 100 ms and fires the impression from that
 * delayed runnable. The close button, the back key and closeAd first end the viewability sessions
 * and tell the ad view it closed. After 500 ms they destroy the web view, release the session,
 * restore orientation and finish.
 */
package com.dorvero.android.ads.api;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dorvero.android.ads.common.BaseAdController;
import com.dorvero.android.ads.common.ViewabilityTracker;
import com.dorvero.android.ads.exception.AdErrorLog;
import com.dorvero.android.ads.exception.VmaxAdError;
import com.dorvero.android.ads.mediation.VmaxMOATAdapter;
import com.dorvero.android.ads.mediation.partners.VmaxOM;
import com.dorvero.android.ads.reporting.ErrorReporter;
import com.dorvero.android.ads.util.AdContent;
import com.dorvero.android.ads.util.BackgroundTask;
import com.dorvero.android.ads.util.HtmlBuilder;
import com.dorvero.android.ads.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class FullscreenHtmlAdActivity extends Activity {

    /**
     * Shared session that owns the web view and ad view; each close path releases it.
     */
    AdViewSession adManager;
    RelativeLayout fullscreenLayout;
    VmaxAdView adView;
    AdDataHolder adData;

    private RelativeLayout webViewContainer;
    /**
     * Web view created before this activity starts and handed over by the session. It is destroyed
     * both on close and in onDestroy.
     */
    private DestroyableWebView webView;
    private ImageView closeButton;
    private ProgressBar progressBar;

    private Bundle intentExtras;
    private String apiName, impressionScript;
    /**
     * Selects the loading path in onCreate: build and load now, or reuse the already loaded web
     * view.
     */
    private boolean adNotCached;
    private String viewAbilityType;
    private ViewabilityTracker viewabilityTracker;
    /**
     * True only between onResume and a close path; it is static, so it reflects the most recent
     * instance.
     */
    public static boolean isActive = false;
    /**
     * Set by registerViewability, and set back to null once ended so a repeated close skips it.
     */
    public VmaxMOATAdapter moatAdapter;
    public VmaxOM omAdapter;
    private boolean isCompanionAd = false;
    /**
     * Read from the extras and used by finishActivity to restore the orientation the app had
     * before the ad.
     */
    private boolean autoRotateOn;
    private int prevOrientation;

    /**
     * Packs the error and, when adView exists, its ad spot, campaign and ad ids into an
     * AdErrorLog. Any exception while reporting is swallowed so the caller carries on.
     */
    private void reportError(Context context, String errorTitle, String errorCode, String errorDescription, String location) {
        try {
            VmaxAdError vmaxAdError = new VmaxAdError();
            vmaxAdError.setErrorTitle(errorTitle);
            vmaxAdError.setErrorCode(errorCode);
            vmaxAdError.setErrorDescription(errorDescription);
            AdErrorLog adError = new AdErrorLog();
            adError.setError(vmaxAdError);
            adError.setClassName("FullscreenHtmlAdActivity");
            adError.setMethodName(location);
            if (adView != null) {
                adError.setAdSpotId(adView.getAdSpotId());
                adError.setCampaignId(adView.getCampaignId());
                adError.setAdId(adView.getAdId());
            }
            adError.setDateTime(Utility.getCurrentDateTime());
            ErrorReporter.getInstance().report(context, adError);
        } catch (Exception e) {

        }
    }

    private void loadHtmlAd(final String htmlData, final String htmlPath) {
        // Builds the HTML ad file in the background and loads it into the web view.

        new BackgroundTask<Void, Void, AdContent>() {
            @Override
            protected AdContent doInBackground(Void... voids) {
                // HtmlBuilder.build runs off the main thread; onPostExecute runs back on it, where
                // touching the web view is allowed.
                return HtmlBuilder.build(htmlData, htmlPath, FullscreenHtmlAdActivity.this);
            }

            @Override
            protected void onPostExecute(AdContent adContent) {
                try {
                    if (viewabilityTracker != null) {
                        // Loading is marked over before the file is loaded, matching the cached
                        // path, so any navigation of the page is an interaction.
                        viewabilityTracker.setLoading(false);
                    }
                    if (adContent != null && webView != null) {
                        webView.loadUrl("file://" + adContent.getFilePath(htmlPath));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute(new Void[0]);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only in set-top box mode are remote keys translated; a back key closes the ad once, on
        // its release, and goes no further.
        try {    // On set-top boxes (mode type 4), map remote keys to a touch or a back press
            if (Utility.getCurrentModeType(FullscreenHtmlAdActivity.this) == Configuration.UI_MODE_TYPE_TELEVISION) {
                int keyCode = event.getKeyCode();
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        // The key's down time, event time and action are reused, so a center-key
                        // down/up pair becomes a touch down/up pair at the point getScreenDim
                        // returns. KeyEvent and MotionEvent share the values 0 for down and 1 for
                        // up.
                        long downTime = event.getDownTime();
                        long eventTime = event.getEventTime();
                        int action = event.getAction();
                        int[] points = Utility.getScreenDim(FullscreenHtmlAdActivity.this);
                        int metaState = 0;
                        MotionEvent motionEvent = MotionEvent.obtain(
                                downTime,
                                eventTime,
                                action,
                                points[0],
                                points[1],
                                metaState);

                        webView.dispatchTouchEvent(motionEvent);

                        break;
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_BUTTON_SELECT:
                    case KeyEvent.KEYCODE_BUTTON_B:
                        if (event.getAction() == KeyEvent.ACTION_UP)
                            onBackPressed();
                        return true;
                }
            }
        } catch (Exception e) {
        }

        // Other keys, non-television devices and any exception above fall through to the default
        // dispatch.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Does not call super, so the activity finishes only from the delayed cleanup. Adapters are
     * ended and the close is reported at once, and the web view is torn down 500 ms later on this
     * thread's looper.
     */
    @Override
    public void onBackPressed() {

        isActive = false;

        if(moatAdapter != null) {
            moatAdapter.endDisplayAdSession();
            moatAdapter = null;
        }
        if(omAdapter != null) {
            omAdapter.endDisplayAdSession();
            omAdapter = null;
        }
        if (adView != null) {
            adView.resetFullscreenState();
            adView.notifyAdClosed();
        }
        Handler handleCleanUp = new Handler();
        handleCleanUp.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.clearCache(true);
                    webView.destroy();
                }
                if (adManager != null) {
                    adManager.release();
                }
                finishActivity();
            }
        }, 500);

    }

    /**
     * Shared last step of every close path. On API 26 and above it restores orientation:
     * unspecified when auto-rotate was on, otherwise prevOrientation. A missing prevOrientation
     * extra reads as 0, which is SCREEN_ORIENTATION_LANDSCAPE. Any exception is ignored.
     */
    private void finishActivity() {
        try {
            if (webView != null) {
                webView.setOnTouchListener(null);
            }
            adView.resetFullscreenState();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (autoRotateOn)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                else
                    setRequestedOrientation(prevOrientation);
            }
            finish();
        } catch (Exception e) {
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any step that fails records a message here, and the activity logs it and finishes at the
        // end of onCreate.
        String error = null;

        intentExtras = getIntent().getExtras();

        if (intentExtras != null) {

            boolean keepScreenOn = intentExtras.getBoolean("keepScreenOn");
            isCompanionAd = intentExtras.getBoolean("isCompanionAd");

            if (keepScreenOn) {
                // Lets the ad show over the lock screen and keep the display awake when the
                // launcher asked for it.
                this.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
            // Immersive sticky mode hides the system bars until the user swipes, and
            // onWindowFocusChanged reapplies it later.
            if (Utility.isKitkatandAbove()) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }

            adManager = AdViewSession.getInstance();


            if (adManager == null || intentExtras == null) {
                error = "Container is Null";
            } else {

                adView = adManager.getAdView();
                adData = adManager.getAdBridge();
                webView = adManager.getWebView();

                Resources res = getResources();
                // Layout, view ids and drawables are resolved by name at runtime through
                // getIdentifier against the app's package.
                setContentView(res.getIdentifier("vmax_activity_fullscreen_html_ad", "layout", getPackageName()));

                webViewContainer = (RelativeLayout) findViewById(res.getIdentifier("webViewContainer", "id", getPackageName()));
                closeButton = (ImageView) findViewById(res.getIdentifier("iv_close_button", "id", getPackageName()));

                // mode type 4 is the set-top box
                if (Utility.getCurrentModeType(this) == Configuration.UI_MODE_TYPE_TELEVISION) {
                    closeButton.setImageResource(res.getIdentifier("vmax_back_arrow", "drawable", getPackageName()));
                }

                progressBar = (ProgressBar) findViewById(res.getIdentifier("waitImg", "id", getPackageName()));
                fullscreenLayout = (RelativeLayout) findViewById(res.getIdentifier("fullscreenHtmlLayout", "id", getPackageName()));

                String bgColor = intentExtras.getString("bgColor");
                String htmlData = intentExtras.getString("htmlData");
                String htmlPath = intentExtras.getString("htmlPath");
                apiName = intentExtras.getString("apiName");
                adNotCached = intentExtras.getBoolean("adNotCached");
                impressionScript = intentExtras.getString("impressionHeader");
                viewAbilityType = intentExtras.getString("viewAbilityType");
                autoRotateOn = intentExtras.getBoolean("autoRotateOn");
                prevOrientation = intentExtras.getInt("prevOrientation");
                // -1, the default, leaves the orientation alone. 0 becomes sensor landscape, and
                // any other value is passed straight through; for example 1 is
                // SCREEN_ORIENTATION_PORTRAIT.
                int screen_orientation = intentExtras.getInt("screen_orientation",-1);

                if (webView != null) {
                    // "#000000" keeps the layout's own background; any other color is parsed and
                    // applied. The web view is made transparent so that color shows through.
                    if (fullscreenLayout != null && !bgColor.equalsIgnoreCase("#000000"))
                        fullscreenLayout.setBackgroundColor(Color.parseColor(bgColor));
                    webView.setBackgroundColor(Color.parseColor("#00000000"));

                    if(adView != null){
                        // Gives the ad view this activity so it can reach the full-screen screen.
                        adView.setFullscreenHTMLActivityContenxt(FullscreenHtmlAdActivity.this);
                    }

                    // Runs the same close sequence as onBackPressed.
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            isActive = false;
                            if(moatAdapter != null) {
                                moatAdapter.endDisplayAdSession();
                                moatAdapter = null;
                            }
                            if(omAdapter != null) {
                                omAdapter.endDisplayAdSession();
                                omAdapter = null;
                            }
                            if (adView != null) {
                                adView.resetFullscreenState();
                                adView.notifyAdClosed();
                            }
                            Handler handleCleanUp = new Handler();
                            handleCleanUp.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (webView != null) {
                                        webView.clearCache(true);
                                        webView.destroy();
                                    }
                                    if (adManager != null) {
                                        adManager.release();
                                    }
                                    finishActivity();
                                }
                            }, 500);
                        }
                    });

                    if(screen_orientation != -1){
                        if(screen_orientation == 0)
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        else
                            setRequestedOrientation(screen_orientation);
                    }

                    // Hidden until its content is ready, so a half-loaded page never shows.
                    webView.setVisibility(View.GONE);

                    // The tracker's callbacks drive the not-cached path: attachWebView moves the
                    // web view into the container, onPageLoaded reveals the ad, and
                    // onWebViewInteraction reports clicks.
                    viewabilityTracker = new ViewabilityTracker(true, new BaseAdController.ViewabilityListener() {

                        @Override
                        public void attachWebView() {
                            // A view can have only one parent, and Android throws if it is added
                            // while still attached elsewhere.
                            if (webView.getParent() != null) {
                                ((ViewGroup) webView.getParent()).removeView(webView);
                            }
                            webViewContainer.addView(webView);
                            webView.requestFocus();
                            webView.setFocusable(true);
                            webView.setFocusableInTouchMode(true);
                        }

                        @Override
                        public void onPageLoaded() {
                            if (Utility.isKitkatandAbove()) {
                                // evaluateJavascript exists from KitKat on; older versions run the
                                // script through a javascript: URL.
                                webView.evaluateJavascript(Utility.loadJavaScriptFiles(FullscreenHtmlAdActivity.this, "vmax_mraid.js", this.getClass()), null);
                            } else {
                                webView.loadUrl("javascript:" + Utility.loadJavaScriptFiles(FullscreenHtmlAdActivity.this, "vmax_mraid.js", this.getClass()));
                            }
                            progressBar.setVisibility(View.GONE);
                            closeButton.setVisibility(View.VISIBLE);
                            webView.setVisibility(View.VISIBLE);
                            fireImpression();
                            adView.notifyAdShown();
                            // registerViewability creates the adapters, so it must run before the
                            // displayStartTracking calls below.
                            registerViewability(webView);
                            if(moatAdapter!=null) {
                                moatAdapter.displayStartTracking();
                            }
                            if(omAdapter != null) {
                                omAdapter.displayStartTracking();
                            }
                        }

                        @Override
                        public void onWebViewInteraction() {
                            Utility.showDebugLog("vmax", "FullScreen HTML didWebViewInteract");
                            if (adView != null) {
                                Handler handler = new Handler();
                                // The interaction reaches the ad view 500 ms after the tracker
                                // reports it.
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        adView.didInteractWithAd();
                                    }
                                }, 500);
                            }
                        }

                    }, this);


                    viewabilityTracker.setAdData(adData);
                    // Installing the tracker as the WebViewClient lets it see page loads and
                    // navigation in this web view.
                    webView.setWebViewClient(viewabilityTracker);


                    // The web view may still be attached to the layout where it was preloaded.
                    if (webView.getParent() != null) {
                        ((ViewGroup) webView.getParent()).removeView(webView);
                    }
                    progressBar.setVisibility(View.VISIBLE);

                    // Not cached: attach the web view now and load the built file. Cached: the
                    // page is already loaded, so after 100 ms it is attached and shown directly.
                    if (adNotCached) {
                        webViewContainer.addView(webView);
                        loadHtmlAd(htmlData, htmlPath);
                    } else {
                        Handler handleWebViewLoad = new Handler();
                        handleWebViewLoad.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                webViewContainer.addView(webView);
                                progressBar.setVisibility(View.GONE);

                                // Companion ads skip viewability tracking, but in both cases the
                                // tracker is told right after that loading is over.
                                if(!isCompanionAd) {
                                    viewabilityTracker.track(webView);
                                }

                                if (viewabilityTracker != null) {
                                    viewabilityTracker.setLoading(false);
                                }

                                webView.requestFocus();
                                webView.setFocusable(true);
                                webView.setFocusableInTouchMode(true);
                                webView.setVisibility(View.VISIBLE);

                                closeButton.setVisibility(View.VISIBLE);
                                fireImpression();
                                adView.notifyAdShown();

                                if(moatAdapter!=null) {
                                    moatAdapter.displayStartTracking();
                                }

                                if(omAdapter != null) {
                                    omAdapter.displayStartTracking();
                                }
                            }
                        }, 100);
                    }
                } else {
                    error = "WebView is Null";
                }
            }
        } else {
            error = "Ad cannot be launched";
        }

        // Finishing without any close callback, because no ad was shown.
        if (error != null) {
            Utility.showErrorLog("vmax", error);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // onDestroy destroys the web view again after a close path, and any exception from that is
        // ignored.
        try {
            if (webView != null) {
                webView.destroy();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        // Marks the ad screen as showing; the close paths clear the flag.
        isActive = true;
        super.onResume();
    }


    /**
     * The script is posted to the main looper and skipped once the web view reports it is
     * destroyed. A failure is logged through reportError with code "4006".
     */
    public void fireImpression() {
        // The impression script runs only when apiName is "2".
        if ("2".equalsIgnoreCase(apiName)) {
            if (impressionScript != null && !TextUtils.isEmpty(impressionScript)) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            Utility.showDebugLog("vmax", "Handling impression for Interstitial Ads");

                            if (webView != null && !webView.getIsDestroyed()) {
                                if (Utility.isKitkatandAbove()) {
                                    webView.evaluateJavascript(impressionScript, null);
                                } else {
                                    webView.loadUrl("javascript:" + impressionScript);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            reportError(FullscreenHtmlAdActivity.this, "EXCEPTION_TRACKING_FAILED", "4006", ex.toString(), "handleImpressionEvent");
                        }

                    }
                });
            }
        }
    }

    /**
     * Registers the web view with the MOAT and OM viewability adapters.
     */
    void registerViewability(WebView webView){
        // The moatAdapter is created only when viewAbilityType equals "Moat", ignoring case; the
        // omAdapter is created for every type. Both get the web view, and the omAdapter also gets
        // the views from getVisibleViews. Any exception stops registration silently.
        try {
            if (viewAbilityType.equalsIgnoreCase("Moat")) {
                moatAdapter = new VmaxMOATAdapter(getApplication());
                moatAdapter.registerDisplayAd(webView);
            }
            omAdapter = new VmaxOM(getApplication());
            omAdapter.registerDisplayAd(webView, getVisibleViews());
        } catch(Exception ex){
        }
    }

    /**
     * Collects the close button and the progress bar, skipping any that are null. The list may be
     * empty.
     */
    private List<View> getVisibleViews(){
        List<View> views = new ArrayList<>();
        if(closeButton != null){
            views.add(closeButton);
        }
        if(progressBar != null){
            views.add(progressBar);
        }
        return views;
    }

    /**
     * Public close path for code outside this activity. Besides the steps onBackPressed takes, it
     * also clears the web view's touch listener and releases the viewability tracker before
     * finishing.
     */
    public void closeAd() {
        isActive = false;
        if(moatAdapter != null){
            moatAdapter.endDisplayAdSession();
            moatAdapter = null;
        }
        if(omAdapter != null){
            omAdapter.endDisplayAdSession();
            omAdapter = null;
        }
        if(adView != null){
            adView.resetFullscreenState();
            adView.notifyAdClosed();
        }
        Handler handleCleanUp = new Handler();
        handleCleanUp.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.setOnTouchListener(null);
                    webView.clearCache(true);
                    webView.destroy();
                }
                if(viewabilityTracker != null){
                    viewabilityTracker.release();
                }
                if (adManager != null) {
                    adManager.release();
                }
                finishActivity();
            }
        }, 500);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Applied on every focus gain because the system can show the bars again, for example
        // after a dialog. The layout flags make content lay out as if the bars were hidden.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

}
