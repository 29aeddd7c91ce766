/*
 * Plays a cached VAST video ad inside a 300x250 dp inline layout, can expand it full screen in a
 * popup, and sends playback events to the ad's tracking URLs. The constructor finds the ad
 * controller in VastCache and makes this view the player's prepared, completion and error
 * listener, which also starts a load timeout. setLayout then builds the controls and attaches
 * everything to the ad view, and launchVastVideo hands the player its URL. Once the player is
 * prepared, control passes to the controller or the native listener, and startPlayback begins
 * event tracking and a once-a-second progress loop run by ProgressHandler. Pause and resume share
 * a map that holds the paused position, and each completion restarts the video from the beginning.
 */
package com.dorvero.android.ads.vast;

import android.app.Activity;
import android.content.Context;
import android.content.MutableContextWrapper;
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
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvero.android.ads.api.NativeAd;
import com.dorvero.android.ads.api.VastAdController;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.common.vast.VastEventTracker;
import com.dorvero.android.ads.common.vast.cache.VastCache;
import com.dorvero.android.ads.exception.VmaxAdError;
import com.dorvero.android.ads.network.AdLoadListener;
import com.dorvero.android.ads.nativeads.NativeViewListener;
import com.dorvero.android.ads.util.Constants;
import com.dorvero.android.ads.util.Utility;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

/**
 * Listens to its own VastVideoView for prepared, completion and error callbacks, and also holds
 * the overlay controls that are looked up by tag in the inflated layout.
 */
public class InlineVastVideo extends RelativeLayout implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, Constants.VideoAdParameters {

    private String videoUrl;
    /**
     * Created anew by each startPlayback call and cleared by stopTracking; setLayout stops it when
     * the video has not finished.
     */
    private VastEventTracker progressTracker;
    /**
     * Drives the progress text and bar; it is created in setLayout, so scheduleBarHide needs
     * setLayout to have run first.
     */
    private ProgressHandler progressHandler;

    private PopupWindow popupWindow;
    private boolean pauseEventFired;

    /**
     * Toggle state for the playback icon: a click while true pauses, a click while false resumes.
     */
    private boolean playing = true;
    private boolean muted = true;
    /**
     * Set by the first startPlayback; after that, resumePlayback restores a paused state instead
     * of starting over.
     */
    private boolean shownInline = false;
    private boolean wasPlaying = false;
    private boolean completed = false;
    private boolean ignoreComplete = false;
    private boolean pausedInline = false;

    private boolean resumed;
    private boolean prepared;
    /**
     * True from a completion until replayVideo or setLayout clears it; while set, resume does not
     * restart the player and pause or resume events are not fired.
     */
    private boolean finished = false;
    /**
     * True while the ad is shown in the full-screen popup; it decides whether the resize icon
     * collapses or expands.
     */
    private boolean expanded = false;
    private RelativeLayout adLayout;
    private ProgressBar loadingBar;
    private ProgressBar progressBar;
    private TextView countdownText;
    /**
     * Static, so the count mode read from the most recent layout applies to the progress text of
     * every instance.
     */
    private static boolean countUpMode;
    private boolean autoStartEnabled = true;
    private VastVideoView videoView;
    private NativeViewListener nativeViewListener;
    private VastAdController adController;
    private MediaPlayer mediaPlayer;
    private Drawable resizeBackground;
    private Drawable resizeDrawable;
    private Drawable volumeBackground;
    private Drawable mutedIcon;
    private Drawable playbackBackground;
    private Drawable playbackDrawable;
    private ImageView resizeIcon;
    private ImageView volumeIcon;
    private ImageView playbackIcon;
    private Context context;
    private VmaxAdView adView;
    private CountDownTimer timeoutTimer;
    private int skipSeconds;
    private boolean startMuted;
    private Bundle extras;
    /**
     * Holds "video_paused_position" as an Integer and "do_video_paused" as a Boolean;
     * pausePlayback writes both and resumePlayback reads and clears them.
     */
    private HashMap pausedState;


