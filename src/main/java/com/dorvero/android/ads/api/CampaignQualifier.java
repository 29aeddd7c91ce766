package com.dorvero.android.ads.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorvero.android.ads.common.VmaxDataListener;
import com.dorvero.android.ads.util.HtmlBuilder;
import com.dorvero.android.ads.util.Utility;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * Campaign Qualifier Java Class(to qualify the campaigns)
 */
public class CampaignQualifier {
    private Context context;
    private HashMap<String, String> targetingParams;

    public CampaignQualifier(Context context) {
        this.context = context;
    }

    public CampaignQualifier(Context context, HashMap<String, String> targetingParams) {
        this.targetingParams = targetingParams;
        this.context = context;
    }

    /**
     * Evaluates the targeting of the given ad pod object with the targeting parameters.
     * @param jsonObj Ad Pod object
     * @return Result of the targeting evaluation
     */
    public String evaluateTargeting(JSONObject jsonObj, HashSet<String> hsDoNotServeAds, HashMap<String, String> customKeys ) {

        return AdTargeting.selectAdByTargeting(jsonObj, targetingParams,
                hsDoNotServeAds, customKeys);
    }

    public String evaluateTargetingWithOptions(JSONObject jsonObj, HashSet<String> hsDoNotServeAds, HashMap<String, String> customKeys, String previousAdId, boolean retryPrevious, InfiniteAdPodController infAdPodCtrl, boolean isFromExclusion ) {

        return AdTargeting.selectAdWithExclusion(jsonObj, targetingParams,
                hsDoNotServeAds, customKeys, previousAdId, retryPrevious, infAdPodCtrl, isFromExclusion);
    }


    /**
     * Loads the HTML layer in a WebView and asks vmax_campaign_qualifier.js
     * for the supported targeting.
     *
     * @param targetingKey   Argument passed to cq.getSupportedTargeting
     * @param listner        To Handle callbacks of onSucess or onFailure
     *
     */
    public void fetchSupportedTargeting(final String targetingKey, final VmaxDataListener listner) {

        // Creating a Web View
        WebView webView = new WebView(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {         // Android version >= 4.1
            // Enables file access using FileURLs
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {         // Android version >= 5.0
            // Allow Secure and unsecure contents
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webView.getSettings().setAllowFileAccess(true); // Enables file access
        webView.getSettings().setJavaScriptEnabled(true); // Enables JavaScript


        // The script calls back through the name "cqJClass", so this name must match it; JsBridge
        // is the only route by which a result reaches the listener.
        webView.addJavascriptInterface(new JsBridge(listner), "cqJClass"); // Adding JsBridge
        // The client and bridge are set before loadUrl below, so onPageFinished is in place when
        // the page completes.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                Utility.showDebugLog("vmax", "Campaign Qaulifier Js : onPageFinished");
                Utility.showDebugLog("vmax", "Fetching te value from JS : " + targetingKey);

                // Quoting makes the key a JS string literal, not code: a key ab"c is sent as
                // "ab\"c".
                String quotedKey = JSONObject.quote(targetingKey);
                // evaluateJavascript exists from API 19; older versions run the same call as a
                // javascript: URL. Its callback is null because the answer arrives through
                // cqJClass.
                if (Utility.isKitkatandAbove()) {
                    webView.evaluateJavascript("cq.getSupportedTargeting(" + quotedKey + ")", null);
                } else {
                    webView.loadUrl("javascript:cq.getSupportedTargeting(" + quotedKey + ")");
                }


            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Utility.showDebugLog("vmax", "Campaign Qaulifier Js : onPageStarted");

            }

            // This overload is only called on API 23 and above, and may fire for any failed
            // resource of the page, so onFailure can come more than once or next to a success.
            @Override
            public void onReceivedError (WebView view,  WebResourceRequest request, WebResourceError error){
                super.onReceivedError(view, request, error);
                // The log is guarded so a failure while building the message cannot skip
                // onFailure.
                try {
                    String msg = "TE : onReceivedError : " + error.toString();
                    Utility.showErrorLog("vmax", msg);
                }catch(Exception ignored){
                }
                listner.onFailure(null);
            }
        });

        // Building Html File containing the JS code
        HtmlBuilder htmlBuilder = HtmlBuilder.build("<!DOCTYPE html><body><script></script><script>"
                        + Utility.loadJavaScriptFiles(context, "vmax_campaign_qualifier.js", getClass()) + "</script></body></html>"
                , "CampaignQualifierTE.html", context);
        // loading the html  file
        webView.loadUrl("file://" + htmlBuilder.getFilePath("CampaignQualifierTE.html"));

    }

