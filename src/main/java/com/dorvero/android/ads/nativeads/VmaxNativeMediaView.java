/*
 * Plays a VAST video inside a native ad slot and manages both its inline and fullscreen
 * presentation. The host builds it with an ad key whose VAST controller comes from the shared
 * cache. It then calls setLayout to inflate the player layout and wire the tagged controls, and
 * preparePlayer to attach the MediaPlayer callbacks, start a load timeout and set the video URI;
 * startVideo begins playback once at least half the view is visible. The pause and resume entry
 * points, the completion and error callbacks and the progress handler all share one set of flags:
 * startVideoFired, paused, resumed, ended and completed. A tap either expands the layout into a
 * PopupWindow or runs a click-through chain that fires trackers and tries several link handlers in
 * turn.
 */
package com.dorvero.android.ads.nativeads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.dorvero.android.ads.reporting.ErrorReporter;
import com.dorvero.android.ads.api.ImageLoader;
import com.dorvero.android.ads.api.NativeAd;
import com.dorvero.android.ads.api.NativeImageDownload;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.api.VastAdController;
import com.dorvero.android.ads.network.AdLoadListener;
import com.dorvero.android.ads.network.NetworkRequest;
import com.dorvero.android.ads.network.response.ResponseHeaders;
import com.dorvero.android.ads.common.vast.VastEventTracker;
import com.dorvero.android.ads.common.vast.model.VastResponse;
import com.dorvero.android.ads.exception.AdErrorLog;
import com.dorvero.android.ads.exception.VmaxAdError;
import com.dorvero.android.ads.util.Constants;
import com.dorvero.android.ads.util.IntentUtils;
import com.dorvero.android.ads.util.Utility;
import com.dorvero.android.ads.util.UrlUtils;
import com.dorvero.android.ads.util.UserAgentProvider;
import com.dorvero.android.ads.vast.VastVideoView;
import com.dorvero.android.ads.webview.WebViewFullscreenActivity;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Renders a native video ad.
 */
public class VmaxNativeMediaView extends RelativeLayout implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, Constants.VideoAdParameters {

    public static final String TAG = "ash_vmax";

    /**
     * Tag given to every Utility log call in this class.
     */
    private static final String LOG_TAG = "vmax";

    /**
     * Listener to notify if a click on any part of creative is performed to the publisher
     */
    public interface VmaxNativeVideoViewListener {
        /**
         * Will be notified on click performed. It does not specify the intended action
         * like redirection, expand etc
         */
        public void didVideoInteracted();

        /**
         * Called when the video is shown in the fullscreen popup.
         */
        public void onVideoMaximised();

        /**
         * Called when the fullscreen popup is dismissed.
         */
        public void onVideoMinimized();
    }

    /**
     * Notified when the video playback completes.
     */
    public interface IMediaCompletionListener {
        /**
         * Called from onCompletion each time playback reaches its end, including the end of every
         * looped inline replay, and before the replay restarts.
         */
        void onVideoCompleted();
    }

    /**
     * DEV_PAUSED is set by devPauseAd. SDK_PAUSED is set by sdkPauseAd, or by devResumeAd when the
     * view is off screen. Each resume method acts only in its own matching state, so a developer
     * pause cannot be undone by sdkResumeAd.
     */
    public enum AdPlayBackState {
        STATE_DEFAULT, STATE_DEV_PAUSED, STATE_SDK_PAUSED
    }

    /**
     * Starts at DEFAULT, so neither resume method does anything until a pause has recorded a
     * state.
     */
    private AdPlayBackState playBackState = AdPlayBackState.STATE_DEFAULT;

    /**
     * Static and holding only weak references, so pending progress messages keep neither this view
     * nor its widgets alive once they are detached. It is built on the thread that calls setLayout
     * and uses that thread's looper.
     */
    private static class ProgressHandler extends Handler {
        private WeakReference<TextView> countTextRef;
        private WeakReference<VastVideoView> videoViewRef;
        private WeakReference<ProgressBar> progressBarRef;

        /**
         * Any of the three views may be null. For example, videoProgressBar is null when the
         * layout has no tagged progress bar.
         */
        ProgressHandler(VastVideoView videoView, TextView countText, ProgressBar progressBar) {
            videoViewRef = new WeakReference<VastVideoView>(videoView);
            countTextRef = new WeakReference<TextView>(countText);
            progressBarRef = new WeakReference<ProgressBar>(progressBar);
        }

        @Override
        public void handleMessage(Message msg) {
            // Stays 0 when the video reference has been cleared, so the delay falls back to a full
            // INTERVAL.
            int pos = 0;
            try {
                switch (msg.what) {
                    // Posted with a long delay by scheduleProgressUpdates and only hides the bar;
                    // no message shows it again.
                    case POLL_NOT_VISIBLE:
                        if (progressBarRef != null && progressBarRef.get() != null) {
                            progressBarRef.get().setVisibility(View.INVISIBLE);
                        }
                        break;
                    case POLL_SHOW:

                        // The four branches pass null in place of any missing reference, and
                        // updateProgress skips null widgets, so the text and the bar update
                        // independently of each other.
                        if (videoViewRef != null && videoViewRef.get() != null) {
                            if (countTextRef != null) {
                                if (progressBarRef == null) {
                                    pos = updateProgress(videoViewRef.get(), countTextRef.get(), null);
                                } else {
                                    pos = updateProgress(videoViewRef.get(), countTextRef.get(), progressBarRef.get());
                                }
                            } else {
                                if (progressBarRef == null) {
                                    pos = updateProgress(videoViewRef.get(), null, null);
                                } else {
                                    pos = updateProgress(videoViewRef.get(), null, progressBarRef.get());
                                }
                            }
                        }

                        // The next poll is queued only while the player is playing, so a pause or
                        // completion ends the chain until scheduleProgressUpdates starts it again.
                        if (videoViewRef != null && videoViewRef.get() != null && videoViewRef.get().isPlaying()) {
                            Message nextPoll = obtainMessage(POLL_SHOW);
                            // Aligns the next tick to the next whole second of playback. At pos
                            // 2350 the delay is 1000 - 350 = 650 ms, so the label changes close to
                            // 3000.
                            sendMessageDelayed(nextPoll, INTERVAL - (pos % INTERVAL));
                        }
                        break;
                }
            } catch (Exception e) {
                // An exception ends this poll chain without queueing another.
                e.printStackTrace();
            }
        }

    }

    /**
     * When false, startVideo still reveals the controls but neither starts the player nor sets
     * startVideoFired, so a later startVideo call runs the first-start path again.
     */
    private boolean autoPlay = true;

    private VmaxAdView adView;

    private String adKey;

    private Context context;

    private NativeAd nativeAd;

    private NativeViewListener nativeViewListener;

    private int skipTime;

    private String linkUrl;

    private String backgroundColor;

    private ProgressBar loadingProgressBar;

    private VastEventTracker timeTracker;

    private Drawable playIconDrawable;

    private Drawable muteIconDrawable;

    private Drawable resizeIconDrawable;

    private Drawable playbackIconBackground;

    private Drawable unmuteIconDrawable;

    private Drawable resizeIconBackground;

    private boolean landscape;

    private VastVideoView videoView;

    /**
     * When true, a tap on the collapsed video does nothing, because the expand branch skips its
     * work and the click-through branch is not reached either.
     */
    private boolean clickToExpandDisabled = false;

    /**
     * Static, so once any instance inflates a count-up label, every instance formats its text as
     * elapsed/total. Nothing here sets it back to false.
     */
    private static boolean showCountUp;

    /**
     * Set to true just before the popup is shown and back to false in the popup's dismiss
     * listener. It blocks refresh and changes what taps and the resize icon do.
     */
    public boolean isFullscreen = false;

    /**
     * Decides the volume at first start and again after the fullscreen popup closes. Fullscreen
     * itself always unmutes.
     */
    private boolean muteOnStart;

