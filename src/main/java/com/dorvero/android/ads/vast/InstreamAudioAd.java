/*
 * Plays a VAST audio ad through a media player while showing a companion creative, or a bundled
 * default image, inside a container the host supplies. The constructor looks up the cached ad
 * controller, works out the skip delay and inflates the layout. prepare() loads the media URL
 * under a timeout, onPrepared passes the ready player to the controller or the native listener,
 * and show() starts playback, the skip countdown, a one-second progress timer and companion
 * rendering. setCompanionContainer picks a companion that fits the container. Pause and resume
 * share the paused, playing, started and playbackState flags, and completion, skipping, errors and
 * timeouts each end in release().
 */
package com.dorvero.android.ads.vast;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvero.android.ads.api.VastAdController;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.api.VmaxSdk;
import com.dorvero.android.ads.common.ViewabilityTracker;
import com.dorvero.android.ads.common.listeners.ViewabilityListener;
import com.dorvero.android.ads.common.vast.VastEventTracker;
import com.dorvero.android.ads.common.vast.cache.VastCache;
import com.dorvero.android.ads.common.vast.model.TrackingEvent;
import com.dorvero.android.ads.common.vast.model.VastCreative;
import com.dorvero.android.ads.common.vast.model.VastResponse;
import com.dorvero.android.ads.exception.AdErrorLog;
import com.dorvero.android.ads.exception.VmaxAdError;
import com.dorvero.android.ads.network.AdLoadListener;
import com.dorvero.android.ads.nativeads.NativeViewListener;
import com.dorvero.android.ads.reporting.ErrorReporter;
import com.dorvero.android.ads.util.AdContent;
import com.dorvero.android.ads.util.BackgroundTask;
import com.dorvero.android.ads.util.Constants;
import com.dorvero.android.ads.util.HtmlBuilder;
import com.dorvero.android.ads.util.UrlUtils;
import com.dorvero.android.ads.util.UserAgentProvider;
import com.dorvero.android.ads.util.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Plays an instream audio ad and renders its companion ad (or a default one) in the
 * container supplied by the AdSpot owner.
 */

public class InstreamAudioAd implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        Constants.MraidJsonKeys, Constants.VideoAdParameters {


    /**
     * Used to build views and look up resources. startProgressTimer also casts it to Activity to
     * reach the UI thread, and does nothing for any other Context.
     */
    private Context context;
    /**
     * Companion creatives from the cached VAST response; selectCompanionAd filters them against
     * the container size.
     */
    private List<VastCreative> companions;
    /**
     * Skip countdown. It is cancelled on pause and release and restarted from the remaining
     * skipDelay on resume.
     */
    private CountDownTimer skipCountdown;
    /**
     * Fixed-rate timer that refreshes the remaining-time label. It cancels itself once playback
     * has not started or has completed.
     */
    private Timer progressTimer;
    /**
     * Set true when the layout is built and false by pauseAd. The resume methods act only while it
     * is false.
     */
    private boolean playing;
    /**
     * Set by show(). Countdown ticks, progress updates, pause requests and immediate companion
     * rendering all require it.
     */
    private boolean started = false;
    /**
     * Whole seconds left on the skip countdown, rounded down. The label adds one when shown.
     */
    private long skipSecondsLeft = 0L;
    /**
     * Guards pauseAd so the controller is told about a pause only once per pause.
     */
    private boolean paused = false;
    private InstreamMediaPlayer mediaPlayer;
    private WebView companionWebView;
    private ViewGroup companionContainer;
    /**
     * Container size in dp from setCompanionContainer. A value of -1 in either one means no size,
     * so layout falls back to MATCH_PARENT and the beacon to an orientation default.
     */
    private int companionWidth, companionHeight;
    /**
     * Looked up in VastCache under adSpotId joined with the ad view's hash. It stays null when the
     * cache itself is null.
     */
    private VastAdController adController;
    private String mediaUrl;
    private VastCreative selectedCompanion;
    private CountDownTimer timeoutTimer;
    private String adSpotId;
    private VastEventTracker eventTracker;
    /**
     * Skip delay in seconds. Each countdown tick lowers it by one, so a restart after a pause uses
     * what remains. show() sets it to -1 when the delay is as long as the ad.
     */
    private int skipDelay;
    /**
     * Copy of the starting skip delay passed to the event tracker. At -1, initCloseButton restores
     * the label without running a countdown.
     */
    private int closeBtnDelay = 0;
    private ProgressBar loadingProgress;
    private TextView progressCounter;
    private TextView skipButton;
    private RelativeLayout adLayout;
    private Bundle adParams;
    private String advertisingId;
    private ViewabilityTracker webViewClient;
    private VmaxAdView adView;
    private NativeViewListener nativeListener;
    /**
     * Skip button icons captured in show() before they are cleared. They are restored when
     * skipping becomes possible.
     */
    private Drawable savedDrawables[];
    private String backgroundColor;
    /**
     * Ensures the click listener on the skip button is attached at most once.
     */
    private boolean skipClickRegistered = false;
    /**
     * Label template captured from the skip button. A SKIP_COUNTER token in it is replaced with
     * the seconds left.
     */
    private String skipText = "";
    private String requestId;
    /**
     * Ensures the default-companion beacon fires at most once in portrait.
     */
    private boolean portraitDefaultShown = false;
    /**
     * Ensures the default-companion beacon fires at most once in landscape.
     */
    private boolean landscapeDefaultShown = false;

