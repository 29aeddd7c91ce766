/*
 * Hosts an in-stream video ad inside a RelativeLayout: it inflates a custom or built-in layout
 * around a VastVideoView, prepares the media, and drives the skip countdown, progress display,
 * pause and resume, full-screen expand and collapse, and close. setLayout must run before showAd
 * and the control methods, which use the widgets it finds, and the customizer and pod position
 * must be set before setLayout. MediaPlayer's onPrepared reports readiness to a VastEventCallback,
 * the ad controller or a native listener, and showAd then starts playback, tracking and input
 * listeners. A ProgressHandler ticks once a second on whole-second boundaries, and its first tick
 * marks the ad started and starts the skip countdown. Playback events go out as VAST event names
 * recorded on the controller, fired as tracking URLs and passed to the callback, and closeAd,
 * onError and the load timeout end in releasePlayer, which drops the video view.
 */
package com.dorvero.android.ads.vast;

import android.app.Activity;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvero.android.ads.api.AdPodController;
import com.dorvero.android.ads.api.ImageLoader;
import com.dorvero.android.ads.api.InfiniteAdPodController;
import com.dorvero.android.ads.api.NativeImageDownload;
import com.dorvero.android.ads.api.VastAdController;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.common.AdCustomizer;
import com.dorvero.android.ads.common.vast.VastEventTracker;
import com.dorvero.android.ads.common.vast.model.VastResponse;
import com.dorvero.android.ads.exception.AdErrorLog;
import com.dorvero.android.ads.exception.VmaxAdError;
import com.dorvero.android.ads.nativeads.NativeViewListener;
import com.dorvero.android.ads.network.AdLoadListener;
import com.dorvero.android.ads.reporting.ErrorReporter;
import com.dorvero.android.ads.util.Constants;
import com.dorvero.android.ads.util.UrlUtils;
import com.dorvero.android.ads.util.Utility;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own MediaPlayer listener: completion closes the ad as completed, an error reports a
 * failure and releases the player, and prepared passes readiness on.
 */
public class InstreamVideoView extends RelativeLayout implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, Constants.VideoAdParameters {

    /**
     * Callback that the ad controller invokes.
     */
    public interface VastListener {

        /**
         * showAd registers an implementation on the controller that forwards each event to the
         * callback's onClick.
         */
        void onEvent();
    }

    /**
     * Counts down the seconds before skip; it is cancelled on pause, on close and when a new
     * countdown starts, and cancels itself on any tick where the video is not playing.
     */
    private CountDownTimer skipTimer;
    private TextView skipText;
    private TextView skipFocusedText;

    private TextView progressCountText;
    private ProgressBar progressBar;
    private boolean started;
    /**
     * Compound drawables of the skip text captured in showAd, in left, top, right, bottom order;
     * the text shows none during the countdown and gets these back once skip is available.
     */
    private Drawable[] skipDrawables;
    /**
     * Set by hideControls and cleared by showAllControls; countdown ticks read it to keep the skip
     * text hidden.
     */
    private boolean controlsHidden;
    /**
     * True once enableSkip has run; the TV skip keys act only while it is set.
     */
    private boolean skipEnabled;
    /**
     * Chosen in setLayout from the progress text's content description; it switches the text from
     * remaining time to elapsed/total.
     */
    private boolean countUp;
    private RelativeLayout contentLayout;
    private ProgressBar loaderBar;
    private boolean loaderHidden;
    /**
     * Ignores repeated select and skip keys for one second after one is handled.
     */
    private boolean keyDebounce;
    /**
     * -1 means the back, select-button and B keys skip; any other value is the only skip key.
     */
    private int skipKeyCode;
    /**
     * -1 means the built-in layout was inflated; any other value is a caller-supplied layout.
     */
    private int layoutResId;
    /**
     * Both stay -1 unless setAdPodPosition runs; the pod label is filled only when both are above
     * zero.
     */
    private int adPodIndex;
    private int adPodCount;
    private TextView podCountText;
    /**
     * Set when the user skips; pauseAd and resumeAd then return at once.
     */
    private boolean skipRequested;
    /**
     * When true, showAd leaves focus where it is instead of moving it to the video view.
     */
    private boolean keyFocusSkipped;
    private TextView progressLabel;
    private ImageView resizeIcon;
    private TextView ctaText;
    private TextView ctaFocusedText;
    private ImageView playbackIcon;
    private RelativeLayout detailsLayout;
    /**
     * Set by setEndedEarly; it stops a load timeout from marking this ad id invalid with the
     * infinite pod controller.
     */
    private boolean endedEarly;
    private NativeViewListener nativeViewListener;
    /**
     * Set by releasePlayer; a later showAd that finds the ad not started then skips playback and
     * tracking.
     */
    private boolean released;
    private Context context;
    private Bundle adExtras;
    /**
     * When true, expanding requests landscape and collapsing requests portrait.
     */
    private boolean landscape;
    private PopupWindow popupWindow;
    /**
     * Holds the paused position and a pending-resume flag under string keys, written by pauseAd
     * and consumed by resumeAd.
     */
    private HashMap pauseParams;
    /**
     * Toggle state for the playback icon; it starts true so the first tap pauses.
     */
    private boolean playing;
    /**
     * Set in onPrepared; the load timeout acts only while it is false.
     */
    private boolean prepared;
    public boolean adActive;
    /**
     * Set by onCompletion; it decides whether closeAd reports complete or skip, blocks pause and
     * resume events, and makes expandAd and collapseAd refuse.
     */
    private boolean completed;
    private boolean embedded;

    private VastVideoView videoView;
    private MediaPlayer mediaPlayer;
    /**
     * Seconds left before skip: set in setLayout, lowered by one on each countdown tick, and set
     * to -1 when showAd finds it reaches the ad's length.
     */
    private int closeBtnDelay;
    /**
     * The delay fixed in setLayout; a negative value means initCloseButton never starts a
     * countdown. It stays 0 when no extras bundle is given, so skip is offered at once.
     */
    private int skipOffset;
    public boolean expanded;

    private ProgressHandler progressHandler;
    /**
     * Keeps showAd from registering viewability views more than once.
     */
    private boolean listenersAttached;
    /**
     * Skip text read from the layout in showAd; a SKIP_COUNTER token in it is replaced with the
     * seconds left.
     */
    String skipLabel;
    long remainingSeconds;
    long elapsedTicks;

    private VastEventCallback vastEventListener;

    private Drawable resizeIconDrawable;
    private Drawable resizeIconBackground;
    private Drawable playIconDrawable;
    private Drawable playbackIconBackground;
    private VastAdController adController;
    private boolean paused;
    private VastEventTracker progressTracker;
    VmaxAdView adView;

    private AdPodController.AdPodCounter adPodCounter;
    private boolean popupGuard;
    private CountDownTimer timeoutTimer;
    /**
     * True from setLayout until a pause; resumeAd does nothing while it is true, so only a paused
     * ad resumes.
     */
    private boolean timerRunning;
    private String videoUrl;
    private AdCustomizer customizer;
    private AdPodController adPodController;
    private InfiniteAdPodController infiniteAdPodController;

    /**
     * Only stores its arguments and builds the video view; no layout exists until setLayout. An
     * exception is reported and leaves videoView null, which many methods check before use.
     */
    public InstreamVideoView(final Context context, final Bundle bundle, VmaxAdView vmaxAdView, VastAdController adController,
            final boolean isLandscape, AdPodController.AdPodCounter adPodCounter, int skipButtonKeyCode, AdPodController adPodController,
            InfiniteAdPodController infiniteAdPodController, boolean embedded, boolean isSkipFocused) {
        super(context);
        this.skipLabel = "";
        this.playing = true;
        this.prepared = false;
        this.adActive = false;
        this.completed = false;
        this.started = false;
        this.expanded = false;
        this.listenersAttached = false;
        this.remainingSeconds = 0;
        this.elapsedTicks = 0;
        this.paused = false;
        this.popupGuard = false;
        this.controlsHidden = false;
        this.skipEnabled = false;
        this.countUp = false;
        this.loaderHidden = false;
        this.keyDebounce = false;
        this.skipKeyCode = -1;
        this.layoutResId = -1;
        this.adPodIndex = -1;
        this.adPodCount = -1;
        this.skipRequested = false;
        this.keyFocusSkipped = false;
        this.endedEarly = false;
        this.released = false;

        try {
            Utility.showInfoLog("vmax", "VmaxInstreamVideo constructor...");
            this.context = context;
            this.embedded = embedded;
            this.adPodController = adPodController;
            this.skipKeyCode = skipButtonKeyCode;
            this.adView = vmaxAdView;
            this.adPodCounter = adPodCounter;
            this.keyFocusSkipped = isSkipFocused;
            this.infiniteAdPodController = infiniteAdPodController;
            this.adExtras = bundle;
            this.landscape = isLandscape;
            this.adController = adController;
            this.pauseParams = new HashMap();

            videoView = new VastVideoView(context);
        } catch (Exception e) {
            e.printStackTrace();
            reportError(context, "ERROR_RENDITION_ERROR", "1010", e.toString(), "VmaxInstreamVideo constructor");
        }
    }