    /**
     * Set in onPrepared. The load timeout reports a failure only while this is still false.
     */
    private boolean prepared;

    private RelativeLayout vastLayout;

    private RelativeLayout bottomLayout;

    private RelativeLayout imageMainContainer;

    /**
     * paused and resumed are always set as a pair by the pause and resume paths. Each guards its
     * own entry point against running twice in a row.
     */
    private boolean resumed;

    /**
     * ended is cleared again by replayVideo, whereas completed stays true once set, which lets
     * isRefreshAllowed allow a refresh after the first full play.
     */
    private boolean ended;

    private boolean completed;

    private boolean videoActive;

    private boolean paused = false;

    private boolean pauseTracked;

    /**
     * Set only when startVideo actually starts playback with autoPlay on. Every pause and resume
     * entry point requires it.
     */
    private boolean startVideoFired;

    private boolean completionSuppressed;

    /**
     * Created by startTimeout and cleared by onPrepared or onError, so it is non-null only while
     * preparation is pending.
     */
    private CountDownTimer timeoutTimer;

    // Progress Update
    private static final int POLL_NOT_VISIBLE = 1;

    private static final int POLL_SHOW = 2;

    /**
     * Interval in milliseconds between progress updates.
     */
    private static final int INTERVAL = 1000;

    private ProgressHandler progressHandler;

    private ProgressBar videoProgressBar;

    private TextView progressCountText;

    private ImageView resizeIcon;

    private ImageView volumeIcon;

    private ImageView playbackIcon;

    /**
     * Mirrors the last setVolumeState call, and the volume icon's click listener reads it to
     * decide which way to toggle.
     */
    private boolean muted = true;

    /**
     * Flipped by taps on the playback icon before it calls sdkPauseAd or sdkResumeAd.
     * handlePauseVideo also sets it to false.
     */
    private boolean playbackPlaying = true;

    private JSONObject nativeJson;

    /**
     * Deduplicates click tracker URLs within a single tap only, because it is cleared after each
     * pass over the list.
     */
    private HashMap<String, Boolean> clickTrackerSent;

    private PopupWindow popupWindow;

    /**
     * Set when a click-through dismisses the popup itself, so the dismiss listener skips
     * onVideoMinimized.
     */
    private boolean dismissHandled = false;

    private VmaxNativeVideoViewListener videoViewListener;

    private IMediaCompletionListener completionListener;

    private ResponseHeaders headerWrapper;

    /**
     * Turned on by setPopupContext. It changes how the popup is built and anchored, makes the
     * inline video ignore taps except on TV, and stops inline looping after completion.
     */
    private boolean popupMode = false;

    private View popupParentView;

    private VastAdController vastAd;

    private MediaPlayer mediaPlayer;

    /**
     * Lets sendStatusForAdInView notify the controller once per pause cycle; handlePauseVideo
     * re-arms it.
     */
    private boolean inViewStatusPending = true;

    /**
     * When true, a tap on the collapsed video goes straight to the click-through path instead of
     * expanding.
     */
    private boolean clickableInCollapse = false;

    /**
     * Builds the placeholder container for the "imageMain" URL in nativeJson. setLayout shows it
     * in place of the loading spinner until startVideo hides it.
     */
    private void loadMainImage() {
        try {
            if (null != nativeJson && nativeJson.has("imageMain")) {
                // A non-string value throws ClassCastException here, which drops the container in
                // the catch below.
                String mainUrl = (String) nativeJson.get("imageMain");
                if (!TextUtils.isEmpty(mainUrl)) {
                    Utility.showDebugLog(LOG_TAG, "Preparing Image Main Url");
                    imageMainContainer = new RelativeLayout(context);

                    URL url = new URL(mainUrl);
                    // getPath leaves out the query string, so a URL whose only ".gif" is in its
                    // query still takes the static image branch.
                    String filename = url.getPath();
                    String name = UrlUtils.getFileName(filename);
                    Utility.showDebugLog(LOG_TAG, "File name = " + name);

                    Set<NativeImageDownload> downloadSet = new HashSet<NativeImageDownload>();
                    // A GIF is downloaded straight into the container itself; any other image gets
                    // a new ImageView that fills the container.
                    if (name.toLowerCase().contains(".gif")) {
                        Utility.showDebugLog(LOG_TAG, "ImageMain URL is in GIF Format");
                        downloadSet.add(new NativeImageDownload(mainUrl, imageMainContainer, true, null));
                    } else {
                        ImageView img = new ImageView(context);
                        ViewGroup.LayoutParams imgRl = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        imageMainContainer.removeAllViews();
                        imageMainContainer.addView(img, imgRl);
                        imageMainContainer.setVisibility(VISIBLE);
                        downloadSet.add(new NativeImageDownload(mainUrl, img, 320, 200, null));
                    }
                    if (downloadSet.size() > 0) {
                        new ImageLoader(downloadSet, context).execute();
                    }
                }
            }
        } catch (Exception e) {
            // Without its image the container is dropped, so setLayout shows the loading spinner.
            imageMainContainer = null;
        }
    }

