/*
 * Renders a native ad into a publisher layout and then tracks its visibility, impressions and
 * clicks. adData holds the ad's values and live objects under string keys, and layout slots are
 * found by view tag. showNativeCustomAd places the media and icon slots, collects text values and
 * clickable views, and queues image downloads. When the downloads finish, it fills the text, wires
 * the views through registerViewForInteraction and starts scroll-driven visibility checks that
 * compare getVisiblePercent with MIN_VISIBLE_PERCENT. performClick tries several ways to open
 * clickUrl in a fixed order and retries once with linkFallback. setMediation has to run before
 * registration, because registerViewForInteraction reads mediationEnabled to choose between the
 * mediation selector and this class's own click wiring.
 */
package com.dorvero.android.ads.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.google.android.gms.ads.formats.AdChoicesView;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.dorvero.android.ads.R;
import com.dorvero.android.ads.common.ClickThroughCallback;
import com.dorvero.android.ads.common.VmaxAdListener;
import com.dorvero.android.ads.exception.AdErrorLog;
import com.dorvero.android.ads.exception.VmaxAdError;
import com.dorvero.android.ads.mediation.VmaxMediationSelector;
import com.dorvero.android.ads.nativeads.NativeViewListener;
import com.dorvero.android.ads.nativeads.VmaxImage;
import com.dorvero.android.ads.nativeads.VmaxNativeMediaView;
import com.dorvero.android.ads.network.NetworkRequest;
import com.dorvero.android.ads.reporting.ErrorReporter;
import com.dorvero.android.ads.util.IntentUtils;
import com.dorvero.android.ads.util.UrlUtils;
import com.dorvero.android.ads.util.UserAgentProvider;
import com.dorvero.android.ads.util.Utility;
import com.dorvero.android.ads.webview.WebViewFullscreenActivity;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for both attach/detach of the holder view and scroll changes of its view tree. Attaching
 * adds this object as a scroll listener, detaching removes it, and each scroll event re-measures
 * visibility in onScrollChanged.
 */
public class NativeAd implements View.OnAttachStateChangeListener, ViewTreeObserver.OnScrollChangedListener {
    public final static String TAG = "vmax";
    /**
     * Compared with >=, so a holder that is exactly 50 percent on screen already counts as
     * visible. trackImpression, onScrollChanged, updateVideoPlayback and handleResumeForLockCase
     * all use this same cut-off.
     */
    public static final int MIN_VISIBLE_PERCENT = 50;
    /**
     * Set only by registerViewForInteraction. Until then getVisiblePercent receives null and
     * returns -1, and startTracking returns early.
     */
    private ViewGroup adHolderView;
    private VmaxAdView adView;
    private Context context;
    /**
     * Holds the impression URLs already sent. It is never cleared, so each URL goes out at most
     * once for the life of this instance, even if sendImpressionTrackers runs again.
     */
    private HashMap<String, Boolean> impressionTrackers;
    /**
     * Deduplicates click tracker URLs within one processClickNotification pass. The map is cleared
     * at the end of that pass, so each new click sends every URL again.
     */
    private HashMap<String, Boolean> clickTrackers;
    /**
     * Turned on only by setMediation and never turned off in this class. It sends impressions and
     * clicks through mediationSelector instead of this class's own listeners.
     */
    private boolean mediationEnabled;
    /**
     * Becomes true either when the mediation impression thread is started or when at least one new
     * impression tracker URL is sent. startTracking reads it to skip repeat tracking of non-video
     * ads.
     */
    private boolean impressionSent = false;
    private VmaxMediationSelector mediationSelector;
    private ImageView adChoiceImage;
    private String adChoiceActionUrl;
    /**
     * Holds more than plain JSON. Besides strings it carries live objects such as views, byte
     * arrays and a UnifiedNativeAd, which the getters below cast back to their types.
     */
    private JSONObject adData;
    VmaxAdListener adListener = null;
    NativeViewListener nativeViewListener = null;
    /**
     * Shared by registerClickListeners, handleAdInteraction and performClick. performClick reads
     * it, and it may replace it with linkFallback before it calls itself again.
     */
    private String clickUrl;
    /**
     * Changed only by setMediation. The default value selects the branches for ads rendered by
     * this SDK itself.
     */
    private String nativeAdPartner = "Vmax";
    /**
     * This flag and hiddenReported make visibility reporting fire on edges. Each transition
     * between visible and hidden calls adView once, not on every scroll event.
     */
    private boolean visibleReported = false;
    private boolean hiddenReported = false;
    /**
     * Set to -1 before any check, 0 when a listed view lies outside the native ad view, and 1 when
     * every listed view was found inside it.
     */
    private int clickViewState = -1;
    private FrameLayout adChoiceLayout = null;
    RelativeLayout mediaLayout = null;
    /**
     * Makes onViewable fire at most once per instance. Both trackImpression and
     * manageUnityNativeAdRefresh check it first.
     */
    private boolean viewableFired = false;
    /**
     * Lets performClick retry with linkFallback only once. handleAdInteraction resets it for each
     * new click.
     */
    private boolean fallbackUsed = false;
    /**
     * Set when an OK key press is handled and cleared 1000 ms later by a posted runnable. Presses
     * inside that window are consumed and do nothing.
     */
    private boolean clickDebounce = false;
    /**
     * Assigned in registerViewForInteraction when adData has a mediaView entry. While it is
     * non-null, visibility drives video playback instead of refresh reporting.
     */
    private VmaxNativeMediaView mediaView;
    private UnifiedNativeAd unifiedNativeAd;
    /**
     * Set by a runtime class lookup in showNativeCustomAd, so the partner media and icon objects
     * are only read when that class exists.
     */
    boolean facebookMediaAvailable = false;
    HashMap<String, Boolean> renderedAssets = null;

    /**
     * Returns the same JSONObject this instance uses, so changes made by the caller are seen here
     * too.
     */
    JSONObject getAdData() {
        return adData;
    }
    
    void setAdView(VmaxAdView adView) {
		this.adView = adView;
	}
    
  /**
   * Looks up the media slot by tag. A view carrying that tag that is not a RelativeLayout makes
   * the cast throw ClassCastException.
   */
  boolean hasNativeMediaLayout(RelativeLayout nativeRL){
	RelativeLayout mediaLayout=(RelativeLayout) nativeRL.findViewWithTag("NativeMediaLayout");
	return (mediaLayout!=null);
}

    /**
     * Both tracker maps start empty. adView, the listeners and mediation stay unset until their
     * setters or registerViewForInteraction run.
     */
    public NativeAd(JSONObject adData, Context context) {
        this.context = context;
        impressionTrackers = new HashMap<>();
        clickTrackers = new HashMap<>();
        this.adData = adData;
    }