    /**
     * Called from ProgressHandler once a second; it returns the position in milliseconds so the
     * handler can align the next tick, or 0 when there is no player or a call throws. Example: at
     * 15000 of 60000 ms the bar gets 25, and the text reads 00:15/01:00 counting up or 00:45
     * counting down.
     */
    private int updateProgress(VastVideoView videoView, TextView textView, ProgressBar progressBar) {
        if (videoView == null) {
            return 0;
        }
        try {
            int currentMillis = videoView.getCurrentPosition();
            // The first tick is what marks the ad started and starts the skip countdown from
            // closeBtnDelay; pause, resume and the control methods do nothing before it.
            if (!this.started) {
                this.started = true;
                initCloseButton(closeBtnDelay);
            }

            int totalMillis = videoView.getDuration();

            // A zero or unknown duration leaves the bar and text unchanged and avoids dividing by
            // zero.
            if (totalMillis > 0) {
                int percent = currentMillis * 100 / totalMillis;

                if (progressBar != null) {
                    progressBar.setProgress(percent);
                }

                if (textView != null) {
                    textView.setText(countUp ? (formatTime(currentMillis / 1000) + "/" + formatTime(totalMillis / 1000)) :
                            ("" + formatTime((totalMillis - currentMillis) / 1000)));
                }
            }

            return currentMillis;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Builds an error log entry naming this class and the given method, adds the controller's
     * campaign, ad and spot ids when a controller exists, and hands it to the shared
     * ErrorReporter; any failure while reporting is swallowed.
     */
    private void reportError(Context context, String errorTitle, String errorCode, String errorDescription, String methodName) {
        try {
            VmaxAdError error = new VmaxAdError();
            error.setErrorTitle(errorTitle);
            error.setErrorCode(errorCode);
            error.setErrorDescription(errorDescription);
            AdErrorLog adErrorLog = new AdErrorLog();
            adErrorLog.setVmaxAdError(error);
            adErrorLog.setSourceClass("VmaxInstreamVideo");
            adErrorLog.setSourceMethod(methodName);
            if (adController != null) {
                adErrorLog.setCampaignId(adController.getCampaignId());
                adErrorLog.setAdId(adController.getAdId());
                adErrorLog.setAdSpotId(adController.getAdSpotId());
            }
            adErrorLog.setDateTime(Utility.getCurrentDateTime());

            ErrorReporter.getInstance().logError(context, adErrorLog);
        } catch (Exception ignored) {
        }
    }

    /**
     * Looks up the controller's tracking URLs for one VAST event name, logs each, and passes the
     * whole list to a fresh AdLoadListener to request them. Nothing is sent without a controller,
     * and an exception such as a null list is printed and dropped.
     */
    private void fireTrackingEvents(String event) {
        if (adController != null) {
            AdLoadListener loadListener = new AdLoadListener();
            try {
                List<String> vastUrls = adController.getTrackingUrlsForEvent(event);
                for (int i = 0; i < vastUrls.size(); i++) {
                    Utility.showDebugLog("vmax", "Firing VAST Event: " + event + " VAST url=" + vastUrls.get(i));
                }
                loadListener.fireTrackingUrls(vastUrls);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Message 2 runs a progress update now and keeps rescheduling itself while the video plays;
     * message 1 hides the progress bar after the given delay. Callers pass 36,000,000 ms, ten
     * hours. Removing any pending message 1 first keeps a single hide request queued, and a delay
     * of 0 queues none.
     */
    private void startProgressUpdates(int delay) {
        this.progressHandler.sendEmptyMessage(2);

        Message message = this.progressHandler.obtainMessage(1);

        if (delay != 0) {
            this.progressHandler.removeMessages(1);
            this.progressHandler.sendMessageDelayed(message, delay);
        }
    }

    /**
     * Holds only weak references, so a queued message does not keep the view, its player or its
     * widgets from being collected.
     */
    private static class ProgressHandler extends Handler {

        private WeakReference<InstreamVideoView> owner;
        private WeakReference<VastVideoView> videoViewRef;
        private WeakReference<TextView> progressCountRef;
        private WeakReference<ProgressBar> progressBarRef;

        ProgressHandler(VastVideoView videoView, TextView tv, InstreamVideoView owner, ProgressBar progressBar) {
            this.owner = new WeakReference<>(owner);
            this.videoViewRef = new WeakReference<>(videoView);
            this.progressCountRef = new WeakReference<>(tv);
            this.progressBarRef = new WeakReference<>(progressBar);
        }

        public void handleMessage(Message message) {
            try {
                int videoPosition = 0;
                switch (message.what) {
                    // Message 1 hides the progress bar if it still exists.
                    case 1:
                        if (this.progressBarRef != null && this.progressBarRef.get() != null) {
                            this.progressBarRef.get().setVisibility(View.INVISIBLE);
                        }
                        break;
                    // Message 2 refreshes progress, then schedules the next update only while the
                    // video plays, so a pause or completion ends the chain until
                    // startProgressUpdates starts it again.
                    case 2:
                        if (this.videoViewRef.get() != null) {
                            if (progressCountRef != null) {
                                if (progressBarRef != null) {
                                    videoPosition = this.owner.get()
                                            .updateProgress(videoViewRef.get(), progressCountRef.get(), progressBarRef.get());
                                } else {
                                    videoPosition = this.owner.get().updateProgress(videoViewRef.get(), progressCountRef.get(), null);
                                }
                            } else {
                                if (progressBarRef != null) {
                                    videoPosition = this.owner.get().updateProgress(videoViewRef.get(), null, progressBarRef.get());
                                } else {
                                    videoPosition = this.owner.get().updateProgress(videoViewRef.get(), null, null);
                                }
                            }
                        }
                        if (this.videoViewRef.get() != null && this.videoViewRef.get().isPlaying()) {
                            // Aligns ticks to whole seconds: at 2300 ms the next update comes 700
                            // ms later, at 3000 ms.
                            this.sendMessageDelayed(this.obtainMessage(2), 1000 - (videoPosition % 1000));
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Formats whole seconds as mm:ss, or hh:mm:ss once there is at least one hour, with each part
     * padded to two digits. Example: 3725 is 1 hour, 2 minutes and 5 seconds, so 01:02:05; 65
     * gives 01:05. Hours above 99 print all their digits.
     */
    private static String formatTime(int seconds) {
        int hours = seconds / 3600;
        seconds = seconds - hours * 3600;
        int minutes = seconds / 60;
        seconds = seconds - minutes * 60;
        String result = "";

        if (hours > 0) {
            if (hours < 10) {
                result += "0";
            }
            result += hours + ":";
        }

        if (minutes < 10) {
            result += "0";
        }

        result += minutes + ":";

        if (seconds < 10) {
            result += "0";
        }

        result += seconds;
        return result;
    }

    /**
     * For an offset of 0 it makes skip available now; otherwise it counts the offset down in
     * seconds and does the same on finish: a resume notice to the controller, onAdSkippable to the
     * callback, the skip text taken from its content description, the saved drawables restored,
     * and enableSkip.
     */
    private void startCloseCountdown(int offset) {
        // An offset of 0 makes skip available at once with no timer, as on showAd or on a resume
        // in the countdown's last second.
        if (offset == 0) {
            if (adController != null) {
                adController.onVideoResumed();
            }

            if (vastEventListener != null) {
                vastEventListener.onAdSkippable();
            }

            if (skipText != null) {
                if (skipText.getContentDescription() != null) {
                    String contentDesc = skipText.getContentDescription().toString();

                    if ((contentDesc != null) && !TextUtils.isEmpty(contentDesc)) {
                        skipText.setText(contentDesc);
                    }
                }

                if (skipDrawables != null) {
                    skipText.setCompoundDrawables(skipDrawables[0], skipDrawables[1], skipDrawables[2], skipDrawables[3]);
                }

                skipText.setVisibility(VISIBLE);
                if (!skipEnabled) {
                    enableSkip();
                }
            }
        } else {
            // A countdown still running is replaced, not doubled.
            if (this.skipTimer != null) {
                skipTimer.cancel();
            }
            // Ticks every second for offset seconds; pausing cancels it, and a resume calls
            // initCloseButton with the decremented closeBtnDelay, so the countdown continues from
            // the seconds still owed.
            this.skipTimer = new CountDownTimer(offset * 1000, 1000) {

                public void onTick(long milliseconds) {
                    // A tick while the video is paused or stopped cancels the countdown.
                    if ((videoView != null) && videoView.isPlaying()) {
                        if (controlsHidden) {
                            skipText.setVisibility(GONE);
                        } else {
                            skipText.setVisibility(VISIBLE);
                        }
                        // Just under 5000 ms left gives 4 here, and the label shows 5s, so the
                        // text counts the current second.
                        remainingSeconds = milliseconds / 1000;

                        if (skipText == null) {
                            return;
                        }

                        String label = "";
                        if (skipText.getText() != null) {
                            // With skipLabel "Skip in SKIP_COUNTER" the text becomes "Skip in 5s";
                            // with "Skip" it becomes "Skip 5s"; an empty label shows nothing.
                            if ((skipLabel != null) && (TextUtils.isEmpty(skipLabel) == false)) {
                                if (skipLabel.contains("SKIP_COUNTER")) {
                                    label = skipLabel.replace("SKIP_COUNTER", remainingSeconds + 1 + "s");
                                } else {
                                    label = skipLabel + " " + (remainingSeconds + 1) + "s";
                                }
                            }
                        } else {
                            label = (remainingSeconds + 1) + "s";
                        }

                        skipText.setText(label);
                        // closeBtnDelay keeps the seconds still owed for the resume path;
                        // elapsedTicks only counts ticks.
                        closeBtnDelay--;
                        elapsedTicks++;
                    } else {
                        cancel();
                    }
                }

                // Mirrors the offset-0 branch, except that the skip text's visibility is left as
                // the ticks set it.
                public void onFinish() {
                    if (adController != null) {
                        adController.onVideoResumed();
                    }

                    if (vastEventListener != null) {
                        vastEventListener.onAdSkippable();
                    }

                    if (skipText != null) {
                        if (skipText.getContentDescription() != null) {
                            String contentDesc = skipText.getContentDescription().toString();

                            if ((contentDesc != null) && !TextUtils.isEmpty(contentDesc)) {
                                skipText.setText(contentDesc);
                            }
                        }

                        if (!skipEnabled) {
                            enableSkip();
                        }
                    }

                    if (skipDrawables != null) {
                        skipText.setCompoundDrawables(skipDrawables[0], skipDrawables[1], skipDrawables[2], skipDrawables[3]);
                    }
                }
            }.start();
        }
    }

    /**
     * Collects the overlay views that are passed along with the player for viewability tracking.
     */
    private List<View> collectOverlayViews() {
        // Only non-null widgets are added, in a fixed order; a view the layout lacks is simply
        // absent from the list.
        List<View> views = new ArrayList<View>();
        if (loaderBar != null) {
            views.add(loaderBar);
        }
        if (playbackIcon != null) {
            views.add(playbackIcon);
        }
        if (detailsLayout != null) {
            views.add(detailsLayout);
        }
        if (progressCountText != null) {
            views.add(progressCountText);
        }
        if (resizeIcon != null) {
            views.add(resizeIcon);
        }
        if (progressLabel != null) {
            views.add(progressLabel);
        }
        if (skipText != null) {
            views.add(skipText);
        }
        if (progressBar != null) {
            views.add(progressBar);
        }
        return views;
    }

    /**
     * Fills optional title, description and icon views, found by tag in the content layout, with
     * the controller's data. Colors without a leading # get one, so FF0000 becomes #FF0000; a
     * color that fails to parse keeps the layout's color. Any exception stops the remaining steps
     * silently.
     */
    private void renderExtensionParams() {
        try {
            Utility.showDebugLog("vmax", "Rendering extension params");
            // The title text and its color come from the controller's CTA data.
            View view = contentLayout.findViewWithTag("VideoTitle");
            if (view != null) {
                if (view instanceof TextView) {
                    if (!TextUtils.isEmpty(adController.getTitleText())) {
                        ((TextView) view).setText(adController.getTitleText());
                    }
                    if (!TextUtils.isEmpty(adController.getTitleTextColor())) {
                        String color = adController.getTitleTextColor();
                        if (color != null && !color.startsWith("#")) {
                            color = "#" + color;
                        }
                        try {
                            ((TextView) view).setTextColor(Color.parseColor(color));
                        } catch (Exception e) {
                        }
                    }
                }

                ((TextView) view).setVisibility(View.VISIBLE);
            }
            // The description text and its color come from the controller's CTA data.
            view = contentLayout.findViewWithTag("VideoDescription");
            if (view != null) {
                if (view instanceof TextView) {
                    if (!TextUtils.isEmpty(adController.getAdDescription())) {
                        ((TextView) view).setText(adController.getAdDescription());
                    }
                    if (!TextUtils.isEmpty(adController.getAdDescriptionColor())) {
                        String color = adController.getAdDescriptionColor();
                        if (color != null && !color.startsWith("#")) {
                            color = "#" + color;
                        }
                        try {
                            ((TextView) view).setTextColor(Color.parseColor(color));
                        } catch (Exception e) {
                        }
                    }
                }

                ((TextView) view).setVisibility(View.VISIBLE);
            }
            // The icon URL comes from the controller's CTA data.
            view = contentLayout.findViewWithTag("VideoIcon");
            // A GIF icon loads into the tagged container itself; other formats get a new ImageView
            // that replaces the container's children, fills it, and is requested at 48 by 48. The
            // type is judged from the file name in the URL path.
            if (view != null) {
                if (view instanceof ViewGroup) {
                    ViewGroup iconView = (ViewGroup) view;
                    String iconUrl = adController.getIconUrl();
                    if (!TextUtils.isEmpty(iconUrl)) {
                        URL url = new URL(iconUrl);
                        String fileName = UrlUtils.getFileName(url.getPath());
                        Utility.showDebugLog("vmax", "File name = " + fileName);
                        HashSet<NativeImageDownload> imageDownloads = new HashSet<>();
                        if (fileName.toLowerCase().contains(".gif")) {
                            Utility.showDebugLog("vmax", "Icon URL is in GIF Format");
                            NativeImageDownload gifImageDownload = new NativeImageDownload(iconUrl, iconView, true, null);
                            imageDownloads.add(gifImageDownload);
                        } else {
                            ImageView iconImageView = new ImageView(context);
                            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT);
                            iconView.removeAllViews();
                            iconView.addView(iconImageView, params);
                            iconView.setVisibility(View.VISIBLE);
                            NativeImageDownload imageDownload = new NativeImageDownload(iconUrl, iconImageView, 48, 48, null);
                            imageDownloads.add(imageDownload);
                        }
                        if (imageDownloads.size() > 0) {
                            ImageLoader imageLoader = new ImageLoader(imageDownloads, context);
                            imageLoader.execute();
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Gives the player adView.getTimeOut() seconds to reach onPrepared; ticks do nothing.
     * onPrepared sets prepared before forcing onFinish, so that call takes no action, and onError
     * cancels the timer.
     */
    private void startTimeoutTimer() {
        Utility.showErrorLog("vmax", "Ad timeout in seconds : " + adView.getTimeOut());
        this.timeoutTimer = new CountDownTimer(adView.getTimeOut() * 1000, 1000) {
            public void onTick(long milliseconds) {
            }

            public void onFinish() {
                if (!InstreamVideoView.this.prepared) {
                    try {
                        Utility.showInfoLog("vmax", "Instream Video Timed out ");
                        try {
                            // In an infinite pod the timed-out ad id is marked invalid, unless
                            // setEndedEarly ran.
                            if (InstreamVideoView.this.infiniteAdPodController != null) {
                                String adId = InstreamVideoView.this.adController.getAdId();
                                if (adId != null && !TextUtils.isEmpty(adId) && !endedEarly) {
                                    InstreamVideoView.this.infiniteAdPodController.addInvalidAdId(adId);
                                }
                            }
                        } catch (Exception ignored) {
                        }
                        handleTimeout();
                    } catch (Exception e) {
                    }
                }
            }
        }.start();
    }

    /**
     * Tells the controller of the timeout, stops the player, reports Timeout to the callback,
     * hides the loader and releases the player; any exception ends the sequence quietly.
     */
    private void handleTimeout() {
        try {
            if (this.adController != null) {
                this.adController.onAdTimeout();
            }

            if (this.videoView != null) {
                this.videoView.stopPlayback();
            }

            if (this.vastEventListener != null) {
                this.vastEventListener.onError("Timeout");
            }

            hideLoader();
            releasePlayer();
        } catch (Exception e) {
        }
    }

    /**
     * Moves the content layout into a full-screen, focusable PopupWindow on a black background,
     * records expand and marks the view expanded; the dismiss listener reverses each step, putting
     * the layout back into adView and recording collapse.
     */
    private void showPopup() {
        try {
            // A second call within one second of the first returns at once, so a double tap opens
            // one popup.
            if (popupGuard) {
                return;
            }
            popupGuard = true;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    popupGuard = false;
                }
            }, 1000);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER;
            this.popupWindow = new PopupWindow(this.adView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
            this.popupWindow.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            this.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                public void onDismiss() {
                    // Only a landscape ad changed orientation on expand, so only it is reset.
                    if (InstreamVideoView.this.landscape) {
                        resetOrientation();
                    }

                    Utility.showInfoLog("vmax", "popup dismissed");
                    RelativeLayout contentView = contentLayout;

                    // A view can have only one parent, so the layout is detached from the popup
                    // before it is added back to adView.
                    if (contentView.getParent() != null) {
                        ((ViewGroup) contentView.getParent()).removeView(contentView);
                    }

                    if (adController != null) {
                        adController.resetAd();
                        adController.recordVastEvent("collapse");
                    }

                    if (vastEventListener != null) {
                        vastEventListener.onAdMediaCollapse();
                    }

                    adView.addView(contentLayout);
                    contentLayout.requestFocus();
                    expanded = false;

                    if (InstreamVideoView.this.resizeIcon != null) {
                        InstreamVideoView.this.resizeIcon.setImageDrawable(resizeIconDrawable);
                    }

                    if (videoView != null) {
                        videoView.setFullScreen(false);
                        videoView.setVisibility(View.VISIBLE);
                        videoView.setVolume(1.0f);
                    }
                    popupWindow = null;
                }
            });

            if (adController != null) {
                adController.stopAd();
                adController.recordVastEvent("expand");
            }

            if (vastEventListener != null) {
                vastEventListener.onAdMediaExpand();
            }

            this.expanded = true;

            RelativeLayout contentView = contentLayout;

            // The layout leaves adView before it becomes the popup content, under the same
            // single-parent rule.
            if (contentView.getParent() != null) {
                ((ViewGroup) contentView.getParent()).removeView(contentView);
            }

            if (this.resizeIcon != null) {
                this.resizeIcon.setImageDrawable(this.resizeIconBackground);
            }

            // setAttachedInDecor exists from API 22, so older versions skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                this.popupWindow.setAttachedInDecor(true);
            }

            if (this.videoView != null) {
                this.videoView.setFullScreen(true);
                this.videoView.setVolume(1.0f);
            }

            this.popupWindow.setContentView(contentView);
            Utility.showErrorLog("vmax", "showPopupAtLocation2");
            showPopupAtLocation();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Helper method to reset device orientation to portrait
     */
    private void resetOrientation() {
        // The stored context may be a MutableContextWrapper, whose base context is taken; the cast
        // assumes an Activity underneath.
        Context activity = context;
        if (activity instanceof MutableContextWrapper) {
            activity = ((MutableContextWrapper) activity).getBaseContext();
        }
        ((Activity) activity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // With auto-rotate on, the fixed portrait request is lifted after three seconds so the
        // sensor decides again; with it off, portrait stays.
        if (Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
            final Context finalActivity = activity;
            Timer rotationTimer = new Timer();
            rotationTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ((Activity) finalActivity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }, 3000);
        }
    }

    /**
     * Shows the popup 100 ms later, centred on adView, unless the host activity is gone, finishing
     * or destroyed; if playback has not begun, it starts the video and progress updates there. A
     * landscape ad requests landscape first, with the same three-second return to the sensor when
     * auto-rotate is on.
     */
    private void showPopupAtLocation() {
        try {
            Context activityContext = context;

            if (activityContext instanceof MutableContextWrapper) {
                activityContext = ((MutableContextWrapper) activityContext).getBaseContext();
            }

            // Set device orientation to landscape if necessary
            if (this.landscape) {
                ((Activity) activityContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                if (Settings.System.getInt(activityContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
                    final Context finalContext = activityContext;
                    Timer rotationTimer = new Timer();
                    rotationTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            ((Activity) finalContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }
                    }, 3000);
                }
            }

            //display the created popup window to the user
            final WeakReference<Activity> doesContainViewActivity = new WeakReference<>((Activity) activityContext);

            boolean isTargetActivityFinished = false;
            // isDestroyed exists from API 17; below that only isFinishing is checked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                isTargetActivityFinished = doesContainViewActivity.get().isDestroyed();
            }
            Utility.showInfoLog("vmax", "WeakReference Activity isTargetActivityFinished: " + isTargetActivityFinished);
            if (doesContainViewActivity.get() == null || doesContainViewActivity.get().isFinishing() || isTargetActivityFinished) {
                Utility.showInfoLog("vmax", "Cannot show icon PopUp on finish of Activity.");
            } else {
                Utility.showInfoLog("vmax", "WeakReference Activity.");
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            popupWindow.showAtLocation(adView, Gravity.CENTER, 0, 0);
                            if ((videoView != null) && (videoView.getCurrentPosition() <= 0)) {
                                videoView.start();
                                startProgressUpdates(10 * 60 * 60 * 1000);
                                started = true;
                            }
                        } catch (Exception e) {
                            Utility.showInfoLog("vmax", "WeakReference icon Popup showAtLocation ." + e
                                    .getMessage());
                        }
                    }
                }, 100);
            }
        } catch (final Exception e) {
            e.printStackTrace();
            Utility.showInfoLog("vmax", "WeakReference icon: " + e.getMessage());
        }
    }

    /**
     * Hides the loader and, when the controller holds a parsed VAST response, fires the
     * controller's error URLs. It runs on the timeout, media-error and no-URL paths.
     */
    private void hideLoader() {
        if (loaderBar != null) {
            loaderBar.setVisibility(GONE);
        }

        if (this.adController != null) {
            AdLoadListener loadListener = new AdLoadListener();
            VastResponse response = this.adController.getVastResponse();

            if (response != null) {
                loadListener.fireTrackingUrls(this.adController.getErrorUrls());
            }
        }
    }

    /**
     * Marks skip available. The skip text gets a click listener that collapses an expanded popup
     * and closes the ad as skipped, but only off TV, or on TV with a custom layout when at least
     * one pod controller is absent; other TV setups skip through showAd's key listener, which
     * checks skipEnabled.
     */
    private void enableSkip() {
        if (skipText != null) {
            if ((Utility.getCurrentModeType(context) != Configuration.UI_MODE_TYPE_TELEVISION) ||
                    ((layoutResId != -1) && ((adPodController == null) || (infiniteAdPodController == null)))) {
                Utility.showErrorLog("vmax", "Click listener enabled for Skip");
                skipText.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        Utility.showDebugLog("vmax", "skip ad called");

                        if ((popupWindow != null) && expanded) {
                            popupWindow.dismiss();
                        }

                        skipRequested = true;
                        closeAd();
                    }
                });
            }
        }

        skipEnabled = true;
    }

    /**
     * Works only after the first progress tick; it hides the progress, resize, skip and bar views,
     * and the flag keeps countdown ticks from showing the skip text again. The playback icon and
     * details stay visible.
     */
    public void hideControls() {
        if (!this.started) {
            Utility.showErrorLog("vmax", "Ad is not playing");
            return;
        }

        Utility.showDebugLog("vmax", "Hiding all controls");
        this.controlsHidden = true;

        if (progressLabel != null) {
            progressLabel.setVisibility(GONE);
        }

        if (progressCountText != null) {
            progressCountText.setVisibility(GONE);
        }

        if (resizeIcon != null) {
            resizeIcon.setVisibility(GONE);
        }

        if (skipText != null) {
            skipText.setVisibility(GONE);
        }

        if (progressBar != null) {
            progressBar.setVisibility(GONE);
        }
    }

    /**
     * Initializes the close button.
     *
     * @param closeBtnDelay The delay before enabling the close button.
     */
    public void initCloseButton(int closeBtnDelay) {
        // Runs on the first progress tick, on each resume and from showAllControls. A non-negative
        // skipOffset starts or restarts the countdown from the given delay; a negative one only
        // restores the text and drawables and never enables skip.
        Utility.showDebugLog("vmax", "initCLoseBtn called");

        if (playbackIcon != null) {
            playbackIcon.setVisibility(View.VISIBLE);
        }

        if (skipText != null) {
            if (skipOffset >= 0) {
                startCloseCountdown(closeBtnDelay);
            } else {
                if (skipText.getContentDescription() != null) {
                    String contentDesc = skipText.getContentDescription().toString();

                    if ((contentDesc != null) && !TextUtils.isEmpty(contentDesc)) {
                        skipText.setText(contentDesc);
                    }
                }

                if (skipDrawables != null) {
                    skipText.setCompoundDrawables(skipDrawables[0], skipDrawables[1], skipDrawables[2], skipDrawables[3]);
                }
            }
        }
    }

    /**
     * Must run before setLayout, which writes "index of count" into the pod label, for example 2
     * of 3, only when both are above zero.
     */
    public void setAdPodPosition(int index, int count) {
        this.adPodIndex = index;
        this.adPodCount = count;
        Utility.showDebugLog("vmax", "Ad : " + this.adPodIndex + " of " + this.adPodCount);
    }

    /**
     * Sets the layout for the video ad.
     *
     * @param resourceId   The layout's resource ID
     * @param hideIcon The flag to set the loader hidden or not shown
     */
    public void setLayout(int resourceId, boolean hideIcon) {
        try {
            // Builds the whole view tree; showAd and the control methods rely on the widgets found
            // here, and the customizer must already be set because it is read below.
            this.loaderHidden = hideIcon;
            this.layoutResId = resourceId;

            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Utility.showDebugLog("vmax", "Value = " + resourceId);

            RelativeLayout playerLayout = null;
            // A custom layout must contain a RelativeLayout tagged VideoAdPlayerContainer, which
            // receives the player now; the built-in layout, chosen by TV or non-TV mode and found
            // by resource name, gets the player later inside its adLayout view.
            if (resourceId != -1) {
                contentLayout = (RelativeLayout) layoutInflater.inflate(resourceId, null);
                RelativeLayout playerContainer = (RelativeLayout) contentLayout.findViewWithTag("VideoAdPlayerContainer");

                RelativeLayout.LayoutParams playerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                        .MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                playerParams.addRule(CENTER_IN_PARENT);

                playerContainer.addView(this.videoView, playerParams);
            } else {
                if (Utility.getCurrentModeType(context) != Configuration.UI_MODE_TYPE_TELEVISION) {
                    contentLayout = (RelativeLayout) layoutInflater.inflate(context.getResources().getIdentifier("vmax_preroll_layout",
                            "layout", context.getPackageName()), null);
                } else {
                    contentLayout = (RelativeLayout) layoutInflater.inflate(context.getResources().getIdentifier("vmax_preroll_stb_layout",
                            "layout", context.getPackageName()), null);
                }

                playerLayout = (RelativeLayout) contentLayout.findViewById(getResources().getIdentifier("adLayout",
                        "id", context.getPackageName()));
            }

            try {
                loaderBar = (ProgressBar) contentLayout.findViewWithTag("VideoAdLoader");

                // The loader comes from the VideoAdLoader tag, or is created centred with a fixed
                // tint when missing; hideIcon hides an existing one instead. Errors here do not
                // stop the rest of the setup.
                if (!hideIcon) {
                    if (loaderBar == null) {
                        loaderBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);

                        RelativeLayout.LayoutParams loaderParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                                .WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        loaderParams.addRule(CENTER_IN_PARENT);
                        contentLayout.addView(loaderBar, loaderParams);
                        loaderBar.getIndeterminateDrawable().setColorFilter(0xFFFF6700, PorterDuff.Mode.MULTIPLY);
                    }

                    loaderBar.setVisibility(View.VISIBLE);
                } else if (loaderBar != null) {
                    loaderBar.setVisibility(View.GONE);
                }
            } catch (Exception e) {
            }

            progressBar = (ProgressBar) contentLayout.findViewWithTag("VideoAdProgressBar");
            progressCountText = (TextView) contentLayout.findViewWithTag("VideoAdProgressCount");

            if (progressCountText != null) {
                // The content description VideoAdProgressCountUp, in any letter case, selects
                // count-up text.
                if (progressCountText.getContentDescription() != null && progressCountText.getContentDescription().toString()
                        .equalsIgnoreCase("VideoAdProgressCountUp")) {
                    countUp = true;
                }
            }

            progressLabel = (TextView) contentLayout.findViewWithTag("VastAdProgressLabel");
            podCountText = (TextView) contentLayout.findViewWithTag("VideoAdPodCount");

            if (podCountText != null && adPodIndex > 0 && adPodCount > 0) {
                podCountText.setText(adPodIndex + " of " + adPodCount);
                podCountText.setVisibility(View.VISIBLE);
            }

            // The resize and playback icons are never looked up on TV, so they stay null there and
            // get no click handlers.
            if (Utility.getCurrentModeType(context) != Configuration.UI_MODE_TYPE_TELEVISION) {
                resizeIcon = (ImageView) contentLayout.findViewWithTag("VideoAdResizeIcon");
            }

            // A customizer that hides the expand control leaves the icon invisible and drops the
            // reference, so later code treats it as absent.
            if (customizer != null && customizer.shouldHideExpandControl()) {
                if (resizeIcon != null) {
                    resizeIcon.setVisibility(View.INVISIBLE);
                }

                resizeIcon = null;
            }

            // The icon's drawable is the collapsed image and its background the expanded one; the
            // background is cleared so only one shows at a time.
            if (resizeIcon != null) {
                resizeIconDrawable = resizeIcon.getDrawable();
                resizeIconBackground = resizeIcon.getBackground();
                resizeIcon.setBackgroundDrawable(null);
                resizeIcon.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        if (expanded) {
                            if (popupWindow != null) {
                                popupWindow.dismiss();
                            }
                        } else {
                            showPopup();
                        }
                    }
                });
            }

            ctaText = (TextView) contentLayout.findViewWithTag("VideoAdCTA");
            ctaFocusedText = (TextView) contentLayout.findViewWithTag("VideoAdCTAFocused");

            if (ctaFocusedText != null) {
                ctaFocusedText.setVisibility(View.GONE);
            }

            detailsLayout = (RelativeLayout) contentLayout.findViewById(context.getResources().getIdentifier(
                    "adDetailsLayout", "id", context.getPackageName()));

            if (Utility.getCurrentModeType(context) != Configuration.UI_MODE_TYPE_TELEVISION) {
                playbackIcon = (ImageView) contentLayout.findViewWithTag("VideoAdPlaybackIcon");
            }

            if (customizer != null && customizer.shouldHidePlaybackControl()) {
                if (playbackIcon != null) {
                    playbackIcon.setVisibility(View.INVISIBLE);
                }

                playbackIcon = null;
            }

            // The drawable is the playing image and the background the paused one; pauseAd and
            // resumeAd swap them in.
            if (playbackIcon != null) {
                playIconDrawable = playbackIcon.getDrawable();
                playbackIconBackground = playbackIcon.getBackground();
                playbackIcon.setBackgroundDrawable(null);
                playbackIcon.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // Each tap flips playing and calls the matching pause or resume.
                        if (playing) {
                            playing = !playing;
                            pauseAd();
                        } else {
                            playing = !playing;
                            resumeAd();
                        }
                    }
                });
            }

            if (progressBar != null) {
                progressBar.setProgress(0);
            }

            if (progressLabel != null) {
                progressLabel.setVisibility(View.VISIBLE);
            }

            if (progressCountText != null) {
                progressCountText.setVisibility(View.VISIBLE);
            }

            closeBtnDelay = 0; // Default when no close delay is given
            if (adExtras != null) {
                // A missing "close_delay" counts as 0. Integer.parseInt throws on a non-numeric one.
                // The catch below then reports the error and skips the rest of this method,
                // including adding the content layout.
                closeBtnDelay = Integer.parseInt(adExtras.getString("close_delay", "0"));
                Utility.showInfoLog("vmax", "mCloseBtnDelay: " + closeBtnDelay);

                // Consider Skip offset as parsed from VAST if present
                if (closeBtnDelay < 1) {
                    // The VAST skip offset is used only when close_delay gave less than 1 and
                    // every present pod controller allows it. Example: close_delay 0 and a
                    // controller offset of 5 give a delay of 5.
                    if ((adPodController == null || adPodController.isVastSkipOffsetAllowed())
                            && (infiniteAdPodController == null || infiniteAdPodController.isVastSkipOffsetAllowed())) {
                        if (adController != null) {
                            long skipOffsetMillis = adController.getSkipOffset();
                            if (skipOffsetMillis > 0) {
                                Utility.showDebugLog("vmax", "Considering skip offset of Vast XML");
                                closeBtnDelay = (int) skipOffsetMillis;
                            }
                        }
                    }

                }
                this.skipOffset = closeBtnDelay;
                Utility.showInfoLog("vmax", "mCloseBtnDelay: " + closeBtnDelay);
            }

            this.skipText = (TextView) this.contentLayout.findViewWithTag("VideoAdSkipElement");
            this.skipFocusedText = (TextView) this.contentLayout.findViewWithTag("VideoAdSkipElementFocused");

            if (this.skipFocusedText != null) {
                this.skipFocusedText.setVisibility(View.GONE);
            }

            // The handler captures the current player and widgets weakly; startProgressUpdates
            // uses it, so setLayout must come first.
            this.progressHandler = new ProgressHandler(this.videoView, progressCountText, this, progressBar);
            // Starting true makes resumeAd do nothing until pauseAd clears it.
            this.timerRunning = true;

            if (this.videoView != null) {
                this.videoView.setVolume(1.0f);
                this.videoView.setFocusable(true);
                this.videoView.setFocusableInTouchMode(true);
            }

            // Only the built-in layout uses playerLayout, so a custom layout got the player earlier.
            if ((playerLayout != null) && (this.videoView != null)) {
                RelativeLayout.LayoutParams playerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                playerParams.addRule(CENTER_IN_PARENT);
                playerLayout.addView(this.videoView, playerParams);
            }

            ViewGroup.LayoutParams contentParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                    .MATCH_PARENT);
            addView(contentLayout, contentParams);
        } catch (Exception e) {
            e.printStackTrace();
            reportError(this.context, "ERROR_RENDITION_ERROR", "1010", e.toString(), "setLayout");
        }
    }

    /**
     * Restore player controls.
     */
    public void showAllControls() {
        if (!started) {
            Utility.showErrorLog("vmax", "Ad is not playing");
            return;
        }

        Utility.showDebugLog("vmax", "Showing all controls");
        controlsHidden = false;

        if (resizeIcon != null) {
            resizeIcon.setVisibility(VISIBLE);
        }

        if (progressCountText != null) {
            progressCountText.setVisibility(VISIBLE);
        }

        if (playbackIcon != null) {
            playbackIcon.setVisibility(VISIBLE);
        }

        if (progressBar != null) {
            progressBar.setVisibility(VISIBLE);
        }

        if (detailsLayout != null) {
            detailsLayout.setVisibility(VISIBLE);
        }

        if (progressLabel != null) {
            progressLabel.setVisibility(VISIBLE);
        }

        initCloseButton(closeBtnDelay);
    }

    /**
     * Prepare the video player. Will start preparation immediately. Set up the player with a video URL
     */
    public void preparePlayer() {
        // The source is the callback's cache path when a callback is set, otherwise the
        // controller's video URL; surrounding whitespace is trimmed before parsing.
        try {
            Utility.showInfoLog("vmax", "preparePlayer ");
            videoUrl = (this.vastEventListener != null) ?
                    this.vastEventListener.getCachePath() : this.adController.getVideoUrl();

            if ((TextUtils.isEmpty(videoUrl) == false) && (this.videoView != null)) {
                // This view receives prepared, completion and error events; the timeout started
                // next is stopped only by onPrepared or onError.
                this.videoView.setOnPreparedListener(this);
                this.videoView.setOnCompletionListener(this);
                this.videoView.setOnErrorListener(this);
                this.videoView.setVideoURI(Uri.parse(videoUrl.trim()));
                Utility.showInfoLog("vmax", "Instream Video URL: " + videoUrl);

                // Times the ad out if the player is not prepared in time
                startTimeoutTimer();
            } else {
                // With no URL or no player, no timeout is started and only the loader and error
                // handling run; no URL (no media file the player can take) is told as a media
                // error: to the pod's controller, which goes on to its next ad, or to the app.
                hideLoader();
                if (TextUtils.isEmpty(videoUrl)) {
                    if (this.vastEventListener != null) {
                        this.vastEventListener.onError("No media");
                    } else if (adController != null) {
                        VmaxAdError error = VmaxAdError.getErrorList().get("1010");
                        error.setErrorDescription("Video Ad Error");
                        adController.notifyAdFailed(error);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reportError(this.context, "EXCEPTION_NATIVE_MEDIA_PREPERATION_TIMEOUT", "4001", e.toString(), "preparePlayer");
        }
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * Makes the ad visible and, on the first call, starts playback, progress and VAST tracking;
     * once started it acts as a resume. It also wires CTA, click-through and TV key handling, and
     * saves the skip text's label and drawables before clearing them for the countdown. It needs
     * setLayout first and a non-null controller, which it calls without a check.
     */
    public void showAd() {
        this.contentLayout.setVisibility(View.VISIBLE);

        // Viewability views are registered once: with the callback when present, otherwise with
        // the controller when a prepared MediaPlayer exists.
        if (!this.listenersAttached) {
            if (this.vastEventListener != null) {
                this.vastEventListener.registerInteractiveViews(this.videoView, this.mediaPlayer, collectOverlayViews());
            } else if (this.adController != null && this.mediaPlayer != null) {
                this.adController.registerViewabilityObservers(
                        this.videoView, this.mediaPlayer, collectOverlayViews());
            }
            this.listenersAttached = true;
        }

        // Hide loader when video is prepared and show ad
        if (loaderBar != null) {
            loaderBar.setVisibility(View.GONE);
        }
        if (resizeIcon != null) {
            resizeIcon.setVisibility(View.VISIBLE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // No skip when the delay reaches the end of the ad
        if (videoView != null) {
            // Example: a delay of 30 on a 30-second ad gives no skip at all; both values become
            // -1, so initCloseButton never counts down.
            if (this.closeBtnDelay >= videoView.getAdDuration() / 1000) {
                this.closeBtnDelay = -1;
                this.skipOffset = -1;
            }
        }
        // A second showAd resumes only a paused ad, since resumeAd returns early unless pauseAd
        // ran.
        if (started) {
            resumeAd();
        } else {

            if (released) {
            } else {
                // The video starts only if not paused and visible on screen; progress updates and
                // tracking start either way.
                if (!paused && videoView != null && videoView.isShown()) {
                    videoView.start();
                }
                adActive = true;
                startProgressUpdates(10 * 60 * 60 * 1000);

                this.progressTracker = new VastEventTracker(videoView);
                this.progressTracker.setEventListener(this.vastEventListener);
                // Tracking gets the skip offset after the adjustment above, so -1 when skip was
                // dropped.
                this.progressTracker.startTracking(adController, skipOffset);

                if (adController != null) {
                    // The controller reports the start as soon as playback begins.
                    adController.onVideoStarted();
                }

                if (vastEventListener != null) {
                    vastEventListener.onStart();
                } else if (adController != null) {
                    // Without a pod controller the companion shown after the video is prepared
                    // here, as the pod controller does on its start.
                    adController.initiateCachingCompanionAd();
                }
            }
        }

        adController.setVastListener(new VastListener() {
            @Override
            public void onEvent() {
                if (vastEventListener != null) {
                    vastEventListener.onClick();
                }
            }
        });

        // CTA text comes from the controller, else the layout's own text, else a default label; it
        // shows only when the controller has a companion URL, which click-through also needs.
        if (ctaText != null) {
            if ((adController != null) && (TextUtils.isEmpty(adController.getCtaText()) == false)) {
                ctaText.setText(adController.getCtaText());
            } else {
                if (ctaText.getText() == null || ctaText.getText().toString() == null ||
                        TextUtils.isEmpty(ctaText.getText().toString())) {
                    ctaText.setText("Visit advertiser");
                }
            }
            if ((adController != null) && !TextUtils.isEmpty(adController.getCtaTextColor())) {
                String color = adController.getCtaTextColor();
                if (color != null && !color.startsWith("#")) {
                    color = "#" + color;
                }
                try {
                    ctaText.setTextColor(Color.parseColor(color));
                } catch (Exception e) {
                }
            }
            if ((adController != null) && !TextUtils.isEmpty(adController.getCtaBtnColor())) {
                String color = adController.getCtaBtnColor();
                if (color != null && !color.startsWith("#")) {
                    color = "#" + color;
                }
                try {
                    ctaText.setBackgroundColor(Color.parseColor(color));
                } catch (Exception e) {
                }
            }

            // Title, description and icon are filled only in layouts that have a CTA view.
            renderExtensionParams();
            if ((adController != null) && !TextUtils.isEmpty(adController.getCompanionUrl())) {
                ctaText.setVisibility(View.VISIBLE);
            } else {
                ctaText.setVisibility(View.GONE);
            }

            if ((Utility.getCurrentModeType(context) != Configuration.UI_MODE_TYPE_TELEVISION) ||
                    ((this.layoutResId != -1) && ((adPodController == null) || (infiniteAdPodController == null)))) {
                Utility.showErrorLog("vmax", "Click listener enabled for CTA");
                this.ctaText.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        try {
                            if (adController != null) {
                                if (!TextUtils.isEmpty(adController.getCompanionUrl())) {
                                    adController.handleVastClickThrough(context);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        } else {
            // Without a CTA view, the whole content layout handles click-through, under the same
            // rule as the CTA listener.
            if (Utility.getCurrentModeType(context) != Configuration.UI_MODE_TYPE_TELEVISION || layoutResId != -1 && (adPodController == null || infiniteAdPodController == null)) {
                Utility.showErrorLog("vmax", "Click listener enabled on entire view");

                contentLayout.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        try {
                            if (adController != null) {
                                if (!TextUtils.isEmpty(adController.getCompanionUrl())) {
                                    adController.handleVastClickThrough(context);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }

        // On TV with the built-in layout or any pod controller, the video view takes focus, unless
        // keyFocusSkipped, and handles remote keys.
        if ((Utility.getCurrentModeType(context) == Configuration.UI_MODE_TYPE_TELEVISION) && ((this.layoutResId == -1)
                || (adPodController != null) || (infiniteAdPodController != null))) {
            Utility.showErrorLog("vmax", "key listener enabled");

            if (!this.keyFocusSkipped) {
                Utility.showErrorLog("vmax", "Added requestFocus()");
                this.videoView.requestFocus();
            }

            this.videoView.setOnKeyListener(new OnKeyListener() {
                public boolean onKey(View v, final int keyCode, KeyEvent event) {
                    Utility.showDebugLog("vmax", "Instream Ads Key code: " + keyCode);
                    // The D-pad centre key opens the click-through when a companion URL exists,
                    // showing the focused CTA variant in place of the normal one for one second.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                        if (keyDebounce) {
                            return true;
                        }

                        keyDebounce = true;

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                keyDebounce = false;
                            }
                        }, 1000);

                        if (adController != null) {
                            if (!TextUtils.isEmpty(adController.getCompanionUrl())) {
                                if (ctaFocusedText != null) {
                                    ctaFocusedText.setVisibility(View.VISIBLE);

                                    if (ctaText != null) {
                                        ctaText.setVisibility(View.GONE);
                                    }

                                    Handler hideTextHandler = new Handler();
                                    hideTextHandler.postDelayed(new Runnable() {
                                        public void run() {
                                            ctaFocusedText.setVisibility(View.GONE);

                                            if (ctaText != null) {
                                                ctaText.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }, 1000);
                                }

                                adController.handleVastClickThrough(context);
                            }
                        }

                        return true;
                    } else if ((((InstreamVideoView.this.skipKeyCode != -1) && (keyCode == skipKeyCode)) ||
                            ((InstreamVideoView.this.skipKeyCode == -1) && ((keyCode == KeyEvent.KEYCODE_BACK) ||
                                    (keyCode == KeyEvent.KEYCODE_BUTTON_SELECT) || (keyCode == KeyEvent.KEYCODE_BUTTON_B)))) && skipEnabled) {
                        // Skip keys are the configured code, or back, select button and B when
                        // none is set, and act only after enableSkip; the focused skip variant
                        // shows for 500 ms before the ad closes as skipped.
                        if (keyDebounce) {
                            return true;
                        }

                        keyDebounce = true;

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                keyDebounce = false;
                            }
                        }, 1000);

                        if (skipFocusedText != null) {
                            skipFocusedText.setVisibility(View.VISIBLE);

                            if (skipText != null) {
                                skipText.setVisibility(View.GONE);
                            }
                        }

                        Handler hideTextHandler = new Handler();
                        hideTextHandler.postDelayed(new Runnable() {
                            public void run() {
                                if ((popupWindow != null) && expanded) {
                                    popupWindow.dismiss();
                                }

                                skipRequested = true;
                                closeAd();
                            }
                        }, 500);

                        return true;
                    }

                    // Other keys, and skip keys before skip is enabled, fall through to default
                    // handling.
                    return false;
                }
            });
        }

        // The layout's drawables and text are saved as the finished-countdown look and removed, so
        // the countdown text shows plain; skipDrawables holds four entries, any of which may be
        // null.
        if (skipText != null) {
            if (skipText.getCompoundDrawables() != null) {
                skipDrawables = skipText.getCompoundDrawables();

                if (skipText.getText() != null) {
                    skipLabel = skipText.getText().toString();
                }
            }

            skipText.setCompoundDrawables(null, null, null, null);
            Utility.showErrorLog("vmax", "+++++++ mCloseBtnDelay :: " + closeBtnDelay);

            // A zero delay enables skip now; the first progress tick then also calls
            // startCloseCountdown(0).
            if (closeBtnDelay == 0) {
                enableSkip();
            }
        }
    }

    /**
     * Ends the ad from completion, skip or a caller: stops the countdown, pauses, collapses any
     * popup, then reports complete or skip, followed by stop and close. Teardown of player and
     * controller follows only outside a pod or when the pod counter has more ads; otherwise the
     * player is left paused.
     */
    public void closeAd() {
        try {
            if (skipTimer != null) {
                skipTimer.cancel();
                skipTimer = null;
            }

            try {
                if ((this.videoView != null)) {
                    this.videoView.pause();
                }
            } catch (Exception e) {
            }

            if (expanded && (popupWindow != null)) {
                popupWindow.dismiss();
            }

            // completed is set only by onCompletion, so every other path reports a skip.
            if (completed) {
                if ((adController != null)) {
                    adController.recordVastEvent("complete");
                }

                fireTrackingEvents("complete");

                if (vastEventListener != null) {
                    vastEventListener.onVastEvent("complete");
                }
            } else {
                if ((adController != null)) {
                    adController.recordVastEvent("skipped");
                }

                fireTrackingEvents("skip");

                if (vastEventListener != null) {
                    vastEventListener.onVastEvent("skip");
                }
            }

            if ((adController != null)) {
                adController.recordVastEvent("stop");
            }

            fireTrackingEvents("close");

            if (vastEventListener != null) {
                vastEventListener.onVastEvent("close");
            }

            // onSkipRequest goes to the callback on every close, completed or not.
            if (this.vastEventListener != null) {
                this.vastEventListener.onSkipRequest();
            }

            if ((this.adPodCounter == null) || adPodCounter.hasMoreAds()) {
                if ((this.videoView != null)) {
                    this.videoView.stopPlayback();
                }

                if ((this.adController != null)) {
                    this.adController.onVideoAdEnd(this.completed);
                    this.adController.releaseAd();
                    this.adController.cancelAd();
                }

                releasePlayer();

                if (vastEventListener != null) {
                    vastEventListener.onComplete(completed);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setEndedEarly() {
        this.endedEarly = true;
    }

    /**
     * Returns the skip offset capped at the video's length in whole seconds, or -1 once the player
     * is released. Example: an offset of 10 on an 8000 ms video gives 8; a dropped skip gives -1.
     */
    public int getAdSkipTime() {
        if (this.videoView != null) {
            return this.skipOffset <= this.videoView.getDuration() / 1000 ? this.skipOffset : this.videoView.getDuration() / 1000;
        }

        return -1;
    }

    /**
     * Milliseconds from the player, or -1 when it is released or the call throws.
     */
    public int getCurrentPosition() {
        try {
            if (this.videoView != null) {
                return this.videoView.getCurrentPosition();
            }
        } catch (Exception e) {
        }

        return -1;
    }

    public int getDuration() {
        if (this.videoView != null) {
            return this.videoView.getDuration();
        }
        return -1;
    }

    /**
     * Stops tracking, pauses, stops and releases the video view and drops it, then resets the
     * controller. Later calls see a null player, and showAd will not start a video that has not
     * begun; repeated calls only repeat the flags and the controller reset.
     */
    public void releasePlayer() {
        try {
            this.released = true;
            this.adActive = false;
            if (progressTracker != null) {
                progressTracker.stopTracking(true);
                progressTracker = null;
            }
            try {
                if (this.videoView != null) {
                    this.videoView.pause();
                    this.videoView.stopPlayback();
                    this.videoView.release();
                    this.videoView = null;
                }
            } catch (Exception e) {
            }

            if (adController != null) {
                adController.reset();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing if already paused, before the first tick, or after a skip. It records and fires
     * pause unless playback completed, saves the current position when playing, pauses the player,
     * stops the skip countdown and calls the controller's notifyAdView with 1.
     */
    public void pauseAd() {
        try {
            if ((this.paused) || !this.started || this.skipRequested) {
                return;
            }
            Utility.showErrorLog("vmax", "pauseVideoAd Instream");
            if (playbackIcon != null) {
                playbackIcon.setImageDrawable(playbackIconBackground);
            }

            if (!completed) {
                if (adController != null) {
                    adController.recordVastEvent("pause");
                }

                fireTrackingEvents("pause");

                if (vastEventListener != null) {
                    vastEventListener.onVastEvent("pause");
                }
            }

            int pausePosition = 0;
            if ((this.videoView != null) && videoView.isPlaying()) {
                pausePosition = videoView.getCurrentPosition();
            }
            // resumeAd restarts playback only when the flag under do_video_paused is true.
            this.pauseParams.put("video_paused_position", pausePosition);
            this.pauseParams.put("do_video_paused", true);

            // The player is paused after the pause position is saved, unless it was released.
            if (this.videoView != null) {
                videoView.pause();
            }

            if (this.skipTimer != null) {
                skipTimer.cancel();
            }

            if (!paused) {
                paused = true;
                timerRunning = false;

                if (adController != null) {
                    adController.notifyAdView(1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (resizeIcon != null) {
                this.resizeIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only a paused, started, unskipped ad whose layout is on screen resumes, since timerRunning
     * is false only between pauseAd and this call. It restarts playback and progress, records
     * resume unless completed, and restarts the skip countdown from the seconds left.
     */
    public void resumeAd() {
        try {
            if (this.timerRunning || (this.contentLayout != null) && (this.contentLayout.isShown() == false) || !this.started ||
                    this.skipRequested) {
                return;
            }
            Utility.showErrorLog("vmax", "resumeVideoAd Instream");
            if (this.videoView != null) {
                this.videoView.setVisibility(View.VISIBLE);
            }

            if (playbackIcon != null) {
                playbackIcon.setImageDrawable(playIconDrawable);
            }

            if (this.pauseParams.containsKey("do_video_paused") && ((Boolean) pauseParams.get("do_video_paused"))) {
                int videoCurrentPosition = ((Integer) pauseParams.get("video_paused_position"));
                pauseParams.put("do_video_paused", false);
                // The stored position is refreshed from the MediaPlayer kept in onPrepared.
                pauseParams.put("video_paused_position", mediaPlayer.getCurrentPosition());
                if (this.videoView != null) {
                    this.videoView.start();
                }

                if (!expanded && !controlsHidden && resizeIcon != null) {
                    resizeIcon.setImageDrawable(resizeIconDrawable);
                }

                this.startProgressUpdates(10 * 60 * 60 * 1000);

                if (!completed) {
                    if (adController != null) {
                        adController.recordVastEvent("resume");
                    }

                    fireTrackingEvents("resume");

                    if (vastEventListener != null) {
                        vastEventListener.onVastEvent("resume");
                    }
                }
            }

            paused = false;
            this.timerRunning = true;
            initCloseButton(closeBtnDelay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expands to the popup only while the ad is started and not completed; collapseAd dismisses it
     * under the same rule.
     */
    public void expandAd() {
        if (started && !completed) {
            showPopup();
        } else {
            Utility.showErrorLog("vmax", "Media not in progress");
        }
    }

    public void collapseAd() {
        if (started && !completed) {
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
        } else {
            Utility.showErrorLog("vmax", "Media not in progress");
        }
    }

    /**
     * See if an ad is in progress.
     *
     * @return a flag indicating whether an ad is being shown
     */
    public boolean isAdInProgress() {
        return started && !completed;
    }

    /**
     * Playback reaching its end marks the ad completed and closes it, so closeAd reports complete
     * instead of skip.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        this.completed = true;
        Utility.showErrorLog("vmax", "Instream : onCompletion()");
        closeAd();
    }

    /**
     * Cancels the load timeout, hides the player and controls, collapses any popup, reports a
     * failure to the controller, then stops and releases the player. Returning true marks the
     * error handled, so MediaPlayer does not also call onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mp, final int what, final int extra) {
        try {
            Utility.showInfoLog("vmax", "onError what: " + what + " onError extra: " + extra);

            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (this.videoView != null) {
            this.videoView.setVisibility(View.INVISIBLE);
        }
        if (loaderBar != null) {
            loaderBar.setVisibility(GONE);
        }
        if (resizeIcon != null) {
            resizeIcon.setVisibility(View.GONE);
        }

        if ((popupWindow != null) && expanded) {
            popupWindow.dismiss();
        }

        if (progressBar != null) {
            progressBar.setVisibility(GONE);
        }

        if ((adController != null)) {
            VmaxAdError error = VmaxAdError.getErrorList().get("1010");
            error.setErrorDescription("Video Ad Error");
            adController.notifyAdFailed(error);
        }
        if (this.videoView != null) {
            this.videoView.stopPlayback();
        }
        hideLoader();
        releasePlayer();
        return true;
    }

    /**
     * Marks the player ready and keeps its MediaPlayer for resume. Forcing the timeout's onFinish
     * takes no action because prepared is already true, and cancel then stops the timer.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            Utility.showInfoLog("vmax", "onPrepared Instream");
            this.prepared = true;
            this.mediaPlayer = mp;

            try {
                if (this.timeoutTimer != null) {
                    timeoutTimer.onFinish(); // triggers onFinish method of countdowntimer because force finish
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }
            } catch (Exception e) {
            }

            // A prepared event while not completed stops any earlier progress tracking; after a
            // completion it only clears the completed flag.
            if (!this.completed) {
                if (this.progressTracker != null) {
                    this.progressTracker.stopTracking(true);
                }
            } else {
                this.completed = false;
            }

            // Readiness goes to the first that applies: the callback, the controller when it
            // reports video playing, or the native view listener.
            if (this.vastEventListener != null) {
                this.vastEventListener.onPlayerPrepared();
            } else if ((this.adController != null) && this.adController.isVideoPlaying()) {
                adController.startPlayback();
            } else if (this.nativeViewListener != null) {
                this.nativeViewListener.onAttachSuccess(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets a custom handler to restrict integrated behavior of player
     *
     * @param adCustomizer A custom rule set
     */
    public void setAdCustomizer(AdCustomizer adCustomizer) {
        // Read only in setLayout, so it must be set before that call.
        this.customizer = adCustomizer;
    }

    /**
     * Used only when onPrepared finds no callback and the controller is not playing.
     */
    public void setNativeViewListener(NativeViewListener viewListener) {
        this.nativeViewListener = viewListener;
    }

    /**
     * Sets the callback for VAST ad events.
     *
     * @param vastEventListener VastEventCallback
     */
    public void setVastAdEventInterface(VastEventCallback vastEventListener) {
        // The callback takes precedence over the controller in preparePlayer, onPrepared and
        // showAd.
        this.vastEventListener = vastEventListener;
    }

}