    /**
     * Any exception during setup is reported as error 1010 rather than thrown, which can leave the
     * object only partly built.
     */
    public InstreamAudioAd (Context context, Bundle params, VmaxAdView adView, String advertisingId){
        try {

            Utility.showInfoLog("vmax", "VmaxInstreamAudio :::");
            this.context = context;
            this.adView = adView;
            this.advertisingId = advertisingId;
            this.adParams = params;
            this.adSpotId = adParams.getString("adSpotId");
            // The cache key joins the ad spot id with the ad view hash, so the same spot in two
            // views resolves to different controllers.
            if (VastCache.getInstance().getCache() != null)
                this.adController = VastCache.getInstance().getCache().get(adSpotId + adView.getHash());
            this.backgroundColor = adParams.getString("bgColor");
            this.requestId = adParams.getString("requestId");
            // Starts at 0 so that, if the close_delay branch is skipped, skipping is available at
            // once.
            this.skipDelay = 0;
            if (adParams != null){
                // A close_delay below 1 falls back to the skip offset from the VAST response, but
                // only if that offset is positive. Otherwise the delay stays at the parsed value. A
                // missing close_delay counts as 0.
                skipDelay = Integer.parseInt(adParams.getString("close_delay", "0"));
                Utility.showInfoLog("vmax", "mCloseBtnDelay: " + skipDelay);
                if (skipDelay < 1 && adController != null) {
                    long vastDelay = adController.getSkipOffset();
                    if (vastDelay > 0) {
                        Utility.showDebugLog("vmax", "Considering skip offset of Vast XML");
                        skipDelay = (int) vastDelay;
                    }
                }
                closeBtnDelay = skipDelay;
                Utility.showInfoLog("vmax", "mCloseBtnDelay: " + skipDelay);
            }
            // The companion list is taken from the cached response. selectCompanionAd later picks
            // from it when the container is supplied.
            this.companions = adController.getCompanions();
            // Runs last because the layout's background colour relies on the bgColor read above.
            setupLayout ();
        } catch (Exception e){
            e.printStackTrace();
            sendError(context, "ERROR_RENDITION_ERROR", "1010", e.toString(), "VmaxInstreamAudio constructor");
        }
    }


    /**
     * Wraps the failure in an error log tagged with this class and the calling location. When a
     * controller exists it adds the creative id, chain URL and media URL, then passes the log to
     * ErrorReporter. Failures while reporting are swallowed so that error handling never throws.
     */
    private void sendError(Context context, String errorType, String errorCode, String bodyText, String locationText ) {
        try{
            VmaxAdError error = new VmaxAdError();
            error.setErrorTitle(errorType);
            error.setErrorCode(errorCode);
            error.setErrorDescription(bodyText);
            AdErrorLog errorLog = new AdErrorLog();
            errorLog.setError(error);
            errorLog.setClassName("VmaxInstreamAudio");
            errorLog.setMethodName(locationText);
            if (adController != null) {
                errorLog.setCreativeId(adController.getAdId());
                errorLog.setChainUrl(adController.getVastUrl());
                errorLog.setCreativeUrl(adController.getVideoUrl());
            }
            errorLog.setTimestamp(Utility.getCurrentDateTime());
            ErrorReporter.getInstance().report(context, errorLog);
        } catch (Exception e){

        }
    }

