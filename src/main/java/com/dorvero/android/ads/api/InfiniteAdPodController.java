/*
 * Runs a pod of ads through a chain of child ad views, with one child loading while another plays,
 * and passes their callbacks to one listener as if they came from the parent view. loadNextAd
 * builds a child with the parent's settings, and that child's listener moves the pod along. On
 * media start it requests the next ad unless lastAd is set. On media end or error it swaps in the
 * loaded child, or shows a spinner and sets nextAdPending so that onAdReady shows the child later.
 * The lastAd and podFinished flags are set from outside and decide when the pod closes through
 * onAdMediaEnd, onAdClose and cleanupPod. In infinite mode the caller pulls ads one at a time
 * through startPod and IVmaxAdEvents, and a timer started by the first showAd ends the pod with an
 * error if no media has started in time.
 */
package com.dorvero.android.ads.api;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dorvero.android.ads.api.VmaxAdView.AdState;
import com.dorvero.android.ads.api.VmaxAdView.AdViewState;
import com.dorvero.android.ads.common.IVmaxAdEvents;
import com.dorvero.android.ads.common.VmaxAdListener;
import com.dorvero.android.ads.exception.AdErrorLog;
import com.dorvero.android.ads.exception.VmaxAdError;
import com.dorvero.android.ads.reporting.ErrorReporter;
import com.dorvero.android.ads.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * One controller drives one pod for its parent view; the child views it creates are the ones that
 * request and play media, and applySettings hands each of them a reference back to this
 * controller.
 */
public class InfiniteAdPodController {
    /**
     * Phase of the pod as read by getState(): REQUESTED after the first child request,
     * READY_TO_START when the first ad is ready, IN_PROGRESS once showAd shows it, END when the
     * pod closes or fails, DEFAULT after cleanupPod.
     */
    public enum PodState {
        STATE_REQUESTED,
        STATE_IN_PROGRESS,
        STATE_READY_TO_START,
        STATE_DEFAULT,
        STATE_END
    }

    /**
     * Set to PLAYING on a child's media start and back on its media end; onAdError reads it so it
     * does not close the pod or raise a spinner while an ad is still on screen.
     */
    public enum PlaybackState {
        STATE_AD_NOT_PLAYING,
        STATE_AD_PLAYING
    }

    private Context context;
    private ViewGroup container;

    /**
     * The view the app created; every listener callback sent from here names this view rather than
     * a child, and its settings are copied onto each child.
     */
    private VmaxAdView parentAdView;
    /**
     * Child most recently made by loadNextAd; each call replaces it, so only the newest load is
     * tracked.
     */
    private VmaxAdView loadingAdView;
    /**
     * Child on screen; it is set to loadingAdView at each swap, so both fields point at the same
     * view until the next loadNextAd.
     */
    private VmaxAdView currentAdView;
    private VmaxAdListener adListener;
    /**
     * Set only by startPod; in infinite mode it is told when a following ad is ready or the pod is
     * used up.
     */
    private IVmaxAdEvents adEvents;

    /**
     * Passed to setLayout of each child that is shown, with a second argument of 0; it stays -1
     * until setLayoutType is called.
     */
    private int layoutType = -1;
    /**
     * Set from outside; once true, media start stops requesting more ads, and any media end or
     * error closes the pod.
     */
    private boolean lastAd = false;
    private boolean autoPlay = false;
    /**
     * True while the spinner is up and a show is waiting for the loading child's onAdReady.
     */
    private boolean nextAdPending = false;
    /**
     * Outside infinite mode, this makes onAdReady call showAd itself instead of waiting for the
     * app.
     */
    private boolean directShow = false;
    private PodState podState = PodState.STATE_DEFAULT;
    private PlaybackState playbackState = PlaybackState.STATE_AD_NOT_PLAYING;
    /**
     * True until the first media start or the first startPod; it gates the callbacks sent once per
     * pod, such as onAdRender and the pod-level onAdMediaStart.
     */
    private boolean firstAd = true;
    private String pageTag = "";
    private int podPosition = -1;
    private HashMap<String, String> customParams;
    private ArrayList<String> shownAdIds;
    private ProgressBar progressBar;
    /**
     * Non-null only between startPodTimeoutTimer and the first media start or cleanupPod.
     */
    private CountDownTimer podTimer;
    /**
     * Set from outside, or by startPod when lastAd is true; the next media end or error then ends
     * the pod instead of moving on.
     */
    private boolean podFinished = false;
    /**
     * Keeps the pod-level onAdReady from firing more than once.
     */
    private boolean firstAdReady = false;
    private boolean infiniteMode = false;
    private ArrayList<String> adPodIds;