    /**
     * Stores the configuration and creates the player view but attaches no listeners and loads no
     * video; setLayout and preparePlayer must follow.
     */
    public VmaxNativeMediaView(final Context context, final VmaxAdView adView, String adKey, boolean muteOnStart, final int skipTime, String backgroundColor, boolean isLandscape, JSONObject nativeJson) {
        super(context);

        try {
            Utility.showDebugLog(LOG_TAG, "VmaxNativeMediaView constructor !!!");
            this.context = context;
            this.adView = adView;
            this.adKey = adKey;
            this.skipTime = skipTime;
            this.backgroundColor = backgroundColor;
            this.landscape = isLandscape;
            this.nativeJson = nativeJson;
            this.clickTrackerSent = new HashMap<String, Boolean>();
            // The cache key is the ad key followed by the ad view hash, so key "A1" with hash "h"
            // looks up "A1h". Most methods here dereference vastAd directly, so this entry must be
            // in the cache before the view is built.
            this.vastAd = com.dorvero.android.ads.common.vast.cache.VastCache.getInstance().getCache()
                    .get(adKey + adView.getHash());
            this.muteOnStart = muteOnStart;
            this.muted = muteOnStart;
            // Built now so that setLayout can place it into the inflated layout.
            this.videoView = new VastVideoView(context);
            loadMainImage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends to the controller's impression list, which performImpressionTask fires and then
     * clears, so bodies added after that call wait for the next one.
     */
    public void addBodyImpressionToImpressionList(List<String> bodyImpression) {
        if (vastAd != null && vastAd.getImpressionUrls() != null) {
            vastAd.getImpressionUrls().addAll(bodyImpression);
        }
    }

    private void sendClickNotification(String rawClickUrl) {

        Utility.showDebugLog(LOG_TAG, "ClickNotificationRequest = " + rawClickUrl);
        NetworkRequest networkRequest = new NetworkRequest();
        // The URL is trimmed before the click request is built and executed.
        NetworkRequest.ClickRequest clickRequest = networkRequest.new ClickRequest(0, rawClickUrl.trim(), null, null, UserAgentProvider.getUserAgent(context), 0, context);
        clickRequest.execute();
    }

    /**
     * Stops tracking and releases the player
     */
    public void cleanIfMediaAlreadyPlaying() {
        // Stops time tracking and resets the controller before the player is paused, released and
        // stopped.
        releaseTracker();
        if (videoView != null) {
            videoView.pause();
            videoView.release();
            videoView.stopPlayback();
        }
    }

    private boolean isTablet(Context context) {
        // Masks out the screen size bits, so any size class of LARGE or above, such as XLARGE,
        // counts as a tablet.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Notify dev pause to this class
     */
    public void devPauseAd() {
        // Recorded even when nothing is playing. The pause work runs only after the video has
        // started and while it is not already paused.
        playBackState = AdPlayBackState.STATE_DEV_PAUSED;
        if (!paused && startVideoFired) {
            Utility.showDebugLog(LOG_TAG, "devPauseAd");
            handlePauseVideo();
        }

    }

    /**
     * Notify dev resume to this class
     */
    public void devResumeAd() {
        // Acts only after a developer pause, not after an SDK pause, and only when playback is not
        // already resumed.
        if (!resumed && startVideoFired && playBackState == AdPlayBackState.STATE_DEV_PAUSED) {
            if (nativeAd != null) {
                int visiblePercent = NativeAd.getVisiblePercent(nativeAd.getmAdHolderView());

                // Below 50 percent visibility the video stays paused, and the state becomes
                // SDK_PAUSED so that a later startVideo, through sdkResumeAd, can resume it.
                if (visiblePercent < 50) {
                    Utility.showDebugLog(LOG_TAG, "devResumeAd : Not in viewport");
                    playBackState = AdPlayBackState.STATE_SDK_PAUSED;
                    return;
                }
                Utility.showDebugLog(LOG_TAG, "devResumeAd");
            }

            handleResumeVideo();
        }
    }

    /**
     * A true argument disables tap-to-expand; the resize icon still expands.
     */
    public void disableClickToExpand(boolean clickToExpand) {
        this.clickToExpandDisabled = clickToExpand;
    }

    /**
     * Gets the skip time of video.
     *
     * @return skip time in seconds, capped at the video duration, or -1 without a player
     */
    public int getAdSkipTime() {
        if (videoView != null) {
            // Seconds are compared against the duration in whole seconds. With skipTime 5 and a
            // duration of 30000 ms the result is 5; with skipTime 40 it is capped at 30.
            if (skipTime <= videoView.getDuration() / 1000) {
                return skipTime;
            } else {
                return videoView.getDuration() / 1000;
            }

        }
        return -1;
    }

    /**
     * Gets the current playback position of the video.
     *
     * @return current position in milli second
     */
    public int getCurrentPosition() {
        if (videoView != null) {
            return videoView.getCurrentPosition();
        }
        return -1;
    }

    /**
     * Gets the duration of the video.
     *
     * @return video duration in milli second
     */
    public int getDuration() {
        if (videoView != null) {
            return videoView.getDuration();
        }
        return -1;
    }

    /**
     * Gets the listener set with setNativeViewListener.
     */
    public NativeViewListener getNativeViewListener() {
        return nativeViewListener;
    }

    /**
     * When true, a tap on the collapsed video opens the click-through instead
     * of expanding it. Default is false
     *
     * @param status
     */
    public void isClickableInCollapseMode(boolean status) {
        clickableInCollapse = status;
    }

    /**
     * Return if this video is playing in fullscreen mode
     */
    public boolean isNativeFullscreen() {
        return isFullscreen;
    }

    /**
     * Refresh is allowed when the video has not started or has completed,
     * and it is not in fullscreen
     */
    public boolean isRefreshAllowed() {
        boolean isRefeshAllowed = false;
        // Reduces to not started or completed, and not fullscreen. A video that has played through
        // once allows refresh even though inline looping keeps it playing.
        if ((!startVideoFired || startVideoFired && completed) && !isFullscreen) {
            isRefeshAllowed = true;
        }

        Utility.showErrorLog(LOG_TAG, "isRefreshAllowed : " + isRefeshAllowed);
        return isRefeshAllowed;
    }

    public boolean isStartVideoFired() {
        return startVideoFired;
    }

    public boolean isVideoAlreadyPaused() {
        return paused;
    }

    public boolean isVideoAlreadyResumed() {
        return resumed;
    }

    public boolean isVideoCompleted() {
        return completed;
    }

    /**
     * Hides and drops the volume and resize icons, for use as an interstitial.
     */
    public void modifyControlsForInterstitial() {
        // Nulling the icons also changes taps: the expand branch of the video click listener needs
        // resizeIcon, so afterwards a tap always runs the click-through path.
        if (resizeIcon != null) {
            resizeIcon.setVisibility(GONE);
            resizeIcon = null;
        }

        if (volumeIcon != null) {
            volumeIcon.setVisibility(GONE);
            volumeIcon = null;
        }
    }

    /**
     * Sets a listener notified when the video completes.
     *
     * @param completionListener
     */
    public void notifyWhenFinished(IMediaCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        try {
            // The complete event and onVideoAdEnd fire only for the first natural end. The
            // controller's completed flag is set right after, so looped replays do not report
            // again.
            if (!ended && !completionSuppressed && !vastAd.isCompleted()) {
                fireVastEvent("complete");
                vastAd.onVideoAdEnd(true);
            }
            // Set on every end, even when the event was skipped, so isRefreshAllowed and
            // handleResumeVideo see the completion.
            ended = true;
            completed = true;
            vastAd.setCompleted(completed);
            videoActive = false;

            if (completionListener != null) {
                completionListener.onVideoCompleted();
            }

            // In popup mode playback stops at the end, so the playback icon is hidden rather than
            // left offering a resume.
            if (popupMode && playbackIcon != null) {
                playbackIcon.setVisibility(GONE);
            }

            // Inline, the video loops from the start straight away.
            if (!popupMode) {
                replayVideo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        try {
            // Stops the load timeout so that it does not also report a timeout failure for this
            // player.
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (videoView != null) {
            videoView.setVisibility(INVISIBLE);
        }

        if (loadingProgressBar != null) {
            loadingProgressBar.setVisibility(GONE);
        }

        if (imageMainContainer != null) {
            imageMainContainer.setVisibility(GONE);
        }

        if (progressCountText != null) {
            progressCountText.setVisibility(GONE);
        }

        if (resizeIcon != null) {
            resizeIcon.setVisibility(GONE);
        }

        // The host learns of the failure through the same callback the timeout uses.
        if (nativeViewListener != null) {
            nativeViewListener.onAttachFailed("Error occured in video");
        }
        Utility.showInfoLog(LOG_TAG, "onError what: " + what + " onError extra: " + extra);

        videoActive = false;
        // The controller's error URLs are fired only when a VAST response is present.
        fireErrorTrackers();
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called for
        // it.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            Utility.showInfoLog(LOG_TAG, "onPrepared vast view");
            // Set before the timer's onFinish is called directly below, so that call finds the
            // player prepared and only logs.
            prepared = true;
            this.mediaPlayer = mp;

            try {
                if (timeoutTimer != null) {
                    timeoutTimer.onFinish();
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }
            } catch (Exception e) {
            }

            if (nativeViewListener != null) {
                // Attach success is reported with a null argument once the media is ready.
                nativeViewListener.onAttachSuccess(null);
            }

            if (null != videoView) {
                videoView.setFocusable(true);
                videoView.setFocusableInTouchMode(true);
                // The tap handler is installed only after preparation, so taps on the player
                // before then have no effect here.
                videoView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // In popup mode the video ignores taps except on TV, where taps go on to
                        // the checks below.
                        if (popupMode && Utility.getCurrentModeType(context) != Configuration.UI_MODE_TYPE_TELEVISION) {
                            return;
                        }

                        // Expansion needs a resize icon, a fullscreen state of false,
                        // clickableInCollapse off and a non-TV device. Any other tap falls to the
                        // click-through branch.
                        if (null != resizeIcon && !clickableInCollapse && !isFullscreen &&
                                Utility.getCurrentModeType(context) != Configuration.UI_MODE_TYPE_TELEVISION) {
                            if (!clickToExpandDisabled) {
                                // The controller is stopped before the layout moves into the
                                // popup; the popup's dismiss listener calls resetAd on the way
                                // back.
                                vastAd.stopAd();
                                Utility.showInfoLog(LOG_TAG, "MediaView onclick expand");
                                isFullscreen = true;
                                showFullscreenPopup();
                            }
                        } else {
                            try {
                                // VAST click URLs fire first, then the native clickTrackers,
                                // before any link is opened.
                                fireVastTrackers();
                                if (null != nativeJson && nativeJson.has("clickTrackers")) {
                                    try {
                                        JSONArray clickTracker = nativeJson.getJSONArray("clickTrackers");
                                        if (null != clickTracker && clickTracker.length() > 0) {
                                            for (int i = 0; i < clickTracker.length(); i++) {
                                                String rawClickUrl = clickTracker.getString(i);
                                                if (!clickTrackerSent.containsKey(rawClickUrl)) {
                                                    clickTrackerSent.put(rawClickUrl, true);
                                                    sendClickNotification(rawClickUrl);
                                                }
                                            }
                                            // Clearing here means a repeated URL within one list
                                            // fires once per tap, but every new tap fires the
                                            // whole list again.
                                            clickTrackerSent.clear();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                if (null != vastAd) {
                                    // The controller is told the video is paused before the user
                                    // leaves for the link.
                                    vastAd.onVideoPaused();
                                }

                                // Reads the field into a local of the same name; with a null or
                                // empty link only the trackers fire.
                                String linkUrl = VmaxNativeMediaView.this.linkUrl;

                                if (null != linkUrl && !TextUtils.isEmpty(linkUrl)) {
                                    // Stays 0 unless the header body is JSON with a
                                    // "click-control" key. For example, a body of
                                    // {"click-control":"1"} gives 1.
                                    int clickControlType = 0;
                                    if (null != headerWrapper) {
                                        String headerBody = headerWrapper.getBody();
                                        if (null != headerBody && !TextUtils.isEmpty(headerBody)) {
                                            JSONObject headerJson = new JSONObject(headerBody);
                                            if (headerJson.has("click-control")) {
                                                // A value that is not an integer throws here, and
                                                // the outer catch ends the tap with no link opened.
                                                clickControlType = Integer.parseInt(headerJson.get("click-control").toString());
                                            }
                                        }
                                    }

                                    // click-control 1 opens http(s) links in the in-app web view
                                    if (clickControlType == 1 && (URLUtil.isHttpsUrl(linkUrl) || URLUtil.isHttpUrl(linkUrl))) {
                                        // falls through to the handlers below on failure
                                        Bundle urlBundle = new Bundle();
                                        urlBundle.putString("url", linkUrl);
                                        // Stays -1 when the controller has no ad config; otherwise
                                        // the config resolves it from the ad view's requested
                                        // orientation.
                                        int orientation = -1;
                                        if (vastAd.getAdConfig() != null) {
                                            orientation = vastAd.getAdConfig().resolveOrientation(
                                                    adView.getRequestedOrientation());
                                        }
                                        urlBundle.putInt("screen_orientation", orientation);
                                        Intent chromeIntent = new Intent(context, WebViewFullscreenActivity.class);

                                        chromeIntent.putExtras(urlBundle);
                                        chromeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                        // If nothing can take the intent, the tap continues to the
                                        // handlers below. The three handlers up to the specific
                                        // browser package return after fireInteraction without
                                        // dismissing the popup or notifying the listener.
                                        if (IntentUtils.deviceCanHandleIntent(context, chromeIntent)) {
                                            vastAd.fireInteraction();
                                            context.startActivity(chromeIntent);
                                            return;
                                        }
                                    }

                                    // Lets the host app open its own http(s) links: the intent is
                                    // restricted to this app's package and is used only when one
                                    // of its activities matches.
                                    if (URLUtil.isHttpsUrl(linkUrl) || URLUtil.isHttpUrl(linkUrl)) {
                                        // Reads back this app's own package name through the
                                        // package manager.
                                        String packageToLoad = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
                                        Intent appIntent = new Intent(Intent.ACTION_VIEW);
                                        appIntent.setPackage(packageToLoad);
                                        appIntent.setData(Uri.parse(linkUrl));
                                        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        if (IntentUtils.deviceCanHandleIntent(context, appIntent)) {
                                            Utility.showDebugLog(LOG_TAG, "App itself can handle this intent");
                                            vastAd.fireInteraction();
                                            context.startActivity(appIntent);
                                            return;
                                        }
                                    }

                                    // Tried only for http(s) links and only when that exact
                                    // package is installed and can handle the intent.
                                    if (Utility.isPackageInstalled("com.jio.web", context)
                                            && (URLUtil.isHttpsUrl(linkUrl) || URLUtil.isHttpUrl(linkUrl))) {
                                        // If the Jio browser is installed, try it first
                                        Intent jioIntent = new Intent(Intent.ACTION_VIEW);
                                        jioIntent.setPackage("com.jio.web");
                                        jioIntent.setData(Uri.parse(linkUrl));
                                        jioIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        if (IntentUtils.deviceCanHandleIntent(context, jioIntent)) {
                                            vastAd.fireInteraction();
                                            Utility.showDebugLog(LOG_TAG, "Opening Intent in JIO browser: " + linkUrl);
                                            context.startActivity(jioIntent);
                                            return;
                                        }
                                    }

                                    // Generic handler: intent URI first, else chrome tab, else browser
                                    Uri uri = Uri.parse(linkUrl);
                                    // For intent: URIs, the component and selector are cleared and
                                    // BROWSABLE is added, so the intent resolves only to
                                    // activities that accept browsable links.
                                    if ("intent".equals(uri.getScheme())) {
                                        Intent intent = Intent.parseUri(linkUrl, Intent.URI_INTENT_SCHEME);
                                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                        intent.setComponent(null);
                                        intent.setSelector(null);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        boolean canHandle = IntentUtils.deviceCanHandleIntent(
                                                getContext(), intent);
                                        Utility.showDebugLog(LOG_TAG, "Deeplink deviceCanHandleIntent for VAST=" + canHandle);

                                        if (canHandle) {
                                            getContext().startActivity(intent);
                                            vastAd.fireInteraction();
                                            if (videoViewListener != null) {
                                                dismissHandled = true;
                                                if (popupWindow != null) {
                                                    popupWindow.dismiss();
                                                }
                                                videoViewListener.didVideoInteracted();
                                            }
                                            return;
                                        } else {
                                            // When nothing handles the intent, the
                                            // "browser_fallback_url" extra is opened if an
                                            // activity accepts it; otherwise the tap ends without
                                            // firing an interaction.
                                            String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                                            Utility.showDebugLog(LOG_TAG, "Deeplink fallbackUrl=" + fallbackUrl);
                                            // try to find fallback url
                                            if (IntentUtils.isIntentActivityAvailable(
                                                    getContext(), fallbackUrl)) {
                                                Intent fallbackIntent = new Intent(Intent.ACTION_VIEW);
                                                fallbackIntent.setData(Uri.parse(fallbackUrl));
                                                fallbackIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                getContext().startActivity(fallbackIntent);
                                                vastAd.fireInteraction();
                                                if (videoViewListener != null) {
                                                    dismissHandled = true;
                                                    if (popupWindow != null) {
                                                        popupWindow.dismiss();
                                                    }
                                                    videoViewListener.didVideoInteracted();
                                                }
                                                return;
                                            } else {
                                                return;
                                            }
                                        }
                                    } else {
                                        // Any other scheme opens only when some activity accepts
                                        // it; otherwise nothing opens and no interaction is fired.
                                        boolean matched = IntentUtils.isIntentActivityAvailable(
                                                getContext(), linkUrl);
                                        Utility.showDebugLog(LOG_TAG, "isIntentAvailable=" + matched);
                                        if (!matched) {
                                            return;
                                        } else {
                                            boolean chromeTabUsed = false;
                                            // The helper returns either a plain Intent or a
                                            // CustomTabsIntent; anything that is not an Intent is
                                            // cast to the custom tab type.
                                            Object chromeTab = Utility.handleChromeandExternalClick(getContext(), uri.toString());
                                            Intent intent = null;
                                            if (chromeTab != null && chromeTab instanceof Intent) {
                                                intent = (Intent) chromeTab;
                                            } else {
                                                // chrome tabs case if not browser
                                                intent = ((CustomTabsIntent) chromeTab).intent;
                                                chromeTabUsed = true;
                                            }

                                            intent.setData(uri);
                                            // A custom tab is launched through launchUrl only from
                                            // an Activity context; otherwise its underlying intent
                                            // is started as a new task.
                                            if (chromeTabUsed && getContext() instanceof Activity) {
                                                Utility.showDebugLog(LOG_TAG, "Opening on chrometab");
                                                ((CustomTabsIntent) chromeTab).launchUrl(getContext(), Uri.parse(uri.toString()));
                                            } else {
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                getContext().startActivity(intent);
                                            }

                                            // Only the intent: and generic branches dismiss the
                                            // popup, setting dismissHandled first so that
                                            // onVideoMinimized is skipped, and then report
                                            // didVideoInteracted.
                                            vastAd.fireInteraction();
                                            if (videoViewListener != null) {
                                                dismissHandled = true;
                                                if (popupWindow != null) {
                                                    popupWindow.dismiss();
                                                }
                                                videoViewListener.didVideoInteracted();
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fires the controller's click URLs; any failure is logged and does not stop the tap.
     */
    private void fireVastTrackers() {
        AdLoadListener adLoadListener = new AdLoadListener();
        try {
            List<String> vastTracker = vastAd.getClickUrls();
            adLoadListener.fireTrackingUrls(vastTracker);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fires the error URLs only when the controller holds a parsed VAST response.
     */
    private void fireErrorTrackers() {
        AdLoadListener adLoadListener = new AdLoadListener();
        VastResponse vastResponse = vastAd.getVastResponse();
        if (vastResponse != null) {
            adLoadListener.fireTrackingUrls(vastAd.getErrorUrls());
        }
    }

    /**
     * Looks up the URLs for one VAST event name, such as "pause" or "mute", logs each one and
     * fires them all.
     */
    private void fireVastEvent(String event) {
        AdLoadListener adLoadListener = new AdLoadListener();
        try {
            List<String> vastTracker = vastAd.getTrackingUrlsForEvent(event);
            for (int i = 0; i < vastTracker.size(); i++) {
                Utility.showDebugLog(LOG_TAG, "Firing VAST Event: " + event + " VAST url=" + vastTracker.get(i));
            }
            adLoadListener.fireTrackingUrls(vastTracker);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges the "creativeView" tracking URLs into the impression list, fires the whole list and
     * then clears it, so a second call fires only URLs added since.
     */
    public void performImpressionTask() {
        AdLoadListener adLoadListener = new AdLoadListener();
        List<String> vastTracker = vastAd.getTrackingUrlsForEvent("creativeView");
        if (vastTracker != null && vastTracker.size() > 0) {
            vastAd.getImpressionUrls().addAll(vastTracker);
        }

        for (int i = 0; i < vastAd.getImpressionUrls().size(); i++) {
            Utility.showDebugLog(LOG_TAG, "Firing VAST Event: Impression VAST url=" + vastAd.getImpressionUrls().get(i));
        }
        adLoadListener.fireTrackingUrls(vastAd.getImpressionUrls());

        if (null != vastAd && vastAd.getImpressionUrls() != null) {
            vastAd.getImpressionUrls().clear();
        }
        if (vastAd != null) {
            // Records on the controller that creativeView has been fired.
            vastAd.markImpressionFired("creativeView");
        }
    }

    /**
     * Enables auto play and starts the video
     */
    public void playMediaView() {
        // Unlike setAutoPlayMode, this also calls startVideo, which still requires 50 percent
        // visibility.
        autoPlay = true;
        startVideo();
    }

    /**
     * Call this method to prepare player first
     */
    public void preparePlayer() {
        // Listeners and the timeout are set before the URI so that onPrepared, onError and the
        // timer all cover this load.
        setupPlayer();

        String url = vastAd.getVideoUrl();
        Utility.showErrorLog(LOG_TAG, "NataiveMediaView Url : " + url);
        videoView.setVideoURI(Uri.parse(url));
    }

    /**
     * Only releases the player; failures are ignored.
     */
    private void releasePlayer() {
        try {
            if (null != videoView) {
                videoView.release();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops the tracker with true, drops it and resets the controller.
     */
    private void releaseTracker() {
        if (timeTracker != null) {
            timeTracker.stopTracking(true);
        }
        timeTracker = null;
        vastAd.reset();
    }

    /**
     * Clears ended so that the next natural end goes through onCompletion's bookkeeping again.
     */
    private void replayVideo() {
        ended = false;
        if (progressCountText != null) {
            progressCountText.setVisibility(View.VISIBLE); // show video progress again after completion
            // Restarts the progress poll chain, which stopped when playback ended.
            scheduleProgressUpdates(36000000);
        }
        if (videoView != null) {
            videoView.seekTo(0);
            videoView.start();
        }
    }

    /**
     * Returns the current position in milliseconds, which ProgressHandler uses to time its next
     * poll, or 0 with no player. At 15000 of 60000 ms the bar gets 250, and the label reads
     * "00:45" counting down or "00:15/01:00" counting up.
     */
    private static int updateProgress(VastVideoView player, TextView countText, ProgressBar progressBar) {
        if (player != null) {
            int position = player.getCurrentPosition();
            int duration = player.getDuration();
            if (duration > 0) {
                // Per-mille progress. The long multiply keeps position * 1000 from overflowing int
                // once the position passes 2,147,483 ms.
                long progress = position * 1000L / duration;
                if (progressBar != null) {
                    progressBar.setProgress((int) progress);
                }
                if (countText != null) {
                    countText.setText(showCountUp ? formatTime(position / 1000) + "/" + formatTime(duration / 1000)
                            : "" + formatTime((duration - position) / 1000));
                }
            }
            return position;
        }
        return 0;
    }

    /**
     * Takes whole seconds and returns "mm:ss", with a leading hours field only when it is above
     * zero: 75 gives "01:15" and 3725 gives "01:02:05".
     */
    private static String formatTime(int totalSeconds) {
        int hours = (totalSeconds / 3600);
        int seconds = totalSeconds - hours * 3600;
        int minutes = seconds / 60;
        seconds = seconds - (minutes * 60);
        String time = "";
        if (hours > 0) {
            if (hours < 10) {
                time = time + "0";
            }
            time = time + "" + hours + ":";
        }

        if (minutes < 10) {
            time = time + "0";
        }
        time = time + minutes + ":";

        if (seconds < 10) {
            time = time + "0";
        }
        time = time + seconds;
        return time;
    }

    /**
     * Starts a poll chain right away and re-arms the single pending hide message. A delay of 0
     * leaves any earlier hide message in place.
     */
    private void scheduleProgressUpdates(int delay) {
        // start progress updates
        progressHandler.sendEmptyMessage(POLL_SHOW);

        // hide the progress bar after the delay
        Message visMsg = progressHandler.obtainMessage(POLL_NOT_VISIBLE);
        if (delay != 0) {
            // Removing first keeps just one hide pending. The callers pass 36000000 ms, which is
            // ten hours.
            progressHandler.removeMessages(POLL_NOT_VISIBLE);
            progressHandler.sendMessageDelayed(visMsg, delay);
        }
    }

    /**
     * Notifies the controller once, then waits until handlePauseVideo re-arms the flag.
     */
    public void sendStatusForAdInView() {
        if (inViewStatusPending) {
            vastAd.notifyAdView(2);
            inViewStatusPending = false;
        }
    }

    public void setAutoPlayMode(boolean status) {
        this.autoPlay = status;
    }

    /**
     * The header body is read on each click-through tap to find "click-control".
     */
    public void setHeaderWrapper(ResponseHeaders wrapper) {
        this.headerWrapper = wrapper;
    }

    /**
     * Set your custom layout here, or -1 for the default layout
     *
     * @param vastLayoutId
     */
    public void setLayout(int vastLayoutId) {

        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            RelativeLayout videoContainer = null;

            Utility.showDebugLog(LOG_TAG, "vastLayoutId : " + vastLayoutId);

            // A custom layout must contain a RelativeLayout tagged "VideoAdPlayerContainer";
            // without one the addView call throws and the catch ends setup.
            if (vastLayoutId != -1) {
                vastLayout = (RelativeLayout) inflater.inflate(vastLayoutId, null);
                RelativeLayout vastplayerContainer = (RelativeLayout) vastLayout.findViewWithTag("VideoAdPlayerContainer");

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                vastplayerContainer.addView(videoView, layoutParams);

            } else {

                // TV uses the set-top layout, then large screens use the tablet layout, and
                // everything else uses the mobile layout.
                if (Utility.getCurrentModeType(context) != Configuration.UI_MODE_TYPE_TELEVISION && !isTablet(context)) {
                    Utility.showDebugLog(LOG_TAG, "Selected Layout for :: Mobile");
                    vastLayout = (RelativeLayout) inflater.inflate(
                            context.getResources().getIdentifier(
                                    "vmax_native_mediaview_layout",
                                    "layout", context.getPackageName()), null);
                } else if (isTablet(context) && Utility.getCurrentModeType(context) != Configuration.UI_MODE_TYPE_TELEVISION) {
                    Utility.showDebugLog(LOG_TAG, "Selected Layout for :: Tablet");
                    vastLayout = (RelativeLayout) inflater.inflate(
                            context.getResources().getIdentifier(
                                    "vmax_native_mediaview_layout_tablet",
                                    "layout", context.getPackageName()), null);
                } else if (Utility.getCurrentModeType(context) == Configuration.UI_MODE_TYPE_TELEVISION) {
                    Utility.showDebugLog(LOG_TAG, "Selected Layout for :: STB");
                    vastLayout = (RelativeLayout) inflater.inflate(
                            context.getResources().getIdentifier(
                                    "vmax_native_mediaview_stb_layout",
                                    "layout", context.getPackageName()), null);
                }
                // The default layouts hold the player in "fl_video_container"; it is added there
                // further down, after the controls are wired.
                videoContainer = (RelativeLayout) vastLayout
                        .findViewById(getResources().getIdentifier(
                                "fl_video_container", "id", context.getPackageName()));
            }

            LayoutParams loadingProgressLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            loadingProgressLp.addRule(CENTER_IN_PARENT);

            // The main image, if it loaded, takes the spinner's centered spot; with no image a
            // spinner is created instead.
            if (this.imageMainContainer != null) {
                vastLayout.addView(imageMainContainer, loadingProgressLp);
            } else {
                loadingProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
                vastLayout.addView(loadingProgressBar, loadingProgressLp);
            }

            bottomLayout = (RelativeLayout) vastLayout.findViewById(
                    context.getResources().getIdentifier(
                            "vmax_bottomLayout", "id", context.getPackageName()));

            progressCountText = (TextView) vastLayout.findViewWithTag("VideoAdProgressCount");

            // A content description of "VideoAdProgressCountUp", ignoring case, switches the
            // shared label format to count-up.
            if (progressCountText != null && progressCountText.getContentDescription() != null
                    && progressCountText.getContentDescription().toString().equalsIgnoreCase("VideoAdProgressCountUp")) {
                showCountUp = true;
            }

            resizeIcon = (ImageView) vastLayout.findViewWithTag("VideoAdResizeIcon");

            if (resizeIcon != null) {
                // The icon's image is its collapsed look and its background its fullscreen look.
                // The background is cleared so that only one shows, and showFullscreenPopup and
                // the dismiss listener swap between them.
                resizeIconDrawable = resizeIcon.getDrawable();
                resizeIconBackground = resizeIcon.getBackground();
                resizeIcon.setBackgroundDrawable(null);
            }

            if (resizeIcon != null) {
                resizeIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In fullscreen the resize icon closes the popup and gives the controller
                        // the ad view back; otherwise it expands, as a collapsed tap does.
                        if (isFullscreen) {
                            popupWindow.dismiss();
                            vastAd.setAdView(adView);
                        } else {
                            vastAd.stopAd();
                            Utility.showInfoLog(LOG_TAG, "MediaView onclick expand");
                            isFullscreen = true;
                            showFullscreenPopup();
                        }
                    }
                });
            }

            volumeIcon = (ImageView) vastLayout.findViewWithTag("VideoAdVolumeIcon");
            if (volumeIcon != null) {
                // The image is the muted icon and the background the unmuted icon, and
                // setVolumeState swaps between them.
                muteIconDrawable = volumeIcon.getDrawable();
                unmuteIconDrawable = volumeIcon.getBackground();
                volumeIcon.setBackgroundDrawable(null);
            }

            if (volumeIcon != null) {
                volumeIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each toggle also tells the ad view the non-fullscreen mute state and
                        // fires the VAST "unmute" or "mute" event.
                        if (muted) {
                            setVolumeState(1);
                            if (null != adView) {
                                adView.setNativeMuteStateForNonFullscreen(false);
                            }
                            Utility.showDebugLog(LOG_TAG, "Firing VAST Event: event= UnMute VAST ");
                            fireVastEvent("unmute");
                        } else {
                            setVolumeState(0);
                            if (null != adView) {
                                adView.setNativeMuteStateForNonFullscreen(true);
                            }
                            Utility.showDebugLog(LOG_TAG, "Firing VAST Event: event= Mute VAST ");
                            fireVastEvent("mute");
                        }
                    }
                });
            }

            playbackIcon = (ImageView) vastLayout.findViewWithTag("VideoAdPlaybackIcon");
            if (playbackIcon != null) {
                // The image is the playing icon and the background the paused icon, which
                // handlePauseVideo shows.
                playIconDrawable = playbackIcon.getDrawable();
                playbackIconBackground = playbackIcon.getBackground();
                playbackIcon.setBackgroundDrawable(null);
                playbackIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // After a developer pause, a tap that sets this to true changes nothing,
                        // because sdkResumeAd needs STATE_SDK_PAUSED.
                        if (playbackPlaying) {
                            playbackPlaying = false;
                            sdkPauseAd();
                        } else {
                            playbackPlaying = true;
                            sdkResumeAd();
                        }
                    }
                });
            }

            videoProgressBar = (ProgressBar) vastLayout.findViewWithTag("VideoAdProgressBar");

            if (null != videoProgressBar) {
                videoProgressBar.setProgress(0);
            }

            // Created only with a count label, and every scheduleProgressUpdates call in this
            // class sits behind the same check.
            if (progressCountText != null) {
                progressHandler = new ProgressHandler(videoView, progressCountText, videoProgressBar);
            }

            // Clears any earlier children before the new layout is added.
            this.removeAllViews();

            if (null != videoContainer && videoView != null) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                videoContainer.addView(videoView, layoutParams);
            }

            addView(vastLayout);

            // Any colour other than "#000000" is applied; a string parseColor cannot read throws
            // into the catch below after the layout has been added.
            if (vastLayout != null && !backgroundColor.equalsIgnoreCase("#000000")) {
                vastLayout.setBackgroundColor(Color.parseColor(backgroundColor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setLinkURL(String linkURL) {
        this.linkUrl = linkURL;
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    /**
     * Sets the listener notified about attach success or failure.
     *
     * @param nativeViewListener
     */
    public void setNativeViewListener(NativeViewListener nativeViewListener) {
        this.nativeViewListener = nativeViewListener;
    }

    /**
     * Pauses the video on back press
     */
    public void setOnBackPressed() {
        // Pauses the player without updating any pause flags or firing a pause event.
        if (videoView != null) {
            videoView.pause();
        }
    }

    /**
     * Popup mode anchors the fullscreen popup on the given parent with the given context, and
     * setLayout must already have run for the bottom bar to become transparent.
     */
    public void setPopupContext(Context c, View parent) {
        this.popupMode = true;
        this.context = c;
        popupParentView = parent;

        if (null != bottomLayout) {
            bottomLayout.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private void setupPlayer() {
        // Attaching the listeners also starts the load timeout.
        setListeners();
    }

    /**
     * use this method to set listener that would be notified if user interact
     * with creative in any way
     *
     * @param videoViewListener
     */
    public void setVmaxNativeVideoViewListener(VmaxNativeVideoViewListener videoViewListener) {
        this.videoViewListener = videoViewListener;
    }

    private void setVolumeState(int mode) {

        // 0 mutes and 1 unmutes; any other value changes nothing. muted is updated even when there
        // is no player.
        switch (mode) {
            case 0:
                /* Level 0 Mute */
                if (null != videoView) {
                    videoView.setVolume(0.0f);
                    if (volumeIcon != null) {
                        volumeIcon.setVisibility(VISIBLE);
                        volumeIcon.setImageDrawable(muteIconDrawable);
                    }
                }
                muted = true;
                break;
            case 1:
                /* Level 1 UnMute */
                if (null != videoView) {
                    videoView.setVolume(1.0f);
                    if (null != volumeIcon) {
                        volumeIcon.setVisibility(VISIBLE);
                        volumeIcon.setImageDrawable(unmuteIconDrawable);
                    }
                }
                muted = false;
                break;
            default:
                break;
        }
    }

    /**
     * Moves vastLayout out of this view into a full-screen PopupWindow. The dismiss listener
     * reverses every step and puts it back inline.
     */
    private void showFullscreenPopup() {
        try {
            if (popupMode) {
                popupWindow = new PopupWindow(context);
                popupWindow.setWidth(LayoutParams.MATCH_PARENT);
                popupWindow.setHeight(LayoutParams.MATCH_PARENT);
                popupWindow.setFocusable(true);
            } else {
                // Starts with the ad view as the content; setContentView below replaces it with
                // vastLayout.
                popupWindow = new PopupWindow(adView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
            }

            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (landscape) {
                        resetOrientation();
                    }

                    Utility.showInfoLog(LOG_TAG, "popup dismissed");
                    if (null != vastLayout.getParent()) {
                        ((ViewGroup) vastLayout.getParent()).removeView(vastLayout);
                    }
                    // Skipped after a click-through has already reported didVideoInteracted.
                    if (videoViewListener != null && !dismissHandled) {
                        videoViewListener.onVideoMinimized();
                    }
                    vastAd.resetAd();
                    if (null != vastLayout) {
                        addView(vastLayout);
                        vastLayout.requestFocus();
                    }

                    isFullscreen = false;
                    if (null != videoView) {
                        videoView.setFullScreen(false);
                    }

                    if (null != videoView) {
                        videoView.setVisibility(View.VISIBLE);
                    }
                    if (null != resizeIcon) {
                        resizeIcon.setVisibility(View.VISIBLE);
                        resizeIcon.setImageDrawable(resizeIconDrawable);
                    }

                    // Restores the start-up volume, since fullscreen forced sound on.
                    setVolumeState(muteOnStart ? 0 : 1);
                }
            });

            if (videoViewListener != null) {
                videoViewListener.onVideoMaximised();
            }

            // A view can have only one parent, so vastLayout must leave this view before it
            // becomes the popup content.
            if (vastLayout.getParent() != null) {
                ((ViewGroup) vastLayout.getParent()).removeView(vastLayout);
            }
            if (null != resizeIcon) {
                resizeIcon.setVisibility(View.VISIBLE);
                // Shows the icon's fullscreen look stored in setLayout.
                resizeIcon.setImageDrawable(resizeIconBackground);
            }
            // Cleared for each new popup, so only a click-through during this popup suppresses
            // onVideoMinimized.
            dismissHandled = false;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                popupWindow.setAttachedInDecor(true);
            }

            popupWindow.setContentView(vastLayout);
            // Registers the layout with the controller while it sits in the popup.
            vastAd.registerNativeAdView(vastLayout);
            if (videoView != null) {
                videoView.setFullScreen(true);
            }

            // Fullscreen always plays with sound, whatever muteOnStart says.
            setVolumeState(1);

            showPopupAtLocation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs an Activity underneath the context, unwrapped from a MutableContextWrapper if there is
     * one; anything else throws ClassCastException.
     */
    private void resetOrientation() {
        Context c = context;
        if (c instanceof MutableContextWrapper) {
            c = ((MutableContextWrapper) c).getBaseContext();
        }

        ((Activity) c).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // A system auto-rotate setting of 1 hands orientation back to the sensor after 3000 ms;
        // otherwise portrait stays locked.
        int rotation = Settings.System.getInt(c.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        if (rotation == 1) {
            final Context activity = c;
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    ((Activity) activity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            };
            timer.schedule(task, 3000);
        }
    }

    /**
     * Shows the popup 100 ms later, and only if the activity is neither finishing nor destroyed;
     * without this the popup would be anchored on a dead window.
     */
    private void showPopupAtLocation() {
        try {
            Context c = null;
            if (popupMode) {
                c = context;
            } else {
                // Outside popup mode the activity is taken from the ad view, unwrapping a
                // MutableContextWrapper.
                if (adView.getContext() instanceof MutableContextWrapper) {
                    c = ((MutableContextWrapper) adView.getContext()).getBaseContext();
                } else {
                    c = adView.getContext();
                }

            }

            // Landscape ads force landscape and, with auto-rotate on, hand orientation back to the
            // sensor after 3000 ms.
            if (landscape) {

                ((Activity) c).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                int rotation = Settings.System.getInt(c.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                if (rotation == 1) {
                    final Context activity = c;
                    Timer timer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            ((Activity) activity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }
                    };
                    timer.schedule(task, 3000);
                }

            }

            final WeakReference<Activity> mTargetVisibilityActivityRef = new WeakReference<Activity>((Activity) c);
            boolean isTargetActivityFinished = false;

            // isDestroyed only exists from API 17, so older devices check isFinishing alone.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                isTargetActivityFinished = (mTargetVisibilityActivityRef.get()).isDestroyed();
            }
            Utility.showInfoLog(LOG_TAG, "WeakReference Activity isTargetActivityFinished: " + isTargetActivityFinished);
            if (mTargetVisibilityActivityRef.get() != null && !(mTargetVisibilityActivityRef.get()).isFinishing() && !isTargetActivityFinished) {

                Utility.showInfoLog(LOG_TAG, "WeakReference Activity.");
                Handler handler = new Handler();
                // Failures at show time are logged; the layout then stays in the popup object and
                // is not put back inline.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        try {

                            if (popupMode) {
                                popupWindow.showAtLocation(popupParentView, Gravity.CENTER, 0, 0);
                            } else {
                                popupWindow.showAtLocation(adView, Gravity.CENTER, 0, 0);
                            }

                        } catch (Exception e) {
                            Utility.showInfoLog(LOG_TAG, "WeakReference icon Popup showAtLocation ." + e.getMessage());
                        }
                    }
                }, 100);

            } else {
                Utility.showInfoLog(LOG_TAG, "Cannot show icon PopUp on finish of Activity.");
            }

        } catch (Exception e) {
            e.printStackTrace();
            Utility.showInfoLog(LOG_TAG, "WeakReference icon: " + e.getMessage());
        }
    }

    /**
     * Pauses the player and fires the "pause" event only if it is actually playing and has not
     * ended. The flags and the controller are updated either way.
     */
    private void handlePauseVideo() {
        try {
            Utility.showErrorLog(LOG_TAG, "handlePauseVideo");
            // Re-arms sendStatusForAdInView for when the ad is seen again.
            inViewStatusPending = true;
            if (null != playbackIcon) {
                playbackIcon.setImageDrawable(playbackIconBackground);
            }
            if (null != videoView && videoView.isPlaying()) {
                playbackPlaying = false;
                videoView.pause();
                try {
                    if (!pauseTracked && !ended) {
                        fireVastEvent("pause");
                    }
                } catch (Exception e) {
                }
            }
            paused = true;
            resumed = false;
            vastAd.notifyAdView(1);
        } catch (Exception e) {
            // On any failure the controls, label, spinner and image are hidden.
            e.printStackTrace();
            if (resizeIcon != null) {
                resizeIcon.setVisibility(GONE);
            }

            if (progressCountText != null) {
                progressCountText.setVisibility(GONE);
            }

            if (loadingProgressBar != null) {
                loadingProgressBar.setVisibility(GONE);
            }

            if (imageMainContainer != null) {
                imageMainContainer.setVisibility(GONE);
            }
        }
    }

    /**
     * Restarts the player, restores the controls and restarts progress polling; "resume" fires
     * only if playback has not ended.
     */
    private void handleResumeVideo() {
        try {
            Utility.showErrorLog(LOG_TAG, "handleResumeVideo");
            // A completed popup video stays stopped, since popup mode does not loop.
            if (completed && popupMode) {
                return;
            }

            if (videoView != null) {
                videoView.setVisibility(View.VISIBLE);
                videoView.start();
            }

            // The resize icon returns only inline, since fullscreen shows it separately.
            if (resizeIcon != null && !isFullscreen) {
                resizeIcon.setVisibility(View.VISIBLE);
            }

            if (playbackIcon != null) {
                playbackIcon.setImageDrawable(playIconDrawable);
            }

            if (progressCountText != null) {
                progressCountText.setVisibility(View.VISIBLE);
                scheduleProgressUpdates(36000000);
            }

            if (!ended) {
                fireVastEvent("resume");
            }
            paused = false;
            resumed = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses playback on behalf of the SDK once the video has started and is not already paused.
     */
    public void sdkPauseAd() {

        // The state is recorded only when the pause really runs, unlike devPauseAd.
        if (!paused && startVideoFired) {
            playBackState = AdPlayBackState.STATE_SDK_PAUSED;
            Utility.showDebugLog(LOG_TAG, "sdkPauseAd");
            handlePauseVideo();
        }
    }

    /**
     * Resumes playback after an SDK pause.
     */
    public void sdkResumeAd() {
        // Needs an earlier SDK pause. For example, sdkPauseAd and then sdkResumeAd resumes, but
        // devPauseAd and then sdkResumeAd does nothing.
        if (!resumed && startVideoFired && playBackState == AdPlayBackState.STATE_SDK_PAUSED) {
            paused = false;
            resumed = true;
            Utility.showDebugLog(LOG_TAG, "sdkResumeAd");
            // The flags flip at once, so a second call within the 150 ms delay is ignored. The
            // player restarts only when the posted task runs.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Utility.showDebugLog(LOG_TAG, "sdkResumeAdddddd");
                    handleResumeVideo();
                }
            }, 150);
        }
    }

    /**
     * Starts the video when at least half of the view is visible
     */
    public void startVideo() {
        // Below 50 percent visibility nothing happens at all, not even showing the controls.
        if (NativeAd.getVisiblePercent(this) < 50) {
            return;
        }

        // After the first start, later calls only try an SDK resume.
        if (startVideoFired) {
            sdkResumeAd();
        } else {
            // Before the first start, a leftover tracker is stopped, or ended is cleared if
            // stopVideo ran first.
            if (!ended) {
                if (timeTracker != null) {
                    timeTracker.stopTracking(true);
                }
            } else {
                ended = false;
            }
            // Only with autoPlay on does the player start, a tracker begin timing against skipTime
            // and startVideoFired become true.
            if (autoPlay) {
                if (videoView != null) {
                    videoView.start();
                }

                if (progressCountText != null) {
                    progressCountText.setVisibility(View.VISIBLE);
                    scheduleProgressUpdates(36000000);
                }

                Utility.showErrorLog(LOG_TAG, "mVideoTimeTracker");
                timeTracker = new VastEventTracker(videoView);
                timeTracker.startTracking(vastAd, skipTime);
                startVideoFired = true;

                vastAd.onVideoStarted();
            }

            if (null != resizeIcon) {
                resizeIcon.setVisibility(VISIBLE);
            }

            if (null != playbackIcon) {
                playbackIcon.setVisibility(VISIBLE);
            }

            if (loadingProgressBar != null) {
                loadingProgressBar.setVisibility(GONE);
            }

            if (imageMainContainer != null) {
                imageMainContainer.setVisibility(GONE);
            }

            if (videoProgressBar != null) {
                videoProgressBar.setVisibility(VISIBLE);
            }

            // The volume is set from muteOnStart, which also updates the icon.
            if (muteOnStart) {
                setVolumeState(0);
            } else {
                setVolumeState(1);
            }
        }
    }

    /**
     * Marks the video as completed, pauses it and stops tracking
     */
    public void stopVideo() {
        // Marking the video both completed and ended keeps onCompletion from firing the complete
        // event again and lets isRefreshAllowed allow a refresh.
        completed = ended = true;

        if (videoView.isPlaying()) {
            videoView.pause();
        }

        // The tracker is stopped and dropped so that a later first start builds a new one.
        if (timeTracker != null) {
            timeTracker.stopTracking(true);
            timeTracker = null;
        }
    }

    private void setListeners() {
        try {
            if (videoView != null) {
                // This view handles its own player callbacks, so onPrepared, onCompletion and
                // onError above run for this player.
                videoView.setOnPreparedListener(this);
                videoView.setOnCompletionListener(this);
                videoView.setOnErrorListener(this);
                // The timeout starts before preparePlayer sets the URI, so it covers the whole
                // load.
                startTimeout();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startTimeout() {
        // Runs for getTimeOut seconds. A timeout of 10 gives a 10000 ms timer, and its per-second
        // ticks are ignored.
        timeoutTimer = new CountDownTimer(adView.getTimeOut() * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                Utility.showInfoLog(LOG_TAG, "Native Video Timed out ");
                // Reports only while preparation is still pending; onPrepared also calls onFinish
                // directly, when prepared is already true.
                if (!prepared) {
                    try {
                        VmaxAdError adError = new VmaxAdError();
                        adError.setErrorTitle("EXCEPTION_MEDIA_TIMEOUT");
                        adError.setErrorCode("4001");
                        adError.setErrorDescription("Time out preparing native video");

                        AdErrorLog adErrorLog = new AdErrorLog();
                        adErrorLog.setError(adError);
                        if (null != adView) {
                            adErrorLog.setAdSpotId(adView.getAdSpotId());
                        }
                        if (null != nativeAd) {
                            adErrorLog.setCampaignId(nativeAd.getCampaignId());
                            adErrorLog.setAdId(nativeAd.getAdId());
                        }
                        adErrorLog.setSource("VmaxNativeMediaView");
                        adErrorLog.setAction("cancelVideo_on_timeout");

                        adErrorLog.setTimestamp(Utility.getCurrentDateTime());
                        ErrorReporter.getInstance().report(context, adErrorLog);
                    } catch (Exception e) {
                    }

                    try {
                        if (nativeViewListener != null) {
                            nativeViewListener.onAttachFailed("Could not prepare Video");
                        }
                        // After the host is told, the player is released, so no late onPrepared
                        // follows.
                        releasePlayer();
                    } catch (Exception e) {
                    }
                }
            }

        }.start();
    }
}