    /**
     * Asks the controller for the tracking URLs of the named VAST event and fires them all through
     * one AdLoadListener. Without a controller nothing is sent, and exceptions are only printed.
     */
    private void fireVastEvents(String eventName){
        if (adController != null) {
            AdLoadListener adLoad = new AdLoadListener();
            try {
                List<String> urlList = adController.getTrackingUrlsForEvent(eventName);
                for (int i=0;i<urlList.size();i++)
                    Utility.showDebugLog("vmax", "Firing VAST Event: "+eventName+" VAST url="+urlList.get(i));
                adLoad.fireTrackingUrls(urlList);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
  }
    /**
     * How a companion resource is loaded. STATIC pages are shown at page start and get their own
     * tap handling. HTML and IFRAME differ only in whether a URL or markup is loaded.
     */
    public enum CompanionType{
        HTML, STATIC, IFRAME
    }

    /**
     * Records who paused playback. A developer resume does not undo an SDK pause, and an SDK
     * resume does not undo a developer pause.
     */
    public enum PlaybackState{
        STATE_DEFAULT, STATE_DEV_PAUSED, STATE_SDK_PAUSED
    }

    /**
     * Starts at STATE_DEFAULT, so a resume call does nothing until a pause has set the matching
     * state.
     */
    private PlaybackState playbackState = PlaybackState.STATE_DEFAULT;

    /**
     * Set by onPrepared. The timeout timer checks it when it finishes to decide whether the load
     * has timed out.
     */
    private boolean prepared = false;


    /**
     * Method to load HTML in the WebView
     * @param content
     * @param urlFlag
     */
    private void loadCompanionContent (final String content, boolean urlFlag, final CompanionType type) {
        try {
            Utility.showDebugLog("vmax", "Loading : " + content);
            companionWebView = new WebView(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
               companionWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
               companionWebView.getSettings().setAllowFileAccessFromFileURLs(false);
            }
            // From API 21, mixed content is off by default, so it is allowed here to let HTTP
            // assets load inside HTTPS companion pages.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                companionWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }
            companionWebView.getSettings().setAllowFileAccess(true);
            companionWebView.getSettings().setJavaScriptEnabled(true);
            // The listener reacts to page start, page load and user interaction. The WebView joins
            // the layout only in onPageLoaded, so a page that never loads is never shown.
            webViewClient = new ViewabilityTracker(true, new ViewabilityListener() {
                @Override
                public void onPageStarted () {
                    // Static companions are made visible as soon as loading starts, not only after
                    // it ends.
                    if (type == CompanionType.STATIC) {
                        companionWebView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onPageLoaded () {
                    try {
                        if (type == CompanionType.STATIC) {
                            Utility.showErrorLog("vmax", "setting click for Static webview");
                            // Returning false below keeps the touch event flowing to the WebView.
                            // ACTION_DOWN alone triggers the click, so each tap counts once.
                            companionWebView.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch (View v, MotionEvent event) {
                                    Utility.showErrorLog("vmax", "onTouch of webview");
                                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                        if (adController != null) {
                                            // A companion click URL is handled by the controller's
                                            // companion path. Without one, the main ad's
                                            // click-through is used.
                                            if (adController.getCompanionClickUrl() !=null && !TextUtils.isEmpty(adController.getCompanionClickUrl())){
                                                adController.setCompanionAd(context, false, selectedCompanion);
                                            } else {
                                                adController.handleVastClickThrough(context);
                                            }
                                        }
                                    }
                                    return false;
                                }
                            });
                        }
                        if (progressCounter != null) {
                            progressCounter.setVisibility(View.VISIBLE);
                        }
                        companionWebView.setVisibility(View.VISIBLE);
                        // The skip countdown starts only once the companion has loaded, so it
                        // lines up with what the user sees.
                        initCloseButton(skipDelay);
                        Utility.showDebugLog("vmax", "Audio Ad onWVLoaded()");
                        webViewClient.setLoading(false);
                        RelativeLayout.LayoutParams companionParams;
                        // Size order: the companion's declared size, then the container size, then
                        // filling the parent. For example, a companion with width "300" and height
                        // "250" gets 300x250 dp converted to pixels.
                        if (selectedCompanion.width != null && !TextUtils.isEmpty(selectedCompanion.width) &&
                                selectedCompanion.height != null && !TextUtils.isEmpty(selectedCompanion.height)){
                            Utility.showDebugLog("vmax", "Setting height/width as companion size");
                            int width = Integer.parseInt(selectedCompanion.width);
                            int height = Integer.parseInt(selectedCompanion.height);
                            companionParams = new RelativeLayout.LayoutParams(Utility.convertDpToPixel(width), Utility.convertDpToPixel(height));
                        } else if (companionWidth != -1 && companionHeight != -1){
                            Utility.showDebugLog("vmax", "Setting height/width as developers input size");
                            companionParams = new RelativeLayout.LayoutParams(Utility.convertDpToPixel(companionWidth), Utility.convertDpToPixel(companionHeight));
                        } else {
                            Utility.showDebugLog("vmax", "No size available. Setting height/width as developers container size");
                            companionParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        }
                        companionParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        companionWebView.setLayoutParams(companionParams);
                        // Adds to the layout cleared before loading began, so only this companion
                        // is shown.
                        adContentLayout.addView(companionWebView);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
                @Override
                public void onWebViewInteraction () {
                    Utility.showDebugLog("vmax", "didWebViewInteract");
                    if (adController != null) {
                        adController.fireInteraction();
                    }
                }
            }, context);
            companionWebView.setWebViewClient(webViewClient);
            // Fires the companion's creativeView tracking the first time a layout pass finds the
            // WebView visible, then removes itself so it fires only once.
            companionWebView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (companionWebView.getVisibility() == View.VISIBLE) {
                        companionWebView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        Utility.showDebugLog("vmax", "Companion visible");
                        fireCreativeView();
                    }
                }
            });
            // Removes any earlier companion or default image before the new content loads.
            adContentLayout.removeAllViews();
            if (urlFlag) {
                companionWebView.loadUrl(content);
            } else {
                // The file name joins the ad spot id with the companion's hash code. The HTML is
                // written off the main thread and loaded afterwards. A null result, or a WebView
                // already cleared by release(), leaves nothing loaded.
                final String fileName = adSpotId + selectedCompanion.hashCode() + ".html";
                new BackgroundTask<Void, Void, AdContent>() {
                    @Override
                    protected AdContent doInBackground(Void... params) {
                        return HtmlBuilder.createHtmlFile(content, fileName, context);
                    }
                    @Override
                    protected void onPostExecute(AdContent htmlPage) {
                        try {
                            if (htmlPage != null && companionWebView != null)
                                companionWebView.loadUrl("file://" + htmlPage.getFilePath(fileName));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.execute();
            }
        } catch (Exception e) {
            sendError(context, "ERROR_RENDITION_ERROR", "1010", e.toString(), "loadHtmlToWebView");
        }
    }

    /**
     * Set by release(). After that, show() skips starting playback and the event tracker.
     */
    private boolean released = false;
    /**
     * Fires one tracking request when the default companion becomes visible. It carries the ad
     * spot, app name and package, advertising id, SDK version, user agent, the optional request
     * id, companion size and a timestamp.
     */
    private void sendBeacon(boolean portrait) {
        try {
            HashMap<String, String> beaconParams = new HashMap<String, String>();
            beaconParams.put("adspot", adSpotId);
            beaconParams.put("source", VmaxSdk.getInstance().getPackageName(context));
            beaconParams.put("mn", VmaxSdk.getInstance().getAppName(context));
            beaconParams.put("advid", advertisingId);
            beaconParams.put("vr", VmaxSdk.getSDKVersion());
            beaconParams.put("ua", UserAgentProvider.getUserAgent(context));
            if (requestId != null && !TextUtils.isEmpty(requestId))
                beaconParams.put("rid", requestId);
            //ccs = companion creative size
            String ccs;
            // A known container size is sent as WIDTHxHEIGHT, for example 728 and 90 give
            // "728x90". Otherwise portrait reports 300x250 and landscape 320x50.
            if (companionHeight != -1 && companionWidth != -1)
                ccs = companionWidth+"x"+companionHeight;
            else
                ccs = portrait?"300x250":"320x50";
            beaconParams.put("ccs", ccs);
            try {
                // Timestamp to the millisecond, for example 20240101123045123 for 12:30:45.123. If
                // formatting fails, the ts parameter is left out and the beacon still fires.
                String ts = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
                beaconParams.put("ts", ts);
            } catch (Exception e){
            }
            // Parameters are URL-encoded as UTF-8 into the query string and sent through the same
            // tracking path as VAST events. Any failure is dropped without a report.
            String beaconUrl = "https://adserver.example/beacon/di.gif?" + UrlUtils.encodeParams(beaconParams, "UTF-8");
            ArrayList<String> beaconUrlList = new ArrayList<String>();
            beaconUrlList.add(beaconUrl);
            AdLoadListener adLoadListener = new AdLoadListener();
            adLoadListener.fireTrackingUrls(beaconUrlList);
        } catch (Exception e){
        }

    }

    /**
     * Builds H:MM:SS only when hours are non-zero, otherwise MM:SS, zero-padding each part to two
     * digits. For example, 3725 gives h=1, m=2, s=5 and "01:02:05", while 65 gives "01:05".
     */
    private static String formatTime(int seconds) {
        int h = seconds / 3600;
        int m = (seconds - h * 3600) / 60;
        int s = seconds - h * 3600 - m * 60;
        String time = "";
        if (h > 0) {
            if (h < 10)
                time += "0";
            time += h + ":";
        }
        if (m < 10) {
            time += "0";
        }
        time += m + ":";
        if (s < 10) {
            time += "0";
        }
        time += s;
        return time;
    }


    /**
     * While closeBtnDelay is 0 or more, the button is shown or counted down. At -1 (delay at least
     * as long as the ad) only the label and icons are restored, with no click listener attached.
     */
    private void initCloseButton(int skipButtonDelay) {
        Utility.showDebugLog("vmax", "initCLoseBtn called : ");
        if (skipButton != null) {
            if (closeBtnDelay >= 0) {
                showSkipButton(skipButtonDelay);
            } else {
                if (skipButton.getContentDescription() != null) {
                    String contentDescription = skipButton.getContentDescription().toString();
                    if (contentDescription != null && !TextUtils.isEmpty(contentDescription))
                        skipButton.setText(contentDescription);
                }
                if (savedDrawables != null)
                    skipButton.setCompoundDrawables(savedDrawables[0], savedDrawables[1], savedDrawables[2], savedDrawables[3]);
            }
        }
    }

    /**
     * A zero delay makes skipping available at once: label, icons, visibility and click listener.
     * Any other delay runs a one-second countdown that does the same in onFinish.
     */
    private void showSkipButton(int skipButtonDelay) {
        if (skipButtonDelay == 0 ){
            if (adController != null) {
                adController.onVideoSkipped();
            }
            if (skipButton.getContentDescription() != null) {
                String contentDescription = skipButton.getContentDescription().toString();
                if (contentDescription != null && !TextUtils.isEmpty(contentDescription))
                    skipButton.setText(contentDescription);
            }
            if (savedDrawables != null)
                skipButton.setCompoundDrawables(savedDrawables[0], savedDrawables[1], savedDrawables[2], savedDrawables[3]);
            skipButton.setVisibility(View.VISIBLE);
            if (!skipClickRegistered)
                enableSkip();
        }
        else {
            // Counts down skipButtonDelay seconds in steps of one second. millisUntilFinished/1000
            // rounds down, so 1 is added for display. For example, 4999 ms left shows "5s". A
            // countdown still running is replaced, not doubled.
            if (skipCountdown != null)
                skipCountdown.cancel();
            skipCountdown = new CountDownTimer(skipButtonDelay * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    Utility.showDebugLog("vmax", "Tick : ");
                    // Ticks count only after show() has set started. Before that the countdown
                    // cancels itself and is restarted later by initCloseButton.
                    if (mediaPlayer != null && started) {
                        skipSecondsLeft = millisUntilFinished / 1000;
                        if (skipButton != null) {
                            String newText = "";
                            if (skipButton.getText() != null) {
                                // An empty template leaves the label blank. A SKIP_COUNTER token
                                // is replaced, so "Skip in SKIP_COUNTER" with 2300 ms left shows
                                // "Skip in 3s". Any other text gets the count appended after a
                                // space.
                                if (skipText==null || TextUtils.isEmpty(skipText)){
                                    newText = "";
                                }else if (skipText.contains("SKIP_COUNTER")){
                                    newText = skipText.replace("SKIP_COUNTER", (skipSecondsLeft + 1)+"s");
                                }else{
                                    newText = skipText + " " + (skipSecondsLeft + 1) + "s";
                                }
                            }else{
                                newText = "" + (skipSecondsLeft + 1) + "s";
                            }
                            skipButton.setText(newText);
                        }
                        skipButton.setVisibility(View.VISIBLE);
                        // Lowering skipDelay on each tick lets a resume restart from the seconds
                        // left. For example, a 5-second delay paused after two ticks restarts at
                        // 3.
                        skipDelay--;
                    } else {
                        cancel();
                    }
                }

                @Override
                public void onFinish() {
                    if (adController!=null) {
                        adController.onVideoSkipped();
                    }
                    if (skipButton!=null) {
                        if (skipButton.getContentDescription()!=null) {
                            String contentDescription = skipButton.getContentDescription().toString();
                            if (contentDescription!=null && !TextUtils.isEmpty(contentDescription))
                                skipButton.setText(contentDescription);
                        }
                        if (!skipClickRegistered)
                            enableSkip();
                    }
                    if (savedDrawables != null)
                        skipButton.setCompoundDrawables(savedDrawables[0], savedDrawables[1], savedDrawables[2], savedDrawables[3]);
                }
            }.start();
        }
    }
    /**
     * Inner area of the inflated layout that holds the companion WebView or the default image.
     * Each companion render clears it first.
     */
    private RelativeLayout adContentLayout;

    /**
     * Method responsible for showing Instream View with progress and countdown indicator.
     */
    private void setupLayout() {
        // Layout and view ids are resolved by name at runtime from the host app's resources. A
        // missing resource throws and is reported as error 1010.
        try {
            Utility.showDebugLog("vmax", "setLayout()");
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            adLayout = (RelativeLayout) inflater.inflate(context.getResources().getIdentifier("vmax_audio_ad_layout", "layout", context.getPackageName()), null);
            mediaPlayer = new InstreamMediaPlayer();
            adContentLayout = (RelativeLayout) adLayout.findViewById(context.getResources().getIdentifier("audioAdLayout", "id", context.getPackageName()));
            // Black is left to the layout's own background. Any other value goes through
            // Color.parseColor, which throws on an unparseable string.
            if (!backgroundColor.equalsIgnoreCase("#000000"))
                adContentLayout.setBackgroundColor(Color.parseColor(backgroundColor));
            loadingProgress = (ProgressBar) adLayout.findViewById(context.getResources().getIdentifier("pb_video_loading", "id", context.getPackageName()));
            progressCounter = (TextView) adLayout.findViewById(context.getResources().getIdentifier("progressCount", "id", context.getPackageName()));
            skipButton = (TextView) adLayout.findViewById(context.getResources().getIdentifier("skipAdElement", "id", context.getPackageName()));
            // Marks the ad as playing from construction, so a resume call before any pause does
            // nothing.
            playing = true;
        } catch (Exception e) {
            e.printStackTrace();
            sendError(context, "ERROR_RENDITION_ERROR", "1010", e.toString(), "setLayout");
        }
    }

    /**
     * Keeps every companion that has no declared size and every sized one whose width and height
     * match the container exactly, then picks one at random. The controller is given the chosen
     * static and HTML resources.
     */
    private void selectCompanionAd (){
        Utility.showDebugLog("vmax", "selectCompanionAd() : for Width & Height "+companionWidth+" : "+companionHeight);
        List<VastCreative> companionCreativeList = new ArrayList<VastCreative>();
        for (int i= 0; i<companions.size();i++){
            VastCreative currCompanion = companions.get(i);
            // For example, with a 300x250 container, companions of 300x250, 320x50 and one with no
            // size give a list of the first and the third.
            if (currCompanion.width != null && !TextUtils.isEmpty(currCompanion.width) &&
                    currCompanion.height != null && !TextUtils.isEmpty(currCompanion.height)){
                int width = Integer.parseInt(currCompanion.width);
                int height = Integer.parseInt(currCompanion.height);
                if (!(companionWidth == width && companionHeight == height)){
                    continue;
                }
            }
            companionCreativeList.add(currCompanion);
        }
        // If nothing matches, selectedCompanion keeps its earlier value, which is null the first
        // time, so showCompanion falls back to the default image.
        if (companionCreativeList.size()>0) {
            Random random = new Random();
            selectedCompanion = companionCreativeList.get(random.nextInt(companionCreativeList.size()));
            Utility.showDebugLog("vmax", "Companion Ad selected");
            adController.setStaticResourceUrl(selectedCompanion.staticResource);
            adController.setHtmlResource(selectedCompanion.htmlResource);
            // Before show() has run, only the selection is stored. show() renders it later through
            // showCompanion.
            if (started)
                showCompanion();
        }

    }
    /**
     * Method responsible for showing Companion Ad over InstreamView
     */
    private void showCompanion (){
        // Moves the ad layout into the host container, emptying the container first. Nothing
        // renders without a container.
        try {
            Utility.showDebugLog("vmax", "showCompanion()");
            if (companionContainer != null) {
                companionContainer.removeAllViews();
                // Detaching first is required because Android rejects addView for a view that
                // still has a parent, for example after a second setCompanionContainer call.
                if (adLayout.getParent() != null) {
                    ((ViewGroup) adLayout.getParent()).removeView(adLayout);
                }
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                adLayout.setLayoutParams(layoutParams);
                companionContainer.addView(adLayout);

                // Resource order is HTML, then static, then iframe. An iframe value that is a
                // valid URL is loaded directly, and anything else is treated as markup.
                if (selectedCompanion != null) {
                    if (selectedCompanion.htmlResource != null) {
                        loadCompanionContent(selectedCompanion.htmlResource, false, CompanionType.HTML);
                    } else if (selectedCompanion.staticResource != null) {
                        loadCompanionContent(selectedCompanion.staticResource, true, CompanionType.STATIC);
                    } else if (selectedCompanion.iframeResource != null){
                        if (URLUtil.isValidUrl(selectedCompanion.iframeResource.trim())) {
                            Utility.showDebugLog("vmax", "iFrame URL found");
                            loadCompanionContent(selectedCompanion.iframeResource.trim(), true, CompanionType.IFRAME);
                        } else {
                            Utility.showDebugLog("vmax", "iFrame script found");
                            loadCompanionContent(selectedCompanion.iframeResource, false, CompanionType.IFRAME);
                        }
                    }
                } else {
                    // With no selected companion the bundled default image is shown instead.
                    showDefaultCompanion();
                }
            } else {
                Utility.showDebugLog("vmax", "Container is null. Do not render companion ad");
            }
        } catch (Exception e) {
            sendError(context, "ERROR_RENDITION_ERROR","1010", e.toString() , "showCompanion");
        }
    }


    /**
     * Loads a default companion Ad passed by the AdSpot Owner
     */
    private void showDefaultCompanion (){
        // Shows the bundled default image sized to the container, or filling it when no size is
        // known. Portrait and landscape each use their own drawable and beacon, and the skip
        // countdown then starts.
        try {
                Utility.showDebugLog("vmax", "Showing default companion ad");
            if (progressCounter != null) {
                progressCounter.setVisibility(View.VISIBLE);
            }
                final ImageView imageView = new ImageView(context);
                ViewGroup.LayoutParams params;
                // The container size is given in dp and converted to pixels, matching the
                // companion WebView sizing.
                if (companionWidth != -1 && companionHeight != -1) {
                    params = new ViewGroup.LayoutParams(Utility.convertDpToPixel(companionWidth), Utility.convertDpToPixel(companionHeight));
                } else {
                    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                }
                imageView.setLayoutParams(params);
                // Orientations other than landscape and portrait leave the ImageView empty and
                // send no beacon.
                if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    imageView.setImageDrawable(context.getResources().getDrawable(context.getResources().getIdentifier("vmax_audio_landscape_default", "drawable", context.getPackageName())));
                    // The beacon waits for the first layout pass that finds the image visible and
                    // then unhooks itself. The flag keeps it from firing again when the default is
                    // shown again in that orientation.
                    if (!landscapeDefaultShown) {
                        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                if (imageView.getVisibility() == View.VISIBLE) {
                                    imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    Utility.showDebugLog("vmax", "default Companion visible");
                                    landscapeDefaultShown = true;
                                    sendBeacon(false);
                                }
                            }
                        });
                    }
                } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    imageView.setImageDrawable(context.getResources().getDrawable(context.getResources().getIdentifier("vmax_audio_portrait_default", "drawable", context.getPackageName())));
                    if (!portraitDefaultShown) {
                        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                if (imageView.getVisibility() == View.VISIBLE) {
                                    imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    Utility.showDebugLog("vmax", "default Companion visible");
                                    portraitDefaultShown = true;
                                    sendBeacon(true);
                                }
                            }
                        });
                    }
                }
                // Replaces anything in the content area with the default image before the
                // countdown starts.
                adContentLayout.removeAllViews();
                adContentLayout.addView(imageView);
                initCloseButton(skipDelay);
        } catch (Exception e){
            sendError(context, "ERROR_RENDITION_ERROR", "1010", e.toString(), "loadDefaultCompanion");
        }
    }

    /**
     * Sets the Container for Companion Ad, passed by the AdSpot Owner
     * @param companionContainer
     */
    public void setCompanionContainer(ViewGroup companionContainer, int cWidth, int cHeight){
        // Can be called before or after show(). Selection runs on each call, and rendering happens
        // here only once show() has run.
        this.companionContainer = companionContainer;
        this.companionWidth = cWidth;
        this.companionHeight = cHeight;
        selectCompanionAd();
    }

     /**
     * Assign NativeViewListener for the current Instream Ad object.
     * @param nativeViewListener
     */
    public void setNativeListener (NativeViewListener nativeViewListener) {
        this.nativeListener = nativeViewListener;
    }

    /**
     * Schedules a task every 1000 ms starting at once. Each run hops to the UI thread and updates
     * the remaining time, and the timer stops itself once playback has not started or has
     * completed.
     */
    private void startProgressTimer(){
        if (context != null && context instanceof Activity ) {
            progressTimer = new Timer();
            progressTimer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            if (mediaPlayer != null && started && !completed) {
                                progressCounter.post(new Runnable() {
                                    /**
                                     * Prepares text for the progress/countdown reporting element
                                     * while the ad is playing
                                     */

                                    public void run() {
                                        try {
                                            // The controller gets each position and duration, and
                                            // the label shows whole seconds left. For example, a
                                            // 30000 ms duration at position 12500 gives
                                            // (30000-12500)/1000 = 17, shown as "Ad : 00:17".
                                            int position = mediaPlayer.getCurrentPosition();
                                            int duration = mediaPlayer.getDuration();
                                            adController.onProgress(position, duration);
                                            if (duration > 0 && progressCounter != null) {
                                                position = (duration - position) / 1000;
                                                progressCounter.setText("Ad : " + formatTime(position));
                                            }
                                        }catch(Exception e){
                                            // Any failure while reading the player stops the timer
                                            // instead of retrying every second.
                                            progressTimer.cancel();
                                            progressTimer.purge();
                                        }
                                    }
                                });
                            } else {
                                progressTimer.cancel();
                                progressTimer.purge();
                            }
                        }
                    });
                }
            }, 0, 1000);
        }
    }

    private void startTimeoutTimer() {
        // Runs for the ad view's timeout in seconds. When it ends before onPrepared has set
        // prepared, the load is treated as timed out.
        timeoutTimer = new CountDownTimer(adView.getTimeOut() * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (!prepared) {
                    Utility.showInfoLog("vmax", "Instream Audio Timed out ");
                    try{handleTimeout();}catch (Exception e){}
                }
            }
        }.start();
    }

    private void fireCreativeView(){
        // Collects the companion's creativeView URLs, ignoring case in the event name, and fires
        // them. The tracking list is then cleared, so later calls for the same companion fire
        // nothing.
        if (selectedCompanion != null && selectedCompanion.trackingEvents != null && selectedCompanion.trackingEvents.size()>0){
            ArrayList<String> creativeViewUrls = new ArrayList<String>();
            for (TrackingEvent event : selectedCompanion.trackingEvents) {
                if (event.eventName != null && event.eventName.equalsIgnoreCase("creativeView"))
                    creativeViewUrls.add(event.url);
            }
            AdLoadListener adLoadListener = new AdLoadListener();
            adLoadListener.fireTrackingUrls(creativeViewUrls);
            selectedCompanion.trackingEvents.clear();
        }
    }

    /**
     * Hides the spinner and, when the controller holds a VAST response, fires its error URLs. It
     * is called on an empty media URL, on a timeout and on a player error.
     */
    private void hideLoading(){
        if (loadingProgress != null){
            loadingProgress.setVisibility(View.GONE);
        }
        if (adController != null) {
            AdLoadListener adLoadListener = new AdLoadListener();
            VastResponse response = adController.getVastResponse();
            if (response != null) {
                adLoadListener.fireTrackingUrls(adController.getErrorUrls());
            }
        }
    }

    /**
     * Tells the controller first, then cleans up the player and fires error tracking before
     * releasing. Exceptions are swallowed.
     */
    private void handleTimeout () {
        try {
            if (adController != null)
                adController.onAdTimeout();
            if (mediaPlayer != null)
                mediaPlayer.cleanUp();
            hideLoading();
            release();
        } catch (Exception e) {}
    }

    /**
     * The flag is set even when there is no button, which stops later calls from trying to
     * register again.
     */
    private void enableSkip() {
        if (skipButton != null) {
            Utility.showDebugLog("vmax", "skip Click Registered");
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utility.showDebugLog("vmax", "skip ad called");
                    skipAd();
                }
            });
        }
        skipClickRegistered  = true;
    }

    /**
     * Restarts the player and, unless the ad has completed, records and fires the VAST resume
     * event.
     */
    private void resumeAd () {
        try{
            Utility.showErrorLog("vmax", "resumeAudioAd Instream");
            mediaPlayer.start();
            if (!completed){
                if (adController != null) {
                    adController.recordVastEvent("resume");
                }
                fireVastEvents("resume");
            }
            paused = false;
            playing = true;
            // pauseAd cancelled the countdown, so it is restarted here from the seconds still left
            // in skipDelay.
            initCloseButton(skipDelay);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows the Instream View with progress/countdown indicator and
     * initializes the event tracker for the current player.
     */
    public void show() {
        // The layout is shown and the spinner hidden before playback begins.
        adLayout.setVisibility(View.VISIBLE);
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.GONE);
        }
        if (!released) {
            // Playback starts 300 ms later and is skipped when the ad was paused before being
            // shown.
            if (!paused) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        mediaPlayer.start();
                    }
                }, 300);
            }
            // The tracker follows the player and uses closeBtnDelay, which still holds the
            // original delay because the -1 check comes after.
            eventTracker = new VastEventTracker(mediaPlayer);
            eventTracker.startTracking(adController, closeBtnDelay);
            if (adController != null) {
                adController.onVideoStarted();
            }
        }
        // Captures the skip button's icons and text as the label template, then clears the icons
        // until skipping becomes available.
        if (skipButton != null) {
            if (skipButton.getCompoundDrawables() != null) {
                savedDrawables = skipButton.getCompoundDrawables();
                if (skipButton.getText() !=null)
                    skipText = skipButton.getText().toString();
            }
            skipButton.setCompoundDrawables(null, null, null, null);
            if(skipDelay == 0){
                enableSkip();
            }
        }
        // If the skip delay is at least the ad length in seconds, skipDelay and closeBtnDelay
        // become -1, so no countdown runs. For example, a delay of 30 with a 30000 ms ad gives -1.
        if (mediaPlayer!=null && skipDelay >= (mediaPlayer.getAdDuration()/1000)) {
            skipDelay = -1;
            closeBtnDelay = -1;
        }
        // Set before the progress timer and companion render, because both check it.
        started = true;
        startProgressTimer();
        showCompanion();
    }


    /**
     * Method to prepare media player for the current Instream Ad Object.
     */
    public void prepare() {
        try {
            Utility.showInfoLog("vmax", "preparePlayer ");
            // With an empty media URL or no player, only error tracking runs and nothing plays.
            // Otherwise the timeout starts before the player begins loading, and the trimmed URL
            // is used as the data source.
            mediaUrl = adController.getVideoUrl();
            if (TextUtils.isEmpty(mediaUrl) || mediaPlayer == null) {
                hideLoading();
            } else {
                startTimeoutTimer();
                Utility.showDebugLog("vmax", "Instream Audio URL: " + mediaUrl);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setDataSource(mediaUrl.trim());
                mediaPlayer.prepare();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Method responsible for cleaning and destroying instances of objects used to maintain current Instream View.
     * It is called on timeout and on a player error, as well as from skipAd.
     */

    public void release () {
        // Marks the ad released, destroys the companion WebView, stops all three timers and the
        // event tracker, pauses and cleans up the player and resets the controller. Any failure
        // part-way is swallowed.
        try {
            released = true;
            if (companionWebView!=null){
                if (companionWebView.getParent() != null)
                    ((ViewGroup) companionWebView.getParent()).removeView(companionWebView);
                companionWebView.destroy();
                companionWebView = null;
            }
            // The timers stop with the ad.
            if (skipCountdown != null)
                skipCountdown.cancel();
            if (progressTimer != null)
                progressTimer.cancel();
            if (timeoutTimer != null)
                timeoutTimer.cancel();
            if (eventTracker != null) {
                eventTracker.stopTracking(true);
                eventTracker = null;
            }
            // The player is paused before cleanUp so that no audio plays during teardown.
            if (mediaPlayer != null) {
                mediaPlayer.pause();
                mediaPlayer.cleanUp();
            }
            if (adController != null) {
                adController.reset();
            }
        } catch (Exception e) {}
    }


    /**
     * Responsible for skipping Instream View from the screen.
     * Trigger callback to inform Listener, and clean up the entire surface followed by calling release
     */
    public void skipAd() {
        // onFinish is run by hand first so the label, icons and click listener are restored even
        // when the countdown had not ended, and only then is the countdown cancelled.
        try {
            if (skipCountdown != null) {
                skipCountdown.onFinish();
                skipCountdown.cancel();
                skipCountdown = null;
            }
            try {
                if (progressTimer != null) {
                    progressTimer.cancel();
                    progressTimer.purge();
                }
            }catch (Exception e){}
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }
            // Completion sends the complete event, and anything earlier sends skip. The stop event
            // and close tracking follow in both cases.
            if (completed) {
                if (adController != null) {
                    adController.recordVastEvent("complete");
                }
                fireVastEvents("complete");
            } else {
                if (adController != null) {
                    adController.recordVastEvent("skipped");
                }
                fireVastEvents("skip");
            }
            if (adController != null) {
                adController.recordVastEvent("stop");
            }
            fireVastEvents("close");
            // The layout leaves the host container before the controller is told the ad ended and
            // is released.
            if (companionContainer != null)
                companionContainer.removeView(adLayout);
            if (adController != null) {
                adController.onVideoAdEnd(completed);
                adController.releaseAd();
                adController.cancelAd();
            }
            release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean completed = false;

    @Override
    public void onCompletion (MediaPlayer mp) {
        // Completion goes through skipAd with completed set, so it sends complete instead of skip.
        completed = true;
        Utility.showErrorLog("vmax", "Instream : onCompletion()");
        skipAd();
    }

    @Override
    public boolean onError (MediaPlayer mp, int what, int extra) {
        // Cancels the pending timeout so a failure already being handled does not also run as a
        // timeout.
        try {
            Utility.showInfoLog("vmax", "onError what: " + what + " onError extra: " + extra);
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.GONE);
        }
        hideLoading();
        // As on a timeout, the controller is told, the player is cleaned up and the ad released.
        if (adController != null) {
            // Reports the controller failure with the shared 1010 error entry and an
            // audio-specific description.
            VmaxAdError error = VmaxAdError.getErrorList().get("1010");
            error.setErrorDescription("Audio Ad Error");
            adController.notifyAdFailed(error);
        }
        if (mediaPlayer != null)
            mediaPlayer.cleanUp();
        release();
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
        // well.
        return true;
    }

    @Override
    public void onPrepared (MediaPlayer mp) {
        try {
            Utility.showInfoLog("vmax", "onPrepared Instream");
            // Set before the timeout timer's onFinish is called below, so that call finds the ad
            // prepared and does not run the timeout.
            prepared = true;
            try {if (timeoutTimer != null)   {timeoutTimer.onFinish();   timeoutTimer.cancel();   timeoutTimer = null;  }}   catch (Exception e) {}
            // A prepare that arrives after completion clears the completed flag. Otherwise any
            // running event tracker is stopped.
            if (!completed) {
                if (eventTracker != null)
                    eventTracker.stopTracking(true);
            } else {
                completed = false;
            }
            // When the ad is wanted on screen the controller starts it. Otherwise the native
            // listener is told the player is ready.
            if (adController != null && adController.isVideoPlaying()) {
                adController.startPlayback();
            } else {
                if (nativeListener != null) {
                    nativeListener.onAttachSuccess(null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses only a started, unpaused ad and records the developer as the one who paused.
     */
    public void pauseByDeveloper() {
        if (!paused && started) {
            playbackState =PlaybackState.STATE_DEV_PAUSED;
            pauseAd();
        }

    }

    public void resumeByDeveloper() {
        // Resumes only a developer pause. For example, after pauseBySdk this call does nothing
        // until resumeBySdk runs.
        if (!playing && started && playbackState ==PlaybackState.STATE_DEV_PAUSED) {
            resumeAd();
        }
    }

    /**
     * Pauses only a started, unpaused ad and records the SDK as the one who paused.
     */
    public void pauseBySdk() {
        if (!paused && started) {
            playbackState =PlaybackState.STATE_SDK_PAUSED;
            pauseAd();
        }

    }

    /**
     * Resumes only when the SDK made the pause, leaving a developer pause in place.
     */
    public void resumeBySdk() {
        if (!playing && started && playbackState ==PlaybackState.STATE_SDK_PAUSED) {
            resumeAd();
        }
    }

    /**
     * Method to pause the audio playing in player while updating the state thereof.
     */
    public void pauseAd() {
        // VAST pause tracking is sent only before completion. The player pauses and the skip
        // countdown stops, with the seconds left kept in skipDelay.
        try {
                Utility.showErrorLog("vmax", "pauseAudioAd Instream");
            if (!completed) {
                if (adController != null) {
                    adController.recordVastEvent("pause");
                }
                fireVastEvents("pause");
            }
            // Calling pause on a player that was already cleaned up throws, and the catch below
            // absorbs it.
            mediaPlayer.pause();
            if (skipCountdown != null) {
                skipCountdown.cancel();
            }
            // The controller is notified only on the change into the paused state.
            if (!paused) {
                paused = true;
                playing = false;
                if (adController != null) {
                    adController.notifyAdView(1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
