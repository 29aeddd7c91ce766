// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.api;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import com.dorvero.android.ads.common.ClickThroughCallback;
import com.dorvero.android.ads.common.VmaxAdListener;
import com.dorvero.android.ads.common.vast.model.CompanionInfo;
import com.dorvero.android.ads.common.vast.model.VastResponse;
import com.dorvero.android.ads.exception.VmaxAdError;
import com.dorvero.android.ads.vast.VastUrls;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VmaxAdView extends RelativeLayout {
    public ViewGroup adContainer; // SKELETON
    public com.dorvero.android.ads.common.VmaxAdListener adListener; // SKELETON
    public boolean adStorageEnabled; // SKELETON
    public static boolean advIdFetchInProgress; // SKELETON
    public boolean handleCompanionDismissCase; // SKELETON
    public static boolean isAdvIdAvailable; // SKELETON
    public static boolean isAdvIdFetching; // SKELETON
    public static boolean isLimitAdTrackingEnabled; // SKELETON
    public boolean isNoFill; // SKELETON
    public static boolean isUnityPresent; // SKELETON
    public boolean isVMAXNATIVEAD; // SKELETON
    public static String mAdvertisingId; // SKELETON
    public Activity sContext; // SKELETON
    public boolean showCompanionAd; // SKELETON
    public int stsFill; // SKELETON
    public int stsNoFill; // SKELETON
    public static String subscriber_Id; // SKELETON
    public boolean unityRefreshRequested; // SKELETON
    public com.dorvero.android.ads.mediation.VmaxMOATAdapter vmaxMOATAdapter; // SKELETON
    public com.dorvero.android.ads.mediation.partners.VmaxOM vmaxOM; // SKELETON
    public VmaxAdView(Context a0, String a1, int a2) { super(a0); /* SKELETON */ }
    public void cacheAd() { /* SKELETON */ }
    public void cacheCompanionAd() { /* SKELETON */ }
    public void cancelAd() { /* SKELETON */ }
    public void cancelRendering() { /* SKELETON */ }
    public void clearAdView() { /* SKELETON */ }
    public void clearInstreamControllerInstance() { /* SKELETON */ }
    public boolean closeAd() { /* SKELETON */ return false; }
    public void destroyPodAd() { /* SKELETON */ }
    public void didInteractWithAd() { /* SKELETON */ }
    public void disableSTBInstreamAdFocus(boolean a0) { /* SKELETON */ }
    public void disableTransitionLoader(boolean a0) { /* SKELETON */ }
    public void dismissAd() { /* SKELETON */ }
    public void dismissDummyPopupImmediat() { /* SKELETON */ }
    public void enableAdStorage(boolean a0) { /* SKELETON */ }
    public void enableCustomShowAd(boolean a0) { /* SKELETON */ }
    public void enableMediaCaching(VmaxSdk.CacheMode a0) { /* SKELETON */ }
    public void forceClosePodAd() { /* SKELETON */ }
    public void forwardRequest(String a0, boolean a1, ClickThroughCallback a2) { /* SKELETON */ }
    public com.dorvero.android.ads.common.AdCustomizer getAdCustomizer() { /* SKELETON */ return null; }
    public String getAdId() { /* SKELETON */ return null; }
    public int getAdPodVariant() { /* SKELETON */ return 0; }
    public String getAdSpotId() { /* SKELETON */ return null; }
    public AdState getAdState() { /* SKELETON */ return null; }
    public int getAdTimeOut() { /* SKELETON */ return 0; }
    public VmaxSdk.CacheMode getCacheMode() { /* SKELETON */ return null; }
    public String getCampaignId() { /* SKELETON */ return null; }
    public int getCloseDelay() { /* SKELETON */ return 0; }
    public HashMap<String,String> getCustomData() { /* SKELETON */ return null; }
    public com.dorvero.android.ads.common.VmaxDataListener getDataListener() { /* SKELETON */ return null; }
    public String getHash() { /* SKELETON */ return null; }
    public com.dorvero.android.ads.common.HeaderWrapper getHeaderWrapper() { /* SKELETON */ return null; }
    public static boolean getIsLimitAdTrackingEnabledFlag(Context a0) { /* SKELETON */ return false; }
    public String getKeyword() { /* SKELETON */ return null; }
    public String getLoa() { /* SKELETON */ return null; }
    public void getMetaData(com.dorvero.android.ads.common.VmaxDataListener a0) { /* SKELETON */ }
    public com.dorvero.android.ads.api.NativeAd getNativeAd() { /* SKELETON */ return null; }
    public String getOldCcbString() { /* SKELETON */ return null; }
    public String getPackageName() { /* SKELETON */ return null; }
    public Section.PageCategory getPageCategogory() { /* SKELETON */ return null; }
    public PlacementType getPlacementType() { /* SKELETON */ return null; }
    public int getPodTimeout() { /* SKELETON */ return 0; }
    public int getPreviousOrientation() { /* SKELETON */ return 0; }
    public int getRequestCode() { /* SKELETON */ return 0; }
    public int getRequestedAdDuration() { /* SKELETON */ return 0; }
    public int getRequestedBitRate() { /* SKELETON */ return 0; }
    public int getRequestedOrientation() { /* SKELETON */ return 0; }
    public Section.SectionCategory getSectionCategory() { /* SKELETON */ return null; }
    public int getTimeOut() { /* SKELETON */ return 0; }
    public int getUxType() { /* SKELETON */ return 0; }
    public VastResponse getVastDto() { /* SKELETON */ return null; }
    public String getVastUrl() { /* SKELETON */ return null; }
    public String getVideoUrl() { /* SKELETON */ return null; }
    public VmaxAdPartner getVmaxAdPartner() { /* SKELETON */ return null; }
    public void handleVmaxSchemeClick(String a0, boolean a1, ClickThroughCallback a2) { /* SKELETON */ }
    public void handleVmaxSchemeUrl(String a0, boolean a1, ClickThroughCallback a2) { /* SKELETON */ }
    public void hitMediationImpression() { /* SKELETON */ }
    public boolean isAdPodEnabled() { /* SKELETON */ return false; }
    public boolean isCustomShowAdEnabled() { /* SKELETON */ return false; }
    public boolean isOmEnabled() { /* SKELETON */ return false; }
    public boolean isSpecificOrientation() { /* SKELETON */ return false; }
    public boolean isTransitionLoaderDisabled() { /* SKELETON */ return false; }
    public boolean isVideoPlaying() { /* SKELETON */ return false; }
    public void keepScreenOn(boolean a0) { /* SKELETON */ }
    public void loadPodAd() { /* SKELETON */ }
    public void notifyAdClosed() { /* SKELETON */ }
    public void notifyAdShown() { /* SKELETON */ }
    public void notifyAdStarted() { /* SKELETON */ }
    public void onAdCollapsed() { /* SKELETON */ }
    public void onAdError(VmaxAdError a0) { /* SKELETON */ }
    public void onAdPodCleanup() { /* SKELETON */ }
    public void onAdView(int a0) { /* SKELETON */ }
    public void onDestroy() { /* SKELETON */ }
    public void onNativeAdClicked() { /* SKELETON */ }
    public void onNativeAdExpand() { /* SKELETON */ }
    public void onNativeAdImpression() { /* SKELETON */ }
    public void onNativeAdViewable() { /* SKELETON */ }
    public void onNativeInterstitialClosed() { /* SKELETON */ }
    public void onVastAdEnded(boolean a0) { /* SKELETON */ }
    public void onVastTrackingStarted() { /* SKELETON */ }
    public void onVideoAdEnd(boolean a0) { /* SKELETON */ }
    public void onVideoCompleted() { /* SKELETON */ }
    public void onVideoPaused() { /* SKELETON */ }
    public void onVideoPrepared(ViewGroup a0, VmaxAdListener a1) { /* SKELETON */ }
    public void onVideoResumed() { /* SKELETON */ }
    public void onVideoSkipped() { /* SKELETON */ }
    public void onVideoStarted() { /* SKELETON */ }
    public void pausePodAd() { /* SKELETON */ }
    public void pauseRefreshForNative() { /* SKELETON */ }
    public void prepareVastTracking() { /* SKELETON */ }
    public void recordImpression() { /* SKELETON */ }
    public void registerVideoViewability(MediaPlayer a0, View a1, List<String> a2, CompanionInfo a3, List<View> a4) { /* SKELETON */ }
    public void releaseAd() { /* SKELETON */ }
    public void releasePodAd() { /* SKELETON */ }
    public void reportAdError(VmaxAdError a0, String a1, String a2) { /* SKELETON */ }
    public void requestMediaQuality(MediaQuality a0) { /* SKELETON */ }
    public void requestPodAd() { /* SKELETON */ }
    public void resetAd() { /* SKELETON */ }
    public void resetFullscreenState() { /* SKELETON */ }
    public void resumePodAd() { /* SKELETON */ }
    public void resumeRefreshForNative() { /* SKELETON */ }
    public void sendFillStatus(Map<String,String> a0, int a1, boolean a2) { /* SKELETON */ }
    public void setAdListener(VmaxAdListener a0) { /* SKELETON */ }
    public void setAdPodVariant(int a0) { /* SKELETON */ }
    public void setAdSpotId(String a0) { /* SKELETON */ }
    public void setAdState(AdState a0) { /* SKELETON */ }
    public void setAdTimeout(int a0) { /* SKELETON */ }
    public void setAdViewState(AdViewState a0) { /* SKELETON */ }
    public void setAdVisibility(int a0) { /* SKELETON */ }
    public void setAdmobBannerAdSize(String a0) { /* SKELETON */ }
    public void setAdpodCounter(AdPodController.AdPodCounter a0) { /* SKELETON */ }
    public void setAdviewBackgroundColor(String a0) { /* SKELETON */ }
    public void setCloseAfter(int a0) { /* SKELETON */ }
    public void setCompanionSize(int a0, int a1) { /* SKELETON */ }
    public void setCustomData(HashMap<String,String> a0) { /* SKELETON */ }
    public void setCustomizer(com.dorvero.android.ads.common.AdCustomizer a0) { /* SKELETON */ }
    public void setDeveloperAdPodController(AdPodController a0) { /* SKELETON */ }
    public void setDeveloperInfiniteAdPodController(InfiniteAdPodController a0) { /* SKELETON */ }
    public void setFullscreenHTMLActivityContenxt(FullscreenHtmlAdActivity a0) { /* SKELETON */ }
    public void setKeyword(String a0) { /* SKELETON */ }
    public void setLanguageOfArticle(String a0) { /* SKELETON */ }
    public void setLayout(int a0, int a1) { /* SKELETON */ }
    public void setNativeMuteStateForNonFullscreen(boolean a0) { /* SKELETON */ }
    public void setPackageName(String a0) { /* SKELETON */ }
    public void setPageCategory(Section.PageCategory a0) { /* SKELETON */ }
    public void setPlayerPreparedinCache(boolean a0) { /* SKELETON */ }
    public void setRefreshRate(int a0) { /* SKELETON */ }
    public void setRequestCode(int a0) { /* SKELETON */ }
    public void setRequestedAdDuration(int a0) { /* SKELETON */ }
    public void setRequestedBitRate(int a0) { /* SKELETON */ }
    public void setResponseType(int a0) { /* SKELETON */ }
    public void setSectionCategory(Section.SectionCategory a0) { /* SKELETON */ }
    public void setStrictSize(AdspotSize a0) { /* SKELETON */ }
    public void setTestDevices(int a0, String a1) { /* SKELETON */ }
    public void setTimeout(int a0) { /* SKELETON */ }
    public void setUxType(int a0) { /* SKELETON */ }
    public void setVastAD(VastUrls a0) { /* SKELETON */ }
    public void setVastBillBoardContext(Activity a0) { /* SKELETON */ }
    public void setVideoPlayerDetails(ViewGroup a0) { /* SKELETON */ }
    public boolean shouldDisableSTBInstreamAdFocus() { /* SKELETON */ return false; }
    public void showAd() { /* SKELETON */ }
    public void showNativeAdView() { /* SKELETON */ }
    public void showPodAd() { /* SKELETON */ }
    public void startPlayback() { /* SKELETON */ }
    public void stopAd() { /* SKELETON */ }
    public void willDismissAd() { /* SKELETON */ }
    public enum AdState {
        DEFAULT, EXPANDED, RESIZED, STATE_AD_END, STATE_AD_ERROR, STATE_AD_INTERACTED, STATE_AD_NOT_REQUESTED, STATE_AD_READY, STATE_AD_RECEIVED, STATE_AD_STARTED;
    }
    public enum AdViewState {
        STATE_INSTANTIATED, STATE_INVIEW;
    }
    public enum AdspotSize {
        LEADERBOARD_728x90, STANDARD_BANNER_320x50;
    }
    public enum MediaQuality {
        HD, SD;
    }
    public enum PlacementType {
        INLINE, INTERSTITIAL;
    }
}