    /**
     * Loads the HTML layer in a WebView to validate the campaign with the 'Expression'
     * String on the basis of vmax_campaign_qualifier.js
     *
     * @param expressionVal   Campaign Expression to match
     * @param keyValueData    Key-value data the expression is matched against
     * @param listner         To Handle callbacks of onSucess or onFailure
     */
    public void validateCampaignCriteria(final String expressionVal, final JSONObject keyValueData, final VmaxDataListener listner) {

        // Creating a Web View
        WebView webView = new WebView(context);

        // Same setup as fetchSupportedTargeting; the settings differ only in the file name written
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {         // Android version >= 4.1
            // Enables file access using FileURLs
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {         // Android version >= 5.0
            // Allow Secure and unsecure contents
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webView.getSettings().setAllowFileAccess(true); // Enables file access
        webView.getSettings().setJavaScriptEnabled(true); // Enables JavaScript

        webView.addJavascriptInterface(new JsBridge(listner), "cqJClass"); // Adding JsBridge
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                Utility.showDebugLog("vmax", "Campaign Qaulifier Js : onPageFinished");
                Utility.showDebugLog("vmax", "Validating campaign criteria from JS : ");
                Utility.showDebugLog("vmax", "expressionVal : " + expressionVal);
                // keyValueData must not be null: toString here and below would throw inside
                // onPageFinished.
                Utility.showDebugLog("vmax", "Key-value " + keyValueData.toString());

                String quotedExpression = JSONObject.quote(expressionVal);
                if (Utility.isKitkatandAbove()) {
                    // The expression goes in as a quoted string, the key-values as a raw JSON
                    // object literal, e.g. cq.matchTargetingExpression("age>18",{"age":"25"}).
                    webView.evaluateJavascript("cq.matchTargetingExpression"+"("+quotedExpression+","+keyValueData.toString()+")", null);
                } else {
                    webView.loadUrl("javascript:cq.matchTargetingExpression"+"("+quotedExpression+","+keyValueData.toString()+")");
                }


            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Utility.showDebugLog("vmax", "Campaign Qaulifier Js : onPageStarted");
            }

            @Override
            public void onReceivedError (WebView view,  WebResourceRequest request, WebResourceError error){
                super.onReceivedError(view, request, error);
                try {
                    String msg = "Campaign : onReceivedError : " + error.toString();
                    Utility.showErrorLog("vmax", msg);
                }catch(Exception ignored){
                }
                listner.onFailure(null);
            }
        });

        // Building Html File containing the JS code
        HtmlBuilder htmlBuilder = HtmlBuilder.build("<!DOCTYPE html><body><script></script><script>"
                        + Utility.loadJavaScriptFiles(context, "vmax_campaign_qualifier.js", getClass()) + "</script></body></html>"
                , "CampaignQualifier.html", context);
        // loading the html  file
        webView.loadUrl("file://" + htmlBuilder.getFilePath("CampaignQualifier.html"));

    }

    /**
     * Only the language criterion is checked here, against targetingParams.
     */
    public boolean isCampaignQualified(JSONObject campaignObj) {

        return AdTargeting.isLanguageCriteriaMet(campaignObj, targetingParams);
    }

    /**
     * Bridge (Interface) to communicate between Javascript and Java layer.
     */
    static class JsBridge {

        private VmaxDataListener listener;

        /**
         * Creates the bridge.
         *
         * @param listener callback listner for evaluation from Javascript
         */
        public JsBridge(VmaxDataListener listener) {
            this.listener = listener;
        }


        /**
         * Method gets called when JS executes the validation of campaign.
         *
         * @param result The result of the validation
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void onMatchTargetingExpression(final boolean result) {

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Utility.showDebugLog("vmax","onMatchTargetingExpression() received from JS: " + result);
                    // A false result and a page error both end in onFailure(null), so the listener
                    // cannot tell them apart; success always carries the fixed text
                    // "CampaignQualified".
                    if (result) {      // When Campaign is Qualified
                        listener.onSuccess("CampaignQualified");
                    } else {
                        listener.onFailure(null);
                    }
                }
            });

        }

        /**
         * Method gets called when JS returns the supported targeting value.
         *
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void onSupportedTargeting(final String  supportedTargeting) {
            // The try covers only creating the Handler and posting; an exception thrown inside
            // run() is not caught here.
            try {
                // Sending the result to the listener
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Utility.showDebugLog("vmax", "onSupportedTargeting() received from JS: " + supportedTargeting);

                        listener.onSuccess(supportedTargeting);
                    }
                });
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(null);
                    }
                });
            }
        }

    }

}