    public InlineVastVideo(Context context, VmaxAdView adView, Bundle bundle, String adName, boolean startMuted, int skipSeconds) {
        super(context);
        try {
            this.context = context;
            this.adView = adView;
            this.extras = bundle;
            this.pausedState = new HashMap();
            this.skipSeconds = skipSeconds;
            this.startMuted = startMuted;
            // The controller is cached under the ad name joined with the ad view's hash, so the
            // same pair must have been used when it was stored.
            adController = VastCache.getInstance().getCache().get(adName + adView.getHash());
            videoView = new VastVideoView(this.context);
            init();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure during setup is reported to the controller as the error entry keyed
            // "1010", with its description replaced.
            VmaxAdError error = VmaxAdError.getErrorList().get("1010");
            error.setErrorDescription("Video Ad Error");
            adController.notifyAdFailed(error);
        }
    }

    private boolean reserved = false;

    public void init() {
        // Registers the player callbacks and starts the load timeout; views are built only later,
        // by setLayout.
        setupPlayer();
    }

    public boolean isAutoPlayable() {
        // True when the ad has not yet played inline, or has played to completion, and it is not
        // currently expanded to full screen.
        return (!shownInline || (shownInline && completed)) && !expanded;
    }


    public void release() {
        // Stops tracking and resets the controller before the player is stopped and released.
        stopTracking();

        if (videoView != null) {
            videoView.stopPlayback();
            videoView.release();
        }

    }

    public void startPlayback() {

        setFocusable(true);
        requestFocus();
        // Playback starts only when at least half of this view is on screen; below that the call
        // does nothing and shownInline stays false.
        if (NativeAd.getVisiblePercent(this) >= 50) {
            if (!autoStartEnabled) {

                return;
            }
            if (videoView != null) {
                videoView.start();
            }
            // Starts the progress updates right away and puts off hiding the bar for 36,000,000
            // ms, which is ten hours, so during normal play the bar effectively stays visible.
            scheduleBarHide(36000000);
            // A new tracker is created on each start, so event tracking is tied to this particular
            // playback run.
            progressTracker = new VastEventTracker(videoView);
            progressTracker.startTracking(adController, skipSeconds);
            shownInline = true;
            adController.onVideoStarted();
        }

    }