    private HashSet<String> invalidAdIds;

    /**
     * Ad and campaign picked for the pod; when selectedAdIsBackup is true, both are recorded as
     * consumed backups each time a non-last ad starts.
     */
    private String selectedAd;
    private String selectedCampaign;
    private boolean selectedAdIsBackup;
    private boolean disableStbFocus = false;

    /**
     * Builds the spinner once and creates no child, so loadNextAd must run before showAd or
     * startPod, both of which read loadingAdView.
     */
    public InfiniteAdPodController(Context context,
            VmaxAdView vmaxAdView, VmaxAdListener listener, boolean directShow, boolean isInfinitePod) {

        this.context = context;
        this.infiniteMode = isInfinitePod;
        this.parentAdView = vmaxAdView;
        this.adListener = listener;
        this.directShow = directShow;
        this.shownAdIds = new ArrayList<String>();
        this.adPodIds = new ArrayList<String>();

        invalidAdIds = new HashSet<String>();

        VmaxSdk.getInstance().initBackupSets();

        // Created once and reused; showLoader moves it into whichever container is current.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
    }

    /**
     * Copies the parent's request, playback and targeting settings onto a child so that every ad
     * in the pod is requested the same way; loadNextAd calls this before attaching the listener
     * and requesting.
     */
    private void applySettings(VmaxAdView adView) {
        Utility.showDebugLog("vmax", "Setting properties");

        adView.enableMediaCaching(parentAdView.getCacheMode());

        adView.setRequestedBitRate(parentAdView.getRequestedBitRate());
        adView.setAdPodVariant(parentAdView.getAdPodVariant());

        adView.setTimeout(parentAdView.getTimeOut());
        adView.setAdTimeout(parentAdView.getAdTimeOut());

        adView.setPackageName(parentAdView.getPackageName());
        adView.setCustomData(parentAdView.getCustomData());
        adView.setPageCategory(parentAdView.getPageCategogory());
        adView.setSectionCategory(parentAdView.getSectionCategory());
        adView.setLanguageOfArticle(parentAdView.getLoa());
        adView.setKeyword(parentAdView.getKeyword());

        adView.setCustomizer(parentAdView.getAdCustomizer());
        adView.disableTransitionLoader(parentAdView.isTransitionLoaderDisabled());
        adView.getMetaData(parentAdView.getDataListener());
        adView.enableCustomShowAd(parentAdView.isCustomShowAdEnabled());

        adView.disableSTBInstreamAdFocus(parentAdView.shouldDisableSTBInstreamAdFocus());

        adView.setDeveloperInfiniteAdPodController(this);
    }

    /**
     * Builds an error log under a fixed class name and sends it to the error reporter;
     * functionName records which callback failed, and any exception during reporting is swallowed
     * so it cannot disturb the pod.
     */
    private void reportError(String title, String code, String desc, String functionName) {
        try {
            VmaxAdError error = new VmaxAdError();
            error.setErrorTitle(title);
            error.setErrorCode(code);
            error.setErrorDescription(desc);

            AdErrorLog errorLog = new AdErrorLog();
            errorLog.setError(error);
            errorLog.setClassName("VmaxInfiniteAdPodController");
            errorLog.setMethodName(functionName);
            errorLog.setTimestamp(Utility.getCurrentDateTime());
            ErrorReporter.getInstance().logError(context, errorLog);
        } catch (Exception e) {
        }
    }

