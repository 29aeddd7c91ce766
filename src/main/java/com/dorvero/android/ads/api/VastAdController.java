/*
 * Loads a VAST video ad, follows wrapper redirects, collects the tracking, click and companion
 * data from each response, and handles clicks on the video and its companion. loadAd stores the
 * listener and VmaxAdView and passes the raw response to a new VastRequest. onParseComplete then
 * takes one of three paths: it parses an inline ad and reports it loaded, orders a multi-ad pod,
 * or parses a wrapper and fetches its tag URI, whose response is fed back through loadVast. The
 * URL lists grow on every pass, so trackers from each wrapper level and from the final inline ad
 * end up together, while most single values are replaced by the latest pass. Most playback,
 * lifecycle and viewability calls are forwarded to the VmaxAdView and skipped when none is set.
 * Click handling tries a fixed chain of targets until one can open the URL.
 */
package com.dorvero.android.ads.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;

import androidx.browser.customtabs.CustomTabsIntent;

import com.dorvero.android.ads.common.BaseAdController;
import com.dorvero.android.ads.common.ClickThroughCallback;
import com.dorvero.android.ads.common.vast.VastRequest;
import com.dorvero.android.ads.common.vast.model.AdUiInfo;
import com.dorvero.android.ads.common.vast.model.ClickTracking;
import com.dorvero.android.ads.common.vast.model.CompanionInfo;
import com.dorvero.android.ads.common.vast.model.TrackingEvent;
import com.dorvero.android.ads.common.vast.model.VastAdDetail;
import com.dorvero.android.ads.common.vast.model.VastAdItem;
import com.dorvero.android.ads.common.vast.model.VastClickTrackers;
import com.dorvero.android.ads.common.vast.model.VastCreative;
import com.dorvero.android.ads.common.vast.model.VastExtension;
import com.dorvero.android.ads.common.vast.model.VastLinear;
import com.dorvero.android.ads.common.vast.model.VastResponse;
import com.dorvero.android.ads.exception.AdErrorLog;
import com.dorvero.android.ads.exception.VmaxAdError;
import com.dorvero.android.ads.reporting.ErrorReporter;
import com.dorvero.android.ads.network.AdLoader;
import com.dorvero.android.ads.network.NetworkRequest;
import com.dorvero.android.ads.util.Constants;
import com.dorvero.android.ads.util.IntentUtils;
import com.dorvero.android.ads.util.Utility;
import com.dorvero.android.ads.vast.InstreamVideoView;
import com.dorvero.android.ads.webview.WebViewFullscreenActivity;

import java.io.File;
import java.io.FileWriter;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Each VastRequest this class creates is given this instance, and onParseComplete is the callback
 * it overrides to receive parsed responses.
 */
public class VastAdController extends BaseAdController implements BaseAdController.BaseAdListener, Constants.VastTrackingEvents {
    /**
     * Static, and within this class only ever cleared, in reset.
     */
    private static VastAdController sInstance;
    private VastRequest vastRequest;
    private VmaxAdView adView;
    private InstreamVideoView.VastListener vastListener;
    /**
     * Linear tracking events, appended on every parse pass. getTrackingUrlsForEvent reads them by
     * event name, and removeTrackingEvent prunes them once fired.
     */
    private List<TrackingEvent> trackingEvents = new ArrayList<>();
    /**
     * Impression URLs appended on every pass. markImpressionFired and reset clear them in place.
     */
    private List<String> impressionUrls = new ArrayList<>();
    /**
     * Linear VideoClicks ClickTracking URLs. fireClickTracking fires them, and
     * fireCompanionClickTracking falls back to them when there are no companion trackers.
     */
    private List<String> clickUrls = new ArrayList<>();
    /**
     * Tracking events of the first companion creative, appended on every pass.
     */
    private List<TrackingEvent> extensions = new ArrayList<>();
    /**
     * Click trackers of the first parsed companion; setCompanionAd clears and refills this list
     * for the companion actually clicked.
     */
    private List<String> companionClickTrackers = new ArrayList<>();
    /**
     * Created lazily by getPendingUrls and set back to null by reset.
     */
    private ArrayList<String> pendingUrls;
    /**
     * Weak, so holding the controller does not keep the Activity from being garbage collected.
     */
    private WeakReference<Activity> activityRef;
    private String companionClickUrl;
    /**
     * The URL each click handler settled on. These are fields rather than locals, so they keep
     * their value from one click to the next.
     */
    private String resolvedClickUrl;
    private String resolvedCompanionClickUrl;
    /**
     * Timeout passed to the wrapper fetch in requestVastAd; it stays 0 until setRequestTimeout is
     * called.
     */
    private int requestTimeout;
    /**
     * Either a real URL or the file URL of an end-card page written by createEndCardFile.
     */
    private String staticResourceUrl;
    private String htmlResource;
    /**
     * Companion creatives; rebuilt as a new list on each parse pass, so after the first pass it is
     * empty rather than null when none are found.
     */
    private List<VastCreative> companions;
    private String mediaUrl;
    private String mediaType;
    private String mediaBitrate;
    private String mediaCodec;
    private String mediaApiFramework;
    private String mediaMaxBitrate;
    private String ctaText;
    private String ctaTextColor;
    private String ctaBtnColor;
    private String iconUrl;
    private String titleText;
    private String titleTextColor;
    private String adDescription;
    private String adDescriptionColor;
    private VastResponse vastResponse;
    private AdLoader adLoader;
    /**
     * Filled only when the first companion uses an HTML resource; a static-resource companion
     * leaves both at their previous values.
     */
    private int companionWidth;
    private int companionHeight;
    private String mediaHeight;
    private String mediaWidth;
    /**
     * Impression URLs carried by the extensions, passed on to registerVideoViewability rather than
     * fired here.
     */
    private List<String> trackingUrls = new ArrayList<>();
    /**
     * At most one error URL per parse pass.
     */
    private List<String> errorUrls = new ArrayList<>();
    private String adId;
    /**
     * Click-through from the inline extensions. Both click handlers prefer it, and they set it to
     * null when no app can open it.
     */
    private String clickThroughUrl;
    /**
     * Companion info from the last extension that carries one. A non-null value makes
     * registerViewabilityObservers register even when OM is off.
     */
    private CompanionInfo interactiveAd = null;
    private boolean completed = false;
    /**
     * -1 until parseMediaDuration succeeds.
     */
    private long adDurationSeconds = -1;
    /**
     * -1 until parseSkipOffset finds an offset it can read.
     */
    private long skipOffsetSeconds = -1;
    /**
     * Set by createEndCardFile, so that onVideoAdEnd knows a cache file may need deleting.
     */
    private boolean endCardCreated = false;
    private String endCardFilePath = null;
    /**
     * Linear VideoClicks ClickThrough with line breaks removed; handleVastClickThrough uses it
     * when clickThroughUrl is empty.
     */
    private String companionUrl;
    /**
     * Read when loadVast builds each VastRequest, so only changes made before a load reach that
     * load.
     */
    public boolean cacheEnabled = false;

    /**
     * Builds the error callback for the wrapper fetch. The ad view is flagged as no fill, and
     * error 1001 is reported with the failure's text appended to its description. With no ad view,
     * nothing is reported.
     */
    private NetworkRequest.ErrorListener createFailureListener() {
        return new NetworkRequest.ErrorListener() {
            @Override
            public void onError(Object errorMessage) {
                if (adView != null) {
                    adView.isNoFill = true;
                    VmaxAdError noAdError = VmaxAdError.getErrorList().get("1001");
                    noAdError.setErrorDescription("Invalid request URL: statusCode" + errorMessage.toString());
                    adView.reportAdError(noAdError, "VastAdController", "getAdFailuerListener");
                }
            }
        };
    }


    /**
     * Builds the success callback for the wrapper fetch. The body is parsed again through loadVast
     * with a null request map, so response headers are applied only from the first load. A null
     * body or a null header map is dropped without any error report.
     */
    private NetworkRequest.SuccessListener<String> createResponseListener() {
        return new NetworkRequest.SuccessListener<String>() {
            @Override
            public void onSuccess(String response, Map<String, String> headers) {
                if (response != null && headers != null) {
                    Utility.showDebugLog("vmax", "VAST RESPONSE: ");
                    Utility.showDebugLog("vmax", response);
                    loadVast(response, null);
                }
            }
        };
    }

    /**
     * Runs every extractor against the first ad of one response. Each extractor has its own try,
     * so one that fails does not stop the rest. Most report a 1011 error through notifyAdError;
     * parseAdId, parseMediaDuration, parseSkipOffset and parseMediaFile fail silently instead.
     * parseMediaDuration must run before parseSkipOffset, because percentage offsets are converted
     * using adDurationSeconds.
     */
    private void parseVastAd(VastResponse vastAdResponse) {
        parseAdId(vastAdResponse);
        parseMediaDuration(vastAdResponse);
        parseSkipOffset(vastAdResponse);
        parseTrackingEvents(vastAdResponse);
        parseImpressionUrls(vastAdResponse);
        parseCompanionUrl(vastAdResponse);
        parseClickUrls(vastAdResponse);
        parseErrorUrls(vastAdResponse);
        parseCompanions(vastAdResponse);
        parseCompanionClickThrough(vastAdResponse);
        parseCompanionClickTrackers(vastAdResponse);
        parseExtensions(vastAdResponse);
        parseResources(vastAdResponse);
        parseTrackingUrls(vastAdResponse);
        parseClickThroughUrl(vastAdResponse);
        parseMediaFile(vastAdResponse);
    }