    public void pausePlayback() {
        try {
            Utility.showDebugLog("vmax", "InlineVastVideo: pauseAudioAd()");

            // While paused, the playback icon shows the drawable taken from its background;
            // resumePlayback puts the original image back.
            if (playbackIcon != null){
                playbackIcon.setImageDrawable(playbackBackground);
            }
            // Stays 0 when the player has not been prepared yet; resumePlayback treats a stored 0
            // as "do not fire resume".
            int pausedAt = 0;
            if (mediaPlayer != null){
                pausedAt = mediaPlayer.getCurrentPosition();
            }
            Utility.showDebugLog("vmax", "video paused at: " + pausedAt);
            pausedState.put("video_paused_position", pausedAt);
            pausedState.put("do_video_paused", true);
            // The "pause" event is fired only when the player was actually playing and the video
            // has not finished.
            if (videoView != null && videoView.isPlaying()) {
                videoView.pause();
                try {
                    if (!pauseEventFired && !finished) {
                        fireVastEvent("pause");
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
            if (videoView != null) {
                // Hiding the view and releasing its surface texture means the player has to be
                // brought back through resumePlayback.
                videoView.setVisibility(View.INVISIBLE);
                videoView.onSurfaceTextureDestroyed(videoView.surfaceTexture);
            }
            // Only the first pause in a row resets resumed, so pausing twice has the same effect
            // as pausing once.
            if (!pausedInline) {
                pausedInline = true;
                resumed = false;
            }
        } catch (Exception e) {
            e.printStackTrace();

            // If the pause fails, the overlay controls are hidden so that no control for a broken
            // player stays on screen.
            if (resizeIcon != null) {
                resizeIcon.setVisibility(View.GONE);
            }
            if (countdownText != null) {
                countdownText.setVisibility(View.GONE);
            }
            if (loadingBar != null) {
                loadingBar.setVisibility(View.GONE);
            }

        }
    }


    public void resumePlayback() {
        try {
            // Returns early when there is no player or nothing has played yet; a position of 0
            // means resuming has nothing to restore.
            if ((videoView == null) || (videoView.getCurrentPosition() <= 0)) {
                return;
            }
            // Before the first inline start, resuming means starting, and that still requires the
            // 50% visibility check.
            if (!shownInline) {

                startPlayback();

            } else {
                if (videoView != null) {
                    videoView.setVisibility(View.VISIBLE);
                }
                // Player and controls are restored only when pausePlayback recorded a pause;
                // otherwise only the visibility and flags change.
                if (pausedState.containsKey("do_video_paused") && ((Boolean) pausedState.get("do_video_paused"))) {
                    int pausedAt = (Integer) pausedState.get("video_paused_position");
                    pausedState.put("do_video_paused", false);
                    pausedState.put("video_paused_position", 0);
                    if (!finished) {
                        if (videoView != null) {
                            videoView.start();
                        }
                    }
                    if (resizeIcon != null) {
                        // The inline resize image is shown only when not expanded, because the
                        // popup uses the background drawable as its collapse icon.
                        if (!expanded) {
                            resizeIcon.setImageDrawable(resizeDrawable);
                            resizeIcon.setVisibility(View.VISIBLE);
                        }
                    }
                    if (playbackIcon != null) {
                        playbackIcon.setImageDrawable(playbackDrawable);
                    }
                    if (countdownText != null) {
                        countdownText.setVisibility(View.VISIBLE);
                        scheduleBarHide(36000000);
                    }
                    // A recorded position of 0 means the pause came before the player was
                    // prepared, so no "resume" event is sent.
                    if (!finished && pausedAt != 0) {
                        fireVastEvent("resume");
                    }
                }
                pausedInline = false;
                resumed = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    public int getAdSkipTime() {

        if (videoView != null) {
            // Caps the skip offset at the whole seconds of the video: skipSeconds 5 with a 3,500
            // ms duration returns 3. With no player it returns -1.
            return (skipSeconds <= videoView.getDuration() / 1000) ? skipSeconds : videoView.getDuration() / 1000;
        } else {
            return -1;
        }
    }

    public int getCurrentPosition() {
        if (videoView != null) {
            return videoView.getCurrentPosition();
        } else {
            return -1;
        }
    }

    public int getDuration() {
        if (videoView != null) {
            return videoView.getDuration();
        } else {
            return -1;
        }
    }


    public void launchVastVideo() {

        if (videoView == null) {
            return;
        }
        videoUrl = adController.getVideoUrl();
        Utility.showInfoLog("vmax", "InlineVastVideo launchVastVideo: " + videoUrl);
        // The URL is trimmed before parsing; preparation is asynchronous and ends in onPrepared or
        // onError.
        videoView.setVideoURI(Uri.parse(videoUrl.trim()));

    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        try {
            // "complete" is fired and the ad end reported only once per run, unless ignoreComplete
            // is set or the controller already counts the ad as completed.
            if (!finished && !ignoreComplete && !adController.isCompleted()) {
                fireVastEvent("complete");
                adController.onVideoAdEnd(true);
            }
            finished = true;
            completed = true;
            adController.setCompleted(completed);
            wasPlaying = false;
            if (countdownText != null) {
                countdownText.setVisibility(View.INVISIBLE);
            }

            // Completion restarts the video from the start, so the inline ad keeps looping after
            // its first full play.
            replayVideo();

        } catch (Exception e) {
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        try {
            if (timeoutTimer != null) {
                // Calling onFinish directly, while prepared is still false, hides the ad at once
                // instead of waiting for the timeout; cancel then stops the countdown.
                timeoutTimer.onFinish();
                timeoutTimer.cancel();
                timeoutTimer = null;
            }
        } catch (Exception e) {
        }
        if (videoView != null) {
            videoView.setVisibility(View.INVISIBLE);
        }
        if (loadingBar != null) {
            loadingBar.setVisibility(View.GONE);
        }
        if (countdownText != null) {
            countdownText.setVisibility(View.GONE);
        }
        if (resizeIcon != null) {
            resizeIcon.setVisibility(View.GONE);
        }
        Utility.showInfoLog("vmax", "onError what: " + what + " onError extra: " + extra);

        // Returning true tells MediaPlayer the error was handled, so it does not also call
        // onCompletion.
        wasPlaying = false;
        reportError();
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        try {
            Utility.showInfoLog("vmax", "onPrepared vast view");
            // Set before the timer's onFinish is called, so that call finds prepared true and does
            // not hide the ad.
            prepared = true;
            // Kept so that pausePlayback can read the exact position from the prepared player.
            this.mediaPlayer = mediaPlayer;

            try {
                if (timeoutTimer != null) {
                    timeoutTimer.onFinish();
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }
            } catch (Exception e) {
            }
            // The ad view is shown only after preparation succeeds, not while the video is still
            // loading.
            adView.setVisibility(View.VISIBLE);
            // When the controller says the video should be playing, it starts playback itself;
            // otherwise the native listener is told the view is ready, with no view passed.
            if (adController != null && adController.isVideoPlaying()) {
                adController.startPlayback();
            } else {
                if (nativeViewListener != null) {
                    nativeViewListener.onAttachSuccess(null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // 0 mutes, 1 unmutes
    private void applyVolume(int volume) {
        // The icon is updated only when a player exists, but the muted flag is always set; values
        // other than 0 or 1 change nothing.
        switch (volume) {
            case 0:
                if (videoView != null) {
                    videoView.setVolume(0.0f);
                    if (volumeIcon != null) {
                        volumeIcon.setVisibility(View.VISIBLE);
                        // The image the layout gave the volume icon stands for muted, and its
                        // background drawable stands for unmuted.
                        volumeIcon.setImageDrawable(mutedIcon);
                    }
                }
                muted = true;
                break;
            case 1:
                if (videoView != null) {
                    videoView.setVolume(1.0f);
                    if (volumeIcon != null) {
                        volumeIcon.setVisibility(View.VISIBLE);
                        volumeIcon.setImageDrawable(volumeBackground);
                    }
                }

                muted = false;
                break;
        }
    }

    public void setLayout(int layoutId) {

        try {
            // A layout set before gives up the player, which goes into the new one.
            if (videoView != null && videoView.getParent() != null) {
                ((ViewGroup) videoView.getParent()).removeView(videoView);
            }
            // When no layout id is given (-1), a built-in layout is looked up by name, a separate
            // one for TV UI mode, and the player goes into its view with id "fl_video_container".
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout mediaViewContainer = null;
            if (layoutId != -1) {
                adLayout = (RelativeLayout) inflater.inflate(layoutId, null);
                // A custom layout must contain a RelativeLayout tagged "VideoAdPlayerContainer";
                // if it does not, the exception is caught and the rest of the setup is skipped.
                RelativeLayout playerContainer = (RelativeLayout) adLayout.findViewWithTag("VideoAdPlayerContainer");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                playerContainer.addView(videoView, params);
            } else {
                int mode = Utility.getCurrentModeType(context);
                switch (mode) {
                    case Configuration.UI_MODE_TYPE_TELEVISION:
                        adLayout = (RelativeLayout) inflater.inflate(
                                context.getResources().getIdentifier("vmax_inline_vast_ad_stb_layout", "layout",
                                        context.getPackageName()), null);
                        break;
                    default:
                        adLayout = (RelativeLayout) inflater.inflate(
                                context.getResources().getIdentifier("vmax_inline_vast_ad_layout", "layout",
                                        context.getPackageName()), null);
                        break;
                }
                mediaViewContainer = (RelativeLayout) adLayout.findViewById(this.getResources().getIdentifier("fl_video_container",
                        "id", context.getPackageName()));
            }
            // The inline ad always takes 300x250 dp, whatever size the inflated layout declares.
            int width = Utility.convertDpToPixel(300);
            int height = Utility.convertDpToPixel(250);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
            adLayout.setLayoutParams(lp);

            // The loading spinner is added centered but hidden again further down, once setup has
            // finished.
            loadingBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            adLayout.addView(loadingBar, params);
            countdownText = (TextView) adLayout.findViewWithTag("VideoAdProgressCount");

            if (countdownText != null) {
                // A content description of "VideoAdProgressCountUp" on the count text switches to
                // "elapsed/total" display; countUpMode is static, so the layout set last decides it
                // for all instances.
                countUpMode = countdownText.getContentDescription() != null && countdownText.getContentDescription().toString()
                        .equalsIgnoreCase("VideoAdProgressCountUp");
                countdownText.setVisibility(View.VISIBLE);
            }

            resizeIcon = (ImageView) adLayout.findViewWithTag("VideoAdResizeIcon");
            if (resizeIcon != null) {
                resizeDrawable = resizeIcon.getDrawable();
                resizeBackground = resizeIcon.getBackground();
                // The background is saved and then cleared, so it can serve as a second icon
                // image: the collapse icon for resize, the paused icon for playback, the unmuted
                // icon for volume.
                resizeIcon.setBackgroundDrawable(null);
                resizeIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (expanded) {
                            popupWindow.dismiss();
                        } else {
                            // Expanding stops the controller's current ad and records "expand"
                            // before the popup opens; while expanded, a click dismisses the popup,
                            // and its listener restores the inline view.
                            adController.stopAd();
                            adController.recordVastEvent("expand");
                            Utility.showInfoLog("vmax", "MediaView onclick expand");
                            expanded = true;
                            showPopup();
                        }
                    }
                });

            }

            playbackIcon = (ImageView) adLayout.findViewWithTag("VideoAdPlaybackIcon");
            if (playbackIcon != null) {
                playbackDrawable = playbackIcon.getDrawable();
                playbackBackground = playbackIcon.getBackground();
                playbackIcon.setBackgroundDrawable(null);
                playbackIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (playing) {
                            playing = false;
                            pausePlayback();
                        } else {
                            playing = true;
                            resumePlayback();
                        }
                    }
                });
            }
            volumeIcon = (ImageView) adLayout.findViewWithTag("VideoAdVolumeIcon");
            if (volumeIcon != null) {
                mutedIcon = volumeIcon.getDrawable();
                volumeBackground = volumeIcon.getBackground();
                volumeIcon.setBackgroundDrawable(null);
                // The starting volume follows startMuted, but only when the layout has a volume
                // icon; without one the player volume is left as it is.
                if (videoView != null) {
                    if (!startMuted) {
                        applyVolume(1);
                    } else {
                        applyVolume(0);
                    }
                }
            }

            if (volumeIcon != null) {
                volumeIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (muted) {
                            applyVolume(1);
                            Utility.showDebugLog("vmax", "Firing VAST Event: event= " + "UnMute" + " VAST ");
                            fireVastEvent("unmute");
                        } else {
                            applyVolume(0);
                            Utility.showDebugLog("vmax", "Firing VAST Event: event= " + "Mute" + " VAST ");
                            fireVastEvent("mute");
                        }

                    }
                });
            }


            if (videoView != null) {
                videoView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A tap on the video opens the click-through only when the controller has
                        // a non-empty companion URL.
                        if (adController != null && !TextUtils.isEmpty(adController.getCompanionUrl())) {
                            adController.handleVastClickThrough(context);
                        }
                    }
                });
            }

            progressBar = (ProgressBar) adLayout.findViewWithTag("VideoAdProgressBar");

            if (progressBar != null) {
                progressBar.setProgress(0);

            }

            // A new handler is made for each layout so that it refers to this layout's text and
            // bar; it has to exist before any call to scheduleBarHide.
            progressHandler = new ProgressHandler(videoView, countdownText, progressBar);
            if (resizeIcon != null) {
                resizeIcon.setVisibility(View.VISIBLE);
            }
            if (playbackIcon != null) {
                playbackIcon.setVisibility(View.VISIBLE);
            }
            // An unfinished run has its tracker stopped; a finished one is just marked unfinished,
            // so the next start tracks from scratch.
            if (!finished) {
                if (progressTracker != null) {
                    progressTracker.stopTracking(true);
                }
            } else {
                finished = false;
            }
            if (loadingBar != null) {
                loadingBar.setVisibility(View.GONE);
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            // Clears this view and the ad view before attaching, so calling setLayout again
            // replaces the old layout instead of stacking a new one on it.
            removeAllViews();
            // Only the built-in layout path sets this container; a custom layout already received
            // the player earlier.
            if (mediaViewContainer != null && videoView != null) {
                RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                videoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                mediaViewContainer.addView(videoView, videoParams);
            }
            addView(adLayout);
            adView.removeAllViews();
            adView.addView(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void startTimeoutTimer() {
        // The timeout is the ad view's value in seconds; the ticks do nothing, and only the end
        // matters.
        timeoutTimer = new CountDownTimer(adView.getTimeOut() * 1000, 1000) {

            @Override
            public void onFinish() {
                // The timeout hides the ad only if the video never became prepared.
                if (!prepared) {
                    try {
                        // hideAd changes view visibility, so it runs on the main thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Utility.showInfoLog("vmax", "Billboard Video Timed out ");
                                hideAd();
                            }
                        });

                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {

            }
        }.start();
    }

    private void hideAd() {
        try {
            // Stops the player and hides both the layout and the host ad view, so nothing of the
            // ad stays on screen.
            if (videoView != null) {
                videoView.stopPlayback();
            }
            if (adLayout != null) {
                adLayout.setVisibility(View.GONE);
            }
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }

        } catch (Exception e) {
        }
    }


    private void setupPlayer() {
        try {
            if (videoView != null) {
                videoView.setOnPreparedListener(this);
                videoView.setOnCompletionListener(this);
                videoView.setOnErrorListener(this);
                // The timeout starts here, when the listeners are registered, not when a URL is
                // set, so it also counts the time before launchVastVideo is called.
                startTimeoutTimer();
            }

        } catch (Exception e) {
            Utility.showDebugLog("vmax", "Error while launching Video");

        }
    }

    private void showPopup() {
        try {
            // The popup is focusable and fills the screen on a black background; the ad view given
            // here is replaced by adLayout below as the popup's content.
            popupWindow = new PopupWindow(adView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    Utility.showInfoLog("vmax", "popup dismissed");
                    // Moves the layout out of the popup and back into this inline view at 300x250
                    // dp, and records "collapse" after resetting the ad.
                    if (adLayout.getParent() != null) {
                        ((ViewGroup) adLayout.getParent()).removeView(adLayout);
                    }
                    adController.resetAd();
                    adController.recordVastEvent("collapse");
                    int width = Utility.convertDpToPixel(300);
                    int height = Utility.convertDpToPixel(250);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
                    adLayout.setLayoutParams(lp);

                    addView(adLayout);
                    adLayout.requestFocus();
                    expanded = false;
                    if (videoView != null) {
                        videoView.setFullScreen(false);
                    }
                    if (videoView != null) {
                        videoView.setVisibility(View.VISIBLE);
                    }
                    if (resizeIcon != null) {
                        resizeIcon.setVisibility(View.VISIBLE);
                        resizeIcon.setImageDrawable(resizeDrawable);
                    }

                    // Back in the inline view the video is muted again if it started muted, otherwise unmuted.
                    int volume;
                    if(videoView != null && startMuted){
                        volume = 0;
                    }else{
                        volume = 1;
                    }
                    applyVolume(volume);
                }
            });

            // A view can have only one parent, so the layout is detached from the inline view
            // before it becomes the popup's content.
            if (adLayout.getParent() != null) {
                ((ViewGroup) adLayout.getParent()).removeView(adLayout);
            }
            if (resizeIcon != null) {
                resizeIcon.setVisibility(View.VISIBLE);
                // While expanded, the resize icon shows its background drawable as the collapse
                // image.
                resizeIcon.setImageDrawable(resizeBackground);
            }

            popupWindow.setContentView(adLayout);

            if (videoView != null) {
                videoView.setFullScreen(true);
                // Full-screen playback is always unmuted; the dismiss listener applies startMuted
                // again.
                applyVolume(1);
            }
            showPopupDelayed();

        } catch (Exception e) {
        }

    }

    private void showPopupDelayed() {
        try {
            boolean isTargetActivityFinished = false;
            Context mContext;


            // A MutableContextWrapper is unwrapped so that the Activity behind it can be checked.
            if (adView.getContext() instanceof MutableContextWrapper) {
                mContext = ((MutableContextWrapper) adView.getContext()).getBaseContext();
            } else {
                mContext = adView.getContext();
            }
            if (mContext instanceof Activity) {
                WeakReference<Activity> activity = new WeakReference<>((Activity) mContext);
                // isDestroyed exists only from API 17 on; on older devices only the finishing
                // check applies.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    isTargetActivityFinished = activity.get().isDestroyed();
                }
                Utility.showInfoLog("vmax", "WeakReference Activity isTargetActivityFinished: " + isTargetActivityFinished);
                // A popup is not shown over a finishing or destroyed Activity, because it needs a
                // window that is still alive.
                if (activity.get() == null || activity.get().isFinishing() || isTargetActivityFinished) {
                    Utility.showInfoLog("vmax", "Cannot show icon PopUp on finish of Activity.");
                } else {
                    Utility.showInfoLog("vmax", "WeakReference Activity.");
                    // new Handler() posts to the calling thread's Looper; the 100 ms delay lets
                    // the layout changes above take effect before the popup is shown.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                popupWindow.showAtLocation(adView, Gravity.CENTER, 0, 0);
                            } catch (Exception e) {
                                Utility.showInfoLog("vmax", "WeakReference icon Popup showAtLocation ." + e.getMessage());
                            }

                        }
                    }, 100);
                }
            } else {
                // When the context is not an Activity, the popup is shown with no lifecycle check,
                // and any failure is ignored.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            popupWindow.showAtLocation(adView, Gravity.CENTER, 0, 0);
                        } catch (Exception e) {
                        }

                    }
                }, 100);
            }

        } catch (Exception e) {
            Utility.showInfoLog("vmax", "WeakReference icon: " + e.getMessage());
        }
    }


    private void reportError() {
        try {
            AdLoadListener loadListener = new AdLoadListener();
            // Error URLs are fired only when the controller holds a parsed VAST response.
            if (adController.getVastResponse() != null) {
                loadListener.fireTrackingUrls(adController.getErrorUrls());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void replayVideo() {
        // Clearing finished before the restart lets pause, resume and the tracker treat the loop
        // as active play.
        finished = false;
        if (countdownText != null) {
            countdownText.setVisibility(View.VISIBLE);
            scheduleBarHide(36000000);
        }
        if (videoView != null) {
            videoView.seekTo(0);
            videoView.start();
        }
    }

    private void stopTracking() {
        if (progressTracker != null) {
            progressTracker.stopTracking(true);
        }
        progressTracker = null;
        // Stopping tracking also resets the controller, so release leaves the controller's state
        // cleared.
        adController.reset();
    }




    private void fireVastEvent(String event) {
        try {
            AdLoadListener loadListener = new AdLoadListener();
            // Each URL is logged and then the whole list is fired; any failure, including an event
            // with no URL list, is ignored so that playback goes on.
            List<String> vastEventUrls = adController.getTrackingUrlsForEvent(event);
            for (int i = 0; i < vastEventUrls.size(); i++) {
                Utility.showDebugLog("vmax", "Firing VAST Event: " + event + " VAST " + "url=" + vastEventUrls.get(i));
            }
            loadListener.fireTrackingUrls(vastEventUrls);
        } catch (Exception e) {
        }
    }

    // Message 1 hides the progress bar, message 2 refreshes progress once a second while playing.
    private static class ProgressHandler extends Handler {

        /**
         * Weak references keep queued messages from holding on to the views after they are gone.
         */
        private WeakReference<VastVideoView> videoRef;
        private WeakReference<TextView> textRef;
        private WeakReference<ProgressBar> barRef;

        ProgressHandler(VastVideoView videoView, TextView textView, ProgressBar progressBar) {
            videoRef = new WeakReference<>(videoView);
            textRef = new WeakReference<>(textView);
            barRef = new WeakReference<>(progressBar);
        }

        @Override
        public void handleMessage(Message msg) {
            int pos;
            try {
                switch (msg.what) {
                    case 1:
                        if (barRef != null && barRef.get() != null) {
                            barRef.get().setVisibility(View.INVISIBLE);
                        }
                        break;
                    case 2:
                        pos = 0;
                        if (videoRef.get() != null) {
                            if (textRef != null) {
                                if (barRef == null) {
                                    pos = updateProgress(videoRef.get(), textRef.get(), null);
                                } else {
                                    pos = updateProgress(videoRef.get(), textRef.get(), barRef.get());
                                }
                            } else {
                                if (barRef == null) {
                                    pos = updateProgress(videoRef.get(), null, null);
                                } else {
                                    pos = updateProgress(videoRef.get(), null, barRef.get());
                                }
                            }
                        }
                        if (videoRef != null && videoRef.get() != null) {
                            if (videoRef.get().isPlaying()) {
                                // Keeps updating only while playing; the delay lines the next
                                // update up with the next whole second: at 2,300 ms it waits 700
                                // ms, so the update lands at 3,000.
                                msg = obtainMessage(2);
                                sendMessageDelayed(msg, 1000 - (pos % 1000));
                            }
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills in the bar in thousandths and the text in whole seconds, and returns the current
     * position in ms so the handler can line up its next update; before the duration is known (0)
     * only the position is returned.
     */
    private static int updateProgress(VastVideoView videoView, TextView textView, ProgressBar progressBar) {
        if (videoView != null) {
            int position = videoView.getCurrentPosition();
            int duration = videoView.getDuration();
            if (duration > 0) {
                // use long to avoid overflow
                long pos = position * 1000L / duration;
                if (progressBar != null) {
                    progressBar.setProgress((int) pos);
                }

                if (textView != null) {
                    if (countUpMode) {
                        // Count-up mode shows elapsed/total seconds: 12,500 ms of 30,000 ms gives
                        // "12/30".
                        textView.setText((position / 1000) + "/" + (duration / 1000));
                    } else {
                        // Seconds are truncated before subtracting: 30,000 ms total at 12,500 ms
                        // gives 30 - 12 = 18.
                        int remaining = duration / 1000 - position / 1000;
                        textView.setText(remaining + "");
                    }
                }
            }
            return position;
        } else {
            return 0;
        }
    }

    public void setNativeViewListener(NativeViewListener nativeViewListener) {
        this.nativeViewListener = nativeViewListener;
    }

    private void scheduleBarHide(int delay) {
        // Sends an update at once; a non-zero delay replaces any pending hide message so that only
        // the latest one runs.
        progressHandler.sendEmptyMessage(2);
        Message msg = progressHandler.obtainMessage(1);
        if (delay != 0) {
            progressHandler.removeMessages(1);
            progressHandler.sendMessageDelayed(msg, delay);
        }
    }

}