    /**
     * Centres the shared spinner in the container, first detaching it from any earlier parent
     * because a view can have only one parent. Only FrameLayout and RelativeLayout containers get
     * it, since each needs its own layout params for centring; other layouts are left without it,
     * and a null container lands in the catch.
     */
    private void showLoader() {
        try {
            if (progressBar.getParent() != null)
                ((ViewGroup) progressBar.getParent()).removeView(progressBar);

            progressBar.getIndeterminateDrawable().setColorFilter(0xFFFF6700, PorterDuff.Mode.MULTIPLY);

            ViewGroup.LayoutParams layParams;

            if (container instanceof FrameLayout) {
                layParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ((FrameLayout.LayoutParams) layParams).gravity = Gravity.CENTER;
            } else if (container instanceof RelativeLayout) {
                layParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ((RelativeLayout.LayoutParams) layParams).addRule(RelativeLayout.CENTER_IN_PARENT);
            } else {
                return;
            }

            container.addView(progressBar, layParams);
        } catch (Exception e) {
        }
    }

    /**
     * Removing a view that is not a child does nothing, so cleanupPod can call this whether or not
     * the spinner is shown; a null container is absorbed by the catch.
     */
    private void hideLoader() {
        try {
            container.removeView(progressBar);
        } catch (Exception e) {
        }
    }

