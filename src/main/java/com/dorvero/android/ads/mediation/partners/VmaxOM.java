/*
 * Drives OMID measurement sessions for display, native and VAST video ads, holding one current
 * session at a time. The constructor activates the library and creates a Partner only when running
 * on the main thread, and the active flag it sets gates each register and start method. Display
 * ads take two calls, registerDisplayAd to build the session and displayStartTracking to start it
 * and record the impression, while native and VAST sessions start and record their impression in
 * one call. VAST playback events arrive by name through recordVastEvent, which posts them to the
 * main thread and reports them through the stored VideoEvents; the end methods finish the session
 * and clear the references.
 */
package com.dorvero.android.ads.mediation.partners;

import android.app.Application;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.iab.omid.library.vmax.Omid;
import com.iab.omid.library.vmax.adsession.AdEvents;
import com.iab.omid.library.vmax.adsession.AdSession;
import com.iab.omid.library.vmax.adsession.AdSessionConfiguration;
import com.iab.omid.library.vmax.adsession.AdSessionContext;
import com.iab.omid.library.vmax.adsession.Owner;
import com.iab.omid.library.vmax.adsession.Partner;
import com.iab.omid.library.vmax.adsession.VerificationScriptResource;
import com.iab.omid.library.vmax.adsession.video.InteractionType;
import com.iab.omid.library.vmax.adsession.video.PlayerState;
import com.iab.omid.library.vmax.adsession.video.Position;
import com.iab.omid.library.vmax.adsession.video.VastProperties;
import com.iab.omid.library.vmax.adsession.video.VideoEvents;
import com.dorvero.android.ads.util.Utility;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class VmaxOM {

    /**
     * One field serves display, native and VAST paths, so starting any kind of session replaces
     * whatever session it held; each end method sets it back to null.
     */
    private AdSession adSession;
    /**
     * Set only in startVastAdSession and cleared by endVastAdSession; recordVastEvent records
     * nothing while it is null.
     */
    private VideoEvents videoEvents;
    private MediaPlayer mediaPlayer;

    /**
     * Stays null if the constructor skipped activation; every session context built later is given
     * this partner.
     */
    Partner partner;

    /**
     * Set only by the constructor, so an object constructed off the main thread stays inactive for
     * its whole life and its register and start methods only log.
     */
    private boolean active = false;

    public VmaxOM(Application application) {
        try {
            // Activation is attempted only when the library reports compatibility with API version
            // "1.2.0"; otherwise active stays false and partner stays null.
            if (Omid.isCompatibleWithOmidApiVersion("1.2.0")) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    active = Omid.activateWithOmidApiVersion(Omid.getVersion(), application.getApplicationContext());

                    partner = Partner.createPartner("Vmax", "A-AN-3.16.19");
                    Utility.showDebugLog("OM_vmax", "OM SDK is activated");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utility.showErrorLog("OM_vmax", "Error Message : " + e.getMessage());
        }
    }

    /**
     * Starts the session built by registerDisplayAd and then reports the impression, so
     * registerDisplayAd must run first on the same object; state errors from the library land in
     * the catch below.
     */
    public void displayStartTracking() {
        if (adSession != null) {
            Utility.showDebugLog("OM_vmax", "OM Display displayStartTracking");
            adSession.start();
        }

        try {
            AdEvents adEvents = AdEvents.createAdEvents(adSession);
            Utility.showDebugLog("OM_vmax", "OM Display impression event");
            adEvents.impressionOccurred();

        } catch (IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
            Utility.showErrorLog("OM_vmax", "Error Message : " + e.getMessage());
        }
    }

    /**
     * Finishing and then nulling makes a repeated call a no-op; this method and endNativeAdSession
     * finish whatever session the field holds, whatever its kind.
     */
    public void endDisplayAdSession() {
        if (adSession != null) {
            Utility.showDebugLog("OM_vmax", "Terminating OM Display Ad session");
            adSession.finish();
        }

        adSession = null;
    }

    public void endNativeAdSession() {
        if (adSession != null) {
            Utility.showDebugLog("OM_vmax", "Terminating OM Native Ad session");
            adSession.finish();
        }

        adSession = null;
    }


    /**
     * Also clears videoEvents, so any recordVastEvent runnable still queued on the main thread
     * finds it null and records nothing.
     */
    public void endVastAdSession() {
        if (adSession != null) {
            Utility.showDebugLog("OM_vmax", "Terminating OM Vast Ad session");
            adSession.finish();
        }

        videoEvents = null;
        adSession = null;
    }

    public void recordVastEvent(final String eventName) {
        // Events are posted to the main looper even when called from it, so they run later in
        // posting order; the session check happens when the runnable runs, not when this method is
        // called.
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (adSession != null && videoEvents != null) {

                    Utility.showDebugLog("OM_vmax", "Registering OM Vast event= " + eventName);
                    // Matching is exact and case-sensitive; a null eventName throws
                    // NullPointerException inside the runnable on the main thread.
                    switch (eventName) {
                        // The second argument to start is the player volume, always reported as
                        // full volume 1.
                        case "start":
                            // mediaPlayer is not null-checked here. It is set together with
                            // videoEvents in startVastAdSession, so it is non-null whenever
                            // videoEvents is. The player gives milliseconds, OM takes seconds.
                            videoEvents.start(mediaPlayer.getDuration() / 1000f, 1);
                            break;
                        case "complete":
                            videoEvents.complete();
                            break;
                        case "firstQuartile":
                            videoEvents.firstQuartile();
                            break;
                        case "midpoint":
                            videoEvents.midpoint();
                            break;
                        case "thirdQuartile":
                            videoEvents.thirdQuartile();
                            break;
                        case "pause":
                            videoEvents.pause();
                            break;
                        case "resume":
                            videoEvents.resume();
                            break;
                        case "expand":
                            videoEvents.playerStateChange(PlayerState.EXPANDED);
                            break;
                        case "collapse":
                            videoEvents.playerStateChange(PlayerState.COLLAPSED);
                            break;
                        // Mute and unmute report volume as 0 and 1 only; this path never reports a
                        // level in between.
                        case "mute":
                            videoEvents.volumeChange(0);
                            break;
                        case "unmute":
                            videoEvents.volumeChange(1);
                            break;
                        case "skipped":
                            videoEvents.skipped();
                            break;
                        case "click":
                            videoEvents.adUserInteraction(InteractionType.CLICK);
                            break;
                        default:
                            Utility.showDebugLog("OM_vmax", "No such event available for OM");
                    }
                }
            }
        };
        handler.post(runnable);
    }

    /**
     * Builds but does not start the display session, so it must be followed by
     * displayStartTracking; nothing happens beyond a log unless the object is active and this runs
     * on the main thread.
     */
    public void registerDisplayAd(WebView webView, List<View> friendlyObstructions) {

        String output;

        if (active) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Utility.showDebugLog("OM_vmax", "Initializing OM Display Ad Session");
                AdSessionContext adSessionContext = AdSessionContext.createHtmlAdSessionContext(partner, webView, "");

                // Display sessions name NATIVE as impression owner and pass null for the
                // video-event owner, whereas startVastAdSession sets both owners.
                final AdSessionConfiguration config = AdSessionConfiguration.createAdSessionConfiguration(Owner.NATIVE, null, false);

                adSession = AdSession.createAdSession(config, adSessionContext);
                adSession.registerAdView(webView);

                // Null entries are skipped one by one, so a list holding some nulls still
                // registers the rest.
                if (friendlyObstructions != null && friendlyObstructions.size() > 0) {
                    Log.d("OM_vmax", "OM Display ads friendly obstruction registered");
                    for (View view : friendlyObstructions) {
                        if (view != null) {
                            adSession.addFriendlyObstruction(view);
                        }
                    }
                }

                output = "Ad Session ID :" + adSession.getAdSessionId() + " type : " +
                        adSessionContext.getAdSessionContextType();
            } else {
                output = "OM SDK is not activated";
            }

        } else {
            output = "OM SDK is not activated";
        }

        Utility.showDebugLog("OM_vmax", output);
    }

    /**
     * Only attaches view to the current session; it silently does nothing unless active, called on
     * the main thread and a session exists, and exceptions from registerAdView are printed.
     */
    public void registerNativeAdView(final View view) {

        if (active) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                if (adSession != null) {
                    try {
                        adSession.registerAdView(view);
                        Utility.showDebugLog("OM_vmax", "Native Ad Session Registered");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Takes vendor, params, resourceUrl in that order, unlike startVastAdSession's resourceUrl,
     * params. Builds one verification resource, creates the session, attaches view, starts the
     * session and records the impression, in that order, all inside one catch.
     */
    public void startNativeAdSession(final View view, final String vendor, final String params, final String resourceUrl, final String omidJsScriptContent) {

        if (active) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                try {
                    List<VerificationScriptResource> verificationScriptResources = new ArrayList<>();
                    if (params != null && !TextUtils.isEmpty(params)) {
                        // new URL throws MalformedURLException for a bad or null resourceUrl. The
                        // catch below then abandons the whole session setup.
                        verificationScriptResources.add(VerificationScriptResource.createVerificationScriptResourceWithParameters(vendor, new URL(resourceUrl), params));
                    } else {
                        verificationScriptResources.add(VerificationScriptResource.createVerificationScriptResourceWithoutParameters(vendor, new URL(resourceUrl)));
                    }

                    AdSessionContext adSessionContext = AdSessionContext.createNativeAdSessionContext(partner, omidJsScriptContent, verificationScriptResources, "");

                    final AdSessionConfiguration config = AdSessionConfiguration.createAdSessionConfiguration(Owner.NATIVE, null, false);

                    adSession = AdSession.createAdSession(config, adSessionContext);

                    // Goes through registerNativeAdView, whose active and main-thread checks
                    // already hold here, so the view is attached to the session just created.
                    registerNativeAdView(view);
                    adSession.start();
                    Utility.showDebugLog("OM_vmax", "Native Ad Session Started");

                    AdEvents adEvents = AdEvents.createAdEvents(adSession);
                    Utility.showDebugLog("OM_vmax", "Native Ad Impression registered");
                    adEvents.impressionOccurred();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Utility.showDebugLog("OM_vmax", "OM SDK is not activated");
            }
        } else {
            Utility.showDebugLog("OM_vmax", "OM SDK is not activated");
        }
    }

    /**
     * Stores player so a later recordVastEvent("start") can read its duration. The session starts
     * before the loaded event and the impression are sent, and the initial player state is
     * reported last.
     */
    public void startVastAdSession(final MediaPlayer player, View view, String vendor, String resourceUrl, String params, String omidJsScriptContent, int skipOffset, List<View> friendlyObstructions, boolean isFullScreen) {

        if (active) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                try {
                    List<VerificationScriptResource> verificationScriptResources = new ArrayList<>();
                    Utility.showDebugLog("vmax", "resourceUrl : " + resourceUrl);
                    if (params != null && !TextUtils.isEmpty(params)) {
                        verificationScriptResources.add(VerificationScriptResource.createVerificationScriptResourceWithParameters(vendor, new URL(resourceUrl), params));
                    } else {
                        verificationScriptResources.add(VerificationScriptResource.createVerificationScriptResourceWithoutParameters(vendor, new URL(resourceUrl)));
                    }

                    AdSessionContext adSessionContext = AdSessionContext.createNativeAdSessionContext(partner, omidJsScriptContent, verificationScriptResources, "");

                    // Unlike display and native sessions, VAST names NATIVE as owner of both
                    // impression and video events.
                    final AdSessionConfiguration config = AdSessionConfiguration.createAdSessionConfiguration(Owner.NATIVE, Owner.NATIVE, false);
                    adSession = AdSession.createAdSession(config, adSessionContext);

                    adSession.registerAdView(view);

                    if (friendlyObstructions != null && friendlyObstructions.size() > 0) {
                        Log.d("OM_vmax", "OM Vast ads friendly obstruction registered");
                        for (View obstruction : friendlyObstructions) {
                            if (obstruction != null) {
                                adSession.addFriendlyObstruction(obstruction);
                            }
                        }
                    }

                    AdEvents adEvents = AdEvents.createAdEvents(adSession);
                    videoEvents = VideoEvents.createVideoEvents(adSession);
                    mediaPlayer = player;

                    adSession.start();

                    // Example: skipOffset 5 reports a skippable video with offset 5, while 0 or
                    // any negative value reports a non-skippable one; both pass autoplay true and
                    // STANDALONE position.
                    if (skipOffset > 0) {
                        VastProperties vastProperties = VastProperties.createVastPropertiesForSkippableVideo(skipOffset, true, Position.STANDALONE);
                        videoEvents.loaded(vastProperties);
                    } else {
                        VastProperties vastProperties = VastProperties.createVastPropertiesForNonSkippableVideo(true, Position.STANDALONE);
                        videoEvents.loaded(vastProperties);
                    }

                    Utility.showDebugLog("OM_vmax", "OM Vast loaded event");

                    adEvents.impressionOccurred();
                    // Reports the starting player state once; later expand and collapse events
                    // come through recordVastEvent.
                    if (isFullScreen)
                        videoEvents.playerStateChange(PlayerState.FULLSCREEN);
                    else
                        videoEvents.playerStateChange(PlayerState.NORMAL);

                } catch (Exception e) {
                    // Any failure, such as a malformed resourceUrl, is logged here and not passed
                    // on to the caller.
                    e.printStackTrace();
                    Utility.showErrorLog("OM_vmax", "Error Message : " + e.getMessage());
                }
            } else {
                Utility.showDebugLog("OM_vmax", "OM SDK is not activated");
            }
        } else {
            Utility.showDebugLog("OM_vmax", "OM SDK is not activated");
        }
    }

}