    /**
     * The call-to-action, title and description come only from the first extension of the first
     * ad, taken from the wrapper when one is present and otherwise from the inline element. When
     * that extension has no CTA data, the existing fields are left as they are.
     */
    private void parseMediaFile(VastResponse vastAdResponse) {
        // An empty ads list throws on get(0), and the empty catch then leaves every CTA field as
        // it was, as in the no-data case.
        try {
            AdUiInfo mediaFileData;
            if (vastAdResponse.ads.get(0).vastAd != null) {
                // Only extension 0 is examined; adUiInfo on any later extension is ignored.
                if (vastAdResponse.ads.get(0).vastAd.extensions != null && vastAdResponse.ads.get(0).vastAd.extensions.size() > 0 &&
                        vastAdResponse.ads.get(0).vastAd.extensions.get(0).adUiInfo != null) {
                    mediaFileData = vastAdResponse.ads.get(0).vastAd.extensions.get(0).adUiInfo;
                    ctaText = mediaFileData.ctaText;
                    ctaTextColor = mediaFileData.ctaTextColor;
                    ctaBtnColor = mediaFileData.ctaBtnColor;
                    iconUrl = mediaFileData.iconUrl;
                    titleText = mediaFileData.titleText;
                    titleTextColor = mediaFileData.titleTextColor;
                    adDescription = mediaFileData.description;
                } else {
                    return;
                }
            } else {
                if (vastAdResponse.ads.get(0).inLine != null && vastAdResponse.ads.get(0).inLine.extensions != null && vastAdResponse.ads.get(0).inLine.extensions.size() > 0 &&
                        vastAdResponse.ads.get(0).inLine.extensions.get(0).adUiInfo != null) {
                    mediaFileData = vastAdResponse.ads.get(0).inLine.extensions.get(0).adUiInfo;
                    ctaText = mediaFileData.ctaText;
                    ctaTextColor = mediaFileData.ctaTextColor;
                    ctaBtnColor = mediaFileData.ctaBtnColor;
                    iconUrl = mediaFileData.iconUrl;
                    titleText = mediaFileData.titleText;
                    titleTextColor = mediaFileData.titleTextColor;
                    adDescription = mediaFileData.description;
                } else {
                    return;
                }
            }
            // This line is shared by both branches. The early returns above stop it from running
            // when no CTA data was found.
            adDescriptionColor = mediaFileData.descriptionColor;
        } catch (Exception ex) {

        }
    }