    /**
     * Counts down getPodTimeout() seconds, and makes no timer for 0 or less. onAdMediaStart and
     * cleanupPod cancel it, so it fires only when no ad has started within the limit; for example,
     * a timeout of 10 fires 10000 ms after the first showAd.
     */
    private void startPodTimeoutTimer() {
        try {
            int podTimeout = parentAdView.getPodTimeout();
            Utility.showDebugLog("vmax", "Starting Pod timeout timer : " + podTimeout);

            if (podTimeout > 0) {
                // onTick is empty, so the 1000 ms tick interval has no effect; only onFinish
                // matters.
                podTimer = new CountDownTimer(podTimeout * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        Utility.showErrorLog("vmax", "startPodTimeoutTimer :: onFinish()");
                        try {
                            Utility.showDebugLog("vmax", "forceCloseAdPod() called");
                            // currentAdView may still be null if no ad was shown; the catch
                            // absorbs that and the pod still ends below.
                            currentAdView.releasePodAd();

                            if (container != null)
                                container.removeView(currentAdView);
                        } catch (Exception e) {
                        }

                        try {
                            if (parentAdView != null)
                                parentAdView.setAdState(AdState.STATE_AD_ERROR);

                            podState = PodState.STATE_END;

                            if (adListener != null) {
                                // Takes error 1031 from the shared error list, sets its
                                // description to the timeout and logs it before the listener hears
                                // of it.
                                VmaxAdError error = VmaxAdError.getErrorList().get("1031");
                                error.setErrorDescription("AdPod Timeout error");

                                try {
                                    AdErrorLog errorLog = new AdErrorLog();
                                    errorLog.setError(error);

                                    if (parentAdView != null)
                                        errorLog.setAdSpotId(parentAdView.getAdSpotId());

                                    errorLog.setClassName("VmaxInfiniteAdPodController");
                                    errorLog.setMethodName("startPodTimeoutTimer");
                                    errorLog.setTimestamp(Utility.getCurrentDateTime());
                                    ErrorReporter.getInstance().logError(context, errorLog);
                                } catch (Exception e) {
                                }

                                adListener.onAdError(error, parentAdView);
                            }

                            cleanupPod();
                        } catch (Exception e) {
                            Utility.showErrorLog("vmax", "Exception in AdPodController closeAd()");
                        }
                    }
                };

                podTimer.start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the controller and the parent to idle: it cancels the timer, hides the spinner, puts
     * the parent back to instantiated and then runs the parent's own pod cleanup. podState becomes
     * DEFAULT here, so a state of END set just before the call is replaced.
     */
    private void cleanupPod() {
        Utility.showDebugLog("vmax", "Performing AdPod cleanup");

        podState = PodState.STATE_DEFAULT;

        if (podTimer != null) {
            podTimer.cancel();
            podTimer = null;
        }

        hideLoader();

        if (parentAdView != null)
            parentAdView.setAdViewState(AdViewState.STATE_INSTANTIATED);

        if (parentAdView != null)
            parentAdView.onAdPodCleanup();
    }

    /**
     * Creates a fresh child for the parent's ad spot, copies the settings, attaches the listener
     * that drives the pod and requests an ad. It is first called from outside, then from
     * onAdMediaStart, startPod and onAdError, so the next ad loads while the current one plays.
     */
    public void loadNextAd() {
        Utility.showDebugLog("vmax", "Looping :: Creating AdView object");

        loadingAdView = new VmaxAdView(context, parentAdView.getAdSpotId(), 4);
        applySettings(loadingAdView);

        // No callback here reads its view argument, so each one acts on loadingAdView and
        // currentAdView as they stand at that moment, whichever child raised it.
        loadingAdView.setAdListener(new VmaxAdListener() {
            @Override
            public void onAdReady(VmaxAdView view) {
                try {
                    // In infinite mode nothing is shown here; the first ready ad only raises the
                    // pod-level onAdReady, and later ones notify adEvents so the caller can take
                    // them with startPod.
                    if (infiniteMode) {
                        if (firstAd && !firstAdReady) {
                            firstAdReady = true;

                            Utility.showDebugLog("vmax", "onAdReady callback");
                            podState = PodState.STATE_READY_TO_START;

                            if (parentAdView != null)
                                parentAdView.setAdState(AdState.STATE_AD_READY);

                            if (adListener != null)
                                adListener.onAdReady(parentAdView);
                        }

                        // firstAd is still true when the first ad becomes ready, so adEvents hears
                        // only about the ads after it.
                        if (adEvents != null && !firstAd)
                            adEvents.onNextAdReady();
                    } else {
                        // showAd shows only while firstAd is true, so for later ads this call does
                        // nothing and the media-end or pending paths show them.
                        if (directShow) {
                            Utility.showDebugLog("vmax", "Direct show case. Showing 1st ad");
                            showAd();
                        } else if (firstAd && !firstAdReady) {
                            firstAdReady = true;

                            Utility.showDebugLog("vmax", "1st Ad : onAdReady callback");
                            podState = PodState.STATE_READY_TO_START;

                            if (parentAdView != null)
                                parentAdView.setAdState(AdState.STATE_AD_READY);

                            if (adListener != null)
                                adListener.onAdReady(parentAdView);
                        }

                        if (nextAdPending) {
                            hideLoader();
                            nextAdPending = false;

                            // A show was asked for while this ad was still loading (nextAdPending
                            // was set by onAdMediaEnd or onAdError), so it is shown as soon as it
                            // is ready, in place of the finished ad, which is released.
                            if (currentAdView != null)
                                currentAdView.releasePodAd();
                            // Same order as every other swap: give the child the container, set
                            // the layout, then show.
                            currentAdView = loadingAdView;
                            currentAdView.setVideoPlayerDetails(container);
                            currentAdView.setLayout(layoutType, 0);
                            currentAdView.showPodAd();
                        }
                    }
                } catch (Exception e) {
                    Utility.showDebugLog("vmax", "Exception in AdPodController onAdReady()");
                    reportError("EXCEPTION_ADPOD", "4013", e.toString(), "onAdReady");
                }
            }

            @Override
            public void onAdError(VmaxAdError error, VmaxAdView view) {
                try {
                    int errCode = 0;

                    if (error != null)
                        errCode = error.getErrorCode();

                    // Error 1031 closes the whole pod
                    if (errCode == Integer.parseInt("1031")) {
                        try {
                            if (container != null)
                                container.removeView(currentAdView);
                        } catch (Exception e) {
                        }

                        // The listener sees a media end with completed false and seek time 0, then
                        // a close, rather than an error.
                        try {
                            if (adListener != null)
                                adListener.onAdMediaEnd(false, 0, parentAdView);

                            podState = PodState.STATE_END;

                            cleanupPod();

                            Utility.showDebugLog("vmax", "callback onAdClose:");

                            if (adListener != null)
                                adListener.onAdClose(parentAdView);
                        } catch (Exception e) {
                            Utility.showDebugLog("vmax", "Exception in AdPodController onAdError()");
                            reportError("EXCEPTION_ADPOD", "4013", e.toString(), "onAdError");
                        }

                        return;
                    }

                    // On the last ad the error goes to the listener as a pod error, even if
                    // earlier ads played.
                    if (lastAd) {
                        Utility.showDebugLog("vmax", "callback onAdError() :");

                        podState = PodState.STATE_END;

                        if (parentAdView != null)
                            parentAdView.setAdState(AdState.STATE_AD_ERROR);

                        if (adListener != null)
                            adListener.onAdError(error, parentAdView);

                        cleanupPod();
                        return;
                    }

                    if (podFinished) {
                        // Once an ad has started, a failure at the end of the pod is not an error
                        // for the app: infinite mode reports all ads consumed, and other modes
                        // close as if the media had ended.
                        if (!firstAd) {
                            if (infiniteMode) {
                                podState = PodState.STATE_END;

                                if (adEvents != null)
                                    adEvents.onAllAdsConsumed();
                            } else {
                                // An ad is still playing; because podFinished is set, its own
                                // media end closes the pod later.
                                if (playbackState == PlaybackState.STATE_AD_PLAYING) {
                                    return;
                                }

                                if (adListener != null)
                                    adListener.onAdMediaEnd(false, 0, parentAdView);

                                podState = PodState.STATE_END;
                                cleanupPod();

                                Utility.showDebugLog("vmax", "callback onAdClose:");
                                if (adListener != null)
                                    adListener.onAdClose(parentAdView);
                            }
                        } else {
                            // No ad ever started, so the whole pod failed and the listener gets
                            // the error.
                            Utility.showDebugLog("vmax", "callback onAdError() : 1st Ad");
                            podState = PodState.STATE_END;

                            if (parentAdView != null)
                                parentAdView.setAdState(AdState.STATE_AD_ERROR);

                            if (adListener != null)
                                adListener.onAdError(error, parentAdView);

                            cleanupPod();
                        }

                        return;
                    }

                    Utility.showErrorLog("vmax", "Playback state : " + playbackState);

                    // If the loading child is already ready, it is shown at once in place of the
                    // ad that failed.
                    if (loadingAdView.getAdState() == AdState.STATE_AD_READY) {
                        Utility.showDebugLog("vmax", "onAdError: Skipping this and showing next Ad");

                        nextAdPending = false;

                        currentAdView = loadingAdView;
                        currentAdView.setVideoPlayerDetails(container);
                        currentAdView.setLayout(layoutType, 0);
                        currentAdView.showPodAd();
                    } else {
                        // The spinner goes up only when nothing is playing and the first ad had
                        // been ready, so a failed preload during playback stays silent and
                        // onAdMediaEnd covers the gap.
                        if (playbackState == PlaybackState.STATE_AD_NOT_PLAYING && firstAdReady) {
                            Utility.showDebugLog("vmax", "onAdError() : Next ad is not ready yet");
                            showLoader();
                            nextAdPending = true;
                        }

                        // A new child replaces the failed one; after repeated errors this keeps
                        // requesting until an ad loads or lastAd or podFinished is set.
                        loadNextAd();
                    }
                } catch (Exception e) {
                    Utility.showDebugLog("vmax", "Exception in AdPodController onAdError()");
                    reportError("EXCEPTION_ADPOD", "4013", e.toString(), "onAdError");
                }
            }

            @Override
            public void onAdRender(VmaxAdView view) {
                // Only the first ad's render is passed on, so the app sees one render for the
                // whole pod.
                if (firstAd && adListener != null)
                    adListener.onAdRender(parentAdView);
            }

            // Child closes are ignored; the pod's close goes out only when the pod ends.
            @Override
            public void onAdClose(VmaxAdView view) {
            }

            @Override
            public void onAdMediaStart(VmaxAdView view) {
                playbackState = PlaybackState.STATE_AD_PLAYING;

                // The timeout guards only the start of the pod, so the first media start stops it.
                if (podTimer != null) {
                    Utility.showErrorLog("vmax", "Cancelling AdPod timeout timer");
                    podTimer.cancel();
                    podTimer = null;
                }

                try {
                    if (firstAd) {
                        Utility.showDebugLog("vmax", "Callback onAdMediaStart() : 1st Ad");

                        if (parentAdView != null) {
                            parentAdView.setAdState(AdState.STATE_AD_STARTED);
                        }

                        if (adListener != null)
                            adListener.onAdMediaStart(parentAdView);
                    }

                    // Cleared after the first start, which sends later callbacks down the mid-pod
                    // paths.
                    firstAd = false;

                    // Starting one ad triggers loading the next, so the following ad loads while
                    // this one plays.
                    if (!lastAd) {
                        if (selectedAdIsBackup) {
                            VmaxSdk vsdk = VmaxSdk.getInstance();

                            // Record the consumed backup ad and campaign
                            vsdk.addConsumedBackupAd(selectedAd);
                            vsdk.addConsumedBackupCampaign(selectedCampaign);
                        }

                        loadNextAd();
                    }
                } catch (Exception e) {
                    Utility.showDebugLog("vmax", "Exception in AdPodController onAdMediaStart()");
                    reportError("EXCEPTION_ADPOD", "4013", e.toString(), "onAdMediaStart");
                }
            }

            // With lastAd or podFinished set, the media end and a close go to the listener and the
            // pod is cleaned up; otherwise the loaded child replaces the finished one, or the
            // spinner waits for it through nextAdPending.
            @Override
            public void onAdMediaEnd(boolean completed, long seekTime, VmaxAdView vmaxAdView) {
                playbackState = PlaybackState.STATE_AD_NOT_PLAYING;

                if (lastAd || podFinished) {
                    Utility.showDebugLog("vmax", "Callback onAdMediaEnd() : Last Ad");

                    // Passes the child's completed flag and seek time through unchanged, unlike
                    // the forced closes, which send false and 0.
                    if (adListener != null)
                        adListener.onAdMediaEnd(completed, seekTime, parentAdView);

                    podState = PodState.STATE_END;
                    Utility.showDebugLog("vmax", "callback onAdClose: Last Ad");

                    if (adListener != null)
                        adListener.onAdClose(parentAdView);

                    cleanupPod();
                } else {
                    // The finished child is released before the ready one takes its place.
                    if (loadingAdView.getAdState() == AdState.STATE_AD_READY) {
                        try {
                            if (currentAdView != null) {
                                currentAdView.releasePodAd();
                                Utility.showDebugLog("vmax", "Destroying AdView object");
                            }
                        } catch (Exception e) {
                        }

                        currentAdView = loadingAdView;
                        currentAdView.setVideoPlayerDetails(container);
                        currentAdView.setLayout(layoutType, 0);
                        currentAdView.showPodAd();
                    } else {
                        Utility.showDebugLog("vmax", "Callback onAdMediaEnd() : Next ad is not ready yet");
                        showLoader();
                        nextAdPending = true;
                    }
                }
            }

            // Collapse, expand and click are passed on for every ad in the pod, not just the
            // first.
            @Override
            public void onAdMediaCollapse(VmaxAdView vmaxAdView) {
                if (adListener != null)
                    adListener.onAdMediaCollapse(parentAdView);
            }

            @Override
            public void onAdMediaExpand(VmaxAdView vmaxAdView) {
                if (adListener != null)
                    adListener.onAdMediaExpand(parentAdView);
            }

            @Override
            public void onAdClick(VmaxAdView vmaxAdView) {
                Utility.showDebugLog("vmax", "Callback onAdClick() : ");

                // A click marks the parent as interacted before the listener hears of it.
                if (parentAdView != null) {
                    parentAdView.setAdState(AdState.STATE_AD_INTERACTED);
                }

                if (adListener != null)
                    adListener.onAdClick(parentAdView);
            }
        });

        // Only the first request moves the pod to REQUESTED; later loads run behind a playing ad
        // and leave the state as it is.
        if (firstAd)
            podState = PodState.STATE_REQUESTED;

        loadingAdView.requestPodAd();
    }

    /**
     * Read each time a child is shown, so a change applies to the next ad shown.
     */
    public void setLayoutType(int layoutType) {
        this.layoutType = layoutType;
    }

    /**
     * Infinite mode only: hands the ready child to the caller wrapped as an ad, then loads the
     * following one, or reports all ads consumed when podFinished or lastAd is set. If the loading
     * child is not ready, no ad is handed out but a new load still starts, which replaces the
     * pending one.
     */
    public void startPod(Context context, IVmaxAdEvents events) {
        if (!infiniteMode)
            return;

        // podState is END on every path through this method that returns normally.
        podState = PodState.STATE_END;
        adEvents = events;

        if (podFinished) {
            podState = PodState.STATE_END;

            if (events != null)
                events.onAllAdsConsumed();
        } else {
            if (loadingAdView.getAdState() == AdState.STATE_AD_READY) {
                currentAdView = loadingAdView;

                VmaxAd inAd = new VmaxAd(context, currentAdView, true);
                inAd.setVastDto(currentAdView.getVastDto());

                if (events != null)
                    events.onReady(inAd);
            }

            firstAd = false;

            if (!lastAd) {
                if (selectedAdIsBackup) {
                    VmaxSdk vsdk = VmaxSdk.getInstance();

                    // Record the consumed backup ad and campaign
                    vsdk.addConsumedBackupAd(selectedAd);
                    vsdk.addConsumedBackupCampaign(selectedCampaign);
                }

                loadNextAd();
            } else {
                // With lastAd set no further load starts, so podFinished is set now and the next
                // media end or error closes the pod.
                podFinished = true;
                podState = PodState.STATE_END;

                if (events != null)
                    events.onAllAdsConsumed();
            }
        }
    }

    /**
     * Must be set before showAd, which fails the pod with error 1031 when it is null; every shown
     * child and the spinner go into this container.
     */
    public void setContainer(ViewGroup container) {
        this.container = container;
    }

    public void setPageTag(String pageTag) {
        this.pageTag = pageTag;
    }

    public void setCustomParams(HashMap<String, String> customParams) {
        this.customParams = customParams;
    }

    public void setLastAd(boolean lastAd) {
        this.lastAd = lastAd;
    }

    /**
     * Acts only on the first call that sees firstAd: it starts the pod timer, marks the parent in
     * view and shows the loading child if it is ready. If that child is not ready, nothing is
     * shown and the timer keeps running; once firstAd is false, a call only repeats the container
     * check.
     */
    public void showAd() {
        try {
            if (container == null) {
                podState = PodState.STATE_END;

                if (parentAdView != null)
                    parentAdView.setAdState(AdState.STATE_AD_ERROR);

                if (adListener != null) {
                    VmaxAdError error = VmaxAdError.getErrorList().get("1031");
                    error.setErrorDescription("Ad Container cannot be null");

                    try {
                        AdErrorLog errorLog = new AdErrorLog();
                        errorLog.setError(error);

                        if (parentAdView != null)
                            errorLog.setAdSpotId(parentAdView.getAdSpotId());

                        errorLog.setClassName("VmaxInfiniteAdPodController");
                        errorLog.setMethodName("showAd");
                        errorLog.setTimestamp(Utility.getCurrentDateTime());
                        ErrorReporter.getInstance().logError(context, errorLog);
                    } catch (Exception e) {
                    }

                    adListener.onAdError(error, parentAdView);
                }

                return;
            }

            if (firstAd) {
                Utility.showDebugLog("vmax", "Showing 1st Ad");
                startPodTimeoutTimer();

                if (parentAdView != null)
                    parentAdView.setAdViewState(AdViewState.STATE_INVIEW);

                if (loadingAdView.getAdState() == AdState.STATE_AD_READY) {
                    // Only this path sets IN_PROGRESS; later swaps leave podState unchanged.
                    podState = PodState.STATE_IN_PROGRESS;
                    currentAdView = loadingAdView;
                    currentAdView.setVideoPlayerDetails(container);
                    currentAdView.setLayout(layoutType, 0);
                    currentAdView.showPodAd();
                }
            }
        } catch (Exception e) {
            Utility.showErrorLog("vmax", "Exception in AdPodController showAd()");
            reportError("EXCEPTION_ADPOD", "4013", e.toString(), "showAd");
        }
    }

    public void setPodPosition(int podPosition) {
        this.podPosition = podPosition;
    }

    /**
     * Kept in an ArrayList, so duplicates stay; hasShownAdId only tests membership.
     */
    public void addShownAdId(String adId) {
        shownAdIds.add(adId);
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Only the child on screen is paused; a child that is still loading is untouched.
     */
    public void onPause() {
        try {
            Utility.showDebugLog("vmax", "AdPod onPause(): ");

            if (currentAdView != null)
                currentAdView.pausePodAd();
        } catch (Exception e) {
        }
    }

    public void setSelectedAdIsBackup(boolean selected) {
        Utility.showErrorLog("vmax", "selectedAdIsBackUpAd : " + selected);
        selectedAdIsBackup = selected;
    }

    public boolean hasShownAdId(String adId) {
        return shownAdIds.contains(adId);
    }

    /**
     * Resumes only the child on screen, matching onPause.
     */
    public void onResume() {
        try {
            Utility.showDebugLog("vmax", "AdPod onResume(): ");

            if (currentAdView != null)
                currentAdView.resumePodAd();
        } catch (Exception e) {
        }
    }

    public void addAdPodId(String adPodId) {
        adPodIds.add(adPodId);
    }

    public void setPodFinished(boolean podFinished) {
        this.podFinished = podFinished;
    }

    /**
     * Destroys the loading child and the child on screen, each in its own try so a failure in one
     * does not skip the other, then resets through cleanupPod. No close callback is sent, unlike
     * forceCloseAdPod.
     */
    public void onDestroy() {
        try {
            Utility.showDebugLog("vmax", "AdPod onDestroy(): ");

            try {
                if (loadingAdView != null)
                    loadingAdView.destroyPodAd();
            } catch (Exception e) {
            }

            try {
                if (currentAdView != null) {
                    currentAdView.destroyPodAd();

                    if (container != null)
                        container.removeView(currentAdView);
                }
            } catch (Exception e) {
            }

            cleanupPod();
        } catch (Exception e) {
        }
    }

    public void setSelectedAd(String ad) {
        Utility.showErrorLog("vmax", "Selected Ad : " + ad);
        selectedAd = ad;
    }

    public void setDisableStbFocus(boolean disableFocus) {
        disableStbFocus = disableFocus;
    }

    /**
     * Ends the pod from outside as a normal close: it releases and removes the current child, then
     * sends the listener a media end that is not completed with seek time 0, followed by a close,
     * before cleanup. If no ad was ever shown, the null currentAdView falls into the first catch
     * and the callbacks still go out.
     */
    public void forceCloseAdPod() {
        try {
            Utility.showDebugLog("vmax", "forceCloseAdPod() called");

            currentAdView.releasePodAd();

            if (container != null)
                container.removeView(currentAdView);
        } catch (Exception e) {
        }

        try {
            if (adListener != null)
                adListener.onAdMediaEnd(false, 0, parentAdView);

            podState = PodState.STATE_END;
            Utility.showDebugLog("vmax", "callback onAdClose()");

            if (adListener != null)
                adListener.onAdClose(parentAdView);

            cleanupPod();
        } catch (Exception e) {
            Utility.showErrorLog("vmax", "Exception in AdPodController closeAd()");
        }
    }

    public void setSelectedCampaign(String campaign) {
        Utility.showErrorLog("vmax", "Selected Campagin : " + campaign);
        selectedCampaign = campaign;
    }

    /**
     * Package-private, so only code in this package reads the pod phase.
     */
    PodState getState() {
        return podState;
    }

    /**
     * Kept in a set, so adding the same ID twice leaves one entry; the log prints the whole set.
     */
    public void addInvalidAdId(String adId) {
        invalidAdIds.add(adId);
        Utility.showErrorLog("vmax", "Added to invalid Ad list: " + invalidAdIds);
    }

    public void removeInvalidAdId(String adId) {
        try {
            invalidAdIds.remove(adId);
        } catch (Exception e) {
        }
    }

    // Getters
    public boolean isLastAd() {
        return lastAd;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public boolean isFirstAd() {
        return firstAd;
    }

    public String getPageTag() {
        return pageTag;
    }

    public int getPodPosition() {
        return podPosition;
    }

    /**
     * Returns the list held by the controller itself, so changes the caller makes show up here.
     */
    public ArrayList<String> getAdPodIds() {
        return adPodIds;
    }

    public String getSelectedAd() {
        return selectedAd;
    }

    public String getSelectedCampaign() {
        return selectedCampaign;
    }

    public boolean isSelectedAdIsBackup() {
        return selectedAdIsBackup;
    }

    public HashMap<String, String> getCustomParams() {
        return customParams;
    }

    /**
     * Returns the controller's own set, so the caller sees later additions and removals.
     */
    public HashSet<String> getInvalidAdIds() {
        return invalidAdIds;
    }

    public boolean isDisableStbFocus() {
        return disableStbFocus;
    }

    /**
     * The players of the pod show each ad's place in a VAST sequence ("2 of 3").
     */
    public boolean isAdCountEnabled() {
        return true;
    }

    /**
     * The pod's media may be cached, as the view's cache mode says.
     */
    public boolean isCachingDisabled() {
        return false;
    }

    /**
     * Without a close delay of the view, the players of the pod take the skip offset of the VAST ad.
     */
    public boolean isVastSkipOffsetAllowed() {
        return true;
    }
}
