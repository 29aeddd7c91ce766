/*
 * Plays a pod (a run of several ads) through one app-facing VmaxAdView. Entries of adList are
 * turned into child views one at a time by cacheNextAd, each loaded with the main view's settings
 * and a listener that relays events to the app's listener against mainAdView. Playback advances
 * through the children on their own callbacks: a media end shows the next ready child, or shows a
 * spinner and sets pendingShow so a later onAdReady shows it. In sequential mode the app pulls ads
 * itself through showNextAd. Otherwise showFirstAd starts the break and timeout timers and plays
 * into the container. showAdIndex, cacheIndex and the two lists are shared by every callback, and
 * cleanupPod, closeAd, destroyAdPod or reset end the pod.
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
import com.dorvero.android.ads.reporting.ErrorReporter;
import com.dorvero.android.ads.common.IVmaxAdEvents;
import com.dorvero.android.ads.common.VmaxAdListener;
import com.dorvero.android.ads.exception.AdErrorLog;
import com.dorvero.android.ads.exception.VmaxAdError;
import com.dorvero.android.ads.util.Utility;

import java.util.ArrayList;

public class AdPodController
{

	/**
	 * STATE_REQUESTED is set when the first child is created, STATE_READY_TO_START when the first
	 * ready callback reaches the app, STATE_IN_PROGRESS while showing, STATE_END when the pod
	 * finishes; cleanupPod and reset leave it at STATE_DEFAULT.
	 */
	public enum PodState
	{
		STATE_REQUESTED, STATE_IN_PROGRESS, STATE_READY_TO_START, STATE_DEFAULT, STATE_END
	};

	/**
	 * Set to playing by a child's onAdMediaStart and back by its onAdMediaEnd; onAdError shows the
	 * spinner only when nothing is playing.
	 */
	public enum PlaybackState
	{
		STATE_AD_NOT_PLAYING, STATE_AD_PLAYING
	};

	/**
	 * Handed to each child by applySettings; the implementation there answers from the ad break's
	 * remaining time.
	 */
	public interface AdPodCounter
	{
		public boolean hasMoreAds();
	}

	/**
	 * The view the app holds: every relayed callback passes this view instead of the child that
	 * raised it, and its state mirrors the pod's.
	 */
	private VmaxAdView mainAdView;

	private Context context;

	// Index of the ad which will be shown next
	private int showAdIndex = 0;

	/**
	 * One entry per ad in the pod; its size is the pod length used to decide whether more ads
	 * remain to cache or show. Null after cleanup.
	 */
	public ArrayList<ExtraData> adList;

	/**
	 * Child views in creation order, so a child's position equals the cacheIndex it was created
	 * with.
	 */
	private ArrayList<VmaxAdView> adViews;

	// Index of the ad in the pod that is being cached.
	// It corresponds to the position of its VmaxAdView in adViews.
	private int cacheIndex = 0;

	private PodState podState = PodState.STATE_DEFAULT;

	/**
	 * The app's listener; it sees first-ad events once for the whole pod rather than once per
	 * child.
	 */
	private VmaxAdListener adListener;

	/**
	 * Passed to each child's setLayout; stays -1 until setLayoutType is called.
	 */
	private int layoutType = -1;
	private ViewGroup container;
	/**
	 * Built once here and moved into whichever container is current each time it is shown.
	 */
	private ProgressBar loader;


	/**
	 * Bounds the whole break to the requested ad duration; its ticks feed remainingTime and its
	 * end calls closeAd.
	 */
	private CountDownTimer adBreakTimer;

	/**
	 * Set only by closeAd; onAdMediaEnd checks it before moving on to another ad.
	 */
	private boolean podClosing = false;

	// private property which holds pending time of AdBreak timer
	private double remainingTime;

	// Flag to tell if an ad is pending to be shown
	private boolean pendingShow = false;

	// In direct show mode, The first ad will be shown as soon as it is ready
	private boolean directShow = false;

	// tells if pod is completely prepared or not.
	private boolean podPrepared = false;

	// Set when the pod holds only a single ad so far
	private boolean singleAdPod = false;

	private PlaybackState playbackState = PlaybackState.STATE_AD_NOT_PLAYING;

	/**
	 * Told the pod is over when the pod timeout fires or showFirstAd finds no container.
	 */
	private PodCallback podCallback;

	// flag to tell if 1st Ad in Ad Pod has started
	private boolean firstAdStarted = false;

	// flag to tell if 1st Ad in Ad Pod has rendered
	private boolean firstAdRendered = false;

	// flag to tell if 1st Ad in Ad Pod has received
	private boolean firstAdReceived = false;

	// flag to tell if 1st Ad in Ad Pod is ready
	private boolean firstAdReady = false;

	// flag to tell if developer has sequential mode enabled or not
	private boolean sequentialMode = false;

	// flag to tell if first Ad is not yet prepared and we need to send onAdReady()
	// callback as soon as that Ad is prepared.
	private boolean firstAdNotPrepared = false;

	/**
	 * Stored by showNextAd so the children's callbacks can tell the app when the next ad is ready
	 * or when none are left.
	 */
	private IVmaxAdEvents adEvents;

	// Remaining ad break time, in seconds, at or below which the ad pod counter checks for pending ads
	public static int preloadThresholdSeconds = 2;

	/**
	 * Bounds the wait until some ad's media starts; the first onAdMediaStart cancels it.
	 */
	private CountDownTimer podTimeoutTimer;

	/**
	 * Only stored and returned by this class.
	 */
	private boolean adBreakEnabled = false;

	/**
	 * instream turns on directShow, so the first ready ad plays at once instead of waiting for
	 * showFirstAd; sequential hands ad delivery to showNextAd.
	 */
	public AdPodController(Context ctx, VmaxAdView parentAdView, VmaxAdListener listener, boolean instream, boolean sequential)
	{
		context = ctx;
		sequentialMode = sequential;
		mainAdView = parentAdView;
		adListener = listener;
		directShow = instream;
		adViews = new ArrayList<VmaxAdView>();
		loader = new ProgressBar(context, null, android.R.attr.progressBarStyle);
	}

	public interface PodCallback
	{
		public void onPodFinished();
	}

	// Method to apply same settings to all AdViews in the Ad Pod
	private void applySettings(final VmaxAdView adView)
	{
		Utility.showDebugLog("vmax", "Setting properties");
		// Each child copies the main view's request settings here, before its own load, so every
		// ad in the pod is requested the same way.
		adView.enableMediaCaching(mainAdView.getCacheMode());
		adView.setRequestedBitRate(mainAdView.getRequestedBitRate());
		adView.setRequestedAdDuration(mainAdView.getRequestedAdDuration());
		adView.setTimeout(mainAdView.getTimeOut());
		adView.setAdTimeout(mainAdView.getAdTimeOut());
		adView.setPackageName(mainAdView.getPackageName());
		adView.setCustomData(mainAdView.getCustomData());
		adView.setPageCategory(mainAdView.getPageCategogory());
		adView.setSectionCategory(mainAdView.getSectionCategory());
		adView.setLanguageOfArticle(mainAdView.getLoa());
		adView.setKeyword(mainAdView.getKeyword());
		adView.setCustomizer(mainAdView.getAdCustomizer());
		adView.disableTransitionLoader(mainAdView.isTransitionLoaderDisabled());
		adView.getMetaData(mainAdView.getDataListener());
		adView.enableCustomShowAd(mainAdView.isCustomShowAdEnabled());
		adView.disableSTBInstreamAdFocus(mainAdView.shouldDisableSTBInstreamAdFocus());
		adView.setAdpodCounter(new AdPodCounter()
		{

			// Returns true unless the break is in its last preloadThresholdSeconds; then there are
			// more ads only if the pod is not yet prepared and an entry remains to show. E.g.
			// remainingTime 2999 ms truncates to 2 s, within a 2 s threshold, so the list is
			// checked; 5000 ms gives 5 s and true. Before the break timer ticks remainingTime is
			// 0, so the answer is true. If adList is null the call throws before hasAds is
			// changed, so true is returned.
			@Override
			public boolean hasMoreAds()
			{
				boolean hasAds = true;
				try
				{
					Utility.showDebugLog("vmax", "Time left : " + remainingTime);
					final int remainingTimeInSeconds = (int) (remainingTime / 1000);
					if (remainingTime > 0 && remainingTimeInSeconds <= preloadThresholdSeconds)
					{
						hasAds = !isPodPrepared() && showAdIndex < adList.size();
					}
				}
				catch (Exception e)
				{
				}
				return hasAds;
			}
		});
		// Lets the child reach this controller directly, for instance to call incrementShowAdIndex
		// or isFirstAd.
		adView.setDeveloperAdPodController(this);
	}

	/**
	 * Builds an error log under this class's name and hands it to ErrorReporter; failures while
	 * reporting are swallowed so the calling callback still finishes.
	 */
	private void reportError(String title, String errorCode, String errorMsg, String methodName)
	{
		try
		{
			VmaxAdError error = new VmaxAdError();
			error.setErrorTitle(title);
			error.setErrorCode(errorCode);
			error.setErrorDescription(errorMsg);

			AdErrorLog errorLog = new AdErrorLog();
			errorLog.setAdError(error);
			errorLog.setClassName("VmaxAdPodController");
			errorLog.setMethodName(methodName);
			errorLog.setTimestamp(Utility.getCurrentDateTime());
			ErrorReporter.getInstance().report(context, errorLog);
		}
		catch (Exception e)
		{
		}
	}

	private void showLoader()
	{
		try
		{
			// A view can have only one parent, so the spinner is detached from any earlier
			// container before it is added again.
			if (loader.getParent() != null)
			{
				((ViewGroup) loader.getParent()).removeView(loader);
			}
			loader.getIndeterminateDrawable().setColorFilter(0xFFFF6700, PorterDuff.Mode.MULTIPLY);
			ViewGroup.MarginLayoutParams params;
			// Only FrameLayout and RelativeLayout containers get a centred spinner; any other
			// container, or a null one, gets none.
			if (container instanceof FrameLayout)
			{
				params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER;
			}
			else if (container instanceof RelativeLayout)
			{
				params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.CENTER_IN_PARENT);
			}
			else
			{
				return;
			}
			container.addView(loader, params);
		}
		catch (Exception e)
		{
		}
	}

	private void hideLoader()
	{
		try
		{
			container.removeView(loader);
		}
		catch (Exception e)
		{
		}
	}

	private void startAdPodTimer()
	{
		Utility.showDebugLog("vmax", "Starting ad pod timer");
		// The requested duration is multiplied by 1000 as seconds, e.g. 30 gives a 30000 ms break
		// with a tick each second.
		long durationMillis = mainAdView.getRequestedAdDuration() * 1000;
		adBreakTimer = new CountDownTimer(durationMillis, 1000)
		{
			@Override
			public void onTick(long millisUntilFinished)
			{
				// Read by the AdPodCounter in applySettings to decide whether to stop preloading
				// near the end of the break.
				remainingTime = millisUntilFinished;
			}

			@Override
			public void onFinish()
			{
				remainingTime = 0;
				Utility.showErrorLog("vmax", "Ad break time up. Closing All ads");
				closeAd();
			}
		};
		adBreakTimer.start();
	}

	private void startPodTimeoutTimer()
	{
		try
		{
			final int podTimeout = mainAdView.getPodTimeout();
			Utility.showDebugLog("vmax", "Starting Pod timeout timer : " + podTimeout);
			// A timeout of zero or less means no timer is started and the pod may wait
			// indefinitely for its first media start.
			if (podTimeout > 0)
			{
				podTimeoutTimer = new CountDownTimer(podTimeout * 1000, 1000)
				{

					@Override
					public void onTick(final long millisUntilFinished)
					{
					}

					@Override
					public void onFinish()
					{
						Utility.showErrorLog("vmax", "startPodTimeoutTimer :: onFinish()");
						try
						{
							if (podCallback != null)
							{
								podCallback.onPodFinished();
							}
							// showAdIndex is incremented before showPodAd(), so the ad on screen
							// is always at showAdIndex - 1. When nothing has been shown yet there
							// is no ad to close, and the pod still ends with the error below.
							if (showAdIndex > 0)
							{
								final VmaxAdView adView = adViews.get(showAdIndex - 1);
								Utility.showDebugLog("vmax", "forceCloseAdPod() called");
								adView.forceClosePodAd();

								if (container != null)
								{
									container.removeView(adView);
								}
							}
							if (mainAdView != null)
							{
								mainAdView.setAdState(AdState.STATE_AD_ERROR);
							}
							if (adListener != null)
							{
								// The error entry is looked up from VmaxAdError's list and given a
								// timeout description before it is reported and passed to
								// onAdError.
								VmaxAdError error = VmaxAdError.getErrorList().get("1031");
								error.setErrorDescription("AdPod Timeout error");
								AdErrorLog errorLog = new AdErrorLog();
								errorLog.setAdError(error);
								if (mainAdView != null)
								{
									errorLog.setAdSpotId(mainAdView.getAdSpotId());
								}
								errorLog.setClassName("VmaxAdPodController");
								errorLog.setMethodName("startPodTimeoutTimer");
								errorLog.setTimestamp(Utility.getCurrentDateTime());
								ErrorReporter.getInstance().report(context, errorLog);
								adListener.onAdError(error, mainAdView);
							}
							// cleanupPod right after overwrites this with STATE_DEFAULT.
							podState = PodState.STATE_END;
							cleanupPod();
						}
						catch (Exception e)
						{
							Utility.showErrorLog("vmax", "Exception in AdPodController closeAd()");
						}
					}
				}.start();
			}
		}
		catch (Exception e)
		{
		}

	}

	private void cleanupPod()
	{
		try
		{
			Utility.showDebugLog("vmax", "Performing AdPod cleanup");
			// Callers set STATE_END just before calling this, so after cleanup getPodState reports
			// STATE_DEFAULT.
			podState = PodState.STATE_DEFAULT;
			// Both timers are cancelled here so neither can fire closeAd or the timeout error on a
			// pod that has already ended.
			if (podTimeoutTimer != null)
			{
				podTimeoutTimer.cancel();
				podTimeoutTimer = null;
			}
			hideLoader();
			if (mainAdView != null)
			{
				mainAdView.setAdViewState(AdViewState.STATE_INSTANTIATED);
			}
			if (adBreakTimer != null)
			{
				adBreakTimer.cancel();
				adBreakTimer = null;
			}

			if (mainAdView != null)
				mainAdView.onAdPodCleanup();

			// The lists are cleared and nulled, so later callbacks from children see empty state
			// and fall to their null checks or catch blocks.
			if (adList != null)
			{
				adList.clear();
				adList = null;
			}
			if (adViews != null)
			{
				adViews.clear();
				adViews = null;
			}
		}
		catch (Exception e)
		{
		}
	}

	public void onPodPrepared()
	{
		Utility.showDebugLog("vmax", "onPodPrepared()");
		podPrepared = true;
		// In sequential mode the app's onAdReady is sent only once the whole pod is prepared; if
		// the first child is not yet ready, the flag set below makes that child's own onAdReady
		// send it instead.
		if (sequentialMode)
		{
			if (showAdIndex == 0)
			{
				// Assumes at least the first child has been created by cacheNextAd.
				final VmaxAdView adView = adViews.get(showAdIndex);
				if (adView.getAdState() == AdState.STATE_AD_READY)
				{
					Utility.showDebugLog("vmax", "onAdReady() callback");
					podState = PodState.STATE_READY_TO_START;
					if (mainAdView != null)
					{
						mainAdView.setAdState(AdState.STATE_AD_READY);
					}
					if (adListener != null)
					{
						adListener.onAdReady(mainAdView);
					}
				}
				else
				{
					Utility.showDebugLog("vmax", "1st Ad is not prepared yet");
					firstAdNotPrepared = true; // This flag will be used to send onAdReady callback for sequential mode
				}
			}
		}

			// singleAdPod was set when adList held a single entry at the time a child started or
			// failed, which stopped caching; if the list has since grown, caching resumes with the
			// next entry. E.g. adList grew from 1 to 3 with cacheIndex 0: cacheIndex becomes 1 and
			// that entry is loaded.
			if (singleAdPod && adList != null && adList.size() > 1)
			{
				if (cacheIndex < adList.size() - 1)
				{
					Utility.showDebugLog("vmax", "Caching next Ad");
					++cacheIndex;

					{
						cacheNextAd();
					}
				}
			}

	}

	/**
	 * MultiAdSelector2 has selected the whole pod: it is marked prepared. Its views are made as
	 * the pod caches and plays, so none is read here.
	 */
	public void onPodSelected()
	{
		Utility.showDebugLog("vmax", "onPodSelected()");
		podPrepared = true;
	}

	public void setLayoutType(int type)
	{
		layoutType = type;
	}

	/**
	 * Does nothing unless sequential mode is on. Each call hands the app at most one ready ad
	 * through events.onReady, advancing showAdIndex, and starts caching the next entry.
	 */
	public void showNextAd(Context context, IVmaxAdEvents events)
	{
		if (sequentialMode)
		{
			podState = PodState.STATE_IN_PROGRESS;
			adEvents = events;
			if (adList != null)
			{
				Utility.showErrorLog("vmax", "showAdIndex --- " + showAdIndex);
				Utility.showErrorLog("vmax", "adList.size() --- " + adList.size());
				// With adList present the pod length is adList.size(); without it the created
				// children decide, and nothing more is cached.
				if (showAdIndex == adList.size())
				{
					podState = PodState.STATE_END;
					if (events != null)
					{
						events.onAllAdsConsumed();
					}
					return;
				}
				// If the child at showAdIndex is not ready yet, no ad is handed out in this call,
				// and the app learns of readiness later through onNextAdReady.
				final VmaxAdView adView = adViews.get(showAdIndex);
				if (adView.getAdState() == AdState.STATE_AD_READY)
				{
					++showAdIndex;
					final VmaxAd ad = new VmaxAd(context, adView, true);
					ad.setVastDto(adView.getVastDto());
					if (events != null)
					{
						events.onReady(ad);
					}
				}
				// Example with two entries: the first call hands out child 0 and caches entry 1;
				// the second hands out child 1 and, with cacheIndex already at 1, ends the pod and
				// calls onAllAdsConsumed in the same call.
				if (cacheIndex < adList.size() - 1)
				{
					Utility.showDebugLog("vmax", "Caching next Ad");
					++cacheIndex;
					cacheNextAd();
				}
				else
				{
					podState = PodState.STATE_END;
					if (events != null)
					{
						events.onAllAdsConsumed();
					}
				}
			}
			else if (adViews != null)
			{
				if (showAdIndex == adViews.size())
				{
					podState = PodState.STATE_END;
					if (events != null)
					{
						events.onAllAdsConsumed();
					}
					return;
				}
				final VmaxAdView adView = adViews.get(showAdIndex);
				if (adView.getAdState() == AdState.STATE_AD_READY)
				{
					++showAdIndex;
					final VmaxAd ad = new VmaxAd(context, adView, true);
					ad.setVastDto(adView.getVastDto());
					if (events != null)
					{
						events.onReady(ad);
					}
				}
				if (showAdIndex == adViews.size())
				{
					podState = PodState.STATE_END;
					if (events != null)
					{
						events.onAllAdsConsumed();
					}
				}
			}
			else if (events != null)
			{
				events.onAllAdsConsumed();
			}
		}
	}

	public void setContainer(ViewGroup container)
	{
		this.container = container;
	}

	public void setPodCallback(PodCallback callback)
	{
		podCallback = callback;
	}

	public void setAdList(ArrayList<ExtraData> adList)
	{
		this.adList = adList;
	}

	public void setPodPrepared(boolean podPrepared) {
		this.podPrepared = podPrepared;
	}

	/**
	 * Creates the child for entry cacheIndex, so callers move cacheIndex forward first; the pod
	 * only advances through this method.
	 */
	public void cacheNextAd()
	{
		Utility.showDebugLog("vmax", "VmaxAdPodController :: Creating AdView object for index: " + cacheIndex);
		final VmaxAdView adView = new VmaxAdView(context, mainAdView.getAdSpotId(), 4);
		applySettings(adView);
		adView.setAdListener(new VmaxAdListener()
		{

			@Override
			public void onAdClose(VmaxAdView vmaxAdView)
			{
			}

			@Override
			public void onAdError(VmaxAdError adError, VmaxAdView vmaxAdView)
			{
				// A child error either ends the whole pod (code 1031) or skips that child and
				// keeps the pod going.
				try
				{
					int errorCode = 0;
					if (adError != null)
					{
						errorCode = adError.getErrorCode();
					}
					// For this code the ad on screen, at showAdIndex - 1, is removed, and the app
					// is told the media ended without completing and the ad closed.
					if (errorCode == Integer.parseInt("1031"))
					{
						Utility.showErrorLog("vmax", "Ad Height has become 0. Clearing AdPod");

						try
						{
                            VmaxAdView adView = adViews.get(showAdIndex - 1);
                            if (container != null)
                            {
                                container.removeView(adView);
                            }
                        }
						catch (Exception e)
						{
						}

						if (adListener != null)
						{
							adListener.onAdMediaEnd(false, 0, mainAdView);
						}

						podState = PodState.STATE_END;
			            cleanupPod();
						Utility.showDebugLog("vmax", "callback onAdClose:");
						if (adListener != null)
						{
							adListener.onAdClose(mainAdView);
						}


					}
					else
					{

					// An ad that failed before it was shown is skipped, so the ad after it takes its
					// place.
					if (adViews != null && adViews.indexOf(vmaxAdView) == showAdIndex)
					{
						incrementShowAdIndex();
					}

					// Caching moves on past the failed entry; once no entry remains, sequential
					// mode ends the pod and tells the app.
					if (adList != null && adList.size() > 1)
					{
						if (cacheIndex < adList.size() - 1)
						{
							Utility.showDebugLog("vmax", "Caching next Ad ::");
							++cacheIndex;
								cacheNextAd();
						}
						else if (sequentialMode)
						{
							podState = PodState.STATE_END;
							if (adEvents != null)
							{
								adEvents.onAllAdsConsumed();
							}
						}
					}
					else
					{
						singleAdPod = true;
					}

					if (adList != null && adList.size() != 0)
					{
						Utility.showErrorLog("vmax", "adViewList.size::" + adViews.size() + " showAdIndex:: " + showAdIndex);
						// If the next child to show is already ready it plays now. Otherwise, when
						// nothing is playing and some ad has already been ready, the spinner
						// covers the gap until its onAdReady arrives.
						if (adViews != null && adViews.size() > showAdIndex)
						{
							final VmaxAdView adView = adViews.get(showAdIndex);
							Utility.showErrorLog("vmax", "Playback state : " + String.valueOf(playbackState));
							if (adView.getAdState() == AdState.STATE_AD_READY)
							{
								Utility.showDebugLog("vmax", "onAdError: Skipping this and showing next Ad");
								pendingShow = false;
								adView.setLayout(layoutType, 0);
								adView.setVideoPlayerDetails(container);
								++showAdIndex;
								adView.showPodAd();
							}
							else if (playbackState == PlaybackState.STATE_AD_NOT_PLAYING && firstAdReady)
							{
								Utility.showDebugLog("vmax", "onAdError() : Next ad is not ready yet");
								showLoader();
								pendingShow = true;
							}
						}
						else if (adList.size() == adViews.size())
						{
							if (!firstAdStarted)
							{
								Utility.showDebugLog("vmax", "All ads onAdError() case");
								Utility.showDebugLog("vmax", "callback onAdError() : 1st Ad");
								podState = PodState.STATE_END;
								if (mainAdView != null)
								{
									mainAdView.setAdState(AdState.STATE_AD_ERROR);
								}
								if (adListener != null)
								{
									adListener.onAdError(adError, mainAdView);
								}
							}
						}
					}
					else
					{
						// An empty or missing ad list leaves nothing to fall back to, so the error
						// goes to the app at once.
						Utility.showDebugLog("vmax", "callback onAdError() : 1st Ad");
						podState = PodState.STATE_END;
						if (mainAdView != null)
						{
							mainAdView.setAdState(AdState.STATE_AD_ERROR);
						}
						if (adListener != null)
						{
							adListener.onAdError(adError, mainAdView);
						}
					}
					}
				}
				catch (Exception e)
				{
					reportError("EXCEPTION_ADPOD", "4013", e.toString(), "onAdError");
					Utility.showDebugLog("vmax", "Exception in AdPodController onAdError()");
				}
			}

			@Override
			public void onAdMediaCollapse(VmaxAdView vmaxAdView)
			{
				if (adListener != null)
				{
					adListener.onAdMediaCollapse(mainAdView);
				}
			}

			@Override
			public void onAdMediaEnd(boolean isMediaCompleted, long mediaValue, VmaxAdView vmaxAdView)
			{
				Utility.showDebugLog("vmax", "VmaxAdPodController :: Callback onAdMediaEnd()");
				// Set before the checks below, so the spinner branch is taken whenever the next
				// child exists but is not ready.
				playbackState = PlaybackState.STATE_AD_NOT_PLAYING;
				try
				{

					if (adList != null && adList.size() > 1)
					{

						// While closeAd is running, a media end takes the last-ad branch and ends
						// the pod instead of showing another ad.
						if (showAdIndex != adList.size() && !podClosing)
						{
							Utility.showDebugLog("vmax", "Inside onAdMediaEnd() ::");
							// If the next child has not even been created yet, this end shows
							// nothing and sets no pending show.
							if (adViews != null && adViews.size() > showAdIndex)
							{
								final VmaxAdView adView = adViews.get(showAdIndex);
								if (adView.getAdState() == AdState.STATE_AD_READY)
								{
									Utility.showDebugLog("vmax", "Callback onAdMediaEnd() : Showing Next Ad");
									pendingShow = false;
									adView.setVideoPlayerDetails(container);
									adView.setLayout(layoutType, 0);
									++showAdIndex;
									adView.showPodAd();
								}
								else if (playbackState == PlaybackState.STATE_AD_NOT_PLAYING)
								{
									Utility.showDebugLog("vmax", "Callback onAdMediaEnd() : Next ad is not ready yet");
									showLoader();
									pendingShow = true;
								}
							}
						}
						else
						{
							Utility.showDebugLog("vmax", "Callback onAdMediaEnd() : Last Ad");
                            // Last ad of a multi-ad pod: the main view moves to STATE_AD_END and
                            // the pod is cleaned up before the app hears onAdClose.
                            if (mainAdView != null)
                            {
                                mainAdView.setAdState(AdState.STATE_AD_END);
                            }
							if (adListener != null)
							{
								adListener.onAdMediaEnd(isMediaCompleted, mediaValue, mainAdView);
							}
							podState = PodState.STATE_END;
							cleanupPod();
							Utility.showDebugLog("vmax", "callback onAdClose: Last Ad");
							if (adListener != null)
							{
								adListener.onAdClose(mainAdView);
							}
						}
					}
					else
					{
						// Single-entry pod: unlike the branch above, the app hears onAdClose
						// before cleanup, and the main view's state is not set to STATE_AD_END
						// here.
						Utility.showDebugLog("vmax", "Callback onAdMediaEnd() : Last Ad");
						if (adListener != null)
						{
							adListener.onAdMediaEnd(isMediaCompleted, mediaValue, mainAdView);
						}
						podState = PodState.STATE_END;
						Utility.showDebugLog("vmax", "callback onAdClose: Last Ad");
						if (adListener != null)
						{
							adListener.onAdClose(mainAdView);
						}
						cleanupPod();
					}


				}
				catch (Exception e)
				{
					reportError("EXCEPTION_ADPOD", "4013", e.toString(), "onAdMediaEnd");
					Utility.showDebugLog("vmax", "Exception in AdPodController onAdMediaEnd()");
				}
			}

			@Override
			public void onAdMediaExpand(VmaxAdView vmaxAdView)
			{
				if (adListener != null)
				{
					adListener.onAdMediaExpand(mainAdView);
				}
			}

			@Override
			public void onAdMediaStart(VmaxAdView vmaxAdView)
			{
				playbackState = PlaybackState.STATE_AD_PLAYING;

				//stop pod timeout timer here
				if(podTimeoutTimer != null){
					Utility.showErrorLog("vmax", "Cancelling AdPod timeout timer");
					podTimeoutTimer.cancel();
					podTimeoutTimer = null;
				}

				try
				{
					// Only the first start across the pod reaches the app; later ads play with no
					// new onAdMediaStart.
					if (!firstAdStarted)
					{
						Utility.showDebugLog("vmax", "Callback onAdMediaStart() : 1st Ad");
						firstAdStarted = true;
						if (mainAdView != null)
						{
							mainAdView.setAdState(AdState.STATE_AD_STARTED);
						}
						if (adListener != null)
						{
							adListener.onAdMediaStart(mainAdView);
						}
					}

					// The next entry is loaded while this one plays, so at most one ad is
					// prefetched ahead of the one on screen.
					if (adList != null && adList.size() > 1)
					{
						if (cacheIndex < adList.size() - 1)
						{
							Utility.showDebugLog("vmax", "VmaxAdPodController :: Caching next Ad");
							++cacheIndex;

							{
								cacheNextAd();
							}
						}
					}
					else
					{
						Utility.showErrorLog("vmax", "Pod has only 1 ad as of now");
						singleAdPod = true;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					reportError("EXCEPTION_ADPOD", "4013", e.toString(), "onAdMediaStart");
					Utility.showDebugLog("vmax", "Exception in AdPodController onAdMediaStart()");
				}
			}

			@Override
			public void onAdReady(VmaxAdView vmaxAdView)
			{
				try
				{
					if (sequentialMode)
					{
						// In sequential mode, after at least one ad was handed out, readiness goes
						// to the app's events; for the first ad, onAdReady is sent only once the
						// pod is prepared, otherwise onPodPrepared sends it later.
						if (adEvents != null && showAdIndex >= 1)
						{
							adEvents.onNextAdReady();
						}
						else if (firstAdNotPrepared || podPrepared)
						{
							Utility.showDebugLog("vmax", "Case 1st onAdReady after pod preperation");
							Utility.showDebugLog("vmax", "onAdReady() callback");
							firstAdNotPrepared = false;
							podState = PodState.STATE_READY_TO_START;
							if (mainAdView != null)
							{
								mainAdView.setAdState(AdState.STATE_AD_READY);
							}
							if (adListener != null)
							{
								adListener.onAdReady(mainAdView);
							}
						}
					}
					else
					{
						// Non-sequential: the first ready child either plays at once (direct show)
						// or is reported ready so the app can call showFirstAd.
						if (!firstAdReady)
						{
							firstAdReady = true;

							if (directShow)
							{
								Utility.showDebugLog("vmax", "Direct show case. Showing 1st ad");
								showFirstAd();
							}
							else
							{
								Utility.showDebugLog("vmax", "1st Ad : onAdReady callback");
								podState = PodState.STATE_READY_TO_START;
								if (mainAdView != null)
								{
									mainAdView.setAdState(AdState.STATE_AD_READY);
								}
								if (adListener != null)
								{
									adListener.onAdReady(mainAdView);
								}
							}
						}

						// Resumes a show that was left waiting with the spinner; it plays the
						// child at showAdIndex, which may not be the child that just became ready.
						if (pendingShow)
						{
							hideLoader();
							pendingShow = false;
							if (adViews != null && adViews.size() > showAdIndex)
							{
								final VmaxAdView adView = adViews.get(showAdIndex);
								if (adView.getAdState() == AdState.STATE_AD_READY)
								{
									Utility.showDebugLog("vmax", "Showing Ad whose ready event received just now");
									adView.setLayout(layoutType, 0);
									adView.setVideoPlayerDetails(container);
									++showAdIndex;
									adView.showPodAd();
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					Utility.showDebugLog("vmax", "Exception in AdPodController onAdReady()");
					reportError("EXCEPTION_ADPOD", "4013", e.toString(), "onAdReady");
				}
			}

			@Override
			public void onAdReceived(VmaxAdView vmaxAdView)
			{
				// Received and render events are sent to the app only for the first child that
				// raises them; every click, below, is passed on.
				if (!firstAdReceived)
				{
					Utility.showDebugLog("vmax", "Callback onAdReceived() : 1st Ad");
					firstAdReceived = true;
					if (adListener != null)
					{
						adListener.onAdReceived(mainAdView);
					}
				}
			}

			@Override
			public void onAdRender(VmaxAdView vmaxAdView)
			{
				if (!firstAdRendered)
				{
					Utility.showDebugLog("vmax", "Callback onAdRender() : 1st Ad");
					firstAdRendered = true;
					if (adListener != null)
					{
						adListener.onAdRender(mainAdView);
					}
				}
			}

			@Override
			public void onAdClick(VmaxAdView vmaxAdView)
			{
				Utility.showDebugLog("vmax", "Callback onAdClick() : ");
				if (mainAdView != null)
				{
					mainAdView.setAdState(AdState.STATE_AD_INTERACTED);
				}
				if (adListener != null)
				{
					adListener.onAdClick(mainAdView);
				}
			}
		});
		Utility.showDebugLog("vmax", "Adding AdView to List");
		// Added before loadPodAd so the child sits in adViews at position cacheIndex by the time
		// its callbacks look it up.
		adViews.add(adView);
		if (cacheIndex == 0)
		{
			podState = PodState.STATE_REQUESTED;
		}
		adView.loadPodAd();
	}

	public void setAdBreakEnabled(boolean adBreakEnabled)
	{
		this.adBreakEnabled = adBreakEnabled;
	}

	/**
	 * Needs a container set first; without one the pod ends with an error and both timers stay
	 * off.
	 */
	public void showFirstAd()
	{
		try
		{
			if (container == null)
			{
				if (podCallback != null)
				{
					podCallback.onPodFinished();
				}
				podState = PodState.STATE_END;
				if (mainAdView != null)
				{
					mainAdView.setAdState(AdState.STATE_AD_ERROR);
				}
				if (adListener != null)
				{
					VmaxAdError error = VmaxAdError.getErrorList().get("1031");
					error.setErrorDescription("Ad Container cannot be null");
					try
					{
						AdErrorLog errorLog = new AdErrorLog();
						errorLog.setAdError(error);
						if (mainAdView != null)
						{
							errorLog.setAdSpotId(mainAdView.getAdSpotId());
						}
						errorLog.setClassName("VmaxAdPodController");
						errorLog.setMethodName("showAd");
						errorLog.setTimestamp(Utility.getCurrentDateTime());
						ErrorReporter.getInstance().report(context, errorLog);
					}
					catch (Exception e)
					{
					}
					adListener.onAdError(error, mainAdView);
				}
				return;
			}
			Utility.showDebugLog("vmax", "Showing 1st Ad");
			// Both timers start before the first ad is checked, so they run even if that ad is not
			// ready and nothing is shown here.
			startAdPodTimer();
			startPodTimeoutTimer();
			if (mainAdView != null)
			{
				mainAdView.setAdViewState(AdViewState.STATE_INVIEW);
			}
			// Assumes at least one child exists; otherwise the exception is caught and reported.
			final VmaxAdView adView = adViews.get(showAdIndex);
			if (adView.getAdState() == AdState.STATE_AD_READY)
			{
				podState = PodState.STATE_IN_PROGRESS;
				adView.setVideoPlayerDetails(container);
				adView.setLayout(layoutType, 0);
				++showAdIndex;
				adView.showPodAd();
			}
		}
		catch (Exception e)
		{
			Utility.showErrorLog("vmax", "Exception in AdPodController showAd()");
			reportError("EXCEPTION_ADPOD", "4013", e.toString(), "showAd");
		}
	}

	public ArrayList<ExtraData> getAdList()
	{
		return adList;
	}

	public int getCacheIndex()
	{
		return cacheIndex;
	}

	/**
	 * The ad on screen sits at showAdIndex - 1; before any ad is shown the lookup throws and the
	 * call does nothing.
	 */
	public void pauseAd()
	{
		try
		{
			Utility.showDebugLog("vmax", "AdPod onPause(): index " + (showAdIndex - 1));
			VmaxAdView adView = adViews.get(showAdIndex - 1);
			adView.pausePodAd();
		}
		catch (Exception e)
		{
		}
	}

	public void resumeAd()
	{
		try
		{
			Utility.showDebugLog("vmax", "AdPod onResume(): index " + (showAdIndex - 1));
			VmaxAdView adView = adViews.get(showAdIndex - 1);
			adView.resumePodAd();
		}
		catch (Exception e)
		{
		}
	}

	public void destroyAdPod()
	{
		// destroy ad that is being shown or was last shown if its not destroyed yet
		try
		{
			Utility.showDebugLog("vmax", "AdPod onDestroy(): index " + (showAdIndex - 1));
			VmaxAdView adView = adViews.get(showAdIndex - 1);
			adView.destroyPodAd();
			if (container != null)
			{
				container.removeView(adView);
			}
		}
		catch (Exception e)
		{
		}

		// destroy ad that is cached but not started yet
		try
		{
			// The ad at cacheIndex has not been shown when it is at or after showAdIndex.
			if (cacheIndex >= showAdIndex)
			{
				// E.g. showAdIndex 2 with cacheIndex 2: child 2 was loaded but never shown, so it
				// is destroyed too.
				Utility.showDebugLog("vmax", "AdPod onDestroy(): index " + cacheIndex);
				VmaxAdView adView = adViews.get(cacheIndex);
				adView.destroyPodAd();
			}
		}
		catch (Exception e)
		{
		}

		// clear the array lists that were created for AdPod
		try
		{
			cleanupPod();
		}
		catch (Exception e)
		{
		}
	}

	public void reset()
	{
		try
		{
			// Unlike cleanupPod, this does not hide the loader and does not notify mainAdView.
			podState = PodState.STATE_END;
			if (podTimeoutTimer != null)
			{
				podTimeoutTimer.cancel();
				podTimeoutTimer = null;
			}
			if (adBreakTimer != null)
			{
				adBreakTimer.cancel();
				adBreakTimer = null;
			}
			if (adList != null)
			{
				adList.clear();
				adList = null;
			}
			if (adViews != null)
			{
				adViews.clear();
				adViews = null;
			}
			podState = PodState.STATE_DEFAULT;
		}
		catch (Exception e)
		{

		}

	}

	public void closeAd()
	{
		try
		{
			// This is set first so that no onAdMediaEnd that arrives while the pod closes advances
			// to the next ad (forceClosePodAd itself reports nothing).
			podClosing = true;
			try
			{
				// Skipped silently when no ad has been shown yet, but the app still gets the media
				// end and close callbacks below.
				final VmaxAdView adView = adViews.get(showAdIndex - 1);
				Utility.showDebugLog("vmax", "forceCloseAdPod() called");
				adView.forceClosePodAd();

				if (container != null)
				{
					container.removeView(adView);
				}
			}
			catch (Exception E)
			{
			}
			if (adListener != null)
			{
				// The end is reported as not completed, with 0 as its value, since the pod was cut
				// short.
				adListener.onAdMediaEnd(false, 0, mainAdView);
			}
			podState = PodState.STATE_END;
			cleanupPod();
			Utility.showDebugLog("vmax", "callback onAdClose()");
			if (adListener != null)
			{
				adListener.onAdClose(mainAdView);
			}

		}
		catch (Exception e)
		{
			Utility.showErrorLog("vmax", "Exception in AdPodController closeAd()");
		}
	}

	public boolean isPodPrepared() {
		return podPrepared;
	}

	PodState getPodState(){
		return podState;
	}

	public boolean isFirstAd() {

		// True while the first entry is the one being created or loaded.
		return cacheIndex == 0;
	}

	/**
	 * Used to skip a child that failed before showing, so the next child takes its place.
	 */
	public void incrementShowAdIndex(){
		showAdIndex++;
		Utility.showErrorLog("vmax", "Error during cache. showAdIndex incremented to = " + showAdIndex);
	}

	public boolean isAdBreakEnabled() {
		return adBreakEnabled;
	}

	/**
	 * The players of the pod show each ad's place in a VAST sequence ("2 of 3").
	 */
	public boolean isAdCountEnabled()
	{
		return true;
	}

	/**
	 * The pod's media may be cached: it is streamed only when the response or the view's cache
	 * mode says so.
	 */
	public boolean isStreamingOnly()
	{
		return false;
	}

	/**
	 * Without a close delay of the view, the players of the pod take the skip offset of the VAST ad.
	 */
	public boolean isVastSkipOffsetAllowed()
	{
		return true;
	}
}