    /**
     * Writes each text value into the view whose tag equals its key. HashMap order is arbitrary,
     * so views are filled in no fixed order. A failure on one key is reported and the loop moves
     * on, and onAttachSuccess is still called afterwards. A partner-specific step then may place a
     * primary view from the partner into the media or ad-choice container.
     */
    private void fillTextElements(RelativeLayout nativeRL, FrameLayout adChoiceFrame, RelativeLayout mediaRL, HashMap<String, String> textMap) {
        try {
            String keys[] = textMap.keySet().toArray(new String[]{});
            for (int i = 0; i < keys.length; i++) {
                try {
                    // The CTA key is cast to Button and the Rating key to RatingBar. Every other
                    // key is treated as a TextView.
                    if (keys[i].equals("NativeCTA")) {
                        Button ctaBtn = (Button) nativeRL.findViewWithTag(keys[i]);
                        if (ctaBtn != null) {
                            ctaBtn.setText(textMap.get(keys[i]));
                        }
                    } else if (keys[i].equals("Rating")) {
                        RatingBar ratingBar = (RatingBar) nativeRL.findViewWithTag(keys[i]);
                        if (ratingBar != null) {
                            try {
                                // The rating text is parsed as a float, so "4.5" shows four and a
                                // half stars. Text such as "n/a" throws NumberFormatException, and
                                // the bar is hidden instead.
                                float rating = Float.parseFloat(textMap.get(keys[i]));
                                ratingBar.setRating(rating);
                            } catch (Exception e) {
                                if (ratingBar != null) {
                                    ratingBar.setVisibility(View.GONE);
                                }
                            }
                        }
                    } else {
                        TextView txtElement = (TextView) nativeRL.findViewWithTag(keys[i]);
                        if (txtElement != null) {
                            txtElement.setText(textMap.get(keys[i]));
                        }
                    }
                } catch (Exception e) {
                    reportError(context, "ERROR_RENDITION_ERROR", "1010", e.toString(), "showNativeCustomAd");
                }
            }
            // onAttachSuccess is passed null, and it runs before the partner primary-view step
            // below. A failure in that step therefore does not undo the success callback.
            if (nativeViewListener != null) {
                nativeViewListener.onAttachSuccess(null);
            }
        } catch (Exception e) {
            if (nativeViewListener != null) {
                nativeViewListener.onAttachFailed("Unable to render Native Ad");
            }
        }

        // Runs only when adData holds a primary view object and setMediation chose the partner
        // value tested here.
        if (getImobiPrimaryView() != null && getNativeAdPartner() != null && getNativeAdPartner().equals("inmobi")) {
            boolean isInmobiPresent = false;
            Class<?> inmobiClass = null;

            try {
                // Checks at runtime whether the partner SDK class is on the classpath. If the
                // lookup fails, inmobiClass stays null, the reflective call below throws, and the
                // outer catch only prints the trace.
                inmobiClass = Class.forName("com.inmobi.ads.InMobiNative");
                isInmobiPresent = true;
            } catch (Exception e) {
                isInmobiPresent = false;
            }

            Object primaryView = null;
            if (isInmobiPresent) {
                try {
                    primaryView = getImobiPrimaryView();
                } catch (Exception e) {
                    primaryView = null;
                }
            }
            try {
                Class<?>[] paramListImpression = new Class[]{Context.class, View.class, ViewGroup.class, int.class};
                int deviceWidth = 0;
                ViewGroup mediaContainer = null;
                // With neither a media layout nor an ad-choice frame there is no place for the
                // partner view. The code logs error code 1013, including ad ids when adView is
                // set, and calls adListener.onAdError, so adListener must be set on this path.
                if (mediaRL == null && adChoiceFrame == null) {
                    Utility.showErrorLog("vmax", "Insufficient elements to render Inmobi Native Ad.");
                    VmaxAdError error = new VmaxAdError();
                    error.setErrorTitle("Insufficient XML elements to render");
                    error.setErrorCode("1013");
                    try {
                        AdErrorLog errorLog = new AdErrorLog();
                        errorLog.setError(error);
                        if (adView != null) {
                            errorLog.setAdSpotId(adView.getAdSpotId());
                            errorLog.setCampaignId(adView.getCampaignId());
                            errorLog.setAdId(adView.getAdId());
                        }
                        errorLog.setClassName("NativeAd");
                        errorLog.setMethodName("fillTextElements");
                        errorLog.setTimestamp(Utility.getCurrentDateTime());
                        ErrorReporter.getInstance().logError(context, errorLog);
                    } catch (Exception ex) {
                    }
                    adListener.onAdError(error, adView);
                    return;
                } else {
                    // The media layout wins and passes its current measured width, which is 0 if
                    // it has not been laid out yet. Without it, the ad-choice frame is used with a
                    // fixed width of 25.
                    if (mediaRL != null) {
                        deviceWidth = mediaRL.getWidth();
                        mediaContainer = mediaRL;
                    } else if (adChoiceFrame != null) {
                        deviceWidth = 25;
                        mediaContainer = adChoiceFrame;
                    }

                }

                if (mediaContainer != null) {
                    // Calls getPrimaryViewOfWidth(Context, View, ViewGroup, int) on the stored
                    // partner object through reflection. The returned object is then cast to View.
                    Object impressionTrackingView = inmobiClass.getDeclaredMethod("getPrimaryViewOfWidth", paramListImpression).invoke(primaryView, context, nativeRL, mediaContainer, deviceWidth);
                    Utility.showInfoLog("vmax", "Inmobi media view to layout");
                    View inmobiPrimaryView = (View) impressionTrackingView;
                    // A View can have only one parent, and addView throws IllegalStateException
                    // for a view that already has one. The view is therefore detached from its old
                    // parent before it is moved into mediaContainer.
                    if (inmobiPrimaryView.getParent() != null) {
                        ((ViewGroup) inmobiPrimaryView.getParent()).removeView(inmobiPrimaryView);
                    }

                    mediaContainer.removeAllViews();
                    mediaContainer.addView(inmobiPrimaryView);
                    mediaContainer.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Picks one of three click modes. On a television UI, an OK-key listener goes on the first
     * listed view. With a list, click listeners go on every listed view. Without a list, the
     * listener goes on the view itself or on each direct child of a ViewGroup. Nothing is wired if
     * clickUrl ends up null or empty.
     */
    private void registerClickListeners(final View nativeAdView, List<View> listOfViews) {
        try {
            Utility.showDebugLog(TAG, "processClick: " + nativeAdView);
            Utility.showDebugLog(TAG, "processClick listOfView: " + listOfViews);
            if (nativeAdView == null) {
                Utility.showErrorLog(TAG, "Must provide a View");
                return;
            }
            // linkUrl is preferred. A null or empty value switches to linkFallback and marks
            // fallbackUsed, so performClick will not retry with the fallback again.
            clickUrl = (String) getJsonValue("linkUrl");

            Utility.showInfoLog(TAG, "Native click url: " + clickUrl);
            if (clickUrl == null || TextUtils.isEmpty(clickUrl)) {
                clickUrl = (String) getJsonValue("linkFallback");
                fallbackUsed = true;
                Utility.showInfoLog(TAG, "fallback click url: " + clickUrl);
            }
            // The TV check relies on Utility.getCurrentModeType returning
            // Configuration.UI_MODE_TYPE_TELEVISION. Only listOfViews.get(0) receives the key
            // listener, and other listed views get none.
            if (clickUrl != null && !clickUrl.equals("") && Utility.getCurrentModeType(context) == Configuration.UI_MODE_TYPE_TELEVISION) {

                if (listOfViews != null && listOfViews.size() > 0) {
                    listOfViews.get(0).setOnKeyListener(new View.OnKeyListener() {

                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            Utility.showDebugLog(TAG, "Native Ads Key code: " + keyCode);
                            // KEYCODE_DPAD_CENTER is the OK key on remote-driven
                            // devices. Other keys return false so normal focus navigation still
                            // works.
                            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                                // new Handler() binds to the looper of the thread handling the key
                                // event, which is the UI thread for key callbacks. The 1000 ms
                                // reset runs there.
                                if (clickDebounce) {
                                    return true;
                                }
                                clickDebounce = true;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        clickDebounce = false;
                                    }
                                }, 1000);

                                // 51 is at least MIN_VISIBLE_PERCENT, so a click also fires the
                                // one-time viewable callback if it has not fired yet. It also
                                // starts the mediation impression when mediated and not yet sent.
                                trackImpression(51);
                                if (mediaView != null) {
                                    mediaView.performImpressionTask();
                                }
                                Utility.showDebugLog(TAG, "onClick list of view: " + v);
                                performClick();
                                return true;
                            } else {
                                Utility.showDebugLog(TAG, "Key code other than OK");
                                return false;
                            }
                        }

                    });
                }

            } else {
                // List mode requires every listed view to sit inside nativeAdView. One view
                // outside the tree leaves the whole list without listeners.
                if (listOfViews != null) {
                    if (clickUrl != null && !clickUrl.equals("")) {
                        // every view in the list must belong to the native ad view
                        for (int i = 0; i < listOfViews.size(); i++) {
                            // Searches nativeAdView's tree by the listed view's id.
                            // View.findViewById returns null for View.NO_ID, so a listed view
                            // without an id makes clickViewState 0. For example, three views where
                            // the second has no id give state 0, and no listener is set on any of
                            // them.
                            if (nativeAdView.findViewById(listOfViews.get(i).getId()) == null) {
                                clickViewState = 0;
                                break;
                            }
                            clickViewState = 1;
                        }
                        // clickViewState stays -1 for an empty list, so an empty list takes the
                        // error-log branch.
                        if (clickViewState == 1) {
                            for (int i = 0; i < listOfViews.size(); i++) {
                                listOfViews.get(i).setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {

                                        trackImpression(51);
                                        if (mediaView != null) {
                                            mediaView.performImpressionTask();
                                        }
                                        performClick();
                                    }
                                });
                            }
                        } else {
                            Utility.showErrorLog(TAG, "Invalid view provided for registering click");
                        }
                    }

                } else {
                    // Without a list, only clicks are wired. A plain View gets the listener
                    // itself, while a ViewGroup's direct children get it, not the group or deeper
                    // descendants.
                    if (clickUrl != null && !clickUrl.equals("")) {
                        if (!(nativeAdView instanceof ViewGroup)) {
                            Utility.showDebugLog(TAG, "Handling View for vmax Native aD");
                            nativeAdView.setOnClickListener(new View.OnClickListener() {

                                public void onClick(final View v) {

                                    trackImpression(51);
                                    if (mediaView != null) {
                                        mediaView.performImpressionTask();
                                    }
                                    performClick();

                                }
                            });
                        } else {
                            // Only getChildCount() direct children are covered. A tap on a nested
                            // grandchild that handles clicks itself does not reach these
                            // listeners.
                            ViewGroup group = (ViewGroup) nativeAdView;
                            for (int i = 0; i < group.getChildCount(); i++) {
                                View child = group.getChildAt(i);
                                child.setOnClickListener(new View.OnClickListener() {

                                    public void onClick(View v) {

                                        trackImpression(51);
                                        if (mediaView != null) {
                                            mediaView.performImpressionTask();
                                        }
                                        Utility.showDebugLog(TAG, "onClick list of view: " + v);
                                        performClick();

                                    }
                                });
                            }
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while wiring clicks is logged with code 4006 under the method name
            // handleNativeAdClick.
            reportError(context, "EXCEPTION_TRACKING_FAILED", "4006", e.toString(), "handleNativeAdClick");
        }
    }

    /**
     * Sends every impTrackers URL that has not been sent before, one request each. For example
     * ["a","b","a"] sends a and b once. impressionSent becomes true only if at least one new URL
     * went out.
     */
    void sendImpressionTrackers() {
        Utility.showInfoLog(TAG, "processImpressionNotification");
        JSONArray impressionTrackersArray;
        if (adData != null && adData.has("impTrackers")) {
            try {
                impressionTrackersArray = adData.getJSONArray("impTrackers");
                if (impressionTrackersArray != null && impressionTrackersArray.length() > 0) {
                    int size = impressionTrackersArray.length();
                    for (int i = 0; i < size; i++) {
                        final String impressionUrl = impressionTrackersArray.getString(i);
                        if (!impressionTrackers.containsKey(impressionUrl)) {
                            impressionTrackers.put(impressionUrl, true);
                            sendImpressionRequest(impressionUrl);
                            impressionSent = true;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Re-checks visibility once, for a resume after the lock screen. At 50 percent or more it
     * reports the visible state and resumes refresh. Unlike onScrollChanged it does not update
     * visibleReported or hiddenReported.
     */
    public void handleResumeForLockCase() {
        int visiblePercent = getVisiblePercent(adHolderView);
        if (visiblePercent >= 50) {
            if (adView != null) {
                Utility.showDebugLog(TAG, "Native Ad: Non video: VISIBLE ");
                adView.onAdView(2);
                adView.resumeRefreshForNative();
            }
        }
    }

    /**
     * A video ad is paused directly. A non-video ad gets a visibility re-check after 1000 ms,
     * which pauses or resumes refresh through onScrollChanged.
     */
    public void handlePauseAdEvent() {
        if (mediaView != null) {
            mediaView.sdkPauseAd();
        } else {
            scheduleScrollCheck();
        }

    }

    /**
     * A fullscreen video resumes at once along with refresh. An inline video is re-measured
     * immediately, and a non-video ad is re-measured after 1000 ms.
     */
    public void handleResumeAdEvent() {
        Utility.showErrorLog(TAG, "handleResumeAdEvent()");
        if (mediaView != null && mediaView.isNativeFullscreen()) {
            if (adView != null) {
                adView.resumeRefreshForNative();
            }
            mediaView.sdkResumeAd();
        } else {
            if (mediaView != null) {
                onScrollChanged();
            } else {
                scheduleScrollCheck();
            }
        }
    }

    /**
     * Resolves clickUrl again from linkUrl, using linkFallback if it is empty. It also resets
     * fallbackUsed first, so this click may still retry once with the fallback.
     */
    public void handleAdInteraction() {
        fallbackUsed = false;
        clickUrl = (String) getJsonValue("linkUrl");
        Utility.showInfoLog(TAG, "Native click url: " + clickUrl);
        if (clickUrl == null || TextUtils.isEmpty(clickUrl)) {
            clickUrl = (String) getJsonValue("linkFallback");
            fallbackUsed = true;
            Utility.showInfoLog(TAG, "fallback click url: " + clickUrl);
        }
        performClick();
    }

    /**
     * Tries to open clickUrl in order: the vmax scheme through adView, the in-app web view when
     * the header's click-control is 1, the host app's own handler, a specific installed browser
     * package, intent-scheme deep links with their browser fallback, and finally Custom Tabs or an
     * external intent. Each route that opens something reports the interaction and sends click
     * trackers on a new thread. If nothing opens, it retries once with linkFallback and otherwise
     * logs error 4007.
     */
    private void performClick() {
        try {
            if (clickUrl == null || TextUtils.isEmpty(clickUrl)) {
                return;
            }
            Uri uri = null;
            // Only a scheme equal to vmax is handed to adView. Click notification waits for the
            // onClickThrough callback, and adView must be non-null here.
            String scheme = Uri.parse(clickUrl).getScheme();
            if (scheme != null && !TextUtils.isEmpty(scheme) && "vmax".equals(scheme)) {
                adView.handleVmaxSchemeClick(clickUrl, false, new ClickThroughCallback() {

                            @Override
                            public void onClickThrough() {

                                if (adView != null) {
                                    adView.didInteractWithAd();
                                }
                                // processClickNotification makes network requests and is
                                // synchronized, so it runs on a new thread and not on the UI
                                // thread that handled the click.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        processClickNotification();
                                    }
                                }.start();

                            }
                        }
                );
                return;
            }
            uri = Uri.parse(clickUrl);
            boolean isChrometab = false;
            // click-control is read from the header body JSON. Its toString value goes through
            // Integer.parseInt, so 1 or "1" both select the in-app web view. A non-numeric value
            // throws, goes to the catch below, and opens nothing.
            int clickControl = 0;
            if (adView != null && adView.getHeaderWrapper() != null) {
                String headerData = adView.getHeaderWrapper().getBody();
                if (headerData != null && !TextUtils.isEmpty(headerData)) {
                    JSONObject headerDataObj = new JSONObject(headerData);
                    if (headerDataObj != null && headerDataObj.has("click-control")) {
                        clickControl = Integer.parseInt(headerDataObj.get("click-control").toString());
                    }
                }
            }
            // Only http and https URLs may use WebViewFullscreenActivity. If no activity resolves
            // the intent, the code falls through to the next route.
            if (clickControl == 1 && (URLUtil.isHttpsUrl(clickUrl) || URLUtil.isHttpUrl(clickUrl))) {
                Bundle params = new Bundle();
                params.putString("url", clickUrl);
                // -1 is sent when there is no header wrapper to resolve an orientation from.
                int orientation = -1;
                if (adView != null && adView.getHeaderWrapper() != null) {
                    orientation = adView.getHeaderWrapper().resolveOrientation(adView.getRequestedOrientation());
                }
                params.putInt("screen_orientation", orientation);

                Intent intent = new Intent(context, WebViewFullscreenActivity.class);
                intent.putExtras(params);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (IntentUtils.deviceCanHandleIntent(context, intent)) {
                    if (adView != null) {
                        adView.didInteractWithAd();
                    }
                    new Thread() {
                        @Override
                        public void run() {
                            processClickNotification();
                        }
                    }.start();
                    context.startActivity(intent);
                    return;
                }
            }

            // ACTION_VIEW limited to the host app's own package, so an http or https link the app
            // can handle itself stays inside the app. If no activity in the package matches, the
            // code moves on to the next route.
            if (URLUtil.isHttpsUrl(clickUrl) || URLUtil.isHttpUrl(clickUrl)) {
                // The package name is read through PackageManager, which returns the same name as
                // getPackageName.
                String myAppPackage = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setPackage(myAppPackage);
                intent.setData(Uri.parse(clickUrl));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (IntentUtils.deviceCanHandleIntent(context, intent)) {
                    Utility.showDebugLog("vmax", "App itself can handle this intent");
                    if (adView != null) {
                        adView.didInteractWithAd();
                    }
                    new Thread() {
                        @Override
                        public void run() {
                            processClickNotification();
                        }
                    }.start();
                    context.startActivity(intent);
                    return;
                }
            }
            // Runs only when the browser package named in the condition is installed and the URL
            // is http or https. The intent is pinned to that package.
            if (Utility.isPackageInstalled("com.jio.web", context) && (URLUtil.isHttpsUrl(clickUrl) || URLUtil.isHttpUrl(clickUrl))) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                String packageName = "com.jio.web";
                intent.setPackage(packageName);
                intent.setData(Uri.parse(clickUrl));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (IntentUtils.deviceCanHandleIntent(context, intent)) {
                    if (adView != null) {
                        adView.didInteractWithAd();
                    }
                    new Thread() {
                        @Override
                        public void run() {
                            processClickNotification();
                        }
                    }.start();
                    Utility.showDebugLog(TAG, "Opening Intent in JIO browser: " + clickUrl);
                    context.startActivity(intent);
                    return;
                }
            }

            // For intent: URIs, the code parses the intent and adds CATEGORY_BROWSABLE. It clears
            // the explicit component and selector, so only implicit resolution to browsable
            // activities can happen.
            if ("intent".equals(uri.getScheme())) {
                Intent deeplinkIntent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                deeplinkIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                deeplinkIntent.setComponent(null);
                deeplinkIntent.setSelector(null);
                deeplinkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                boolean deviceCanHandleIntent = IntentUtils.deviceCanHandleIntent(context, deeplinkIntent);
                Utility.showDebugLog(TAG, "DeepLink deviceCanHandleIntent=" + deviceCanHandleIntent);
                if (deviceCanHandleIntent) {
                    if (adView != null) {
                        adView.didInteractWithAd();
                    }
                    new Thread() {
                        @Override
                        public void run() {
                            processClickNotification();
                        }
                    }.start();
                    context.startActivity(deeplinkIntent);
                    return;
                } else {
                    //perform browser_fallback_url
                    String fallbackUrl = deeplinkIntent.getStringExtra("browser_fallback_url");
                    Utility.showDebugLog(TAG, "Deeplink fallbackUrl for nativeAd=" + fallbackUrl);
                    // If no app handles the deep link, the browser_fallback_url extra is tried.
                    // When that extra is missing, fallbackUrl is null and the check is made with
                    // null.
                    if (IntentUtils.isIntentActivityAvailable(context, fallbackUrl)) {
                        if (adView != null) {
                            adView.didInteractWithAd();
                        }
                        new Thread() {
                            @Override
                            public void run() {
                                processClickNotification();
                            }
                        }.start();
                        Intent browerIntent = new Intent(Intent.ACTION_VIEW);
                        browerIntent.setData(Uri.parse(fallbackUrl));
                        browerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(browerIntent);
                        return;
                    }
                }
            } else {
                // Availability is checked before building the intent. The code treats any result
                // of handleChromeandExternalClick that is not an Intent as a CustomTabsIntent and
                // takes its intent.
                boolean isPackageBrowserAvailable = IntentUtils.isIntentActivityAvailable(context, uri.toString());
                Intent intent = null;
                Object val = Utility.handleChromeandExternalClick(context, uri.toString());
                if (val != null && val instanceof Intent) {
                    intent = (Intent) val;
                } else {
                    intent = ((CustomTabsIntent) val).intent;
                    isChrometab = true;
                }
                // Nothing is launched and no click is reported unless isIntentActivityAvailable
                // reports a handler for the URL.
                if (isPackageBrowserAvailable) {
                    if (adView != null) {
                        adView.didInteractWithAd();
                    }
                    new Thread() {
                        @Override
                        public void run() {
                            processClickNotification();
                        }
                    }.start();
                    intent.setData(Uri.parse(clickUrl));
                    Utility.showDebugLog("vmax", "isChrometab : " + isChrometab);
                    // Custom Tabs launch only with an Activity context. With any other context the
                    // tab's plain intent is started as a new task.
                    if (isChrometab && context instanceof Activity) {
                        Utility.showDebugLog("vmax", "Opening on chrometab");
                        ((CustomTabsIntent) val).launchUrl(context, Uri.parse(uri.toString()));
                    } else {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                    return;
                }
            }
            // Reached when no route opened anything. The first such pass swaps in linkFallback and
            // recurses once. For example, a linkUrl that nothing handles is retried with
            // linkFallback, and if that also fails, fallbackUsed is already true and the code
            // falls through to the 4007 log. A null linkFallback makes the recursive call return
            // at the empty check without logging.
            if (!fallbackUsed) {
                clickUrl = (String) getJsonValue("linkFallback");
                fallbackUsed = true;
                performClick();
                return;
            }
        } catch (Exception e) {
            // An exception ends the click after logging code 4006, and the 4007 block below does
            // not run.
            e.printStackTrace();
            reportError(context, "EXCEPTION_TRACKING_FAILED", "4006", e.toString(), "handleNativeAdClick");
            return;
        }
        // Reached only after every route failed and the fallback was already tried. It logs error
        // 4007 with ad ids when adView is set.
        try {
            VmaxAdError error = new VmaxAdError();
            error.setErrorCode("4007");
            error.setErrorDescription("Click intent not found ");
            AdErrorLog errorLog = new AdErrorLog();
            errorLog.setError(error);
            if (adView != null) {
                errorLog.setAdSpotId(adView.getAdSpotId());
                errorLog.setCampaignId(adView.getCampaignId());
                errorLog.setAdId(adView.getAdId());
            }
            errorLog.setClassName("NativeAd");
            errorLog.setMethodName("handleNativeAdClick");
            errorLog.setTimestamp(Utility.getCurrentDateTime());
            ErrorReporter.getInstance().logError(context, errorLog);
        } catch (Exception e) {
        }
        return;
    }

    /**
     * The viewable callback runs on a new thread. viewableFired is set on the calling thread right
     * after the thread starts, which is before that thread may have run.
     */
    private void onViewable(int visiblePercent) {
        new Thread() {
            @Override
            public void run() {
                if (adView != null) {
                    adView.onNativeAdViewable();
                }
            }
        }.start();
        viewableFired = true;
    }

    /**
     * Forwards an expand event to adView and does nothing when adView is unset.
     */
    public void onAdExpandVmax() {
        if (adView != null) {
            adView.onNativeAdExpand();
        }
    }

    /**
     * Runs on every scroll of the registered view tree and from the delayed re-checks. Right after
     * a configuration change, marked by onConfigChangeHappened being true, one measurement is
     * skipped and the marker is removed 1000 ms later. The next event then measures normally.
     */
    @Override
    public void onScrollChanged() {
        try {
            boolean configBindActive = true;
            // onConfigChangeHappened must be a Boolean. Any other type throws ClassCastException,
            // which the outer catch only prints.
            if (adData.has("onConfigChangeHappened")) {
                configBindActive = !((Boolean)getJsonValue("onConfigChangeHappened"));
            }
            if (configBindActive) {
                // A fullscreen video is not judged by the inline holder's visibility, so scrolling
                // behind it does not pause it.
                if (mediaView != null && mediaView.isNativeFullscreen()) {
                    return;
                }
                // A holder that is not shown yields -1, which is below the threshold, so it counts
                // as hidden.
                int visiblePercent = getVisiblePercent(adHolderView);
                trackImpression(visiblePercent);
                if (mediaView != null) {
                    updateVideoPlayback(visiblePercent, mediaView);
                } else {
                    // Reporting happens only on crossings. For example, 30 then 70 then 80 then 40
                    // calls onAdView(2) and resumes refresh at 70, does nothing at 80, and calls
                    // onAdView(1) and pauses refresh at 40.
                    if (visiblePercent >= MIN_VISIBLE_PERCENT) {
                        if (!visibleReported && adView != null) {
                            visibleReported = true;
                            hiddenReported = false;
                            adView.onAdView(2);
                            adView.resumeRefreshForNative();
                        }
                    } else {
                        if (!hiddenReported && adView != null) {
                            visibleReported = false;
                            hiddenReported = true;
                            adView.onAdView(1);
                            adView.pauseRefreshForNative();
                        }
                    }
                }

            } else {
                // The marker is removed after a delay and not at once, so scroll events that
                // arrive inside the next 1000 ms are skipped too.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            adData.remove("onConfigChangeHappened");
                        } catch (Exception e) {

                        }
                    }
                }, 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void trackImpression(int visiblePercent) {
        // For mediated ads the mediation impression is sent once. impressionSent is set before
        // the worker thread starts, so a second quick call does not start another request.
        if (mediationEnabled && !impressionSent) {
            impressionSent = true;
            new Thread() {
                @Override
                public void run() {
                    try {
                        adView.hitMediationImpression();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }

        // Viewability fires once, the first time a measurement or a synthetic 51 reaches
        // MIN_VISIBLE_PERCENT.
        if (visiblePercent >= MIN_VISIBLE_PERCENT && !viewableFired) {
            onViewable(visiblePercent);
        }
    }

    /**
     * Visible at or above the threshold: the video reports in-view status, then either starts or
     * resumes if it has not already resumed, resuming refresh with it. Below the threshold, a
     * started video that is not yet paused is paused along with refresh. adView must be set here.
     */
    private synchronized void updateVideoPlayback(int visiblePercent, VmaxNativeMediaView mediaView) {
        if (visiblePercent >= MIN_VISIBLE_PERCENT) {
            mediaView.sendStatusForAdInView();
            if (mediaView.isStartVideoFired()) {
                if (!mediaView.isVideoAlreadyResumed()) {
                    mediaView.sdkResumeAd();
                    adView.resumeRefreshForNative();
                }
            } else {
                mediaView.startVideo();
            }
        } else {
            if (mediaView.isStartVideoFired() && !mediaView.isVideoAlreadyPaused()) {
                mediaView.sdkPauseAd();
                adView.pauseRefreshForNative();
            }
        }
    }

    /**
     * Returns the share of the view's area that is visible on screen, as a whole percent, or -1
     * when the view is null, not shown, or has no visible rectangle. For example, a 200x100 view
     * with a 200x60 visible rectangle gives 12000/20000, which is 60. The int cast truncates, so
     * 59.9 becomes 59.
     */
    public static int getVisiblePercent(View v) {
        if (v == null || !v.isShown()) {
            return -1;
        }

        Rect r = new Rect();
        if (v.getGlobalVisibleRect(r)) {
            double visibleArea = (r.width() * r.height());
            double totalViewArea = v.getWidth() * v.getHeight();
            return (int) (100 * visibleArea / totalViewArea);
        }
        return -1;
    }

    /**
     * Re-registers the scroll listener each time the holder is attached to a window. It was added
     * as the holder's attach listener in startTracking.
     */
    @Override
    public void onViewAttachedToWindow(View v) {
        registerScrollObserver(adHolderView);
    }

    /**
     * Removes the scroll listener when the holder leaves the window, so scrolling elsewhere no
     * longer re-measures it.
     */
    @Override
    public void onViewDetachedFromWindow(View v) {
        unregisterScrollObserver(adHolderView);
    }


    /**
     * Registers for scroll events on the view's tree and schedules one check 1000 ms later. The
     * check covers a view that becomes visible without any scroll.
     */
    private void registerScrollObserver(ViewGroup viewGroup) {
        try {
            // Removed first, so a second registration does not add the listener twice.
            viewGroup.getViewTreeObserver().removeOnScrollChangedListener(this);
            viewGroup.getViewTreeObserver().addOnScrollChangedListener(this);
            scheduleScrollCheck();
        } catch (IllegalStateException e) {
            // getViewTreeObserver can return an observer that is no longer alive. Calls on it
            // throw IllegalStateException, which is only logged here.
            e.printStackTrace();
            Utility.showDebugLog("vmax", " At registerObserver() of NativeAd " + e.getMessage());
        }
    }

    private void unregisterScrollObserver(ViewGroup viewGroup) {
        try {
            viewGroup.getViewTreeObserver().removeOnScrollChangedListener(this);
        } catch (Exception e) {
            e.printStackTrace();
            Utility.showDebugLog("vmax", " At unregisterObserver() of NativeAd " + e.getMessage());
        }
    }

    /**
     * Calls onScrollChanged once after 1000 ms. new Handler() uses the calling thread's Looper, so
     * this must be called from a thread that has one, such as the UI thread.
     */
    private void scheduleScrollCheck() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    onScrollChanged();
                } catch (Exception e) {
                }
            }
        }, 1000);
    }

    /**
     * Uses the layout's own ad-choice image if it has one, found by resource name, and hides the
     * accompanying layout. Otherwise it adds an ImageButton at the top right of nativeRL. Either
     * way a click opens adChoiceActionUrl.
     */
    private void setupAdChoice(RelativeLayout nativeRL) {
        // getIdentifier looks up the id by name at runtime in the host app's package, so the
        // layout does not need a compile-time id constant.
        adChoiceImage = (ImageView) nativeRL.findViewById(context.getResources().getIdentifier("vmax_adchoice_action", "id", context.getPackageName()));
        if (adChoiceImage != null) {
            adChoiceImage.setVisibility(View.VISIBLE);

            LinearLayout lin = (LinearLayout) nativeRL.findViewById(context.getResources()
                    .getIdentifier("vmax_adChoiceLayout", "id", context.getPackageName()));
            if (lin != null) lin.setVisibility(View.GONE);
        } else {
            // The created button is added at the top-right corner with 5 px padding and a
            // transparent background.
            adChoiceImage = new ImageButton(context);
            adChoiceImage.setImageResource(R.drawable.vmax_adchoices);
            adChoiceImage.setBackgroundColor(Color.TRANSPARENT);
            adChoiceImage.setPadding(5, 5, 5, 5);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            nativeRL.addView(adChoiceImage, lp);
        }
        if (adChoiceImage != null)
            adChoiceImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isChrometab = false;
                    // adChoiceActionUrl was filled by loadAdChoiceUrl, which
                    // registerViewForInteraction calls before setupAdChoice.
                    Uri uri = Uri.parse(adChoiceActionUrl);
                    Intent intent = null;
                    Object val = Utility.handleChromeandExternalClick(context, uri.toString());
                    if (val != null && val instanceof Intent) {
                        intent = (Intent) val;
                    } else {
                        intent = ((CustomTabsIntent) val).intent;
                        isChrometab = true;
                    }
                    intent.setData(Uri.parse(uri.toString()));
                    // Same launch rule as performClick: a Custom Tab needs an Activity context,
                    // and otherwise the plain intent starts in a new task.
                    if (isChrometab && context instanceof Activity) {
                        Utility.showDebugLog(TAG, "Opening on chrometab");
                        ((CustomTabsIntent) val).launchUrl(context, Uri.parse(uri.toString()));
                    } else {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                }

            });
    }

    /**
     * Builds and sends an error log without ad ids. Any failure while logging is swallowed, so
     * reporting never interrupts rendering.
     */
    private void reportError(Context context, String title, String code, String description, String methodName) {
        try {
            VmaxAdError error = new VmaxAdError();
            error.setErrorTitle(title);
            error.setErrorCode(code);
            error.setErrorDescription(description);
            AdErrorLog errorLog = new AdErrorLog();
            errorLog.setError(error);
            errorLog.setClassName("NativeAd");
            errorLog.setMethodName(methodName);
            errorLog.setTimestamp(Utility.getCurrentDateTime());
            ErrorReporter.getInstance().logError(context, errorLog);
        } catch (Exception e) {
        }

    }

    public String getNativeAdPartner() {
        return nativeAdPartner;
    }

    public void setNativeViewListener(NativeViewListener listener) {
        this.nativeViewListener = listener;
    }


    /**
     * Entry point for rendering into a publisher layout whose slots carry fixed tags. It places
     * images and media, gathers text values and clickable views, and picks the ad-choice handling
     * by partner. It finishes by starting the image downloads. Text filling, click wiring and
     * tracking run only after the downloads succeed. A missing title, description or required CTA
     * text stops it early with onAttachFailed, so nativeViewListener must be set.
     */
    public void showNativeCustomAd(VmaxAdView adView, final RelativeLayout nativeRL) {
        try {
            //store this reference for future usage
            this.adView = adView;
            // A fresh map on each render call.
            renderedAssets = new HashMap<String, Boolean>();
            final HashMap<String, String> nativeAssetsTextMap = new HashMap<>();
            nativeRL.setVisibility(View.VISIBLE);
            boolean clickListnerAttached = false;
            // Downloads are collected in a HashSet, so they run in no fixed order.
            HashSet<NativeImageDownload> imageDownloadTasklist = new HashSet<NativeImageDownload>();
            final List<View> listofViews = new ArrayList<View>();
            // A tagged custom-image slot that is not a ViewGroup is logged and skipped.
            View nativeCustomImageView = nativeRL.findViewWithTag("NativeCustomImageLayout");
            ImageView imageView_ = null;
            ViewGroup layoutRL = null;
            if (nativeCustomImageView != null) {
                if (nativeCustomImageView instanceof ViewGroup) {
                    layoutRL = (ViewGroup) nativeCustomImageView;
                } else {
                    Utility.showErrorLog(TAG, "vmax_native_custom_image_layout must be tagged on a ViewGroup");
                }
            }
            String imageURL = null;
            if (layoutRL != null) {
                if (getCustomImage() != null) {
                    imageURL = getCustomImage().getUrl();
                }

                // Without a custom image URL the slot is hidden with GONE, so it takes no space in
                // the layout.
                if (imageURL != null && !TextUtils.isEmpty(imageURL)) {
                    Utility.showDebugLog(TAG, "custom Image URL=" + imageURL);
                    // The GIF check looks only for ".gif" in the lowercased file name of the URL
                    // path. For example, /img/Banner.GIF counts as a GIF.
                    String fileName = UrlUtils.getFileName((new URL(imageURL)).getPath());
                    Utility.showDebugLog(TAG, "File name = " + fileName);

                    // A GIF downloads into the container itself. Any other image goes into a new
                    // ImageView that fills the container, with a 320x200 download size.
                    if (fileName.toLowerCase().contains(".gif")) {
                        Utility.showDebugLog(TAG, "Custom Image URL is in GIF Format");
                        imageDownloadTasklist.add(new NativeImageDownload(imageURL, layoutRL, true, getAssetByteArray("customImageByteArray")));

                    } else {
                        imageView_ = new ImageView(context);
                        android.view.ViewGroup.LayoutParams lp = new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
                        layoutRL.removeAllViews();
                        layoutRL.addView(imageView_, lp);
                        layoutRL.setVisibility(View.VISIBLE);
                        imageDownloadTasklist.add(new NativeImageDownload(imageURL, imageView_, 320, 200,  getAssetByteArray("customImageByteArray")));
                    }
                    // The slot joins the click list only if the publisher made it clickable.
                    // clickListnerAttached then stops the title from becoming the default click
                    // target.
                    if (layoutRL.isClickable()) {
                        listofViews.add(layoutRL);
                        clickListnerAttached = true;
                    }
                } else {
                    layoutRL.setVisibility(View.GONE);
                }
            }
            //Icon handling
            View nativeIconLayout = nativeRL.findViewWithTag("NativeIconLayout");
            ViewGroup iconLayoutRL = null;
            if (nativeIconLayout != null) {
                if (nativeIconLayout instanceof ViewGroup) {
                    iconLayoutRL = (ViewGroup) nativeIconLayout;
                } else {
                    Utility.showErrorLog(TAG, "vmax_native_icon_layout must be tagged on a ViewGroup");
                }
            }
            String iconURL = null;
            boolean showRandomIcon = false;
            // Icon slot. For UNIFIED_AD with no icon URL, the drawable from the stored Google
            // Mobile Ads UnifiedNativeAd is used directly. isImageRendered becomes false, so no
            // download or random icon follows.
            if (iconLayoutRL != null) {
                iconURL = getIcon().getUrl();
                boolean isImageRendered = true;
                if(getNativeAdType().equals("UNIFIED_AD")) {
                    // getNativeAdType is compared with equals, so it must not return null here. It
                    // returns null only when adData itself is null.
                    if (adData != null && adData.has("unifiedNativeAd") && (iconURL == null || TextUtils.isEmpty(iconURL))) {
                        unifiedNativeAd = (UnifiedNativeAd) adData.get("unifiedNativeAd");
                        if (unifiedNativeAd != null && unifiedNativeAd.getIcon() != null && unifiedNativeAd.getIcon().getDrawable() != null) {
                            imageView_ = new ImageView(context);
                            imageView_.setImageDrawable(unifiedNativeAd.getIcon().getDrawable());
                            android.view.ViewGroup.LayoutParams lp = new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
                            iconLayoutRL.removeAllViews();
                            iconLayoutRL.addView(imageView_, lp);
                            iconLayoutRL.setVisibility(View.VISIBLE);
                            isImageRendered = false;
                        }
                    }
                }
                //adding icon download task
                if (isImageRendered) {
                    if (getIcon() != null && iconURL != null && !TextUtils.isEmpty(iconURL)) {
                        Utility.showDebugLog(TAG, "icon URL=" + iconURL);
                        String fileName = UrlUtils.getFileName((new URL(iconURL)).getPath());
                        Utility.showDebugLog(TAG, "File name = " + fileName);

                        if (fileName.toLowerCase().contains(".gif")) {
                            Utility.showDebugLog(TAG, "Icon URL is in GIF Format");
                            imageDownloadTasklist.add(new NativeImageDownload(iconURL, iconLayoutRL, true, getAssetByteArray("iconByteArray")));

                        } else {
                            imageView_ = new ImageView(context);
                            android.view.ViewGroup.LayoutParams lp = new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
                            iconLayoutRL.removeAllViews();
                            iconLayoutRL.addView(imageView_, lp);
                            iconLayoutRL.setVisibility(View.VISIBLE);
                            // Icons use an 80x80 download size, while the custom and main images
                            // use 320x200.
                            imageDownloadTasklist.add(new NativeImageDownload(iconURL, imageView_, 80, 80, getAssetByteArray("iconByteArray")));
                        }

                        if (iconLayoutRL.isClickable()) {
                            listofViews.add(iconLayoutRL);
                            clickListnerAttached = true;
                        }
                    } else {
                        // An icon slot with no icon URL gets a random bundled icon instead of
                        // staying empty.
                        showRandomIcon = true;
                    }
                }
            }

            //Show random icon
            if (showRandomIcon) {
                try {
                    int[] iconList = new int[]{R.drawable.vmax_icon_01, R.drawable.vmax_icon_02, R.drawable.vmax_icon_03, R.drawable.vmax_icon_04, R.drawable.vmax_icon_05};
                    ImageView iconImage = new ImageView(context);
                    Random rand = new Random();
                    // nextInt(iconList.length) picks uniformly among the five drawables. For
                    // example, 3 selects vmax_icon_04.
                    int n = rand.nextInt(iconList.length);
                    iconImage.setImageResource(iconList[n]);
                    Utility.showDebugLog(TAG, "Showing random icon");
                    iconImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    iconImage.setVisibility(View.VISIBLE);
                    android.view.ViewGroup.LayoutParams lp = new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
                    iconLayoutRL.removeAllViews();
                    iconLayoutRL.addView(iconImage, lp);
                    iconLayoutRL.setVisibility(View.VISIBLE);
                    if (iconImage.isClickable()) {
                        try {
                            listofViews.add(iconImage);
                        } catch (Exception e) {
                        }
                        clickListnerAttached = true;
                    }
                } catch (Exception ex) {
                }
            }

            //handling title separately
            View nativeTitleView = nativeRL.findViewWithTag("NativeTitle");
            TextView titleView = null;
            if (nativeTitleView != null) {
                if (nativeTitleView instanceof TextView) {
                    titleView = (TextView) nativeTitleView;
                } else {
                    Utility.showErrorLog(TAG, "vmax_native_title must be tagged on a TextView");
                }
            }
            // A layout with a title view requires a title. getTitle returns null for an empty
            // string too, so an empty title also ends rendering with onAttachFailed.
            if (titleView != null) {
                if (getTitle() == null) {
                    this.nativeViewListener.onAttachFailed("Title Element is Absent in Ad");
                    return;
                } else {
                    nativeAssetsTextMap.put("NativeTitle", getTitle());
                    if (titleView.isClickable()) {
                        listofViews.add(titleView);
                        clickListnerAttached = true;
                    }
                }
            }

            //Handling description separately
            View nativeDescView = nativeRL.findViewWithTag("NativeDescription");
            TextView descView = null;
            if (nativeDescView != null) {
                if (nativeDescView instanceof TextView) {
                    descView = (TextView) nativeDescView;
                } else {
                    Utility.showErrorLog(TAG, "vmax_native_description must be tagged on a TextView");
                }
            }
            // Same rule as the title: a description view without a non-empty description ends
            // rendering.
            if (descView != null) {
                if (getDesc() == null) {
                    this.nativeViewListener.onAttachFailed("Ad Description is Absent in Ad");
                    return;
                } else {
                    nativeAssetsTextMap.put("NativeDescription", getDesc());
                    if (descView.isClickable()) {
                        listofViews.add(descView);
                        clickListnerAttached = true;
                    }
                }
            }

            //CTA handling
            View CTAView = nativeRL.findViewWithTag("NativeCTA");
            Button ctaBtn = null;
            if (CTAView != null) {
                if (CTAView instanceof Button) {
                    ctaBtn = (Button) CTAView;
                } else {
                    Utility.showErrorLog(TAG, "vmax_native_cta must be tagged on a Button");
                }
            }
            if (ctaBtn != null) {

                // Clears any touch listener from an earlier binding so it cannot consume taps
                // before the click listener set later.
                ctaBtn.setOnTouchListener(null);
                // A missing CTA text fails rendering only when the ad has a CTA URL. Otherwise the
                // button is made INVISIBLE, which keeps its space in the layout.
                if (getCtaText() == null) {
                    String CTAUrl = getCTAUrl();
                    if (CTAUrl != null && !TextUtils.isEmpty(CTAUrl)) {
                        this.nativeViewListener.onAttachFailed("CTA Text is Absent in Ad");
                        return;
                    } else {
                        ctaBtn.setVisibility(View.INVISIBLE);
                    }
                } else {
                    ctaBtn.setVisibility(View.VISIBLE);
                    nativeAssetsTextMap.put("NativeCTA", getCtaText());
                    if (ctaBtn.isClickable()) {
                        listofViews.add(ctaBtn);
                        clickListnerAttached = true;
                    }
                }
            }
            // Optional fields: a missing value hides its view with GONE and rendering goes on. An
            // exception in this block is only logged, so any fields after the failing one keep
            // their previous content.
            try {
                View secondryDescView = nativeRL.findViewWithTag("NativeDescription2");
                TextView secondryDesc = null;
                if (secondryDescView != null) {
                    if (secondryDescView instanceof TextView) {
                        secondryDesc = (TextView) secondryDescView;
                    } else {
                        Utility.showErrorLog(TAG, "vmax_native_tagline must be tagged on a TextView");
                    }
                }
                if (secondryDesc != null) {
                    if (getDesc2() == null) {
                        secondryDesc.setVisibility(View.GONE);
                    } else {
                        nativeAssetsTextMap.put("NativeDescription2", getDesc2());
                        if (secondryDesc.isClickable()) {
                            listofViews.add(secondryDesc);
                            clickListnerAttached = true;
                        }
                    }
                }

                View ratingView = nativeRL.findViewWithTag("Rating");
                RatingBar ratingBar = null;
                if (ratingView != null) {
                    if (ratingView instanceof RatingBar) {
                        ratingBar = (RatingBar) ratingView;
                    } else {
                        Utility.showErrorLog(TAG, "vmax_native_rating must be tagged on a RatingBar");
                    }
                }
                if (ratingBar != null) {
                    if (getRating() == null) {
                        ratingBar.setVisibility(View.GONE);
                    } else {
                        // The rating stays as text here. fillTextElements parses it into the
                        // RatingBar later.
                        nativeAssetsTextMap.put("Rating", getRating());
                        if (ratingBar.isClickable()) {
                            listofViews.add(ratingBar);
                            clickListnerAttached = true;
                        }
                    }
                }

                View downloadsView = nativeRL.findViewWithTag("Downloads");
                TextView downloadsTxtView = null;
                if (downloadsView != null) {
                    if (downloadsView instanceof TextView) {
                        downloadsTxtView = (TextView) downloadsView;
                    } else {
                        Utility.showErrorLog(TAG, "vmax_native_downloads must be tagged on a TextView");
                    }
                }
                if (downloadsTxtView != null) {
                    if (getDownloads() == null) {
                        downloadsTxtView.setVisibility(View.GONE);
                    } else {
                        nativeAssetsTextMap.put("Downloads", getDownloads());
                        if (downloadsTxtView.isClickable()) {
                            listofViews.add(downloadsTxtView);
                            clickListnerAttached = true;
                        }
                    }
                }

                View salePriceView = nativeRL.findViewWithTag("SalePrice");
                TextView salePriceTxtView = null;
                if (salePriceView != null) {
                    if (salePriceView instanceof TextView) {
                        salePriceTxtView = (TextView) salePriceView;
                    } else {
                        Utility.showErrorLog(TAG, "vmax_native_sale_price must be tagged on a TextView");
                    }
                }
                if (salePriceTxtView != null) {
                    if (getSalePrice() == null) {
                        salePriceTxtView.setVisibility(View.GONE);
                    } else {
                        nativeAssetsTextMap.put("SalePrice", getSalePrice());
                        if (salePriceTxtView.isClickable()) {
                            listofViews.add(salePriceTxtView);
                            clickListnerAttached = true;
                        }
                    }
                }

                View likesView = nativeRL.findViewWithTag("Likes");
                TextView likesTxtView = null;
                if (likesView != null) {
                    if (likesView instanceof TextView) {
                        likesTxtView = (TextView) likesView;
                    } else {
                        Utility.showErrorLog(TAG, "vmax_native_likes must be tagged on a TextView");
                    }
                }
                if (likesTxtView != null) {
                    if (getLikes() == null) {
                        likesTxtView.setVisibility(View.GONE);
                    } else {
                        nativeAssetsTextMap.put("Likes", getLikes());
                        if (likesTxtView.isClickable()) {
                            listofViews.add(likesTxtView);
                            clickListnerAttached = true;
                        }
                    }
                }

                View priceView = nativeRL.findViewWithTag("Price");
                TextView priceTxtView = null;
                if (priceView != null) {
                    if (priceView instanceof TextView) {
                        priceTxtView = (TextView) priceView;
                    } else {
                        Utility.showErrorLog(TAG, "vmax_native_price must be tagged on a TextView");
                    }
                }
                if (priceTxtView != null) {
                    if (getPrice() == null) {
                        priceTxtView.setVisibility(View.GONE);
                    } else {
                        nativeAssetsTextMap.put("Price", getPrice());
                        if (priceTxtView.isClickable()) {
                            listofViews.add(priceTxtView);
                            clickListnerAttached = true;
                        }
                    }
                }

                View phoneView = nativeRL.findViewWithTag("Phone");
                TextView phoneTxtView = null;
                if (phoneView != null) {
                    if (phoneView instanceof TextView) {
                        phoneTxtView = (TextView) phoneView;
                    } else {
                        Utility.showErrorLog(TAG, "vmax_native_phone must be tagged on a TextView");
                    }
                }
                if (phoneTxtView != null) {
                    if (getPhone() == null) {
                        phoneTxtView.setVisibility(View.GONE);
                    } else {
                        nativeAssetsTextMap.put("Phone", getPhone());
                        if (phoneTxtView.isClickable()) {
                            listofViews.add(phoneTxtView);
                            clickListnerAttached = true;
                        }
                    }
                }

                View addressView = nativeRL.findViewWithTag("Address");
                TextView addressTxtView = null;
                if (addressView != null) {
                    if (addressView instanceof TextView) {
                        addressTxtView = (TextView) addressView;
                    } else {
                        Utility.showErrorLog(TAG, "vmax_native_address must be tagged on a TextView");
                    }
                }
                if (addressTxtView != null) {
                    if (getAddress() == null) {
                        addressTxtView.setVisibility(View.GONE);
                    } else {
                        nativeAssetsTextMap.put("Address", getAddress());
                        if (addressTxtView.isClickable()) {
                            listofViews.add(addressTxtView);
                            clickListnerAttached = true;
                        }
                    }
                }

                View displayurlView = nativeRL.findViewWithTag("DisplayUrl");
                TextView displayurlTxtView = null;
                if (displayurlView != null) {
                    if (displayurlView instanceof TextView) {
                        displayurlTxtView = (TextView) displayurlView;
                    } else {
                        Utility.showErrorLog(TAG, "vmax_native_display_url must be tagged on a TextView");
                    }
                }
                if (displayurlTxtView != null) {
                    if (getDisplayurl() == null) {
                        displayurlTxtView.setVisibility(View.GONE);
                    } else {
                        nativeAssetsTextMap.put("DisplayUrl", getDisplayurl());
                        if (displayurlTxtView.isClickable()) {
                            listofViews.add(displayurlTxtView);
                            clickListnerAttached = true;
                        }
                    }
                }


            } catch (Exception e) {
                // The exception is not reported through reportError, only written to the error
                // log.
                Utility.showErrorLog(TAG, "Exception in rendering secondry native elements");
            }

            //Basic media handling
            View mediaLayoutView = nativeRL.findViewWithTag("NativeMediaLayout");
            // A media slot that is not a RelativeLayout is logged and left unset. All media
            // branches below need mediaLayout to be non-null.
            if (mediaLayoutView != null) {
                if (mediaLayoutView instanceof RelativeLayout) {
                    mediaLayout = (RelativeLayout) mediaLayoutView;
                } else {
                    Utility.showErrorLog(TAG, "vmax_native_media_layout must be tagged on a RelativeLayout");
                }
            }

            //Basic adChoice handling
            View adChoiceLayoutView = nativeRL.findViewWithTag("NativeAdchoice");
            // The ad-choice slot is kept in a field because fillTextElements later receives it as
            // a fallback container.
            if (adChoiceLayoutView != null) {
                if (adChoiceLayoutView instanceof FrameLayout) {
                    adChoiceLayout = (FrameLayout) adChoiceLayoutView;
                } else {
                    Utility.showErrorLog(TAG, "vmax_native_adchoice_layout must be tagged on a FrameLayout");
                }
            }

            // Detects whether the partner media class is on the classpath. The partner media and
            // icon are read only when it is.
            try {
                Class<?> className = Class.forName("com.facebook.ads.MediaView");
                facebookMediaAvailable = true;
            } catch (Exception e) {
                facebookMediaAvailable = false;
            }


            // Media is chosen by ad type first and then by partner. Only the final default-partner
            // branch adds the media layout to the click list.
            if (getNativeAdType().equals("UNIFIED_AD")) {
                //-----------------------------------
                //MEDIA
                //-----------------------------------
                if (mediaLayout != null) {
                    // A new Google Mobile Ads MediaView fills the media slot and is tagged
                    // AdmobMedia so other code can find it by tag.
                    MediaView ggMediaView = new MediaView(context);
                    ggMediaView.setTag("AdmobMedia");
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    mediaLayout.removeAllViews();
                    mediaLayout.addView(ggMediaView, lp);
                    mediaLayout.setVisibility(View.VISIBLE);
                }
            } else if (getNativeAdPartner() != null && getNativeAdPartner().equals("facebook")) {
                // This partner's media object is cast to RelativeLayout when added.
                if (getMediaView() != null && mediaLayout != null) {
                    Object fbMedia = null;
                    if (facebookMediaAvailable) {
                        try {
                            fbMedia = getMediaView();
                        } catch (Exception e) {

                        }
                    }
                    if (fbMedia != null && mediaLayout != null) {
                        //Facebook media
                        mediaLayout.removeAllViews();
                        mediaLayout.addView((RelativeLayout) fbMedia);
                        mediaLayout.setVisibility(View.VISIBLE);
                    }
                }
                //FB icon
                Object fbIcon = null;
                // The partner icon, when present, replaces whatever the icon step put in the slot,
                // including a random icon.
                if (facebookMediaAvailable) {
                    try {
                        fbIcon = getFBIcon();
                    } catch (Exception e) {

                    }
                }
                if (iconLayoutRL != null && fbIcon != null) {
                    iconLayoutRL.removeAllViews();
                    // The facebook icon, when there is one, takes the icon slot.
                    iconLayoutRL.addView((RelativeLayout) fbIcon);
                }
            } else if (getMediaView() != null && getNativeAdPartner().equals("appnext")) {
                // Requires getMediaView to be non-null and casts it to RelativeLayout. The partner
                // comparison is only safe from null because nativeAdPartner is never set to null
                // in this class.
                if (mediaLayout != null) {
                    Utility.showDebugLog(TAG, "Appnext add MediaView");
                    mediaLayout.removeAllViews();
                    mediaLayout.addView((RelativeLayout) getMediaView());
                    mediaLayout.setVisibility(View.VISIBLE);
                }
            } else if (getMediaView() != null && getNativeAdPartner() != null && getNativeAdPartner().equals("flurry")) {
                if (mediaLayout != null) {
                    View flurryMediaView = (View) getMediaView();
                    if (flurryMediaView != null) {
                        mediaLayout.removeAllViews();
                        mediaLayout.addView(flurryMediaView);
                        mediaLayout.setVisibility(View.VISIBLE);
                    }
                }
            } else if (mediaLayout != null && getNativeAdPartner() != null && getNativeAdPartner().equals("Vmax")) {
                if (getMediaView() != null) {
                    Utility.showDebugLog(TAG, "Attaching video to Media layout");
                    VmaxNativeMediaView videoView = (VmaxNativeMediaView) getMediaView();
                    mediaLayout.removeAllViews();
                    mediaLayout.addView(videoView);
                    mediaLayout.setVisibility(View.VISIBLE);
                    // Click-to-expand is turned off. If the media slot is clickable, the video is
                    // made clickable in collapsed mode instead.
                    videoView.disableClickToExpand(true);
                    if (mediaLayout.isClickable()) {
                        videoView.isClickableInCollapseMode(true);
                    }

                } else {
                    Utility.showDebugLog(TAG, "Attaching Image to Media layout");
                    VmaxImage vmaxImage = getImageMain();
                    imageURL = null;
                    if (vmaxImage != null && vmaxImage.getUrl() != null && !TextUtils.isEmpty(vmaxImage.getUrl())) {
                        imageURL = vmaxImage.getUrl();
                        Utility.showDebugLog(TAG, "Main URL=" + imageURL);
                        String fileName = UrlUtils.getFileName((new URL(imageURL)).getPath());
                        Utility.showDebugLog(TAG, "File name = " + fileName);
                        if (fileName.toLowerCase().contains(".gif")) {
                            Utility.showDebugLog(TAG, "Main Image URL is in GIF Format");
                            imageDownloadTasklist.add(new NativeImageDownload(imageURL, mediaLayout, true, getAssetByteArray("mainImageByteArray")));

                        } else {
                            imageView_ = new ImageView(context);
                            android.widget.RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
                            mediaLayout.removeAllViews();
                            mediaLayout.addView(imageView_, lp);
                            mediaLayout.setVisibility(View.VISIBLE);
                            imageDownloadTasklist.add(new NativeImageDownload(imageURL, imageView_, 320, 200, getAssetByteArray("mainImageByteArray")));
                        }
                    }

                }
                // Runs for both the video and the image case of the default partner.
                if (mediaLayout.isClickable()) {
                    listofViews.add(mediaLayout);
                    clickListnerAttached = true;
                }
            }

            if (!clickListnerAttached) {
                // Makes sure at least one view takes clicks. The title is added even if it is not
                // clickable, because registerClickListeners sets its own listener.
                if (titleView != null) {
                    //no clickable element was found, so the title takes the click
                    Utility.showDebugLog(TAG, "Making TitleView Clickable");
                    listofViews.add(titleView);
                }
            }

            // The ad-source label is shown only for the partner tested here, and only when there
            // is sponsored text. It is hidden in every other case.
            TextView adChoiceTxtView = (TextView) nativeRL.findViewWithTag("AdSource");
            if (getNativeAdPartner() != null && getNativeAdPartner().equals("flurry")) {
                if (adChoiceTxtView != null) {
                    if (getSponsored() != null) {
                        adChoiceTxtView.setVisibility(View.VISIBLE);
                        adChoiceTxtView.setText(getSponsored());
                    } else {
                        adChoiceTxtView.setVisibility(View.GONE);
                    }
                }
            } else {
                if (adChoiceTxtView != null) {
                    adChoiceTxtView.setVisibility(View.GONE);
                }
            }

            //-----------------------------------
            //AdChoice Icon
            //-----------------------------------
            if (getNativeAdPartner() != null && getNativeAdPartner().equals("facebook")) {
                // the ad choice layout is left untouched for facebook
            } else if (getNativeAdPartner() != null && getNativeAdPartner().equals("flurry")) {
                // This partner's ad-choice icon is downloaded at 15x15 into a new ImageView that
                // replaces the frame's contents.
                if (getImageAdChoice() != null && adChoiceLayout != null) {
                    ImageView flurryAdChoice = new ImageView(context);
                    flurryAdChoice.setTag("AdChoiceImage");
                    String icon_URL = null;

                    if (getImageAdChoice().getUrl() != null && !TextUtils.isEmpty(getImageAdChoice().getUrl())) {
                        icon_URL = getImageAdChoice().getUrl();
                        Utility.showDebugLog(TAG, "Flurry adchoice icon=" + icon_URL);
                        imageDownloadTasklist.add(new NativeImageDownload(icon_URL, flurryAdChoice, 15, 15, getAssetByteArray("adchoiceByteArray")));
                    }
                    flurryAdChoice.setVisibility(View.VISIBLE);
                    adChoiceLayout.removeAllViews();
                    adChoiceLayout.addView(flurryAdChoice);
                    adChoiceLayout.setVisibility(View.VISIBLE);
                }
            } else if (getNativeAdPartner() != null && getNativeAdPartner().equals("admob")) {
                if (getAdChoiceView() != null && adChoiceLayout != null) {
                    if (getAdChoiceView() instanceof AdChoicesView) {
                        AdChoicesView admobAdChoiceView = (AdChoicesView) getAdChoiceView();
                        adChoiceLayout.removeAllViews();
                        adChoiceLayout.addView(admobAdChoiceView);
                    }
                    Utility.showInfoLog(TAG, "add admob adchoice  :");
                    adChoiceLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (adChoiceLayout != null) {
                    adChoiceLayout.removeAllViews();
                    adChoiceLayout.setVisibility(View.GONE);
                }
            }

            // Every step that needs the downloaded images waits for onTaskDone. A failed download
            // only calls onAttachFailed, so no clicks, tracking or visibility are set up.
            ImageLoader imageLoader = new ImageLoader(imageDownloadTasklist, context);
            imageLoader.setNativeImageDownloadListener(new NativeImageDownloadListener() {

                @Override
                public void onTaskDone() {

                    Utility.showErrorLog("vmax", "onTaskDone");
                    // Text is filled after the images have loaded, which means the partner primary
                    // view step inside also runs after loading.
                    fillTextElements(nativeRL, adChoiceLayout, mediaLayout, nativeAssetsTextMap);
                    // nativeRL serves as both the holder measured for visibility and the view that
                    // click listeners are checked against.
                    registerViewForInteraction(NativeAd.this.adView, nativeRL, nativeRL, listofViews);
                    // registerViewForInteraction has just set adHolderView, so the delayed check
                    // scheduled here measures the right view.
                    registerScrollObserver(nativeRL);
                    NativeAd.this.adView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onTaskError() {
                    if(nativeViewListener!=null) {
                        nativeViewListener.onAttachFailed("Native Image Assets Download Failed");
                    }
                }
            });
            imageLoader.execute();

        } catch (Exception e) {
            // An exception at any render step logs code 1010 and tells the listener that rendering
            // failed.
            e.printStackTrace();
            reportError(context, "ERROR_RENDITION_ERROR", "1010", e.toString(), "showNativeCustomAd");
            if (nativeViewListener != null) {
                nativeViewListener.onAttachFailed("Unable to render Native Ad");
            }
        }
    }

    /**
     * Leading and trailing spaces are trimmed from the URL before the request. Each URL gets its
     * own RequestTask, which is executed immediately.
     */
    private void sendClickNotificationRequest(String clickUrl) {
        Utility.showDebugLog(TAG, "ClickNotificationRequest = " + clickUrl);
        NetworkRequest networkRequest = new NetworkRequest();
        networkRequest.new RequestTask(0, clickUrl.trim(), null,
                null, UserAgentProvider.getHeaders(context), 0, context).execute(new String[0]);
    }

    /**
     * Same request shape as the click notification, used for third-party impression URLs.
     */
    private void sendImpressionRequest(String thirdPartyUrl) {
        Utility.showDebugLog(TAG, "ImpressionRequest = " + thirdPartyUrl);
        NetworkRequest networkRequest = new NetworkRequest();
        networkRequest.new RequestTask(0, thirdPartyUrl.trim(), null,
                null, UserAgentProvider.getHeaders(context), 0, context).execute(new String[0]);
    }


    /**
     * Synchronized, because each click starts a new thread that calls it. Non-mediated, non-video
     * ads first report the click to adView. Trackers are then sent, with duplicates inside the
     * array sent once. For example ["a","b","a"] sends a and b, and the map is then cleared, so
     * the next click sends both again.
     */
    public synchronized void processClickNotification() {
        if (!mediationEnabled) {
            if (adView != null && mediaView == null) {
                adView.onNativeAdClicked();
            }
        }
        JSONArray clickTrackersArray;
        if (adData != null && adData.has("clickTrackers")) {
            try {
                clickTrackersArray = adData.getJSONArray("clickTrackers");
                if (clickTrackersArray != null && clickTrackersArray.length() > 0) {
                    int size = clickTrackersArray.length();
                    for (int i = 0; i < size; i++) {
                        final String clickUrl = clickTrackersArray.getString(i);
                        if (!clickTrackers.containsKey(clickUrl)) {
                            clickTrackers.put(clickUrl, true);
                            sendClickNotificationRequest(clickUrl);
                        }
                    }
                    clickTrackers.clear();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Public binding step, also called from showNativeCustomAd after the images load. It stores
     * the ad view and holder, clears old listeners, adds the ad-choice icon for non-mediated ads,
     * and sends mediated ads to the selector. Otherwise it starts any video and wires clicks
     * itself, then begins visibility tracking. Nothing happens when vmaxAdView is null.
     */
    public void registerViewForInteraction(VmaxAdView vmaxAdView, RelativeLayout view,
                                           final View nativeView, List<View> listofViews) {
        if (vmaxAdView != null) {
            try {
                this.adView = vmaxAdView;
                this.adHolderView = view;
                // Old click and touch listeners are removed first. A view that the new click mode
                // does not cover then keeps no handler from an earlier binding.
                if (listofViews != null) {
                    for (int i = 0; i < listofViews.size(); i++) {
                        final View currentView = listofViews.get(i);
                        if (currentView != null) {
                            currentView.setOnClickListener(null);
                            currentView.setOnTouchListener(null);
                        }
                    }
                }

                // loadAdChoiceUrl also stores adChoiceActionUrl, which the ad-choice click handler
                // reads.
                if (loadAdChoiceUrl()) {
                    if (!mediationEnabled) {
                        setupAdChoice(view);
                    }
                }

                Utility.showInfoLog(TAG, "registerImpression from NativeAd");
                if (mediationEnabled) {
                    // The mediation selector handles impressions and clicks for mediated ads, so
                    // registerClickListeners is not called on this path.
                    mediationSelector.handleMediationImpression(view, nativeView, listofViews);
                    vmaxAdView.isVMAXNATIVEAD = true;
                    vmaxAdView.showNativeAdView();
                } else {
                    vmaxAdView.isVMAXNATIVEAD = true;
                    vmaxAdView.showNativeAdView();
                    if (adData != null && adData.has("mediaView")) {
                        Utility.showDebugLog("vmax", "Launching Native video ad ");
                        // The stored mediaView must be a VmaxNativeMediaView. setNativeAd lets the
                        // video view call back into this object.
                        mediaView = (VmaxNativeMediaView) getMediaView();
                        mediaView.setLinkURL(getCTAUrl());
                        mediaView.setNativeAd(this);
                        mediaView.startVideo();
                    }
                    registerClickListeners(nativeView, listofViews);
                }
                // Tracking starts on both paths, so the mediation impression and viewability are
                // counted for mediated ads too.
                startTracking();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Measures once right away, and scroll events and attach changes keep measuring after that.
     * The method stops early when there is no holder, or when the impression was already sent and
     * there is no video. A repeated registration of a non-video ad therefore adds no new
     * listeners.
     */
    private void startTracking() {
        if (adHolderView == null) {
            Utility.showDebugLog("vmax", "Oops! requesting view group is null");
            return;
        }

        if (impressionSent && mediaView == null) {
            return;
        }
        trackImpression(getVisiblePercent(adHolderView));
        // The attach listener is what adds and removes the scroll listener across later detach and
        // attach cycles.
        adHolderView.addOnAttachStateChangeListener(this);
        // A holder that is already attached will not get onViewAttachedToWindow until its next
        // attach. It is registered here directly.
        if (adHolderView.getWindowToken() != null) {
            registerScrollObserver(adHolderView);
        }
    }

    /**
     * Called from outside to count an impression: adView is notified first, then the impression
     * tracker URLs are sent.
     */
    public void handleAdImpression() {
        if (adView != null) {
            adView.onNativeAdImpression();
        }
        sendImpressionTrackers();
    }

    public String getAdId() {
        if (adView != null) {
            return adView.getAdId();
        }
        return null;
    }

    /**
     * This method is used to get the media view object of the Vmax Ad
     *
     * @return the media view object, or null if the ad has none.
     */
    public Object getMediaView() {
        // Returns the raw stored object. Callers cast it according to the partner, for example to
        // RelativeLayout, View or VmaxNativeMediaView.
        if (adData != null && adData.has("mediaView")) {
            try {
                return adData.get("mediaView");
            } catch (final JSONException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * This method is used to get the Vmax Ad Choice Icon Image
     *
     * @return ad choice icon image
     */
    public VmaxImage getImageAdChoice() {
        // Builds the image from separate keys. Width and height are stored as strings and parsed,
        // so "15" gives 15. A non-numeric size throws, and the catch returns the image with only
        // the fields set before the failure.
        VmaxImage imageAdChoice = null;
        try {
            imageAdChoice = new VmaxImage();
            if (adData != null) {
                if (adData.has("imageAdChoiceIcon")) {
                    String url = (String) adData.get("imageAdChoiceIcon");
                    if (imageAdChoice != null) imageAdChoice.setUrl(url);
                }
                if (adData.has("imageAdChoiceIcon_width")) {
                    int width = Integer.parseInt((String) adData.get("imageAdChoiceIcon_width"));
                    if (imageAdChoice != null) imageAdChoice.setWidth(width);
                }
                if (adData.has("imageAdChoiceIcon_height")) {
                    int height = Integer.parseInt((String) adData.get("imageAdChoiceIcon_height"));
                    if (imageAdChoice != null) imageAdChoice.setHeight(height);
                }
                if (adData.has("imageAdChoiceIcon_imageView")) {
                    ImageView imgView = (ImageView) adData.get("imageAdChoiceIcon_imageView");
                    if (imageAdChoice != null) imageAdChoice.setImageView(imgView);
                }
            }
        } catch (Exception e) {
        }
        return imageAdChoice;
    }

    /**
     * This method is used to get the Vmax Icon Image
     *
     * @return icon image
     */
    public VmaxImage getIcon() {
        // Same key pattern as getImageAdChoice with the imageIcon prefix. The result is non-null
        // whenever VmaxImage construction succeeds, so callers check the URL and not the object.
        VmaxImage icon = null;
        try {
            icon = new VmaxImage();
            if (adData != null) {
                if (adData.has("imageIcon")) {
                    String url = (String) adData.get("imageIcon");
                    if (icon != null) icon.setUrl(url);
                }
                if (adData.has("imageIcon_width")) {
                    int width = Integer.parseInt((String) adData.get("imageIcon_width"));
                    if (icon != null) icon.setWidth(width);
                }
                if (adData.has("imageIcon_height")) {
                    int height = Integer.parseInt((String) adData.get("imageIcon_height"));
                    if (icon != null) icon.setHeight(height);
                }
                if (adData.has("imageIcon_imageView")) {
                    ImageView imgView = (ImageView) adData.get("imageIcon_imageView");
                    if (icon != null) icon.setImageView(imgView);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return icon;
    }

    /**
     * Only the URL is read for the custom image. It has no size or ImageView keys.
     */
    public VmaxImage getCustomImage() {
        VmaxImage customImage = null;
        try {
            customImage = new VmaxImage();
            if (adData != null) {
                if (adData.has("customImage")) {
                    String url = (String) adData.get("customImage");
                    if (customImage != null) customImage.setUrl(url);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return customImage;
    }

    /**
     * Returns pre-fetched bytes that are passed to NativeImageDownload with the URL. The result is
     * null when the key is missing or the value is not a byte[], because the ClassCastException is
     * caught.
     */
    public byte[] getAssetByteArray(String key) {
        if (adData != null && adData.has(key)) {
            try {
                return (byte[]) adData.get(key);
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }
    /**
     * This method is used to get the Main Image of the Vmax Ad
     *
     * @return main image
     */
    public VmaxImage getImageMain() {
        // Same key pattern as getIcon with the imageMain prefix. showNativeCustomAd uses it when
        // the default partner has no video.
        VmaxImage imageMain = null;
        try {
            imageMain = new VmaxImage();
            if (adData != null) {
                if (adData.has("imageMain")) {
                    String url = (String) adData.get("imageMain");
                    if (imageMain != null) imageMain.setUrl(url);
                }
                if (adData.has("imageMain_width")) {
                    int width = Integer.parseInt((String) adData.get("imageMain_width"));
                    if (imageMain != null) imageMain.setWidth(width);
                }
                if (adData.has("imageMain_height")) {
                    int height = Integer.parseInt((String) adData.get("imageMain_height"));
                    if (imageMain != null) imageMain.setHeight(height);
                }
                if (adData.has("imageMain_imageView")) {
                    ImageView imgView = (ImageView) adData.get("imageMain_imageView");
                    if (imageMain != null) imageMain.setImageView(imgView);
                }
            }
        } catch (Exception e) {
        }
        return imageMain;
    }

    /**
     * Returns the partner's stored primary view object, which fillTextElements passes to
     * getPrimaryViewOfWidth through reflection.
     */
    public Object getImobiPrimaryView() {
        if (adData != null && adData.has("inmobiPrimaryView")) {
            try {
                return adData.get("inmobiPrimaryView");
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * This method is used to get the Title of the Vmax Ad
     *
     * @return title string.
     */
    public String getTitle() {
        // An empty string is turned into null, so the layout treats it as missing. A value that is
        // not a String throws ClassCastException, which this catch does not handle and which
        // reaches the caller.
        if (adData != null && adData.has("title")) {
            try {
                String title = (String) adData.get("title");
                if (title == null) {
                    return null;
                } else if (!TextUtils.isEmpty(title)) {
                    return title;
                } else {
                    return null;
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }


        }
        return null;
    }

    /**
     * This method is used to get the Description of the Vmax Ad
     *
     * @return Desc string.
     */
    public String getDesc() {
        // Follows the getTitle rule: an empty description comes back as null.
        if (adData != null && adData.has("desc")) {
            try {
                String desc = (String) adData.get("desc");
                if (desc == null) {
                    return null;
                } else if (!TextUtils.isEmpty(desc)) {
                    return desc;
                } else {
                    return null;
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }


        }
        return null;
    }

    /**
     * This method is used to get the Desc2 of the Vmax Ad
     *
     * @return Desc2 string.
     */
    public String getDesc2() {
        // Returns null for an empty desc2, while getTagLine returns the same key's empty value
        // unchanged.
        if (adData != null && adData.has("desc2")) {
            try {
                String desc2 = (String) adData.get("desc2");
                if (desc2 == null) {
                    return null;
                } else if (!TextUtils.isEmpty(desc2)) {
                    return desc2;
                } else {
                    return null;
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * This method will return the CTA text for the ad
     *
     * @return CTA text for the ad
     */
    public String getCtaText() {
        // A null result hides the CTA button, or fails rendering when a CTA URL exists.
        if (adData != null && adData.has("ctaText")) {
            try {
                String ctaText = (String) adData.get("ctaText");
                if (ctaText == null) {
                    return null;
                } else if (!TextUtils.isEmpty(ctaText)) {
                    return ctaText;
                } else {
                    return null;
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns the stored ad-choice object, which is used only when it is an AdChoicesView.
     */
    public Object getAdChoiceView() {
        if (adData != null && adData.has("adChoiceView")) {
            try {
                return adData.get("adChoiceView");
            } catch (final JSONException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Reads the campaign id from adView, so it is null before an ad view is set.
     */
    public String getCampaignId() {
        if (adView != null) {
            return adView.getCampaignId();
        }
        return null;
    }

    /**
     * A missing type key means the default type "Vmax". null comes back only when adData is null
     * or the stored type cannot be read.
     */
    public String getNativeAdType() {
        if (adData != null) {
            if (!adData.has("type")) {
                return "Vmax";
            }
            try {
                return (String) adData.get("type");
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public String getAdchoiceActionUrl() {
        return adChoiceActionUrl;
    }

    /**
     * Returns the stored array itself and not a copy, so changes made by a caller affect later
     * click tracking.
     */
    public JSONArray getClickURL() {
        if (adData != null && adData.has("clickTrackers")) {
            try {
                return adData.getJSONArray("clickTrackers");
            } catch (final Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the stored array itself, the same one sendImpressionTrackers iterates.
     */
    public JSONArray getImpressionURL() {
        if (adData != null && adData.has("impTrackers")) {
            try {
                return adData.getJSONArray("impTrackers");
            } catch (final Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * The stored partner icon object is cast to RelativeLayout by showNativeCustomAd.
     */
    public Object getFBIcon() {
        if (adData != null && adData.has("fbImageIcon")) {
            try {
                return adData.get("fbImageIcon");
            } catch (final JSONException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Same empty-to-null rule as the other text getters.
     */
    public String getAddress() {
        if (adData != null && adData.has("address")) {
            try {
                String addr = (String) adData.get("address");
                if (addr == null) {
                    return null;
                } else if (!TextUtils.isEmpty(addr)) {
                    return addr;
                } else {
                    return null;
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns the value of the video key with no empty check.
     */
    public String getVastVideoTag() {
        if (adData != null && adData.has("video")) {
            try {
                return (String) adData.get("video");
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * This listener is called by fillTextElements when the partner path lacks a container, so it
     * must be set before that path runs.
     */
    public void setAdListener(final VmaxAdListener listener) {
        this.adListener = listener;
    }

    /**
     * This method is used to cancel rendering of the requested ad
     */
    public void cancelRenderingNativeAd(VmaxAdView vmaxAdView) {
        // Forwards the cancel request to the given view. The adView field of this object is not
        // touched.
        if (vmaxAdView != null) {
            vmaxAdView.cancelRendering();
        }
    }

    /**
     * Shows the ad view stored in this object and does nothing before one is set.
     */
    public void showNativeAd() {
        if (adView != null) {
            adView.showNativeAdView();
        }
    }

    /**
     * This method is used to get the URL of the Vmax Ad Choice Icon.
     */
    public String getAdChoiceUrl() {
        // Returns the raw value of adChoiceUrl. This key is separate from adchoiceActionURL, which
        // the ad-choice click handler reads.
        if (adData != null && adData.has("adChoiceUrl")) {
            try {
                return (String) adData.get("adChoiceUrl");
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * This method is used to get the CTA Url of the Vmax Native Ad.
     *
     * @return CTA Url string
     */
    public String getCTAUrl() {
        // Prefers linkUrl when it is non-empty and some activity can open it. Otherwise it returns
        // linkFallback if that key exists, and otherwise linkUrl as stored. For example, a linkUrl
        // that no installed app handles plus a linkFallback returns the fallback.
        String ctaUrl = null;
        if (adData != null) {
            if (adData.has("linkUrl")) {
                try {
                    ctaUrl = (String) getJsonValue("linkUrl");
                    Utility.showInfoLog(TAG, "Native click url: " + ctaUrl);
                    boolean linkUsable = ctaUrl != null && !ctaUrl.equals("") && IntentUtils.isIntentActivityAvailable(context, ctaUrl);
                    // The raw linkUrl is returned even when it is unusable if there is no
                    // linkFallback, so callers may get an empty or unhandled URL.
                    if (linkUsable || !adData.has("linkFallback")) {
                        return ctaUrl;
                    }
                    ctaUrl = (String) getJsonValue("linkFallback");
                    Utility.showInfoLog(TAG, "Native fallback click url: " + ctaUrl);
                    return ctaUrl;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (adData.has("linkFallback")) {
                // With only linkFallback present, it is returned without any handler check.
                try {
                    ctaUrl = (String) getJsonValue("linkFallback");
                    Utility.showInfoLog(TAG, "Native Fallback click url: " + ctaUrl);
                    return ctaUrl;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return ctaUrl;
    }

    /**
     * The rating is returned as text. fillTextElements parses it and hides the bar when parsing
     * fails.
     */
    public String getRating() {
        if (adData != null && adData.has("rating")) {
            try {
                String rating = (String) adData.get("rating");
                if (rating == null) {
                    return null;
                } else if (!TextUtils.isEmpty(rating)) {
                    return rating;
                } else {
                    return null;
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getDownloads() {
        if (adData != null && adData.has("downloads")) {
            try {
                String downloads = (String) adData.get("downloads");
                if (downloads == null) {
                    return null;
                } else if (!TextUtils.isEmpty(downloads)) {
                    return downloads;
                } else {
                    return null;
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getSalePrice() {
        if (adData != null && adData.has("salePrice")) {
            try {
                String salePrice = (String) adData.get("salePrice");
                if (salePrice == null) {
                    return null;
                } else if (!TextUtils.isEmpty(salePrice)) {
                    return salePrice;
                } else {
                    return null;
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getLikes() {
        if (adData != null && adData.has("likes")) {
            try {
                String likes = (String) adData.get("likes");
                if (likes == null) {
                    return null;
                } else if (!TextUtils.isEmpty(likes)) {
                    return likes;
                } else {
                    return null;
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getPrice() {
        if (adData != null && adData.has("price")) {
            try {
                String price = (String) adData.get("price");
                if (price == null) {
                    return null;
                } else if (!TextUtils.isEmpty(price)) {
                    return price;
                } else {
                    return null;
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getPhone() {
        if (adData != null && adData.has("phone")) {
            try {
                String phone = (String) adData.get("phone");
                if (phone == null) {
                    return null;
                } else if (!TextUtils.isEmpty(phone)) {
                    return phone;
                } else {
                    return null;
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getDisplayurl() {
        if (adData != null && adData.has("displayUrl")) {
            try {
                String displayUrl = (String) adData.get("displayUrl");
                if (displayUrl == null) {
                    return null;
                } else if (!TextUtils.isEmpty(displayUrl)) {
                    return displayUrl;
                } else {
                    return null;
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getSponsored() {
        if (adData != null && adData.has("sponsored")) {
            try {
                String sponsored = (String) adData.get("sponsored");
                if (sponsored == null) {
                    return null;
                } else if (!TextUtils.isEmpty(sponsored)) {
                    return sponsored;
                } else {
                    return null;
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Reads the same key as getDesc2 but returns an empty string as it is, not as null.
     */
    public String getTagLine() {
        if (adData != null && adData.has("desc2")) {
            try {
                return (String) adData.get("desc2");
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Enables mediation and maps the adapter name to a partner value by substring, checking in the
     * order written, so the first match wins. A null or unmatched name keeps the default partner
     * value.
     */
    public void setMediation(String partner, VmaxMediationSelector mediationSelector) {
        this.mediationSelector = mediationSelector;
        mediationEnabled = true;
        if (partner != null) {
            if (partner.indexOf("GooglePlayServicesNative") != -1) {
                nativeAdPartner = "admob";
            } else if (partner.indexOf("Inmobi") != -1) {
                nativeAdPartner = "inmobi";
            } else if (partner.indexOf("FaceBookNative") != -1) {
                nativeAdPartner = "facebook";
            } else if (partner.indexOf("FlurryNative") != -1) {
                nativeAdPartner = "flurry";
            } else if (partner.indexOf("AppnextNative") != -1) {
                nativeAdPartner = "appnext";
            } else {
                nativeAdPartner = "Vmax";
            }
        } else {
            nativeAdPartner = "Vmax";
        }

    }

    /**
     * Returns the raw value for a key, or null when adData or the key is missing. Callers cast the
     * result themselves.
     */
    private Object getJsonValue(final String key) {
        if (adData != null && adData.has(key)) {
            try {
                return adData.get(key);
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Sets the adChoiceActionUrl field as a side effect and returns true only for a non-empty
     * value. An empty or missing URL keeps setupAdChoice from running.
     */
    private boolean loadAdChoiceUrl() {
        if (adData != null && adData.has("adchoiceActionURL")) {
            try {
                adChoiceActionUrl = (String) adData.get("adchoiceActionURL");
                if (adChoiceActionUrl != null && !TextUtils.isEmpty(adChoiceActionUrl)) {
                    return true;
                } else {
                    return false;
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    /**
     * Returns null until registerViewForInteraction has stored a holder.
     */
    public ViewGroup getmAdHolderView() {
        return adHolderView;
    }

    /**
     * Runs only when VmaxAdView.isUnityPresent is set. It flags a refresh request on adView and
     * fires the viewable callback once with 51, which is at least MIN_VISIBLE_PERCENT. Errors,
     * including an unset adView, are swallowed.
     */
    public void manageUnityNativeAdRefresh() {
        try {
            if (VmaxAdView.isUnityPresent) {
                adView.unityRefreshRequested = true;
                if (!viewableFired) {
                    onViewable(51);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Performs the click with the current clickUrl. It does not re-read linkUrl the way
     * handleAdInteraction does, so it relies on an earlier click setup.
     */
    public void manageUnityNativeAdClick() {
        try {
            if (VmaxAdView.isUnityPresent) {
                performClick();
            }
        } catch (Exception e) {
        }

    }

}