    /**
     * Takes adId from the first ad. On a wrapper chain each pass overwrites it, so the id from the
     * last parsed response remains. An empty list throws and is ignored.
     */
    private void parseAdId(VastResponse vastAdResponse) {
        try {
            if (vastAdResponse.ads.get(0) != null) {
                adId = vastAdResponse.ads.get(0).adId;
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Companions come from the second creative (index 1) of the inline ad; the linear data is read
     * from index 0. Every item of that list is copied in order.
     */
    private void parseCompanions(VastResponse vastAdResponse) {
        try {
            companions = new ArrayList<>();
            if (vastAdResponse.ads.get(0).inLine != null && vastAdResponse.ads.get(0).inLine.ads != null &&
                    vastAdResponse.ads.get(0).inLine.ads.size() > 1 && vastAdResponse.ads.get(0).inLine.ads.get(1) != null &&
                    vastAdResponse.ads.get(0).inLine.ads.get(1).companions != null && vastAdResponse.ads.get(0).inLine.ads.get(1).companions.size() > 0) {
                List<VastCreative> vastCreatives = vastAdResponse.ads.get(0).inLine.ads.get(1).companions;
                for (int count = 0; count < vastCreatives.size(); count++) {
                    companions.add(vastCreatives.get(count));
                }
            }
        } catch (Exception xc) {
            xc.printStackTrace();
            notifyAdError("Error in parsing Vast Ad");
        }
    }

    /**
     * A static resource takes precedence over an HTML resource, and only the first companion is
     * read. A static value that Utility.isValidURL rejects is treated as markup: it is written to
     * an end-card file and replaced by that file's URL, or by null if the write fails. Width and
     * height are parsed only in the HTML branch. For example, "300" gives 300, while a non-numeric
     * value throws, leaves the following field unset and reports a parse error.
     */
    private void parseResources(VastResponse vastAdResponse) {
        try {
            if (vastAdResponse.ads.get(0).inLine != null && vastAdResponse.ads.get(0).inLine.ads != null &&
                    vastAdResponse.ads.get(0).inLine.ads.size() > 1 && vastAdResponse.ads.get(0).inLine.ads.get(1) != null &&
                    vastAdResponse.ads.get(0).inLine.ads.get(1).companions != null && vastAdResponse.ads.get(0).inLine.ads.get(1).companions.size() > 0 &&
                    vastAdResponse.ads.get(0).inLine.ads.get(1).companions.get(0) != null &&
                    vastAdResponse.ads.get(0).inLine.ads.get(1).companions.get(0).staticResource != null) {
                staticResourceUrl = vastAdResponse.ads.get(0).inLine.ads.get(1).companions.get(0).staticResource;
                if (!Utility.isValidURL(staticResourceUrl)) {
                    staticResourceUrl = createEndCardFile(staticResourceUrl);
                }
            } else if (vastAdResponse.ads.get(0).inLine != null && vastAdResponse.ads.get(0).inLine.ads != null &&
                    vastAdResponse.ads.get(0).inLine.ads.size() > 1 && vastAdResponse.ads.get(0).inLine.ads.get(1) != null &&
                    vastAdResponse.ads.get(0).inLine.ads.get(1).companions != null && vastAdResponse.ads.get(0).inLine.ads.get(1).companions.size() > 0 &&
                    vastAdResponse.ads.get(0).inLine.ads.get(1).companions.get(0) != null && vastAdResponse.ads.get(0).inLine.ads.get(1).companions.get(0).htmlResource != null) {
                htmlResource = vastAdResponse.ads.get(0).inLine.ads.get(1).companions.get(0).htmlResource;
                if (vastAdResponse.ads.get(0).inLine.ads.get(1).companions.get(0).width != null) {
                    companionWidth = Integer.parseInt(vastAdResponse.ads.get(0).inLine.ads.get(1).companions.get(0).width);
                }
                if (vastAdResponse.ads.get(0).inLine.ads.get(1).companions.get(0).height != null) {
                    companionHeight = Integer.parseInt(vastAdResponse.ads.get(0).inLine.ads.get(1).companions.get(0).height);
                }
            }
            Utility.showDebugLog("vmax", "resources=" + staticResourceUrl + " & " + htmlResource);

        } catch (Exception xc) {
            xc.printStackTrace();
            notifyAdError("Error in parsing Vast Ad");
        }
    }

    /**
     * Appends the click-tracking URLs of the first companion as they are. A tracker whose url is
     * null therefore adds a null entry, because ArrayList accepts null.
     */
    private void parseCompanionClickTrackers(VastResponse vastAdResponse) {
        try {
            if (vastAdResponse.ads.get(0).inLine != null && vastAdResponse.ads.get(0).inLine.ads != null &&
                    vastAdResponse.ads.get(0).inLine.ads.size() > 1 && vastAdResponse.ads.get(0).inLine.ads.get(1) != null &&
                    vastAdResponse.ads.get(0).inLine.ads.get(1).companions != null && vastAdResponse.ads.get(0).inLine.ads.get(1).companions.size() > 0 &&
                    vastAdResponse.ads.get(0).inLine.ads.get(1).companions.get(0) != null && vastAdResponse.ads.get(0).inLine.ads.get(1).companions.get(0).companionClickTrackers != null) {

                List<ClickTracking> companionsClickTracking = vastAdResponse.ads.get(0).inLine.ads.get(1).companions.get(0).companionClickTrackers;
                for (ClickTracking clickTracking : companionsClickTracking) {
                    companionClickTrackers.add(clickTracking.url);
                }
            }
        } catch (Exception xc) {
            xc.printStackTrace();
            notifyAdError("Error in parsing Vast Ad");
        }
    }

    /**
     * Line breaks inside the element's text are removed. An absent or empty value leaves the
     * previous companionClickUrl in place, so an earlier pass's value survives.
     */
    private void parseCompanionClickThrough(VastResponse vastAdResponse) {
        try {
            String clickThrough = null;
            if (vastAdResponse.ads.get(0).inLine != null && vastAdResponse.ads.get(0).inLine.ads != null &&
                    vastAdResponse.ads.get(0).inLine.ads.size() > 1 && vastAdResponse.ads.get(0).inLine.ads.get(1) != null &&
                    vastAdResponse.ads.get(0).inLine.ads.get(1).companions != null && vastAdResponse.ads.get(0).inLine.ads.get(1).companions.size() > 0 &&
                    vastAdResponse.ads.get(0).inLine.ads.get(1).companions.get(0) != null && vastAdResponse.ads.get(0).inLine.ads.get(1).companions.get(0).companionClickThrough != null) {
                clickThrough = vastAdResponse.ads.get(0).inLine.ads.get(1).companions.get(0).companionClickThrough;
            }

            if (clickThrough != null && !clickThrough.isEmpty()) {
                companionClickUrl = clickThrough.replace("\n", "");
            }
        } catch (Exception xc) {
            xc.printStackTrace();
            notifyAdError("Error in parsing Vast Ad");
        }
    }

    /**
     * Collects the tracking events of the first companion creative, which is the second inline
     * creative, into extensions, appending on every pass.
     */
    private void parseExtensions(VastResponse vastAdResponse) {
        try {
            List<TrackingEvent> extension = null;
            if (vastAdResponse.ads.size() > 0 && vastAdResponse.ads.get(0).inLine != null &&
                    vastAdResponse.ads.get(0).inLine.ads.size() >= 2 && vastAdResponse.ads.get(0).inLine.ads.get(1).companions != null
                    && vastAdResponse.ads.get(0).inLine.ads.get(1).companions.size() > 0) {
                extension = vastAdResponse.ads.get(0).inLine.ads.get(1).companions.get(0).trackingEvents;
            }
            if (extension != null) {
                extensions.addAll(extension);
            }

        } catch (Exception xc) {
            xc.printStackTrace();
            notifyAdError("Error in parsing Vast Ad");
        }
    }

    private void parseTrackingEvents(VastResponse vastAdResponse) {
        try {
            List<TrackingEvent> trackingEvents = null;
            // Linear tracking events are read from the first creative of the wrapper when one
            // exists, otherwise from the inline element; a wrapper without creatives has none.
            if (vastAdResponse.ads.size() > 0 && vastAdResponse.ads.get(0).vastAd != null &&
                    vastAdResponse.ads.get(0).vastAd.adDetails.size() >= 1) {
                VastAdDetail vastAdDetail = vastAdResponse.ads.get(0).vastAd.adDetails.get(0);
                // The creative must have a linear element; a creative without one throws here,
                // adds nothing and reports a parse error.
                trackingEvents = vastAdDetail.linear.trackingEvents;
            } else if (vastAdResponse.ads.size() > 0 && vastAdResponse.ads.get(0).inLine != null
                    && vastAdResponse.ads.get(0).inLine.ads.size() >= 1) {

                VastAdDetail vastAdDetail = vastAdResponse.ads.get(0).inLine.ads.get(0);
                trackingEvents = vastAdDetail.linear.trackingEvents;
            }
            if (trackingEvents != null) {
                // Appended rather than replaced, so getTrackingUrlsForEvent returns a wrapper's
                // URLs and the inline ad's URLs for the same event together.
                this.trackingEvents.addAll(trackingEvents);
            }
        } catch (Exception exc) {
            notifyAdError("Error in parsing Vast Ad");
        }
    }

    /**
     * Scans every extension of the wrapper, or of the inline ad when there is no wrapper, and
     * collects their non-null impression URLs into trackingUrls for viewability registration. Each
     * extension that carries a companion overwrites interactiveAd, so the last such extension
     * wins.
     */
    private void parseTrackingUrls(VastResponse vastAdResponse) {
        try {
            if (vastAdResponse.ads.get(0).vastAd != null) {
                if (vastAdResponse.ads.get(0).vastAd.extensions != null && vastAdResponse.ads.get(0).vastAd.extensions.size() > 0) {
                    for (int i = 0; i < vastAdResponse.ads.get(0).vastAd.extensions.size(); i++) {
                        VastExtension extension = vastAdResponse.ads.get(0).vastAd.extensions.get(i);
                        if (extension != null && extension.impressions != null) {
                            List<String> list = extension.impressions;
                            for (int k = 0; k < list.size(); k++) {
                                if (list.get(k) != null) {
                                    trackingUrls.add(list.get(k));
                                }
                            }
                        }
                        if (extension != null && extension.companion != null) {
                            interactiveAd = extension.companion;
                        }
                    }
                }

            } else if (vastAdResponse.ads.get(0).inLine != null && vastAdResponse.ads.get(0).inLine.extensions != null && vastAdResponse.ads.get(0).inLine.extensions.size() > 0) {
                for (int i = 0; i < vastAdResponse.ads.get(0).inLine.extensions.size(); i++) {
                    VastExtension extension = vastAdResponse.ads.get(0).inLine.extensions.get(i);
                    if (extension != null && extension.impressions != null) {
                        List<String> list = extension.impressions;
                        for (int k = 0; k < list.size(); k++) {
                            if (list.get(k) != null) {
                                trackingUrls.add(list.get(k));
                            }
                        }
                    }
                    if (extension != null && extension.companion != null) {
                        interactiveAd = extension.companion;
                    }
                }
            }
        } catch (Exception xc) {
            xc.printStackTrace();
            notifyAdError("Error in parsing Vast Ad");
        }
    }

    /**
     * Reads only inline extensions, so a wrapper pass leaves clickThroughUrl alone. Every non-null
     * extension overwrites the value with its own clickThrough, null included. With two extensions
     * whose clickThrough values are a URL and then null, the result is null.
     */
    private void parseClickThroughUrl(VastResponse vastAdResponse) {
        try {
            if (vastAdResponse.ads.get(0).inLine != null && vastAdResponse.ads.get(0).inLine.extensions != null &&
                    vastAdResponse.ads.get(0).inLine.extensions.size() > 0) {
                for (int i = 0; i < vastAdResponse.ads.get(0).inLine.extensions.size(); i++) {
                    VastExtension extension = vastAdResponse.ads.get(0).inLine.extensions.get(i);
                    if (extension != null) {
                        clickThroughUrl = extension.clickThrough;
                    }
                }
            }
        } catch (Exception xc) {
            xc.printStackTrace();
            notifyAdError("Error in parsing Vast Ad");
        }

    }

    /**
     * Appends the whole impression list of the wrapper, or of the inline ad when there is no
     * wrapper. A null list makes addAll throw, which adds nothing and reports a parse error.
     */
    private void parseImpressionUrls(VastResponse vastAdResponse) {
        try {
            List<String> impressionUrl = null;
            if (vastAdResponse.ads.get(0).vastAd != null) {
                impressionUrl = vastAdResponse.ads.get(0).vastAd.impressionUrls;
            } else {
                impressionUrl = vastAdResponse.ads.get(0).inLine.impressionUrls;
            }
            this.impressionUrls.addAll(impressionUrl);
        } catch (Exception xc) {
            notifyAdError("Error in parsing Vast Ad");
        }
    }

    /**
     * Each pass adds at most one URL, and an empty string is skipped. A wrapper followed by its
     * inline ad therefore yields up to two entries.
     */
    private void parseErrorUrls(VastResponse vastAdResponse) {
        try {
            List<String> adErrorUrls = null;
            if (vastAdResponse.ads.get(0).vastAd != null) {
                adErrorUrls = vastAdResponse.ads.get(0).vastAd.errorUrls;
            } else {
                if (vastAdResponse != null && vastAdResponse.ads.get(0).inLine != null) {
                    adErrorUrls = vastAdResponse.ads.get(0).inLine.errorUrls;
                }
            }
            // Only the first Error URL of the wrapper or inline element is kept.
            String errorUrl = (adErrorUrls != null && adErrorUrls.size() > 0) ? adErrorUrls.get(0) : null;
            if (!TextUtils.isEmpty(errorUrl)) {
                this.errorUrls.add(errorUrl);
            }
        } catch (Exception xc) {
            notifyAdError("Error in parsing Vast Ad");
        }
    }

    /**
     * Reads the linear click-through from the wrapper's first creative when every object down to
     * videoClicks is present, and otherwise from the inline ad's first creative. The value is
     * stored only when non-empty, so a later pass without one keeps the earlier value.
     */
    private void parseCompanionUrl(VastResponse vastAdResponse) {
        try {
            String resourceUrl = null;
            VastLinear linear;
            if (vastAdResponse.ads.get(0).vastAd != null && vastAdResponse.ads.get(0).vastAd.adDetails != null &&
                    vastAdResponse.ads.get(0).vastAd.adDetails.size() > 0 &&
                    vastAdResponse.ads.get(0).vastAd.adDetails.get(0) != null && vastAdResponse.ads.get(0).vastAd.adDetails.get(0).linear != null &&
                    vastAdResponse.ads.get(0).vastAd.adDetails.get(0).linear.videoClicks != null) {

                linear = vastAdResponse.ads.get(0).vastAd.adDetails.get(0).linear;
                resourceUrl = linear.videoClicks.clickThrough;
            } else if (vastAdResponse.ads.get(0).inLine != null && vastAdResponse.ads.get(0).inLine.ads != null && vastAdResponse.ads.get(0).inLine.ads.get(0) != null &&
                    vastAdResponse.ads.get(0).inLine.ads.get(0).linear != null && vastAdResponse.ads.get(0).inLine.ads.get(0).linear.videoClicks != null) {

                linear = vastAdResponse.ads.get(0).inLine.ads.get(0).linear;
                resourceUrl = linear.videoClicks.clickThrough;
            }

            if (!TextUtils.isEmpty(resourceUrl)) {
                companionUrl = resourceUrl.replace("\n", "");
            }
        } catch (Exception xc) {
            notifyAdError("Error in parsing Vast Ad");
        }
    }

    /**
     * Appends the ClickTracking URLs of the first linear creative, from the wrapper or the inline
     * ad. They are gathered in urlList first, so a failure partway through the loop adds none of
     * them.
     */
    private void parseClickUrls(VastResponse vastAdResponse) {
        try {
            VastAdDetail adDetail = null;
            if (vastAdResponse.ads.get(0).vastAd != null) {
                // a wrapper's creatives are optional: without them it has no click URLs
                if (vastAdResponse.ads.get(0).vastAd.adDetails.isEmpty()) {
                    return;
                }
                adDetail = vastAdResponse.ads.get(0).vastAd.adDetails.get(0);
            } else {
                adDetail = vastAdResponse.ads.get(0).inLine.ads.get(0);
            }
            // A creative with no linear element throws and reports a parse error; a missing
            // VideoClicks element simply adds nothing.
            VastClickTrackers clickTrackers = adDetail.linear.videoClicks;
            List<String> urlList = new ArrayList<>();
            if (clickTrackers != null) {
                List<ClickTracking> clickTrackings = clickTrackers.clickTrackers;
                // A null clickTrackers list throws inside the try, so no click URLs are added and
                // a parse error is reported.
                for (ClickTracking vastClickTracking : clickTrackings) {
                    urlList.add(vastClickTracking.url);
                }
                this.clickUrls.addAll(urlList);
            }
        } catch (Exception xc) {
            notifyAdError("Error in parsing Vast Ad");
        }
    }

    public void endOmSession() {
        if (adView != null && adView.vmaxOM != null) {
            adView.vmaxOM.endVastAdSession();
        }
    }

    /**
     * This callback and the video callbacks after it only forward to the ad view, and do nothing
     * when none is set.
     */
    public void onVideoPrepared() {
        if (adView != null) {
            adView.onVideoPrepared(adView.adContainer, adView.adListener);
        }
    }

    public void onVideoStarted() {
        if (adView != null) {
            adView.onVideoStarted();
        }
    }

    public void onVideoPaused() {
        if (adView != null) {
            adView.onVideoPaused();
        }
    }

    public void onVideoCompleted() {
        if (adView != null) {
            adView.onVideoCompleted();
        }
    }

    public void onVideoResumed() {
        if (adView != null) {
            adView.onVideoResumed();
        }
    }

    public void onVideoSkipped() {
        if (adView != null) {
            adView.onVideoSkipped();
        }
    }

    /**
     * Returns the live list, not a copy; markImpressionFired and reset clear this same list in
     * place.
     */
    public List<String> getImpressionUrls() {
        return impressionUrls;
    }

    public List<String> getErrorUrls() {
        return errorUrls;
    }

    public String getCompanionUrl() {
        return companionUrl;
    }

    public String getClickThroughUrl() {
        return clickThroughUrl;
    }

    /**
     * Fires the companion's own click trackers, or the linear click URLs when it has none, then
     * reports the interaction to the ad view. Unlike fireClickTracking, it never calls the
     * VastListener. A fresh AdLoader is created for each call instead of using the field.
     */
    public void fireCompanionClickTracking() {
        AdLoader adLoader = new AdLoader();
        try {
            Utility.showDebugLog("vmax", "Firing VAST Event: event= Click VAST ");
            if (getCompanionClickTrackers() != null && getCompanionClickTrackers().size() > 0) {
                adLoader.fireTrackingUrls(getCompanionClickTrackers());
            } else {
                adLoader.fireTrackingUrls(getClickUrls());
            }
            fireInteraction();
        } catch (Exception exc) {

        }
    }

    /**
     * Fires the linear click URLs, reports the interaction, then calls the VastListener if one is
     * set. Any exception silently skips the remaining steps.
     */
    public void fireClickTracking() {
        AdLoader adLoader = new AdLoader();
        try {
            adLoader.fireTrackingUrls(getClickUrls());
            fireInteraction();
            if (vastListener != null) {
                vastListener.onEvent();
            }
        } catch (Exception exc) {
        }
    }

    public List<String> getClickUrls() {
        return clickUrls;
    }

    public String getCompanionClickUrl() {
        return companionClickUrl;
    }

    public List<TrackingEvent> getExtensions() {
        return extensions;
    }

    public List<String> getCompanionClickTrackers() {
        return companionClickTrackers;
    }

    public String getStaticResourceUrl() {
        return staticResourceUrl;
    }

    public String getHtmlResource() {
        return htmlResource;
    }

    public List<VastCreative> getCompanions() {
        return companions;
    }

    /**
     * This getter and the two below return null when no ad view is set.
     */
    public String getVastUrl() {
        if (adView != null) {
            return adView.getVastUrl();
        }
        return null;
    }

    public String getCampaignId() {
        if (adView != null) {
            return adView.getCampaignId();
        }
        return null;
    }

    public String getAdSpotId() {
        if (adView != null) {
            return adView.getAdSpotId();
        }
        return null;
    }

    /**
     * Created on first use. After reset drops it, the next call starts a new empty list.
     */
    public ArrayList<String> getPendingUrls() {
        if (pendingUrls == null) {
            pendingUrls = new ArrayList<>();
        }
        return pendingUrls;
    }


    public void setRequestTimeout(int timeOut) {
        requestTimeout = timeOut;
    }

    public void setCompanionSize(int width, int height) {
        if (adView != null) {
            adView.setCompanionSize(width, height);
        }
    }

    public void setActivity(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    // this gets called when user clicks on vast ad
    public void handleVastClickThrough(final Context context) {
        // True only when the URL came from clickThroughUrl. It allows exactly one retry with
        // companionUrl when no app can open the link.
        boolean isClickIntentFound = false;
        try {
            // The extension click-through takes precedence over the linear VideoClicks
            // click-through.
            if (clickThroughUrl != null && !TextUtils.isEmpty(clickThroughUrl)) {
                resolvedClickUrl = clickThroughUrl;
                isClickIntentFound = true;
            } else if (companionUrl != null && !TextUtils.isEmpty(companionUrl)) {
                resolvedClickUrl = companionUrl;
            }
            Utility.showDebugLog("vmax", "vastClickUrl : " + resolvedClickUrl);
            if (resolvedClickUrl == null || TextUtils.isEmpty(resolvedClickUrl)) {
                return;
            }
            // Trimmed first. With a leading space, Uri.parse would read the scheme as " https",
            // and the URLUtil http checks, which compare the first characters, would fail.
            resolvedClickUrl = resolvedClickUrl.trim();
            Uri tempUri = Uri.parse(resolvedClickUrl);
            String tempScheme = tempUri.getScheme();
            // A vmax-scheme URL is handed to the ad view, and click tracking is deferred to the
            // callback passed along with it.
            if (tempScheme != null && !TextUtils.isEmpty(tempScheme) && "vmax".equals(tempScheme)) {
                adView.handleVmaxSchemeClick(resolvedClickUrl, false, new ClickThroughCallback() {
                    @Override
                    public void onClickThrough() {
                        fireClickTracking();
                    }
                });
                return;
            }
            // click-control is read from the ad config's JSON body. {"click-control":1} or the
            // string "1" gives 1, which opens http(s) links in WebViewFullscreenActivity. A
            // missing body or key keeps 0. A non-numeric value or malformed JSON throws, and the
            // outer catch ends the click with nothing opened or tracked.
            int clickControl = 0;
            JSONObject jsonObject = null;
            String response = getAdConfig() != null ? getAdConfig().getBody() : null;
            if (response != null && !TextUtils.isEmpty(response)) {
                jsonObject = new JSONObject(response);
                if (jsonObject != null && jsonObject.has("click-control")) {
                    clickControl = Integer.parseInt(jsonObject.get("click-control").toString());
                }
            }
            if (clickControl == 1 && (URLUtil.isHttpsUrl(resolvedClickUrl) || URLUtil.isHttpUrl(resolvedClickUrl))) {
                Bundle bundle = new Bundle();
                bundle.putString("url", resolvedClickUrl);
                // The orientation is -1 when there is no ad config.
                bundle.putInt("screen_orientation", getAdConfig() != null ? getAdConfig().resolveOrientation(adView.getRequestedOrientation()) : -1);
                Intent intent = new Intent(context, WebViewFullscreenActivity.class);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                boolean canHandleIntent = IntentUtils.deviceCanHandleIntent(context, intent);
                // Tracking fires only after the intent is known to resolve, so a link nothing can
                // open records no click on this path.
                if (canHandleIntent) {
                    fireClickTracking();
                    recordVastEvent("click");
                    context.startActivity(intent);
                    return;
                }
            }
            // Next, the host app itself is offered the URL. The intent is limited to the app's own
            // package, whose name is read back through PackageManager. This path fires click
            // tracking but does not call recordVastEvent.
            if (URLUtil.isHttpsUrl(resolvedClickUrl) || URLUtil.isHttpUrl(resolvedClickUrl)) {
                String packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setPackage(packageName);
                intent.setData(Uri.parse(resolvedClickUrl));
                boolean canHandleIntent = IntentUtils.deviceCanHandleIntent(context, intent);
                if (canHandleIntent) {
                    Utility.showDebugLog("vmax", "App itself can handle this intent");
                    fireClickTracking();
                    context.startActivity(intent);
                    return;
                }
            }

            // Next comes a browser package named in the code, tried only if it is installed.
            // Tracking again fires without recordVastEvent.
            if (Utility.isPackageInstalled("com.jio.web", context) && (URLUtil.isHttpsUrl(resolvedClickUrl) || URLUtil.isHttpUrl(resolvedClickUrl))) {//Opening on JIO Browser
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setPackage("com.jio.web");
                i.setData(Uri.parse(resolvedClickUrl));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                boolean isIntentAvailable = IntentUtils.deviceCanHandleIntent(context, i);
                if (isIntentAvailable) {
                    fireClickTracking();
                    Utility.showDebugLog("vmax", "Opening Intent in JIO browser: " + resolvedClickUrl);
                    context.startActivity(i);
                    return;
                }
            }
            // Anything not opened yet is split by scheme: intent: URLs take the deep-link path
            // below, and everything else takes the generic path.
            Uri clickThroughUri = Uri.parse(resolvedClickUrl);
            if ("intent".equals(clickThroughUri.getScheme())) {
                // Parsing with URI_INTENT_SCHEME builds the intent from the URL. Adding BROWSABLE
                // and clearing the component and selector make it resolve by action, data and
                // categories, rather than to a component named in the URL.
                Intent intent = Intent.parseUri(resolvedClickUrl, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                boolean isDeeplinkFound = IntentUtils.deviceCanHandleIntent(context, intent);
                Utility.showDebugLog("vmax", "Deeplink deviceCanHandleIntent for VAST=" + isDeeplinkFound);
                if (isDeeplinkFound) {
                    fireClickTracking();
                    recordVastEvent("click");
                    context.startActivity(intent);
                    return;
                }
                // browser_fallback_url comes from the parsed intent's extras. When some activity
                // can open it, it is shown with a plain ACTION_VIEW intent.
                String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                Utility.showDebugLog("vmax", "Deeplink fallbackUrl=" + fallbackUrl);
                boolean isFallbackFound = IntentUtils.isIntentActivityAvailable(context, fallbackUrl);
                if (isFallbackFound) {
                    fireClickTracking();
                    recordVastEvent("click");
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(fallbackUrl));
                    browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(browserIntent);
                    return;
                } else if (isClickIntentFound) {
                    clickThroughUrl = null;
                    resolvedClickUrl = companionUrl;
                    handleVastClickThrough(context);
                    return;
                } else {
                    return;
                }
            } else {
                // Generic path: availability is checked against the URL itself, while
                // Utility.handleChromeandExternalClick supplies the launcher, either a plain
                // Intent or a CustomTabsIntent.
                boolean isIntentAvailable = IntentUtils.isIntentActivityAvailable(context, resolvedClickUrl);
                Utility.showDebugLog("vmax", "isIntentAvailable=" + isIntentAvailable);
                Object object = Utility.handleChromeandExternalClick(context, clickThroughUri.toString());
                boolean isChromeTab = false;
                Intent intent;
                // Any result that is not an Intent is treated as a CustomTabsIntent. The tab
                // itself is used only when the context is an Activity; otherwise its inner intent
                // is started as a new task.
                if (object != null && object instanceof Intent) {
                    intent = (Intent) object;
                } else {
                    intent = ((CustomTabsIntent) object).intent;
                    isChromeTab = true;
                }
                if (isIntentAvailable) {
                    fireClickTracking();
                    recordVastEvent("click");
                    // The click URI is set on the launcher intent, while the custom tab receives
                    // it through launchUrl.
                    intent.setData(clickThroughUri);
                    if (isChromeTab && context instanceof Activity) {
                        Utility.showDebugLog("vmax", "Opening on chrometab");

                        ((CustomTabsIntent) object).launchUrl(context, Uri.parse(clickThroughUri.toString()));

                    } else {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                    return;
                } else if (isClickIntentFound) {
                    clickThroughUrl = null;
                    resolvedClickUrl = companionUrl;
                    handleVastClickThrough(context);
                    return;
                } else {
                    // With no target and no retry left, error 4007 is sent through ErrorReporter,
                    // tagged with the ad spot when an ad view exists, so the failure is recorded
                    // even though nothing opens.
                    VmaxAdError baseLogEntry = new VmaxAdError();
                    baseLogEntry.setErrorCode("4007");
                    baseLogEntry.setErrorDescription("Click intent not found ");
                    AdErrorLog errorPing = new AdErrorLog();
                    errorPing.setError(baseLogEntry);
                    if (adView != null) {
                        errorPing.setAdSpotId(adView.getAdSpotId());
                    }
                    errorPing.setClassName("VastAdController");
                    errorPing.setMethodName("handleVastClickThrough");
                    errorPing.setTimestamp(Utility.getCurrentDateTime());
                    ErrorReporter.getInstance().report(context, errorPing);
                }
            }
        } catch (Exception ex) {
            // Any exception ends the click silently, and this can happen after tracking has
            // already fired, for example when startActivity throws.
            return;
        }
    }

    /**
     * Runs the same cascade as handleVastClickThrough for a companion click, with clickThroughUrl
     * taking precedence over companionClickUrl. When channelClick is true, nothing is opened and
     * only the companion click trackers fire. The web-view, own-app and browser paths call
     * fireClickTracking, that is, the linear trackers plus the VastListener. The deep-link,
     * fallback and generic paths call fireCompanionClickTracking, and none of these three call
     * recordVastEvent.
     */
    public void handleVastCompanionClickThrough(Context context, boolean channelClick) {
        boolean isClickIntentFound = false;
        try {
            if (!channelClick) {
                if (clickThroughUrl != null && !TextUtils.isEmpty(clickThroughUrl)) {
                    resolvedCompanionClickUrl = clickThroughUrl;
                    isClickIntentFound = true;
                } else if (companionClickUrl != null && !TextUtils.isEmpty(companionClickUrl)) {
                    resolvedCompanionClickUrl = companionClickUrl;
                }
                Utility.showDebugLog("vmax", "handleVastCompanionClickThrough() :" + resolvedCompanionClickUrl);
                if (resolvedCompanionClickUrl == null || TextUtils.isEmpty(resolvedCompanionClickUrl)) {
                    return;
                }
                resolvedCompanionClickUrl = resolvedCompanionClickUrl.trim();

                Uri tempUri = Uri.parse(resolvedCompanionClickUrl);
                String tempScheme = tempUri.getScheme();
                // A vmax-scheme companion URL goes to the ad view, with companion click tracking
                // deferred to the callback.
                if (tempScheme != null && !TextUtils.isEmpty(tempScheme) && "vmax".equals(tempScheme)) {
                    adView.handleVmaxSchemeClick(resolvedCompanionClickUrl, false, new ClickThroughCallback() {
                        @Override
                        public void onClickThrough() {
                            fireCompanionClickTracking();
                        }
                    });
                    return;
                }
                int clickControl = 0;
                JSONObject jsonObject = null;
                String response = getAdConfig() != null ? getAdConfig().getBody() : null;
                if (response != null && !TextUtils.isEmpty(response)) {
                    jsonObject = new JSONObject(response);
                    if (jsonObject != null && jsonObject.has("click-control")) {
                        clickControl = Integer.parseInt(jsonObject.get("click-control").toString());
                    }
                }
                if (clickControl == 1 && (URLUtil.isHttpsUrl(resolvedCompanionClickUrl) || URLUtil.isHttpUrl(resolvedCompanionClickUrl))) {
                    Bundle bundle = new Bundle();
                    bundle.putString("url", resolvedCompanionClickUrl);
                    bundle.putInt("screen_orientation", getAdConfig() != null ? getAdConfig().resolveOrientation(adView.getRequestedOrientation()) : -1);
                    Intent intent = new Intent(context, WebViewFullscreenActivity.class);
                    intent.putExtras(bundle);

                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    boolean canHandleIntent = IntentUtils.deviceCanHandleIntent(context, intent);
                    if (canHandleIntent) {
                        fireClickTracking();
                        recordVastEvent("click");
                        context.startActivity(intent);
                        return;
                    }
                }
                if (URLUtil.isHttpsUrl(resolvedCompanionClickUrl) || URLUtil.isHttpUrl(resolvedCompanionClickUrl)) {
                    String packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setPackage(packageName);
                    intent.setData(Uri.parse(resolvedCompanionClickUrl));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    boolean canHandleIntent = IntentUtils.deviceCanHandleIntent(context, intent);
                    if (canHandleIntent) {
                        Utility.showDebugLog("vmax", "App itself can handle this intent");
                        fireClickTracking();
                        context.startActivity(intent);
                        return;
                    }
                }

                if (Utility.isPackageInstalled("com.jio.web", context) && (URLUtil.isHttpsUrl(resolvedCompanionClickUrl) || URLUtil.isHttpUrl(resolvedCompanionClickUrl))) {//Opening on JIO Browser
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setPackage("com.jio.web");
                    i.setData(Uri.parse(resolvedCompanionClickUrl));
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    boolean isIntentAvailable = IntentUtils.deviceCanHandleIntent(context, i);
                    if (isIntentAvailable) {
                        fireClickTracking();
                        Utility.showDebugLog("vmax", "Opening Intent in JIO browser: " + resolvedCompanionClickUrl);
                        context.startActivity(i);
                        return;
                    }
                }

                Uri clickThroughUri = Uri.parse(resolvedCompanionClickUrl);
                if ("intent".equals(clickThroughUri.getScheme())) {
                    Intent intent = Intent.parseUri(resolvedCompanionClickUrl, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    boolean isDeeplinkFound = IntentUtils.deviceCanHandleIntent(context, intent);
                    Utility.showDebugLog("vmax", "Deeplink deviceCanHandleIntent for VAST=" + isDeeplinkFound);
                    if (isDeeplinkFound) {
                        fireCompanionClickTracking();
                        context.startActivity(intent);
                        return;
                    }
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    Utility.showDebugLog("vmax", "Deeplink fallbackUrl=" + fallbackUrl);
                    boolean isFallbackFound = IntentUtils.isIntentActivityAvailable(context, fallbackUrl);
                    if (isFallbackFound) {
                        fireCompanionClickTracking();
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(fallbackUrl));
                        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(browserIntent);
                        return;
                    } else if (isClickIntentFound) {
                        clickThroughUrl = null;
                        resolvedCompanionClickUrl = companionClickUrl;
                        handleVastCompanionClickThrough(context, false);
                        return;
                    } else {
                        return;
                    }
                } else {
                    boolean isIntentAvailable = IntentUtils.isIntentActivityAvailable(context, resolvedCompanionClickUrl);
                    Utility.showDebugLog("vmax", "isIntentAvailable=" + isIntentAvailable);
                    Object object = Utility.handleChromeandExternalClick(context, clickThroughUri.toString());
                    boolean isChromeTab = false;
                    Intent intent;
                    if (object != null && object instanceof Intent) {
                        intent = (Intent) object;
                    } else {
                        intent = ((CustomTabsIntent) object).intent;
                        isChromeTab = true;
                    }
                    if (isIntentAvailable) {
                        fireCompanionClickTracking();
                        intent.setData(clickThroughUri);

                        if (isChromeTab && context instanceof Activity) {
                            Utility.showDebugLog("vmax", "Opening on chrometab");

                            ((CustomTabsIntent) object).launchUrl(context, Uri.parse(clickThroughUri.toString()));

                        } else {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                        return;
                    } else if (isClickIntentFound) {
                        clickThroughUrl = null;
                        resolvedCompanionClickUrl = companionClickUrl;
                        handleVastCompanionClickThrough(context, false);
                        return;
                    } else {
                        // The same 4007 report as in handleVastClickThrough, under this method's
                        // name.
                        VmaxAdError baseLogEntry = new VmaxAdError();
                        baseLogEntry.setErrorCode("4007");
                        baseLogEntry.setErrorDescription("Click intent not found ");
                        AdErrorLog errorPing = new AdErrorLog();
                        errorPing.setError(baseLogEntry);
                        if (adView != null) {
                            errorPing.setAdSpotId(adView.getAdSpotId());
                        }
                        errorPing.setClassName("VastAdController");
                        errorPing.setMethodName("handleVastCompanionClickThrough");
                        errorPing.setTimestamp(Utility.getCurrentDateTime());
                        ErrorReporter.getInstance().report(context, errorPing);
                    }
                }
            } else {
                fireCompanionClickTracking();
            }
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Points the companion click at the creative actually clicked: its click-through, with line
     * breaks removed, and its trackers replace the parsed ones before the cascade runs. adObject
     * and its companionClickThrough must be non-null, because nothing here catches the exception.
     * A non-empty clickThroughUrl still takes precedence inside the cascade.
     */
    public void setCompanionAd(Context context, boolean channelClick, VastCreative adObject) {
        if (companionClickUrl != null) {
            companionClickUrl = null;
        }
        companionClickUrl = adObject.companionClickThrough.replace("\n", "");
        if (companionClickTrackers != null) {
            companionClickTrackers.clear();
        }
        if (adObject.companionClickTrackers != null && adObject.companionClickTrackers.size() > 0) {
            for (int i = 0; i < adObject.companionClickTrackers.size(); i++) {
                companionClickTrackers.add(adObject.companionClickTrackers.get(i).url);
            }
        }
        handleVastCompanionClickThrough(context, channelClick);
    }

    // Viewability registration for the OM SDK
    public void registerNativeAdView(View view) {
        if (adView != null && adView.vmaxOM != null && view != null) {
            adView.vmaxOM.registerNativeAdView(view);
        }
    }

    /**
     * Registers only when OM is enabled or an extension supplied interactiveAd. The extension
     * impression URLs collected in trackingUrls are passed along.
     */
    public void registerViewabilityObservers(View overlay, MediaPlayer mp, List<View> friendlyObstruction) {
        if (adView != null) {
            if (adView.isOmEnabled() || interactiveAd != null) {
                if (friendlyObstruction == null) {
                    adView.registerVideoViewability(mp, overlay, trackingUrls, interactiveAd, null);
                } else {
                    adView.registerVideoViewability(mp, overlay, trackingUrls, interactiveAd, friendlyObstruction);
                }
            }
        }
    }

    /**
     * Reads Duration from the first creative of the inline element and turns HH:mm:ss into seconds
     * by subtracting a parsed midnight, which cancels the time-zone offset: "00:01:30" gives 90000
     * ms, so 90. DateFormat.parse reads only the leading part, so "00:00:30.500" gives 30. On any
     * failure adDurationSeconds keeps its value, which is -1 if it was never set.
     */
    public void parseMediaDuration(VastResponse vastAdResponse) {
        try {
            if (vastAdResponse.ads.size() > 0 &&
                    vastAdResponse.ads.get(0).inLine.ads.size() >= 1) {
                VastAdDetail vastAdDetail = vastAdResponse.ads.get(0).inLine.ads.get(0);
                VastLinear vastLinear = vastAdDetail.linear;
                String time = vastLinear.duration;
                DateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                Date midnight = null;
                Date durationTime = null;
                midnight = formatter.parse("00:00:00");
                durationTime = formatter.parse(time);
                long diff = durationTime.getTime() - midnight.getTime();
                adDurationSeconds = diff / 1000;
                Utility.showDebugLog("vmax", "Vast Ad Duration : " + adDurationSeconds);
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public void onParseComplete(VastResponse vastAdResponse, Map<String, String> requestMap) {
        try {
            // An empty ad list counts as no ad: the player is marked prepared and error 1010 is
            // reported.
            if (vastAdResponse.ads.size() <= 0) {
                adView.setPlayerPreparedinCache(true);
                VmaxAdError noAdError = VmaxAdError.getErrorList().get("1010");
                noAdError.setErrorDescription("Rendering error");
                adView.reportAdError(noAdError, "VastAdController", "onParseComplete");
            } else {
                if (requestMap != null) {
                    // Headers are applied only when a request map is passed; responses fetched for
                    // a wrapper come back through loadVast with null.
                    setResponseHeaders(requestMap);
                }
                // This branch is taken when the first ad is not a wrapper.
                if (vastAdResponse == null || vastAdResponse.ads == null || vastAdResponse.ads.size() <= 0 || vastAdResponse.ads.get(0) == null
                        || vastAdResponse.ads.get(0).vastAd == null) {
                    // A single ad, or several ads while a present ad view has pods disabled, is
                    // parsed as one ad. Every other multi-ad response, including one with no ad
                    // view, becomes a pod.
                    if (vastAdResponse.ads.size() == 1 || (adView != null && !adView.isAdPodEnabled())) {
                        parseVastAd(vastAdResponse);
                        setAdObject(vastAdResponse);
                        this.vastResponse = vastAdResponse;
                        if (adLoadListener != null) {
                            adLoadListener.onAdLoaded(vastAdResponse);
                        }
                    } else {
                        //Vast Wrapper Pod case
                        Utility.showDebugLog("vmax", "Vast Wrapper Pod case");
                        // Pod ads are reordered but not run through parseVastAd, so this pass adds
                        // nothing to the URL lists. Duration ordering applies when the ad view
                        // asked for a positive ad duration.
                        vastAdResponse = prepareVastAdSequence(vastAdResponse, adView != null && (adView.getRequestedAdDuration() > 0));
                        setAdObject(vastAdResponse);
                        this.vastResponse = vastAdResponse;
                        if (adLoadListener != null) {
                            adLoadListener.onAdLoaded(vastAdResponse);
                        }
                    }
                } else {
                    // Wrapper: its trackers are collected now, then its tag URI is fetched. The
                    // redirected response returns through loadVast into this method, adding the
                    // next level's trackers to the same lists.
                    parseVastAd(vastAdResponse);
                    requestVastAd(vastAdResponse);
                }
            }
        } catch (Exception xc) {
            xc.printStackTrace();
            notifyAdError("Error in parsing Vast Ad");
        }
    }

    public void notifyAdFailed(VmaxAdError error) {
        if (adView != null) {
            adView.reportAdError(error, "VastAdController", "didFailedToLoadAd");
        }
    }

    public void setVastListener(InstreamVideoView.VastListener vastListener) {
        this.vastListener = vastListener;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    /**
     * Each call creates a new VastRequest and replaces the stored one, so cancelVastRequest and
     * cancelAd reach only the latest request.
     */
    public void loadVast(String response, Map<String, String> requestMap) {
        vastRequest = new VastRequest(this, requestMap, cacheEnabled);
        vastRequest.execute(new String[]{response});
    }


    /**
     * The AdLoader created here is the one requestVastAd uses to follow wrappers, so loadAd must
     * run before any wrapper is fetched.
     */
    public void loadAd(String response, Map<String, String> requestMap, BaseAdController.AdLoadListener adLoadListener, VmaxAdView adView) {
        this.adLoader = new AdLoader();
        this.adLoadListener = adLoadListener;
        this.adView = adView;
        loadVast(response, requestMap);
    }

    /**
     * Deletes the end-card file written by createEndCardFile and ignores any failure. Then, when
     * an ad view is set, it fires the completion callback first if the video finished, and after
     * that tells the ad view that the ad ended.
     */
    public void onVideoAdEnd(boolean videoEnded) {
        try {
            if (endCardCreated && (endCardFilePath != null && !TextUtils.isEmpty(endCardFilePath))) {
                File fileEndCard = new File(endCardFilePath);
                if (fileEndCard.exists()) {
                    fileEndCard.delete();
                }
            }
        } catch (Exception e) {
        }
        if (adView != null) {
            Utility.showDebugLog("vmax", "onVideoAdEnd ");
            if (videoEnded) {
                onVideoCompleted();
            }
            adView.onVideoAdEnd(videoEnded);
        }
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void notifyAdView(int resultCode) {
        if (adView != null) {
            adView.onAdView(resultCode);
        }
    }

    public void setVastBillboardContext(Activity activity) {
        if (adView != null) {
            adView.setVastBillBoardContext(activity);
        }
    }

    /**
     * Reads skipOffset from the inline ad's first creative. Percentages depend on
     * adDurationSeconds: "10%" on a 30-second ad gives 10 * 30 / 100 = 3, and with the duration
     * still -1 integer division gives 0. A value with neither "%" nor ":" leaves skipOffsetSeconds
     * as it was, -1 if it was never set.
     */
    public void parseSkipOffset(VastResponse vastAdResponse) {
        try {
            if (vastAdResponse.ads.size() > 0 &&
                    vastAdResponse.ads.get(0).inLine.ads.size() >= 1) {
                VastAdDetail vastAdDetail = vastAdResponse.ads.get(0).inLine.ads.get(0);
                VastLinear vastLinear = vastAdDetail.linear;
                String skipOffset = vastLinear.skipOffset;
                Utility.showErrorLog("vmax","Response offset is : "+skipOffset);
                if (!TextUtils.isEmpty(skipOffset)) {
                    if (skipOffset.contains("%")) {
                        /*Skip offset in percentage(10%)*/
                        Utility.showDebugLog("vmax", "Offset is in % format");
                        int percentage = Integer.parseInt(skipOffset.trim().substring(0, skipOffset.indexOf("%")));
                        skipOffsetSeconds = (percentage * adDurationSeconds) / 100;
                    } else if (skipOffset.contains(":")) {
                        Utility.showDebugLog("vmax", "Offset is in date format");
                        //Skip offset as HH:mm:ss, or HH:mm:ss:SSS as fallback
                        Date midnight = null;
                        Date offsetTime = null;
                        try{
                            DateFormat formatter = new SimpleDateFormat("HH:mm:ss");

                            midnight = formatter.parse("00:00:00");
                            offsetTime = formatter.parse(skipOffset);
                            long diff = offsetTime.getTime() - midnight.getTime();
                            skipOffsetSeconds = (diff / 1000);

                        }catch (Exception ex){
                            DateFormat formatter2 = new SimpleDateFormat("HH:mm:ss:SSS");
                            Date midnightWithMillis = null;
                            Date offsetTimeWithMillis = null;
                            midnightWithMillis = formatter2.parse("00:00:00:000");
                            offsetTimeWithMillis = formatter2.parse(skipOffset);
                            long diff = offsetTimeWithMillis.getTime() - midnightWithMillis.getTime();
                            skipOffsetSeconds = (diff / 1000);
                        }

                    }
                }
                Utility.showDebugLog("vmax", "Vast Ad skip offest : " + skipOffsetSeconds);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * The media type, size, bitrate, codec and API framework values are set by callers and
     * returned unchanged; no parsing step in this class fills them.
     */
    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * Also cleared by reset.
     */
    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public String getMediaType() {
        return mediaType;
    }

    /**
     * Uses the AdLoader created in loadAd and the timeout from setRequestTimeout, which is 0 if
     * that was never called.
     */
    public void requestVastAd(VastResponse vastResponse) {
        // This expects ads.get(0).vastAd to be non-null. The wrapper's tag URI is fetched, and
        // the response comes back through createResponseListener.
        adLoader.sendRequest(createResponseListener(), createFailureListener(), vastResponse.ads.get(0).vastAd.id, requestTimeout);
    }

    public void setMediaWidth(String mediaWidth) {
        this.mediaWidth = mediaWidth;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    public String getMediaWidth() {
        return mediaWidth;
    }

    public void setMediaHeight(String mediaHeight) {
        this.mediaHeight = mediaHeight;
    }

    public String getMediaHeight() {
        return mediaHeight;
    }

    public void setMediaBitrate(String mediaBitrate) {
        this.mediaBitrate = mediaBitrate;
    }

    public String getMediaBitrate() {
        return mediaBitrate;
    }

    public void setMediaCodec(String mediaCodec) {
        this.mediaCodec = mediaCodec;
    }

    public String getMediaCodec() {
        return mediaCodec;
    }

    public void setMediaApiFramework(String mediaApiFramework) {
        this.mediaApiFramework = mediaApiFramework;
    }

    public String getMediaApiFramework() {
        return mediaApiFramework;
    }

    public void setMediaMaxBitrate(String mediaMaxBitrate) {
        this.mediaMaxBitrate = mediaMaxBitrate;
    }

    public String getMediaMaxBitrate() {
        return mediaMaxBitrate;
    }

    /**
     * Wraps the markup in a minimal HTML page with no body margin or padding, writes it to the
     * cache directory as the ad view's hash followed by _EndCard.html, and returns its file URL;
     * with hash "abc" the result ends in "/abc_EndCard.html". endCardCreated is set before the
     * write, so onVideoAdEnd tries the delete even when writing failed. A non-null adView is
     * required, and the same hash reuses and overwrites the same file.
     */
    public String createEndCardFile(String endCardData){
        FileWriter fileWriter = null;
        endCardCreated = true;
        String endCardPath = adView.getHash() + "_EndCard.html";
        String html = "<!DOCTYPE html><body style=\"margin:0;padding:0\">" + endCardData + "</body></html>";
        endCardFilePath = adView.getContext().getCacheDir().getPath() + "/" + endCardPath;
        File fileCreative = new File(endCardFilePath);
        try {
            fileWriter = new FileWriter(fileCreative);
            fileWriter.write(html);
            fileWriter.close();
        } catch (Exception exc) {
            exc.printStackTrace();
            // A file that could not be written is no end card: close it and give no URL.
            try {
                if (fileWriter != null) fileWriter.close();
            } catch (Exception ignored) {
            }
            return null;
        }
        return "file://" + fileCreative.getPath();
    }

    public String getAdId() {
        return adId;
    }

    /**
     * Reports error 1011 with the given text through onAdError; with no ad view, parse failures go
     * unreported. It is called once per failing extractor, so one bad response can produce several
     * reports.
     */
    public void notifyAdError(String description) {
        if (adView != null) {
            VmaxAdError noAdError = VmaxAdError.getErrorList().get("1011");
            noAdError.setErrorDescription(description);
            adView.onAdError(noAdError);
        }
    }

    public long getSkipOffset() {
        return skipOffsetSeconds;
    }

    /**
     * Matching ignores case, so "Start" returns the URLs of events named "start". A new list is
     * returned, empty when nothing matches. An event with a null name throws, and the URLs found
     * before it are returned.
     */
    public List<String> getTrackingUrlsForEvent(String event) {
        List<String> urlsList = new ArrayList<>();
        try {
            for (TrackingEvent trackingEvent : trackingEvents) {
                if (trackingEvent.eventName.equalsIgnoreCase(event)) {
                    urlsList.add(trackingEvent.url);
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return urlsList;
    }

    /**
     * Reports error 1004 as a video timeout, only when an ad view exists.
     */
    public void onAdTimeout() {
        if (adView != null) {
            VmaxAdError noAdError = VmaxAdError.getErrorList().get("1004");
            noAdError.setErrorDescription("Video Ad Timeout Error");
            adView.reportAdError(noAdError, "VastAdController", "adTimeoutError");
        }
    }

    /**
     * Matches are collected first and removed afterwards, because removing from trackingEvents
     * inside its own for-each loop would throw ConcurrentModificationException.
     */
    public void removeTrackingEvent(String event) {
        try {
            List<TrackingEvent> tempEventList = new ArrayList<>();
            for (TrackingEvent trackingEvent : trackingEvents) {
                if (trackingEvent.eventName.equalsIgnoreCase(event)) {
                    tempEventList.add(trackingEvent);
                }
            }
            for (int i = 0; i < tempEventList.size(); i++) {
                if (trackingEvents != null) {
                    trackingEvents.remove(tempEventList.get(i));
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Returns -1 when no ad view is set.
     */
    public int getTimeout() {
        if (adView != null) {
            return adView.getTimeOut();
        }
        return -1;
    }

    /**
     * Forwards to vmaxMOATAdapter and to vmaxOM, each only when present.
     */
    public void recordVastEvent(String vastEvent) {
        if (adView != null && adView.vmaxMOATAdapter != null) {
            adView.vmaxMOATAdapter.recordVastEvent(vastEvent);

        }

        if (adView != null && adView.vmaxOM != null) {
            adView.vmaxOM.recordVastEvent(vastEvent);

        }
    }

    public void setStaticResourceUrl(String staticResourceUrl) {
        this.staticResourceUrl = staticResourceUrl;
    }

    /**
     * Unlike the forwarding methods around it, this does not check adView, so an ad view must be
     * set.
     */
    public boolean isVideoPlaying() {
        return adView.isVideoPlaying();
    }

    public void startPlayback() {
        if (adView != null) {
            adView.startPlayback();
        }
    }

    public void setHtmlResource(String htmlResource) {
        this.htmlResource = htmlResource;
    }

    public void stopAd() {
        if (adView != null) {
            adView.stopAd();
        }
    }

    public void resetAd() {
        if (adView != null) {
            adView.resetAd();
        }
    }

    public void fireInteraction() {
        if (adView != null) {
            adView.didInteractWithAd();
        }
    }

    public void setCompanionDismissed() {
        if (adView != null) {
            adView.handleCompanionDismissCase = true;
        }
    }

    /**
     * Runs only when parseResources found a static or HTML companion. It turns showing the
     * companion back on and clears the dismissed flag set by setCompanionDismissed before caching
     * starts.
     */
    public void initiateCachingCompanionAd() {
        Utility.showDebugLog("vmax", "initiateCachingCompanionAd()");
        try {
            if ((staticResourceUrl != null || htmlResource != null) && adView != null) {
                adView.showCompanionAd = true;
                adView.handleCompanionDismissCase = false;
                adView.cacheCompanionAd();
            }
        } catch (Exception ex) {
        }
    }

    public void releaseAd() {
        if (adView != null) {
            adView.releaseAd();
        }
    }

    /**
     * Cancels the latest VastRequest, passing true, then the ad view's own work.
     */
    public void cancelAd() {
        if (vastRequest != null) {
            vastRequest.cancel(true);
        }
        if (adView != null) {
            adView.cancelAd();
        }
    }

    /**
     * Drops pendingUrls, the static sInstance and the ad view, after which the forwarding methods
     * do nothing. trackingEvents, impressionUrls and clickUrls are emptied; the other collected
     * lists and the parsed single values stay until a later pass replaces them.
     */
    public void reset() {

        if (pendingUrls != null) {
            pendingUrls.clear();
            pendingUrls = null;
        }
        sInstance = null;
        adView = null;

        trackingEvents.clear();
        impressionUrls.clear();
        clickUrls.clear();
        clickUrls.clear();
        completed = false;
        cleanUp();
    }

    public void dismissPopupImmediately() {
        if (adView != null) {
            adView.dismissDummyPopupImmediat();
            adView.dismissAd();
        }
    }

    public boolean isCompleted() {
        return completed;
    }

    public void cancelVastRequest() {
        if (vastRequest != null) {
            vastRequest.cancel(true);
        }
    }

    // Ads are ordered first by the sequence passed,
    // then either by duration (when requested) or by the order received from the server
    private VastResponse prepareVastAdSequence(final VastResponse vastAdResponse, boolean isAdSequencingBasedOnDuration) {
        // Example: A (sequence 2, 30 s), B (none, 15 s), C (sequence 1, 20 s) and D (none, 45 s)
        // start with C, A. Ordering by duration then adds the rest longest first, giving C, A, D,
        // B; server order gives C, A, B, D instead. On any exception the input response is
        // returned unchanged.
        try {
            Utility.showDebugLog("vmax", "prepareVastAdSequencing()");

            VastResponse vastResponse = new VastResponse();
            List<VastAdItem> vastAdItems = vastAdResponse.ads;

            ArrayList<String> adIdListServer = new ArrayList<String>();
            HashMap<String, VastAdItem> adMap = new HashMap<String, VastAdItem>();

            TreeMap<Integer, ArrayList<String>> adSequenceMap = new TreeMap<Integer, ArrayList<String>>();
            TreeMap<Integer, ArrayList<String>> adSequenceBasedOnDurationMap = null;
            if (isAdSequencingBasedOnDuration) {
                // Reverse key order puts the longest ads first.
                adSequenceBasedOnDurationMap = new TreeMap<Integer, ArrayList<String>>(Collections.<Integer>reverseOrder()); //reverse order
            }

            for (VastAdItem item : vastAdItems) {

                // Wrapper items are left out of the pod entirely.
                if (item.vastAd != null) {
                    continue;
                }
                Utility.showDebugLog("vmax", "Processing AdId :: " + item.adId);
                adIdListServer.add(item.adId);
                // Ads are matched back by adId, so two items with the same id share one map entry,
                // the one that came later.
                adMap.put(item.adId, item);

                int tmpSequence = -1;
                try {
                    if (!TextUtils.isEmpty(item.sequence)) {
                        tmpSequence = Integer.parseInt(item.sequence);
                        Utility.showDebugLog("vmax", "Sequence :: " + tmpSequence);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Only sequences above 0 count. A missing, non-numeric or zero value leaves the ad
                // to the second ordering.
                if (tmpSequence > 0) {
                    ArrayList<String> adIdList;
                    if (adSequenceMap.containsKey(tmpSequence)) {
                        adIdList = adSequenceMap.get(tmpSequence);
                    } else {
                        adIdList = new ArrayList<String>();
                    }
                    adIdList.add(item.adId);
                    adSequenceMap.put(tmpSequence, adIdList);
                }

                if (adSequenceBasedOnDurationMap != null) {
                    tmpSequence = -1;
                    try {
                        String durationS = item.inLine.ads.get(0).linear.duration;
                        DateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                        Date midnight = formatter.parse("00:00:00");
                        Date durationTime = formatter.parse(durationS);
                        long timeinMillis = (durationTime.getTime() - midnight.getTime());
                        // Whole seconds are the key. An ad whose duration fails to parse or is 0
                        // gets no entry, so in duration mode an ad with neither a sequence nor a
                        // duration is left out of the result.
                        tmpSequence = (int) (timeinMillis / 1000); //In seconds
                    } catch (Exception e) {
                    }
                    if (tmpSequence > 0) {
                        ArrayList<String> adIdList;
                        if (adSequenceBasedOnDurationMap.containsKey(tmpSequence)) {
                            adIdList = adSequenceBasedOnDurationMap.get(tmpSequence);
                        } else {
                            adIdList = new ArrayList<String>();
                        }
                        adIdList.add(item.adId);
                        adSequenceBasedOnDurationMap.put(tmpSequence, adIdList);
                    }
                }
            }

            vastResponse.ads = new ArrayList<VastAdItem>();

            ArrayList<String> sortedAdidList = new ArrayList<String>();
            // TreeMap iterates keys in ascending order, and ads that share a sequence keep the
            // order in which they arrived.
            for (Map.Entry<Integer, ArrayList<String>> entry : adSequenceMap.entrySet()) {
                ArrayList<String> adIdList = entry.getValue();
                for (String addId : adIdList) {
                    vastResponse.ads.add(adMap.get(addId));
                    sortedAdidList.add(addId);
                }
            }

            if (isAdSequencingBasedOnDuration) {
                for (Map.Entry<Integer, ArrayList<String>> entry : adSequenceBasedOnDurationMap.entrySet()) {
                    ArrayList<String> adIdList = entry.getValue();
                    for (String addId : adIdList) {
                        if (!sortedAdidList.contains(addId)) {
                            vastResponse.ads.add(adMap.get(addId));
                            sortedAdidList.add(addId);
                        }
                    }
                }
            } else {
                // Unsequenced ads follow in the order the server sent them.
                for (String addId : adIdListServer) {
                    if (!sortedAdidList.contains(addId)) {
                        vastResponse.ads.add(adMap.get(addId));
                    }
                }
            }

            Utility.showDebugLog("vmax", "prepareVastAdSequencing() done processing. Below is final sequence");
            for (VastAdItem item : vastResponse.ads) {
                Utility.showDebugLog("vmax", "AdId ::" + item.adId);
            }
            return vastResponse;
        } catch (Exception ex) {
            Utility.showErrorLog("vmax", "Error while preparing sequence for Vast Pod");
        }
        return vastAdResponse;
    }

    /**
     * A non-empty value set through setMediaUrl skips the lookup. With no response or ad view,
     * whatever mediaUrl holds is returned, possibly null.
     */
    public String getVideoUrl() {
        // The media file is chosen once, for this device and connection, from the parsed response.
        if (TextUtils.isEmpty(mediaUrl) && vastResponse != null && adView != null) {
            mediaUrl = vastResponse.getMediaFileUrl(adView.getContext(), adView);
        }
        return mediaUrl;
    }

    public VastResponse getVastResponse() {
        return vastResponse;
    }

    public void setAdView(VmaxAdView adView) {
        this.adView = adView;
    }

    /**
     * Tells the app's listener how far the media has played, in whole seconds.
     */
    public void onProgress(int position, int duration) {
        if (adView != null && adView.adListener != null) {
            // Integer division truncates: a position of 15500 ms in a 30000 ms video is reported
            // as 15 of 30.
            adView.adListener.onAdMediaProgress(position / 1000, duration / 1000, adView);
        }
    }

    /**
     * The impressions went out together with the event's URLs, so neither is sent again.
     */
    public void markImpressionFired(String event) {
        impressionUrls.clear();
        // The event's tracking entries are removed for good, so getTrackingUrlsForEvent returns
        // nothing for that event afterwards.
        removeTrackingEvent(event);
    }

    /**
     * These CTA, title and description accessors return what parseMediaFile stored. Each setter
     * replaces that value until a later parse pass with CTA data overwrites it again.
     */
    public String getCtaText() {
        return ctaText;
    }

    public void setCtaText(String ctaText) {
        this.ctaText = ctaText;
    }

    public String getCtaTextColor() {
        return ctaTextColor;
    }

    public void setCtaTextColor(String ctaTextColor) {
        this.ctaTextColor = ctaTextColor;
    }

    public String getCtaBtnColor() {
        return ctaBtnColor;
    }

    public void setCtaBtnColor(String ctaBtnColor) {
        this.ctaBtnColor = ctaBtnColor;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getTitleText() {
        return titleText;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public String getTitleTextColor() {
        return titleTextColor;
    }

    public void setTitleTextColor(String titleTextColor) {
        this.titleTextColor = titleTextColor;
    }

    public String getAdDescription() {
        return adDescription;
    }

    public void setAdDescription(String adDescription) {
        this.adDescription = adDescription;
    }

    public String getAdDescriptionColor() {
        return adDescriptionColor;
    }

    public void setAdDescriptionColor(String adDescriptionColor) {
        this.adDescriptionColor = adDescriptionColor;
    }
}
