/*
 * Chooses one ad, or a pod of ads that fills a requested video duration, from campaign JSON cached
 * in shared preferences, and falls back from production campaigns to backup ads when none qualify.
 * selectCampaign draws a campaign by weight after dropping rejected, capped and skipped ones,
 * optionally checks client targeting, and hands off to selectAdFromCampaign. That method picks an
 * ad by duration, by targeting or at random, and lookupCampaignAdValidity then asks the ad's
 * status URL for an instruction before sendAdResponse passes headers and body to the listener. The
 * rejection sets, campaignData and the remaining duration are mutable state shared by these
 * recursive and asynchronous steps. initialize must run before startAdSelection, and so must
 * setTargeting when a targeting expression is used. In pod mode the listener is wrapped so that
 * each delivered ad reduces the remaining duration and triggers the next selection.
 */
package com.dorvero.android.ads.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.dorvero.android.ads.common.MediaCacheManager;
import com.dorvero.android.ads.common.VmaxDataListener;
import com.dorvero.android.ads.exception.AdErrorLog;
import com.dorvero.android.ads.exception.VmaxAdError;
import com.dorvero.android.ads.exception.VmaxError;
import com.dorvero.android.ads.reporting.ErrorReporter;
import com.dorvero.android.ads.util.BackgroundTask;
import com.dorvero.android.ads.util.UrlUtils;
import com.dorvero.android.ads.util.Utility;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Random;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves one selection session: the sets and counters below fill up as candidates are
 * rejected, and every recursive call to selectCampaign or selectAdFromCampaign reads them again.
 */
public class MultiAdSelector2 {
    /**
     * Used for the masking preferences, the package name, the device orientation and error
     * reporting; the UI-thread targeting check is attempted only when it is an Activity.
     */
    Context context;
    String adSpotId = null;
    
    /**
     * The active campaign set, production or backup, with a "campaigns" object keyed by campaign
     * id and optionally "config" and "mod". It is replaced by the backup set when production runs
     * out, and rewritten in place when expiries, removals or duration trees change.
     */
    JSONObject campaignData;
    AdPodController podManager;
    /**
     * True once selection has switched to backup ads. It decides whether changes are saved under
     * the ad spot id or inside the ad spot's config entry, and it relaxes the duration fit in
     * getAdsByDuration.
     */
    boolean isBackup;
    /**
     * prefs keeps the production set under adSpotId, the config with its "backup-ads" set under
     * adSpotId plus "config", and the capped-campaign list; cappingPrefs holds the frequency
     * limits read by isCappingReached.
     */
    SharedPreferences prefs, cappingPrefs;
    /**
     * Set by the pod controller's callback; once true, continuePodSelection stops asking for
     * further ads, although an ad already in flight still completes.
     */
    private boolean podTerminated = false;
    /**
     * Read lazily by selectCampaign from the masking preferences and passed to macro replacement;
     * while it stays empty the lookup is tried again on the next call.
     */
    private String  maskedId = "";
    /**
     * Copied unchanged into the chunk-size header of every response built by sendAdResponse.
     */
    private int chunkSize;
    /**
     * When non-empty, selectCampaign routes the chosen campaign through verifyCampaignTargeting
     * before any ad is picked.
     */
    private String targetingExpression;
    /**
     * The value 1 lets CampaignQualifier choose ads through client-side targeting; any other value
     * picks ads at random.
     */
    private int adTargetingMode;
    /**
     * Receives results; in pod mode it is replaced by the wrapper built in setupPodCallbacks, and
     * the caller's listener is kept in originalListener.
     */
    com.dorvero.android.ads.common.AdSelectionListener adListener;
    private com.dorvero.android.ads.common.AdSelectionListener originalListener; //caller's listener while an ad pod is being prepared

    private HashSet<String> rejectedCampaigns;    //using to store campaign to ignore like expired ones or over capped be filtered while selecting campaign
    private HashSet<String> rejectedAds;    //using to store Ad to ignore like expired ones or not matching targeting be filtered while selecting Ads for pod
    ArrayList<String> verifiedCampaigns; //Storing campaign ids of which targeting is verified in this session to avoid repeated calls

    /**
     * fcapHeader is a JSON string of counts by type ("i" or "c"), campaign and window (m, h, d,
     * l), compared against stored limits; clientId is passed to macro replacement.
     */
    String fcapHeader, clientId;
    /**
     * requestVideoDuration is the pod time still to fill, in seconds. A value above zero turns on
     * pod mode, and it shrinks with each delivered ad; latency is extra time charged for each
     * production ad.
     */
    int requestVideoDuration, latency;
    /**
     * Ads collected for the current pod in delivery order; the first one is also handed to the
     * caller's listener directly.
     */
    private ArrayList<ExtraData> adPod;
    /**
     * Client parameters; entries whose keys start with "ck_" serve as custom targeting data.
     */
    private HashMap<String, String> clientParams;

    /**
     * Both preference files are opened from the SDK's application context rather than the given
     * one, so the stored data does not depend on which context the caller passes.
     */
    public MultiAdSelector2(Context context) {
        this.context = context;
        prefs = VmaxSdk.getInstance().getApplicationContext().getSharedPreferences("multiAdPref", Context.MODE_PRIVATE);
        cappingPrefs = VmaxSdk.getInstance().getApplicationContext().getSharedPreferences("multiAdCappingPref", Context.MODE_PRIVATE);
    }

    /**
     * In pod mode, call this before startAdSelection: setupPodCallbacks saves the current listener
     * as the caller's listener the first time it runs.
     */
    public void setAdListener(com.dorvero.android.ads.common.AdSelectionListener listener){
        this.adListener = listener;
    }

    /**
     * Deletes one campaign from a copy of the campaigns object, swaps the copy into campaignData
     * and saves the whole set. Production data goes under adSpotId; backup data is saved by
     * rewriting the "backup-ads" entry of the stored config. The id is not added to
     * rejectedCampaigns, and any failure is ignored without a trace.
     */
    public void removeCampaignFromStorage(String campaignId) {
        JSONObject campaigns;

        try {
            if (campaignData != null && campaignData.has("campaigns")) {
                // Copying through a string gives a separate object, so the removal is applied to
                // the copy, and the copy then replaces the original.
                campaigns = new JSONObject(campaignData.getJSONObject("campaigns").toString());
                campaigns.remove(campaignId);
                campaignData.remove("campaigns");
                campaignData.putOpt("campaigns", campaigns);
                if (!isBackup)
                    prefs.edit().putString(adSpotId, campaignData.toString()).commit();
                else {
                    JSONObject backupObject;
                    // An empty stored config makes the JSONObject constructor throw; the catch
                    // below absorbs it, and the in-memory removal stays unsaved.
                    String dataString = prefs.getString(adSpotId + "config", "");
                    backupObject = new JSONObject(dataString);
                    backupObject.put("backup-ads", campaignData);

                    prefs.edit().putString(adSpotId + "config", backupObject.toString()).commit();
                }
                Utility.showInfoLog("vmax", campaignId + " is removed" + " from local storage. Modified object is: ");
                Utility.showDebugLog("vmax", campaignData.toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Resets verifiedCampaigns. verifyCampaignTargeting reads that list, so this must run before
     * selection whenever a targeting expression is set; chunkSize is only echoed back in
     * responses.
     */
    public void setTargeting(String targetingExpression, int adTargetingMode, int chunkSize) {
        this.targetingExpression = targetingExpression;
        this.adTargetingMode = adTargetingMode;
        this.chunkSize = chunkSize;
        verifiedCampaigns = new ArrayList<String>();
    }

    /**
     * Resets the session: the pod list and both rejection sets start empty, so campaigns and ads
     * rejected earlier become eligible again. selectCampaign reads rejectedCampaigns, so this must
     * run before startAdSelection.
     */
    public void initialize(String adSpotId, String fcapHeader, String clientId, int requestVideoDuration, int latency, AdPodController podManager, HashMap<String, String> clientParams) {
        this.adSpotId = adSpotId;
        this.fcapHeader = fcapHeader;
        this.clientParams = clientParams;
        this.clientId = clientId;
        this.requestVideoDuration = requestVideoDuration;
        this.latency = latency;
        this.podManager = podManager;
        adPod = new ArrayList<ExtraData>();
        rejectedCampaigns = new HashSet<String>();
        rejectedAds = new HashSet<String>();
        if (podManager != null) {
            podManager.setPodCallback(new AdPodController.PodCallback() {  //Stops further pod selection once the pod controller signals it
                @Override
                public void onPodFinished() {
                    podTerminated = true;
                }
            });
        }
    }

    /**
     * Entry point, which selectCampaign also calls again with isBackup true when it switches to
     * backup ads. A positive remaining duration selects pod mode and wraps the listener before
     * selecting; otherwise one campaign is chosen and one ad is reported.
     */
    public void startAdSelection(JSONObject campaignData, boolean isBackup) {
        this.campaignData = campaignData;
        this.isBackup = isBackup;
        if (requestVideoDuration > 0) {
            setupPodCallbacks();
        } else {
            selectCampaign();
        }
    }

    /**
     * Wraps adListener so that each ad arriving through sendAdResponse is added to the pod and
     * deducted from the remaining duration before the next ad is sought. The caller's listener is
     * saved only on the first call; a second call, made on the switch to backup, would otherwise
     * save the previous wrapper in its place.
     */
    private void setupPodCallbacks() {
        if (originalListener == null)
            originalListener = adListener; //Saving original reference
        adListener = new com.dorvero.android.ads.common.AdSelectionListener() {
            // Any failure from the selection chain ends the pod: a partly filled pod is still
            // reported to the controller as selected, and only an empty pod becomes a failure for
            // the caller.
            @Override
            public void onAdFailed(String message) {
                if (adPod.size() > 0) {
                    Utility.showDebugLog("vmax", "Ad Pod is prepared now : Adpod size is :" + adPod.size());
                    podManager.onPodSelected();
                } else {
                    originalListener.onAdFailed("No Fill. Ad fetching issue");
                }
            }

            @Override
            public void onAdReceived(HashMap<String, Object> responseObject) {    //only first Ad is sent directly to original listener
                // A null response adds nothing and does not continue the pod.
                if (responseObject != null) {
                    ExtraData adDataObject = new ExtraData();
                    adDataObject.setValue((String) responseObject.get("body"));
                    HashMap<String, String> customData = (HashMap<String, String>) responseObject.get("headers");
                    adDataObject.setCustomData(customData);

                    // The duration header set by sendAdResponse, which defaults to 30 there, is
                    // parsed here. For example, 60 seconds remaining, a 25-second production ad
                    // and a latency of 2 leave 60 - 25 - 2 = 33.
                    int duration = Integer.parseInt(customData.get("X-VSERV-AD-DURATION"));
                    Utility.showDebugLog("vmax", "Ad fetched with duration : " + duration);
                    requestVideoDuration = requestVideoDuration - duration;
                    // Backup ads are charged only their own duration, with no latency.
                    if (!isBackup) {
                        if (latency > 0) {
                            Utility.showDebugLog("vmax", "Deducting latency per ad of : " + latency);
                        }
                        requestVideoDuration = requestVideoDuration - latency;  // latency is useful only for production ad
                    }
                    Utility.showDebugLog("vmax", "Updated requestVideoDuration is : " + requestVideoDuration);
                    adPod.add(adDataObject);
                    if (adPod.size() == 1) {  //send 1st ad directly to original listener
                        deliverFirstPodAd();

                        // Once the first ad has been handed over, the rest of the pod is selected
                        // on a new thread so this callback returns. Exceptions there are
                        // discarded, so a failure after the first ad leaves the pod as built so
                        // far.
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    Utility.showErrorLog("vmax", "Resuming pod selection in another thread");
                                    continuePodSelection();
                                } catch (Exception ex) {

                                }
                            }
                        };
                        thread.start();
                    } else {
                        // Later ads continue on whichever thread delivered them, so the chain
                        // carries on recursively from this callback.
                        continuePodSelection();
                    }
                }
            }
        };
        selectCampaign();
    }

    /**
     * Passes the pod list to the controller, rebuilds the first ad as the same body-and-headers
     * map that sendAdResponse produces, and hands it to the caller's listener.
     */
    private void deliverFirstPodAd() {
        if(podManager != null) {
            Utility.showDebugLog("vmax", "Found 1st ad of Pod");
            podManager.setAdList(adPod);
        }
        ExtraData adDataObject = adPod.get(0);
        HashMap<String, Object> responseObject = new HashMap<String, Object>();
        responseObject.put("headers", adDataObject.getCustomData());
        responseObject.put("body", adDataObject.getValue());
        originalListener.onAdReceived(responseObject);
    }

    /**
     * Decides after each pod ad whether to stop or to look for another. Example: if the threshold
     * were 5, 3 seconds remaining would mark the pod as selected, while 33 remaining would run
     * selectCampaign again, and getAdsByDuration would then look for ads of at most 33 seconds.
     */
    private void continuePodSelection() {
        if (!podTerminated) {
            // The remaining time is at or below the controller's threshold, so the pod counts as
            // filled.
            if (requestVideoDuration <= AdPodController.preloadThresholdSeconds) {
                if (adPod.size() > 0) {
                    Utility.showDebugLog("vmax", "Ad Pod is prepared now : Adpod size is :" + adPod.size());
                    podManager.onPodSelected();
                } else {
                    originalListener.onAdFailed("No Fill. Ad fetching issue");
                }
            } else {
                Utility.showDebugLog("vmax", "Trying to find ad with duration less than : " + requestVideoDuration);
                selectCampaign();
            }
        } else {
            Utility.showErrorLog("vmax", "Pod selection terminated");
        }
    }

    /**
     * Chooses one campaign and hands it on, calling itself again after a rejection. Each rejection
     * here adds an id to rejectedCampaigns or to the stored capped list, which shrinks the
     * candidate set. When nothing in production qualifies it restarts on the backup set, and when
     * backup runs out too it reports failure. Exceptions, including unparsable stored data, are
     * reported and turned into a failure callback.
     */
    public void selectCampaign() {
        try {
            Utility.showInfoLog("vmax", "selectCampaign()");
			// The masked id is looked up only while it is still empty, so once found the stored
			// value is read once per instance; errors leave it empty.
			if (TextUtils.isEmpty(maskedId)) {
				try {
					SharedPreferences maskingPrefs = context.getSharedPreferences("VmaxMaskingPref", Context.MODE_PRIVATE);
					String xAidResponse = maskingPrefs.getString("X-AID_" + adSpotId, "");
					if (!TextUtils.isEmpty(xAidResponse)) {
						JSONObject maskJson = new JSONObject(xAidResponse);
						if (maskJson.has(adSpotId)) {
							JSONObject adSpotMask = maskJson.optJSONObject(adSpotId);
							if (adSpotMask.has("id")) {
								maskedId = adSpotMask.optString("id");
								Utility.showErrorLog("vmax", "Fetched maskedId : " + maskedId);
							}
						}
					}
				} catch (Exception ex) {
				}
			}

            int campaignCount;
            if (campaignData != null && campaignData.has("campaigns")) {
                JSONObject campaigns = campaignData.optJSONObject("campaigns");
                campaignCount = campaigns.length();
                // An empty production set switches to backup ads; an empty backup set ends
                // selection with a failure.
                if (campaignCount == 0) {
                    //Campaign count is zero
                    if (!isBackup) {
                        //Production campaign
                        //send backup
                        Utility.showInfoLog("vmax", "Local storage does not have any campaigns. Trying backup ad now");
                        // The backup set lives under "backup-ads" in the stored config. An empty
                        // config string makes parsing throw, and the outer catch turns that into a
                        // failure; a config without that key passes null, and the next call
                        // reports that as a failed fetch.
                        JSONObject config = new JSONObject(prefs.getString(adSpotId + "config", ""));
                        campaignData = config.optJSONObject("backup-ads");
                        // One latency is added back before the switch to backup, since backup ads
                        // are charged no latency.
                        if (requestVideoDuration > 0) {
                            requestVideoDuration = requestVideoDuration + latency;
                        }
                        startAdSelection(campaignData, true);
                    } else {
                        Utility.showErrorLog("vmax", "All campaigns are Exhausted. No backup ads available");
                        if(adListener != null) {
                            adListener.onAdFailed("No Fill. All campaigns are Exhausted. No backup ads available");
                        }
                    }
                } else {
                    // Campaigns recorded as capped in earlier selections, stored as an array
                    // inside a JSON object; they are left out before the weighted draw.
                    String cappedCampaignListStartupString = prefs.getString("cappedCampaignList", null);
                    JSONArray cappedCampaigns = null;
                    if (cappedCampaignListStartupString != null) {
                        JSONObject cappedCampaignListStartup = new JSONObject(cappedCampaignListStartupString);
                        cappedCampaigns = cappedCampaignListStartup.optJSONArray("camapigns");
                    }
                    Iterator<String> campaignIds = campaigns.keys();
                    boolean rejected;
                    WeightedRandom<String> weightedRandom = new WeightedRandom<String>();
                    int count = 0;
                    while (campaignIds.hasNext()) {
                        rejected = false;
                        String current = campaignIds.next();

                        // Campaigns already rejected in this session are left out without checking
                        // the capped list.
                        if (rejectedCampaigns.contains(current)) {
                            rejected = true;
                        } else if (cappedCampaigns != null) {
                            for (int i = 0; i < cappedCampaigns.length(); i++) {
                                if (cappedCampaigns.getString(i).equals(current)) {
                                    rejected = true;
                                }
                            }
                        }

                        if (!rejected) {
                            JSONObject campaign = campaigns.optJSONObject(current);
                            JSONObject ads = campaign.optJSONObject("ads");
                            // allAdsRejected ends up true only when the campaign has at least one
                            // ad and every ad id is in rejectedAds, because the loop stops at the
                            // first ad not yet rejected. A campaign with an empty ads object
                            // therefore stays eligible.
                            boolean allAdsRejected = false;
                            if (rejectedAds != null) {
                                Iterator<String> keys = ads.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    if(rejectedAds.contains(key)) {
                                        allAdsRejected = true;
                                    } else {
                                        allAdsRejected = false;
                                        break;
                                    }
                                }
                            }


                            if (!allAdsRejected){
                                // Only campaigns with a positive weight enter the draw, and count
                                // tracks how many did, so zero means none entered.
                                if (campaign != null && campaign.has("weight")) {
                                    double weight = Double.valueOf(campaign.getInt("weight"));
                                    if (weight > 0) {
                                        count++;
                                        weightedRandom.add(weight, current);
                                    }
                                }
                            }
                        }
                    }
                    if (count > 0) {
                        Utility.showDebugLog("vmax", "Campaign will be selected out of below list");
                        weightedRandom.logEntries();
                        // pick returns a campaign id with probability in proportion to its weight;
                        // with weights 2 and 3, the second campaign comes up three times in five.
                        String key = weightedRandom.pick();
                        if (campaigns.has(key)) {
                            JSONObject campaign = campaigns.getJSONObject(key);
                            boolean isSkipped = false;
                            //Check_Expiry
                            long skipExpiry;
                            // An "expiry" left by a skip-campaign instruction holds the campaign
                            // out until that time in milliseconds. Once the time has passed, the
                            // field is removed and the change is saved, so later checks see no
                            // expiry.
                            if (campaign.has("expiry")) {
                                skipExpiry = campaign.optLong("expiry");
                                if (System.currentTimeMillis() < skipExpiry) {
                                    isSkipped = true;
                                    Utility.showDebugLog("vmax", "Campaign expiry time is not over. Skipping this campaign");
                                } else {
                                    Utility.showDebugLog("vmax", "Campaign expiry time is over. remove expiry value from database");
                                    campaign.remove("expiry");
                                    campaigns.putOpt(key, campaign);
                                    campaignData.putOpt("campaigns", campaigns);
                                    if (!isBackup) {
                                        prefs.edit().putString(adSpotId, campaignData.toString()).commit();
                                    } else {
                                        JSONObject newBackupObject;
                                        String dataString = prefs.getString(adSpotId + "config", "");
                                        newBackupObject = new JSONObject(dataString);
                                        newBackupObject.put("backup-ads", campaignData);
                                        prefs.edit().putString(adSpotId + "config", newBackupObject.toString()).commit();
                                    }
                                }
                            }
                            if (!isSkipped) {
                                // The expiry check runs before capping, so a skipped campaign goes
                                // only into rejectedCampaigns and is not written to the capped
                                // list.
                                if (!isCappingReached(key)) {
                                    Utility.showInfoLog("vmax", "selected Campaign : " + key);
                                    // One ccb value is generated for each chosen campaign and
                                    // carried through targeting, ad choice, the validity lookup
                                    // and macro replacement, so all of them see the same value.
                                    String ccbString = generateCcbString();
                                    Utility.showErrorLog("vmax", "Generated [ccb] : " + ccbString);
                                    // With a targeting expression the campaign is checked first.
                                    // Both branches return, because selection continues from the
                                    // called method or its callbacks.
                                    if (targetingExpression != null && !TextUtils.isEmpty(targetingExpression)) {
                                        verifyCampaignTargeting(campaign, key, ccbString);
                                        return;
                                    } else {
                                        Utility.showDebugLog("vmax", "Not attempting client side Campaign targeting. te = " + targetingExpression);
                                        selectAdFromCampaign(campaign, key, ccbString);
                                        return;
                                    }
                                } else {
                                    // A capped campaign is appended to the stored capped list
                                    // rather than to rejectedCampaigns, so it stays excluded for
                                    // later selections that read the same preferences.
                                    Utility.showInfoLog("vmax", "This campaign is Capped. Select other campaign");
                                    JSONArray cappedCampignList;
                                    JSONObject cappedCampignListObj;
                                    if (cappedCampaignListStartupString == null) {
                                        cappedCampignList = new JSONArray();
                                        cappedCampignListObj = new JSONObject();
                                    } else {
                                        cappedCampignListObj = new JSONObject(cappedCampaignListStartupString);
                                        cappedCampignList = cappedCampignListObj.optJSONArray("camapigns");
                                    }

                                    cappedCampignList.put(key);
                                    cappedCampignListObj.putOpt("camapigns", cappedCampignList);
                                    prefs.edit().putString("cappedCampaignList", cappedCampignListObj.toString()).commit();
                                    Utility.showDebugLog("vmax", "Updated capped campaign list is : " + cappedCampignListObj.toString());
                                }
                            } else {
                                rejectedCampaigns.add(key);
                            }
                            // Reached after a skip or a cap; the capped list read again at the
                            // start of the next call now includes any campaign just capped.
                            selectCampaign();
                        }
                    } else {
                        //All campaigns are either Invalid and/or capped
                        if (!isBackup) {
                            // send backup
                            Utility.showErrorLog("vmax", "Either all campaigns are capped or invalid. Hence showing backup ad");
                            // The same switch to backup as for an empty set, here because every
                            // campaign was rejected, capped, fully consumed or unweighted.
                            JSONObject config = new JSONObject(prefs.getString(adSpotId + "config", ""));
                            campaignData = config.optJSONObject("backup-ads");
                            if (requestVideoDuration > 0) {
                                requestVideoDuration = requestVideoDuration + latency;
                            }
                            startAdSelection(campaignData, true);
                        } else {
                            if(adListener != null) {
                                adListener.onAdFailed("No Fill. All campaigns are exausted. No backup ads available");
                            }
                        }
                    }
                }
            } else {
                // A set with no campaigns object, including the null set passed when the stored
                // config has no backup entry, ends selection without trying backup.
                if(adListener != null) {
                    adListener.onAdFailed("Failed to Fetch ad");
                }
            }
        } catch (Exception ex) {
            // Every error report in this class uses the same title and code; only the method name
            // tells them apart.
            reportError("EXCEPTION_MULTIAD", "4011", ex.toString(), "selectCampaign");
            if(adListener != null) {
                adListener.onAdFailed("Error while selecting a campaign");
            }
        }
    }

    /**
     * Checks the campaign's own "custom-data-expression" against the client's "ck_" parameters
     * before any ad is chosen. A campaign that passed once in this session skips the check, and
     * the check runs only when the campaign carries the expression and the context is an Activity.
     * In every other case the campaign is accepted and selectAdFromCampaign runs at once.
     */
    private void verifyCampaignTargeting(final JSONObject campaign, final String campaignId, final String ccbString) {
        String infoLog = "";
        if(verifiedCampaigns.contains(campaignId)) {
            infoLog = "This campaign is already verified by JS";
        } else {
            final CampaignQualifier qualifier = new CampaignQualifier(context, clientParams);
            if(campaign.has("mod")) {
                JSONObject moduleObject = campaign.optJSONObject("mod");
                if(moduleObject.has("targeting")) {
                    final JSONObject targetingObject = moduleObject.optJSONObject("targeting");
                    if(targetingObject.has("custom-data-expression")) {
                        Utility.showDebugLog("vmax", "Initiating campaign targeting");
                        final String customExpression = targetingObject.optString("custom-data-expression");
                        // Keys and values are trimmed before they reach the qualifier.
                        final HashMap<String, String> customData = new HashMap<String, String>();
                        if(clientParams != null) {
                            for (Map.Entry<String, String> entry : clientParams.entrySet()) {
                                String cdkey = entry.getKey();
                                String cdvalue = entry.getValue();
                                if (cdkey.startsWith("ck_")) {
                                    customData.put(cdkey.trim(), cdvalue.trim());
                                }
                            }
                        }
                        // validateCampaignCriteria is started on the Activity's UI thread and
                        // selection continues from its callbacks, so the method returns here
                        // instead of falling through to the direct ad choice below.
                        if(context != null & context instanceof Activity) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    JSONObject clientDataObject = new JSONObject(customData);
                                    qualifier.validateCampaignCriteria(customExpression, clientDataObject, new VmaxDataListener() {
                                        @Override
                                        public void onFailure(VmaxError vmaxError) {
                                            // A failed check rejects the campaign for this session
                                            // and restarts campaign selection.
                                            rejectedCampaigns.add(campaignId);
                                            selectCampaign();  //Calling campaign selector so that next campaign can be selected.
                                        }

                                        @Override
                                        public void onSuccess(String successData) {
                                            // The campaign is marked verified after ad selection
                                            // has started, so if this campaign is chosen again the
                                            // check is skipped.
                                            selectAdFromCampaign(campaign, campaignId, ccbString);
                                            verifiedCampaigns.add(campaignId);
                                        }
                                    });
                                }
                            });
                            return;
                        } else {
                            infoLog = "Application context is passed";
                        }
                    } else {
                        infoLog = "custom-data-expression node absent";
                    }
                } else {
                    infoLog = "targeting node absent";
                }
            } else {
                infoLog = "module node absent";
            }
        }
        // Reached for a campaign already verified, or when the check cannot run; the campaign is
        // then treated as passing.
        Utility.showDebugLog("vmax", infoLog);
        selectAdFromCampaign(campaign, campaignId, ccbString);
    }
    //checks whether the ad qualifies for the client's targeting
    private boolean isTargetingMatched(JSONObject adMod) {
        // A new qualifier is built on every call with the current client parameters, and the ad's
        // whole JSON object is passed to it.
        CampaignQualifier qualifier = new CampaignQualifier(context, clientParams);
        return qualifier.isCampaignQualified(adMod);
    }

    /**
     * Builds a short token: the CRC32 of the current time, the package name, two random longs and
     * the ad spot id, written as lowercase hex without leading zeros, so at most eight characters
     * long; a checksum of 0x0a1b2c3d gives "a1b2c3d". If that fails, a fallback is built; if the
     * fallback also fails, the result is empty.
     */
    private String generateCcbString() {
        String ccbString = "";
        try {
            String valueToCrc = "";
            Random r = new Random();
            long systemTime = System.currentTimeMillis();
            valueToCrc = systemTime + ":" + context.getPackageName() + ":" + r.nextLong() + ":" + r.nextLong() + adSpotId;
            byte bytes[] = valueToCrc.getBytes();
            Checksum checksum = new CRC32();

            checksum.update(bytes, 0, bytes.length);
            ccbString = Long.toHexString(checksum.getValue());
        } catch (Exception ex) {
            try {
                Random r = new Random();
                String packageName = context.getPackageName();
                long random = r.nextLong();
                // The fallback joins the first two characters of the package name, the first half
                // of a random long's digits and the first two characters of the ad spot id; for a
                // random of -1234, the string "-1234" has length 5, so "-1" is used.
                ccbString = packageName.substring(0, 2) + ":" + ("" + random).substring(0, ("" + random).length() / 2) + adSpotId.substring(0, 2);
            } catch (Exception exx) {

            }
        }
        return ccbString;
    }

    /**
     * Compares counts from fcapHeader with the limits stored under prefCappingData for the
     * campaign, impressions ("i") first and then clicks ("c"), over minute, hour, day and lifetime
     * windows. A window caps the campaign when its count is at or above its limit; with an hour
     * limit of 3, a count of 3 returns true. A missing header, limit or window, or any exception,
     * leaves the result false.
     */
    private boolean isCappingReached(String campaignId) {
        Utility.showInfoLog("vmax", "Check capping for campaign : " + campaignId);
        boolean isCapped = false;
        try {
            // Without a header there are no counts to compare, so nothing is capped.
            if (fcapHeader != null && !TextUtils.isEmpty(fcapHeader)) {
                JSONObject prefCappingObject;
                String prefCappingDataString = cappingPrefs.getString("prefCappingData", null);
                if (prefCappingDataString != null) {
                    prefCappingObject = new JSONObject(prefCappingDataString);

                    if (prefCappingObject.has(campaignId)) {
                        JSONObject prefCappingObjectLimit = prefCappingObject.optJSONObject(campaignId);

                        if (prefCappingObjectLimit.has("fcr")) {
                            JSONObject prefFcrObject = prefCappingObjectLimit.optJSONObject("fcr");
                            if (prefFcrObject.has("limit")) {
                                JSONObject prefLimitObject = prefFcrObject.optJSONObject("limit");

                                // Either limit object may be absent; each block below checks for
                                // null before using it.
                                JSONObject prefImpressionCapObject = prefLimitObject.optJSONObject("i");
                                JSONObject prefClickCapObject = prefLimitObject.optJSONObject("c");
                                JSONObject fcapHeaderObject = new JSONObject(fcapHeader);
                                Utility.showDebugLog("vmax", "fcapHeaderObject = " + fcapHeaderObject.toString());
                                if (fcapHeaderObject.has("i")) {
                                    JSONObject fcapImpressionHeaderObject = fcapHeaderObject.optJSONObject("i");
                                    if (fcapImpressionHeaderObject.has(campaignId)) {
                                        JSONObject fcapCampaignImpressionCapObject = fcapImpressionHeaderObject.optJSONObject(campaignId);
                                        if (prefImpressionCapObject != null && fcapCampaignImpressionCapObject != null) {
                                            Utility.showDebugLog("vmax", "prefImpressionCapObject = " + prefImpressionCapObject.toString());
                                            // A window is compared only when both the limit and
                                            // the count contain it.
                                            if (prefImpressionCapObject.has("m") && fcapCampaignImpressionCapObject.has("m")) {
                                                int prefImpressionMinuteLimit = prefImpressionCapObject.optInt("m");
                                                if (fcapCampaignImpressionCapObject.optInt("m") >= prefImpressionMinuteLimit) {
                                                    Utility.showDebugLog("vmax", "Minute capping for impression has reached");
                                                    return true;
                                                }
                                            }
                                            if (prefImpressionCapObject.has("h") && fcapCampaignImpressionCapObject.has("h")) {
                                                int prefImpressionHourLimit = prefImpressionCapObject.optInt("h");
                                                if (fcapCampaignImpressionCapObject.optInt("h") >= prefImpressionHourLimit) {
                                                    Utility.showDebugLog("vmax", "Hour capping for impression has reached");
                                                    return true;
                                                }
                                            }
                                            if (prefImpressionCapObject.has("d") && fcapCampaignImpressionCapObject.has("d")) {
                                                int prefImpressionDayLimit = prefImpressionCapObject.optInt("d");
                                                if (fcapCampaignImpressionCapObject.optInt("d") >= prefImpressionDayLimit) {
                                                    Utility.showDebugLog("vmax", "Day capping for impression has reached");
                                                    return true;
                                                }
                                            }
                                            if (prefImpressionCapObject.has("l") && fcapCampaignImpressionCapObject.has("l")) {
                                                int prefImpressionLifetimeLimit = prefImpressionCapObject.optInt("l");
                                                if (fcapCampaignImpressionCapObject.optInt("l") >= prefImpressionLifetimeLimit) {
                                                    Utility.showDebugLog("vmax", "Lifetime capping for impression has reached");
                                                    // Unlike the shorter windows, reaching the lifetime
                                                    // limit also removes the campaign from stored data.
                                                    removeCampaignFromStorage(campaignId);
                                                    return true;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Click limits are reached only when no impression limit was hit,
                                // because every hit returns at once.
                                if (fcapHeaderObject.has("c")) {
                                    JSONObject fcapClickHeaderObject = fcapHeaderObject.optJSONObject("c");
                                    if (fcapClickHeaderObject.has(campaignId)) {
                                        JSONObject fcapCampaignClickCapObject = fcapClickHeaderObject.optJSONObject(campaignId);
                                        if (prefClickCapObject != null && fcapCampaignClickCapObject != null) {
                                            if (prefClickCapObject.has("m") && fcapCampaignClickCapObject.has("m")) {
                                                int prefClickMinuteCap = prefClickCapObject.optInt("m");

                                                if (fcapCampaignClickCapObject.optInt("m") >= prefClickMinuteCap) {
                                                    Utility.showDebugLog("vmax", "Minute capping for click has reached");
                                                    return true;
                                                }
                                            }
                                            if (prefClickCapObject.has("h") && fcapCampaignClickCapObject.has("h")) {
                                                int prefClickHourCap = prefClickCapObject.optInt("h");
                                                if (fcapCampaignClickCapObject.optInt("h") >= prefClickHourCap) {
                                                    Utility.showDebugLog("vmax", "Hour capping for click has reached");
                                                    return true;
                                                }

                                            }
                                            if (prefClickCapObject.has("d") && fcapCampaignClickCapObject.has("d")) {
                                                int prefClickDayCap = prefClickCapObject.optInt("d");
                                                if (fcapCampaignClickCapObject.optInt("d") >= prefClickDayCap) {
                                                    Utility.showDebugLog("vmax", "Day capping for click has reached");
                                                    return true;
                                                }
                                            }
                                            if (prefClickCapObject.has("l") && fcapCampaignClickCapObject.has("l")) {
                                                int prefClickLifetimeCap = prefClickCapObject.optInt("l");
                                                if (fcapCampaignClickCapObject.optInt("l") >= prefClickLifetimeCap) {
                                                    Utility.showDebugLog("vmax", "Lifetime capping for click has reached");
                                                    removeCampaignFromStorage(campaignId);
                                                    return true;
                                                }
                                            }

                                        }
                                    }
                                }
                            }

                        }

                    }

                }

            }
        } catch (Exception exp) {
            Utility.showErrorLog("vmax", "Exception while checking capping");
            reportError("EXCEPTION_MULTIAD", "4011", exp.toString(), "isCappingReached");
        }

        return isCapped;
    }

    /**
     * Picks an ad within the chosen campaign and passes it to lookupCampaignAdValidity. In pod
     * mode the candidates are the not-yet-rejected ads from getAdsByDuration's best-fitting
     * duration group, and each chosen id is added to rejectedAds at once, so the same ad is not
     * placed twice and retries move on. Outside pod mode all ads are candidates. When no candidate
     * is left, the campaign is rejected and campaign selection starts again.
     */
    public void selectAdFromCampaign(JSONObject campaign, String campaignId, String ccbString) {
        try {
            Utility.showErrorLog("vmax", "selectAdFromCampaign");
            JSONObject ads = campaign.optJSONObject("ads");
            String selectedAdId = null;
            if (requestVideoDuration > 0) {
                //Selecting Ad from Ad-Pod
                ArrayList<String> sameDurationAdIds = getAdsByDuration(ads, campaign, campaignId);
                if (sameDurationAdIds.size() > 0) {//At least 1 matching duration case
                    if (adTargetingMode == 1) {
                        Utility.showDebugLog("vmax", "Attempting client side Ad Targeting. ape = " + adTargetingMode);
                        // A single candidate is rejected before its targeting is checked, so a
                        // failed check makes the retry move to the next fitting duration group
                        // instead of the same ad.
                        if (sameDurationAdIds.size() == 1) {
                            selectedAdId = sameDurationAdIds.get(0);
                            Utility.showDebugLog("vmax", "Selected AdId is : " + selectedAdId);
                            rejectedAds.add(selectedAdId);
                            boolean result = isTargetingMatched(ads.optJSONObject(selectedAdId));
                            if(!result) {
                                //call same method again
                                selectAdFromCampaign(campaign, campaignId, ccbString);
                                return;
                            }
                        } else {
                            //Prioritizing among ads with the same duration
                            Utility.showDebugLog("vmax", "Attempting prioritization for ad pod ads with same durations");
                            // Only the same-duration candidates go to the qualifier, which also
                            // receives rejectedAds; a null result means none qualified, so the
                            // whole group is rejected before retrying.
                            JSONObject newJsonObject = new JSONObject();
                            for (String adId : sameDurationAdIds) {
                                newJsonObject.put(adId, ads.optJSONObject(adId));
                            }
                            selectedAdId = prioritizeAds(newJsonObject);
                            if(selectedAdId == null) {
                                Utility.showDebugLog("vmax", "Ad not selected. Rejecting all selected Ad Ids having same duration");
                                rejectedAds.addAll(sameDurationAdIds);
                                selectAdFromCampaign(campaign, campaignId, ccbString);
                                return;
                            } else {
                                Utility.showDebugLog("vmax", "Selected AdId is : " + selectedAdId);
                                rejectedAds.add(selectedAdId);
                            }
                        }
                    } else {
                        Utility.showDebugLog("vmax", "Not attempting client side Ad Targeting. ape = " + adTargetingMode);
                        if (sameDurationAdIds.size() == 1) {
                            selectedAdId = sameDurationAdIds.get(0);
                            Utility.showDebugLog("vmax", "Selected AdId is : " + selectedAdId);
                            rejectedAds.add(selectedAdId);
                        } else {
                            //Choose one of the ads at random
                            double referenceWeight;
                            // Math.random() times the count, truncated, gives a uniform index:
                            // with 3 ads, 0.7 × 3 = 2.1 selects index 2.
                            referenceWeight = Math.random() * sameDurationAdIds.size();
                            selectedAdId = sameDurationAdIds.get((int) referenceWeight);
                            Utility.showDebugLog("vmax", "Selected AdId is : " + selectedAdId);
                            rejectedAds.add(selectedAdId);
                        }
                    }
                }
            } else {   //Selecting Ad from Campaign
                // Outside pod mode, targeting mode 1 lets the qualifier choose among all ads;
                // otherwise pickRandomAd chooses among those not yet rejected.
                if (adTargetingMode == 1) {
                    selectedAdId = prioritizeAds(ads);
                } else {
                    Utility.showDebugLog("vmax", "Not attempting client side Ad Targeting. ape = " + adTargetingMode);
                    //Choosing Ad randomly
                    selectedAdId = pickRandomAd(ads);
                }
            }

            // A null id means no candidate remained, which covers an empty duration group, failed
            // targeting and all ads already rejected.
            if (selectedAdId != null) {
                JSONObject selectedAdObject = ads.optJSONObject(selectedAdId);
                // An ad skipped by an earlier instruction keeps an expiry in milliseconds. Before
                // that time the ad is rejected and another one is picked; after it, the field is
                // cleared and the cleared state is saved.
                if (selectedAdObject.has("expiry")) {
                    long adSkipExpiry = selectedAdObject.optLong("expiry");
                    if (System.currentTimeMillis() < adSkipExpiry) {
                        Utility.showDebugLog("vmax", "Ad expiry time is not over. Skipping this Ad");
                        rejectedAds.add(selectedAdId);
                        selectAdFromCampaign(campaign, campaignId, ccbString);
                        return;
                    } else {
                        Utility.showDebugLog("vmax", "Ad expiry time is over. remove expiry value from database");
                        selectedAdObject.remove("expiry");
                        // The stored campaigns are copied, the current ads object with the cleared
                        // ad is placed into this campaign's copy, and the copy replaces
                        // campaignData's campaigns before saving.
                        JSONObject campaignCopy = new JSONObject(campaignData.getJSONObject("campaigns").toString());
                        JSONObject anotherCopyOfCampaign = campaignCopy.optJSONObject(campaignId);
                        ads.putOpt(selectedAdId, selectedAdObject);
                        anotherCopyOfCampaign.putOpt("ads", ads);
                        campaignCopy.putOpt(campaignId, anotherCopyOfCampaign);
                        campaignData.putOpt("campaigns", campaignCopy);
                        if (!isBackup) {
                            prefs.edit().putString(adSpotId, campaignData.toString()).commit();
                        } else {
                            JSONObject newBackupObject;
                            String dataString = prefs.getString(adSpotId + "config", "");
                            newBackupObject = new JSONObject(dataString);

                            newBackupObject.put("backup-ads", campaignData);

                            prefs.edit().putString(adSpotId + "config", newBackupObject.toString()).commit();
                        }
                    }
                }
                // Validity is checked over the network before the ad is delivered, and the outcome
                // continues asynchronously.
                lookupCampaignAdValidity(selectedAdId, campaignId, ads, campaign, ccbString);
            } else {
                rejectedCampaigns.add(campaignId);
                selectCampaign();
            }
        } catch (Exception e) {
            // Any exception ends selection with a failure callback instead of trying another
            // campaign.
            reportError("EXCEPTION_MULTIAD", "4011", e.toString(), "selectAdFromCampaign");
            if(adListener != null) {
                adListener.onAdFailed("Error while selecting an ad");
            }
        }
    }
    /**
     * Groups the campaign's ads by duration in seconds in a sorted map, leaving out rejected ads,
     * and returns the group that best fits requestVideoDuration. The grouping is cached on the
     * campaign as "durationTree", a JSON string mapping each duration to its ad ids, and read back
     * on later calls. The longest duration not above the remaining time wins: with durations 10,
     * 15 and 30 and 20 seconds left, the 15-second group is returned.
     */
    private ArrayList<String> getAdsByDuration(JSONObject ads, JSONObject campaign, String campaignId) {
        ArrayList<String> idsWithSameDuration = new ArrayList<String>();
        try {
            TreeMap<Integer, ArrayList<String>> sortedMap = new TreeMap<Integer, ArrayList<String>>();
            // The cached tree may name ads deleted since it was built, so an id is kept only if it
            // is still in the ads object and not rejected; durations left without ads are dropped.
            if (campaign.has("durationTree")) {
                Utility.showDebugLog("vmax", "Map Already present. fetching data from there");
                String durationTree = campaign.optString("durationTree");
                JSONObject allDurationIdsObject = new JSONObject(durationTree);
                Iterator<String> durationIds = allDurationIdsObject.keys();
                while (durationIds.hasNext()) {
                    String durationId = durationIds.next();
                    int duration = Integer.parseInt(durationId);
                    JSONArray adIdsArray = allDurationIdsObject.optJSONArray(durationId);
                    ArrayList<String> adIdList = new ArrayList<String>();
                    for (int index = 0; index < adIdsArray.length(); index++) {
                        String adId = adIdsArray.getString(index);
                        if (ads.has(adId)) {
                            if (rejectedAds == null || !rejectedAds.contains(adId)) {
                                adIdList.add(adId);
                            }
                        }
                    }
                    if (adIdList.size() > 0)
                        sortedMap.put(duration, adIdList);
                }
            } else {
                Utility.showDebugLog("vmax", "Creating new Map from selected campaign");
                Iterator<String> adIds = ads.keys();
                int duration;
                ArrayList<String> adIdList = null;
                while (adIds.hasNext()) {
                    String adId = adIds.next();
                    // Ads without "video-duration" are treated as 30 seconds, the same default
                    // that sendAdResponse reports.
                    duration = 30;
                    // An ad without adparams throws here, and the catch below returns the list as
                    // it stands, which is empty.
                    JSONObject adParams = ads.optJSONObject(adId).optJSONObject("adparams");
                    if (adParams.has("video-duration"))
                        duration = adParams.optInt("video-duration");
                    else {
                        Utility.showDebugLog("vmax", "Duration for Ad is absent. Taking default duration");
                    }
                    if (sortedMap.containsKey(duration)) {
                        adIdList = sortedMap.get(duration);
                    } else {
                        adIdList = new ArrayList<String>();
                    }
                    adIdList.add(adId);
                    sortedMap.put(duration, adIdList);
                }
                // The tree is serialized before rejected ads are filtered out, so the cached copy
                // lists every ad of the campaign; for example, ads a and b of 15 seconds and c of
                // 30 give {"15":["a","b"],"30":["c"]}.
                JSONObject newMapObject = new JSONObject();
                for (Map.Entry anymap : sortedMap.entrySet()) {
                    Integer dur = (Integer) anymap.getKey();
                    ArrayList<String> adIdsCollection = (ArrayList<String>) anymap.getValue();
                    newMapObject.putOpt(dur + "", new JSONArray(adIdsCollection));
                }
                // The tree is put on the in-memory campaign in both modes, but written to
                // preferences only for production data.
                campaign.put("durationTree", newMapObject.toString());
                Utility.showDebugLog("vmax", "Map stored in JSON");
                if (!isBackup) {
                    JSONObject campaignCopy = new JSONObject(campaignData.getJSONObject("campaigns").toString());
                    campaignCopy.put(campaignId, campaign);
                    campaignData.putOpt("campaigns", campaignCopy);
                    prefs.edit().putString(adSpotId, campaignData.toString()).commit();
                }
                Utility.showDebugLog("vmax", "BEFORE Sorted Map = " + sortedMap.toString());
                //Removing rejected ads and dropping durations left without ads
                Utility.showDebugLog("vmax", "Skipping ads which are present in consumed list");
                // Durations left empty are collected and removed after the loop, because removing
                // entries from the map while iterating over its entry set would break the
                // iteration.
                ArrayList<Integer> keysToDelete = new ArrayList<Integer>();
                for (Map.Entry anymap : sortedMap.entrySet()) {
                    Integer duration1 = (Integer) anymap.getKey();
                    ArrayList<String> adList = (ArrayList<String>) anymap.getValue();
                    if (adList != null) {
                        int listSize = adList.size();
                        if (listSize > 0) {
                            for (int i = 0; i < adList.size(); i++) {
                                if (rejectedAds.contains(adList.get(i))) {
                                    // Stepping i back after a removal re-examines the element that
                                    // has shifted into this position.
                                    adList.remove(i);
                                    i--;
                                }
                            }
                            if (adList.size() > 0) {
                                sortedMap.put(duration1, adList);
                            } else {
                                keysToDelete.add(duration1);
                            }
                        }
                    }
                }
                if (keysToDelete.size() > 0) {
                    for (int i = 0; i < keysToDelete.size(); i++) {
                        sortedMap.remove(keysToDelete.get(i));
                    }
                }
            }
            Utility.showDebugLog("vmax", "Sorted Map = " + sortedMap.toString());
            if (sortedMap.size() > 0) {
                // headMap with inclusive true keeps durations up to and including the remaining
                // time, and lastEntry is the longest of them.
                NavigableMap<Integer, ArrayList<String>> nMap = sortedMap.headMap(requestVideoDuration, true);
                if (nMap.size() > 0) {
                    idsWithSameDuration = nMap.lastEntry().getValue();
                    int matchedAdIdListSize = idsWithSameDuration.size();
                    if (matchedAdIdListSize > 0) {
                        if (matchedAdIdListSize == 1) {
                            // A one-element group is returned as a new list holding that id;
                            // larger groups are returned as the map's own list.
                            ArrayList<String> temp = new ArrayList<String>();
                            temp.add(idsWithSameDuration.get(0));
                            return temp;
                        } else {
                            return idsWithSameDuration;
                        }
                    }
                } else {
                    if(!isBackup) {
                        rejectedCampaigns.add(campaignId);  //production ad must not exceed leftover duration
                    } else {
                        //allowing duration LARGER than remaining duration for backup ad
                        NavigableMap<Integer, ArrayList<String>> aMap = sortedMap.tailMap(requestVideoDuration, true); // duration excedding leftOverDuration for backup
                        // When nothing fits, every duration is above the remaining time, so the
                        // tail map holds all groups and the first is the shortest, even though it
                        // runs over.
                        if (aMap.size() > 0) {
                            idsWithSameDuration = aMap.firstEntry().getValue();
                            int matchedAdIdListSize = idsWithSameDuration.size();
                            if (matchedAdIdListSize > 0) {
                                if (matchedAdIdListSize == 1) {
                                    ArrayList<String> temp = new ArrayList<String>();
                                    temp.add(idsWithSameDuration.get(0));
                                    return temp;
                                } else {
                                    return idsWithSameDuration;
                                }
                            }
                        } else {
                            rejectedCampaigns.add(campaignId);
                        }
                    }
                }
            } else {
                rejectedCampaigns.add(campaignId);
            }
        } catch (Exception e) {
            Utility.showErrorLog("vmax", "Exception : fetchAdOnDurationBasis()");
            reportError("EXCEPTION_MULTIAD", "4011", e.toString(), "fetchAdOnDurationBasis");
        }
        // After an exception or a production campaign that does not fit, the empty list is
        // returned, which selectAdFromCampaign treats as no candidate.
        return idsWithSameDuration;
    }
    /**
     * Removes one ad from a copy of the stored campaign and saves the set in the same place
     * removeCampaignFromStorage uses. The cached durationTree is dropped with it, so
     * getAdsByDuration rebuilds the grouping from the remaining ads next time; failures are
     * ignored.
     */
    private void removeAdFromStorage(String adId, String key) {
        try {
            if (campaignData != null && campaignData.has("campaigns")) {
                JSONObject campaignsCopy = new JSONObject(campaignData.getJSONObject("campaigns").toString());
                JSONObject campaignObjectCopy = campaignsCopy.optJSONObject(key);
                JSONObject ads = campaignObjectCopy.optJSONObject("ads");
                ads.remove(adId);
                campaignObjectCopy.remove("ads");
                campaignObjectCopy.putOpt("ads", ads);
                if (campaignObjectCopy.has("durationTree")) {
                    Utility.showDebugLog("vmax", "clearing duration tree as one of the ad is deleted");
                    campaignObjectCopy.remove("durationTree");
                }
                campaignsCopy.putOpt(key, campaignObjectCopy);
                campaignData.putOpt("campaigns", campaignsCopy);
                if (!isBackup)
                    prefs.edit().putString(adSpotId, campaignData.toString()).commit();
                else {
                    JSONObject newBackupObject;
                    String dataString = prefs.getString(adSpotId + "config", "");
                    newBackupObject = new JSONObject(dataString);

                    newBackupObject.put("backup-ads", campaignData);
                    prefs.edit().putString(adSpotId + "config", newBackupObject.toString()).commit();
                }
                Utility.showInfoLog("vmax", adId + " ad is removed" + " from local storage");
                Utility.showDebugLog("vmax", campaignData.toString());
            }
        } catch (Exception exp) {

        }
    }

    /**
     * Copies a skip-campaign expiry into the SDK's in-memory multi-ad data along the path adspots,
     * ad spot id, "backup-ads", "campaigns", campaign id, and stores the rewritten JSON back.
     * Every level must exist, or nothing changes; parse errors are ignored.
     */
    private void setBackupCampaignExpiry(String campaignId, long expiry) {
        try {
            JSONObject contentJson;
            String contentString = VmaxSdk.getInstance().getMultiAdData();
            if (contentString != null && !TextUtils.isEmpty(contentString)) {
                contentJson = new JSONObject(contentString);
                if (contentJson.has("adspots")) {
                    JSONObject adspotsJson = contentJson.optJSONObject("adspots");
                    if (adspotsJson.has(adSpotId)) {
                        JSONObject adSpotJson = adspotsJson.optJSONObject(adSpotId);
                        if (adSpotJson.has("backup-ads")) {
                            JSONObject backupAdsJson = adSpotJson.optJSONObject("backup-ads");
                            if (backupAdsJson.has("campaigns")) {
                                JSONObject campaignsJson = backupAdsJson.optJSONObject("campaigns");
                                if (campaignsJson.has(campaignId)) {
                                    JSONObject campaignJson = campaignsJson.optJSONObject(campaignId);
                                    campaignJson.put("expiry", expiry);
                                    campaignsJson.put(campaignId, campaignJson);
                                    backupAdsJson.put("campaigns", campaignsJson);
                                    adSpotJson.put("backup-ads", backupAdsJson);
                                    adspotsJson.put(adSpotId, adSpotJson);
                                    contentJson.put("adspots", adspotsJson);
                                    VmaxSdk.getInstance().setMultiAdData(contentJson.toString());
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same walk as setBackupCampaignExpiry, one level deeper, to put the expiry on a single ad of
     * a backup campaign.
     */
    private void setBackupAdExpiry(String campaignId, String adId, long expiry) {
        try {
            JSONObject contentJson = null;
            String contentString = VmaxSdk.getInstance().getMultiAdData();
            if (contentString != null && !TextUtils.isEmpty(contentString)) {
                contentJson = new JSONObject(contentString);
                if (contentJson.has("adspots")) {
                    JSONObject adspotsJson = contentJson.optJSONObject("adspots");
                    if (adspotsJson.has(adSpotId)) {
                        JSONObject adSpotJson = adspotsJson.optJSONObject(adSpotId);
                        if (adSpotJson.has("backup-ads")) {
                            JSONObject backupAdsJson = adSpotJson.optJSONObject("backup-ads");
                            if (backupAdsJson.has("campaigns")) {
                                JSONObject campaignsJson = backupAdsJson.optJSONObject("campaigns");
                                if (campaignsJson.has(campaignId)) {
                                    JSONObject campaignJson = campaignsJson.optJSONObject(campaignId);
                                    if (campaignJson.has("ads")) {
                                        JSONObject adsJson = campaignJson.optJSONObject("ads");
                                        if (adsJson.has(adId)) {
                                            JSONObject adJson = adsJson.optJSONObject(adId);
                                            adJson.put("expiry", expiry);
                                            adsJson.put(adId, adJson);
                                            campaignJson.put("ads", adsJson);
                                            campaignsJson.put(campaignId, campaignJson);
                                            backupAdsJson.put("campaigns", campaignsJson);
                                            adSpotJson.put("backup-ads", backupAdsJson);
                                            adspotsJson.put(adSpotId, adSpotJson);
                                            contentJson.put("adspots", adspotsJson);
                                            VmaxSdk.getInstance().setMultiAdData(contentJson.toString());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deletes one backup ad from the SDK's multi-ad data along the same path; the preference copy
     * is handled separately by removeAdFromStorage.
     */
    private void removeBackupAd(String campaignId, String selectedAdKey) {
        JSONObject contentJson;
        String contentString;
        try {
            contentString = VmaxSdk.getInstance().getMultiAdData();
            if (contentString != null && !TextUtils.isEmpty(contentString)) {
                contentJson = new JSONObject(contentString);
                if (contentJson.has("adspots")) {
                    JSONObject adspotsJson = contentJson.optJSONObject("adspots");
                    if (adspotsJson.has(adSpotId)) {
                        JSONObject adSpotJson = adspotsJson.optJSONObject(adSpotId);
                        if (adSpotJson.has("backup-ads")) {
                            JSONObject backupAdsJson = adSpotJson.optJSONObject("backup-ads");
                            if (backupAdsJson.has("campaigns")) {
                                JSONObject campaignsJson = backupAdsJson.optJSONObject("campaigns");
                                if (campaignsJson.has(campaignId)) {
                                    JSONObject campaignJson = campaignsJson.optJSONObject(campaignId);
                                    if (campaignJson.has("ads")) {
                                        JSONObject adsJson = campaignJson.optJSONObject("ads");
                                        if (adsJson.has(selectedAdKey)) {
                                            adsJson.remove(selectedAdKey);
                                            campaignJson.put("ads", adsJson);
                                            campaignsJson.put(campaignId, campaignJson);
                                            backupAdsJson.put("campaigns", campaignsJson);
                                            adSpotJson.put("backup-ads", backupAdsJson);
                                            adspotsJson.put(adSpotId, adSpotJson);
                                            contentJson.put("adspots", adspotsJson);
                                            VmaxSdk.getInstance().setMultiAdData(contentJson.toString());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception exp) {
        }
    }

    /**
     * Deletes a whole backup campaign from the SDK's multi-ad data; nothing is written unless
     * every level down to the campaign exists.
     */
    private void removeBackupCampaign(String campaignId) {
        JSONObject contentJson;
        String contentString;
        try {
            contentString = VmaxSdk.getInstance().getMultiAdData();
            if (contentString != null && !TextUtils.isEmpty(contentString)) {
                contentJson = new JSONObject(contentString);
                if (contentJson.has("adspots")) {
                    JSONObject adspotsJson = contentJson.optJSONObject("adspots");
                    if (adspotsJson.has(adSpotId)) {
                        JSONObject adSpotJson = adspotsJson.optJSONObject(adSpotId);
                        if (adSpotJson.has("backup-ads")) {
                            JSONObject backupAdsJson = adSpotJson.optJSONObject("backup-ads");
                            if (backupAdsJson.has("campaigns")) {
                                JSONObject campaignsJson = backupAdsJson.optJSONObject("campaigns");
                                if (campaignsJson.has(campaignId)) {
                                    campaignsJson.remove(campaignId);
                                    backupAdsJson.put("campaigns", campaignsJson);
                                    adSpotJson.put("backup-ads", backupAdsJson);
                                    adspotsJson.put(adSpotId, adSpotJson);
                                    contentJson.put("adspots", adspotsJson);
                                    VmaxSdk.getInstance().setMultiAdData(contentJson.toString());
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception exp) {

        }
    }

    /**
     * Asks the ad's first status URL, after macro replacement, for an instruction and acts on the
     * first entry of its "instructions" array. "noaction" delivers the ad, "DC" and "DA" delete
     * the campaign or the ad, and "SC" and "SA" skip them, optionally until an expiry time. The
     * HTTP call runs in doInBackground, and onPostExecute applies the outcome and continues the
     * selection chain. A missing status URL, a non-200 answer, a network error, unparsable JSON or
     * an unknown action rejects just this ad.
     */
    private void lookupCampaignAdValidity(final String adId, final String campaignId, final JSONObject ads, final JSONObject campaign, final String ccbString) {
        Utility.showDebugLog("vmax", "lookupCampaignAdValidity()");
        new BackgroundTask<Void, Void, String>() {

            // responseBody and statusUrl are set in doInBackground; responseBody is parsed in
            // onPostExecute only when the result is VALID.
            private String responseBody = null;
            private String statusUrl = null;
            private JSONObject adObject = null;

            @Override
            protected String doInBackground(Void... params) {
                try {
                    // adObject is kept on the task so that onPostExecute can change and deliver
                    // it.
                    adObject = ads.optJSONObject(adId);

                    if (adObject.has("mod")) {
                        JSONObject modObject = adObject.optJSONObject("mod");
                        if (modObject != null && modObject.has("status-urls")) {
                            JSONArray statusUrlArray = modObject.getJSONArray("status-urls");
                            // Only the first URL of the array is queried.
                            statusUrl = statusUrlArray.getString(0);
                        }
                    }

                    if (statusUrl != null) {
                        statusUrl = Utility.replaceMacros(context, statusUrl, ccbString, clientId, clientParams, maskedId);
                        Utility.showErrorLog("vmax", "Validity URL = " + statusUrl);
                        URL url = new URL(UrlUtils.rewriteHost(statusUrl));
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        // Connecting and reading each give up after 20 seconds; a timeout is
                        // caught below and rejects the ad.
                        urlConnection.setConnectTimeout(20000);
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setReadTimeout(20000);
                        urlConnection.setInstanceFollowRedirects(true);
                        urlConnection.setUseCaches(false);
                        urlConnection.connect();
                        int statusCode = urlConnection.getResponseCode();
                        Utility.showDebugLog("vmax", "Instruction URL status code : " + statusCode);
                        if (statusCode == HttpURLConnection.HTTP_OK) {
                            InputStream inputStream = urlConnection.getInputStream();
                            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                            StringBuffer buffer = new StringBuffer();
                            String line = "";
                            // Lines are joined again with CRLF; the body is then parsed as JSON,
                            // where the separator does not change the result.
                            String NEW_LINE = "\r\n";
                            try {
                                while ((line = reader.readLine()) != null) {
                                    buffer.append(line + NEW_LINE);
                                }
                            } finally {
                                // Closing the stream and disconnecting in finally releases the
                                // connection even if reading fails.
                                inputStream.close();
                                urlConnection.disconnect();
                            }
                            responseBody = buffer.toString();
                            return "VALID";
                        } else {
                            urlConnection.disconnect();
                            return "NOT_AVAILABLE";
                        }
                    } else {
                        Utility.showDebugLog("vmax", "status-urls not found");
                        return "NOT_AVAILABLE";
                    }
                } catch (Exception ex) {
                    Utility.showDebugLog("vmax", "Error : " + ex.getMessage());
                    return "NOT_AVAILABLE";
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // doInBackground returns only VALID or NOT_AVAILABLE, and each case below
                // continues the selection chain.
                if (result != null && !TextUtils.isEmpty(result)) {
                    switch (result) {
                        case "VALID":
                            try {
                                JSONObject responseJson = new JSONObject(responseBody);
                                String instructionAction;
                                if (responseJson.has("instructions")) {
                                    JSONArray instructionArray = responseJson.optJSONArray("instructions");
                                    // Only the first instruction is acted on, and its action is
                                    // compared without regard to case.
                                    JSONObject actionObject = instructionArray.getJSONObject(0);
                                    instructionAction = actionObject.optString("action");
                                    Utility.showDebugLog("vmax", "Instruction Action = " + instructionAction);
                                    if (instructionAction.equalsIgnoreCase("noaction")) {

                                        // Replace Macros for campaign and ad ID
                                        String modString = adObject.toString();
                                        // Macros are replaced on string copies of the ad and the
                                        // campaign, so the objects inside campaignData keep their
                                        // placeholders.
                                        modString = Utility.replaceMacros(context, modString, ccbString, clientId, clientParams, maskedId);
                                        adObject = new JSONObject(modString);

                                        String campaignString = campaign.toString();
                                        campaignString = Utility.replaceMacros(context, campaignString, ccbString, clientId, clientParams, maskedId);
                                        JSONObject campaignObject = new JSONObject(campaignString);

                                        //Send all good response
                                        sendAdResponse(campaignObject, adObject, campaignId, adId, ccbString);
                                        break;
                                    }
                                    else if (instructionAction.equalsIgnoreCase("DC")) {
                                        //Delete complete campaign
                                        rejectedCampaigns.add(campaignId);

                                        //removing cache
                                        Iterator<String> adIds = ads.keys();
                                        // Cached media is cleared for every ad id in the campaign
                                        // before the campaign is deleted.
                                        while (adIds.hasNext()) {
                                            MediaCacheManager.removeFromCache(adIds.next());
                                        }
                                        // removeCampaignFromStorage updates the preferences; for
                                        // backup sets, removeBackupCampaign also updates the SDK's
                                        // session data.
                                        removeCampaignFromStorage(campaignId);
                                        if(isBackup) {
                                            Utility.showDebugLog("vmax", "Delete backup campaign case. Deleting from session data too");
                                            removeBackupCampaign(campaignId);
                                        }
                                        selectCampaign();  //Calling campaign selector so that next campaign can be selected.
                                        break;
                                    } else if (instructionAction.equalsIgnoreCase("DA")) {
                                        // The ad is rejected first, so the retry cannot pick it
                                        // again whether or not the storage removal succeeds.
                                        rejectedAds.add(adId);

                                        //removing cache
                                        MediaCacheManager.removeFromCache(adId);
                                        removeAdFromStorage(adId, campaignId);

                                        if (isBackup) {
                                            Utility.showDebugLog("vmax", "Delete backup ad case. Deleting from session data too");
                                            removeBackupAd(campaignId, adId);
                                        }
                                        // The count comes from campaignData after
                                        // removeAdFromStorage has rewritten it, so it still
                                        // includes stored ads rejected in this session;
                                        // selectAdFromCampaign then rejects the campaign if none
                                        // of them is usable.
                                        JSONObject campaignObj = new JSONObject(campaignData.getJSONObject("campaigns").toString());
                                        JSONObject selectedCampObj = campaignObj.optJSONObject(campaignId);
                                        JSONObject adsObj = selectedCampObj.optJSONObject("ads");
                                        if (adsObj.length() > 0) {
                                            // call select ad for selected campaign
                                            selectAdFromCampaign(campaign, campaignId, ccbString);
                                        } else {
                                            // The now empty campaign is deleted and saved like in
                                            // removeCampaignFromStorage, and then another campaign
                                            // is sought.
                                            campaignObj.remove(campaignId);
                                            campaignData.putOpt("campaigns", campaignObj);
                                            Utility.showErrorLog("vmax", "There is no ad in campaign");
                                            Utility.showErrorLog("vmax", campaignId + " campaignId is removed" + " from local storage");
                                            Utility.showDebugLog("vmax", campaignData.toString());
                                            if (!isBackup) {
                                                prefs.edit().putString(adSpotId, campaignData.toString()).commit();
                                            } else {
                                                String dataString = prefs.getString(adSpotId + "config", "");
                                                JSONObject newBackupObj = new JSONObject(dataString);
                                                newBackupObj.put("backup-ads", campaignData);
                                                prefs.edit().putString(adSpotId + "config", newBackupObj.toString()).commit();
                                                Utility.showDebugLog("vmax", "Delete backup campaign case. Deleting from session data too");
                                                removeBackupCampaign(campaignId);
                                            }
                                            selectCampaign();  //Calling campaign selector so that next campaign can be selected.
                                        }
                                        break;
                                    } else if (instructionAction.equalsIgnoreCase("SC")) {
                                        // With a future action-expiry, the campaign gets an
                                        // "expiry" in milliseconds that is saved, so
                                        // selectCampaign skips it until then; without one, or with
                                        // a past time, it is only rejected for this session.
                                        if (actionObject.has("action-expiry")) {
                                            long expiryTime = actionObject.optLong("action-expiry");
                                            Utility.showErrorLog("vmax", "Skip campaign till : " + new Date(expiryTime).toString());
                                            if (expiryTime > System.currentTimeMillis()) {
                                                campaign.put("expiry", expiryTime);
                                                JSONObject campaignCopy = new JSONObject(campaignData.getJSONObject("campaigns").toString());
                                                campaignCopy.put(campaignId, campaign);
                                                campaignData.putOpt("campaigns", campaignCopy);
                                                // Backup data is kept both in the stored config and
                                                // in the SDK's session data, so both are updated.
                                                if (isBackup) {
                                                    Utility.showDebugLog("vmax", "Skip backup campaign case");
                                                    //Setting Data in android
                                                    String dataString = prefs.getString(adSpotId + "config", "");
                                                    JSONObject newBackupObject = new JSONObject(dataString);
                                                    newBackupObject.put("backup-ads", campaignData);
                                                    prefs.edit().putString(adSpotId + "config", newBackupObject.toString()).commit();

                                                    //Updating session data
                                                    setBackupCampaignExpiry(campaignId, expiryTime);
                                                } else {
                                                    Utility.showDebugLog("vmax", "Skip production campaign case ");
                                                    prefs.edit().putString(adSpotId, campaignData.toString()).commit();
                                                }
                                                rejectedCampaigns.add(campaignId);
                                            } else {
                                                Utility.showDebugLog("vmax", "Back dated case. Skipping campaign for this instance");
                                                rejectedCampaigns.add(campaignId);
                                            }
                                        } else {
                                            rejectedCampaigns.add(campaignId);
                                        }
                                        selectCampaign();  //Calling campaign selector so that next campaign can be selected.
                                        break;
                                    } else if (instructionAction.equalsIgnoreCase("SA")) {
                                        // The same rules as the skip-campaign case, applied to one
                                        // ad: the expiry is stored on the ad, the ad is rejected,
                                        // and another ad of the same campaign is chosen.
                                        if (actionObject.has("action-expiry")) {
                                            long expiryTime = actionObject.optLong("action-expiry");
                                            Utility.showErrorLog("vmax", "Skip ad till : " + new Date(expiryTime).toString());
                                            if (expiryTime > System.currentTimeMillis()) {
                                                adObject.put("expiry", expiryTime);
                                                ads.put(adId, adObject);
                                                campaign.putOpt("ads", ads);

                                                JSONObject campaignCopy = new JSONObject(campaignData.optJSONObject("campaigns").toString());
                                                campaignCopy.putOpt(campaignId, campaign);
                                                campaignData.putOpt("campaigns", campaignCopy);

                                                if (isBackup) {
                                                    Utility.showDebugLog("vmax", "Skip backup ad case");
                                                    //Setting Data in android
                                                    String dataString = prefs.getString(adSpotId + "config", "");
                                                    JSONObject newBackupObject = new JSONObject(dataString);
                                                    newBackupObject.put("backup-ads", campaignData);
                                                    prefs.edit().putString(adSpotId + "config", newBackupObject.toString()).commit();

                                                    //Updating session data
                                                    setBackupAdExpiry(campaignId, adId, expiryTime);
                                                } else {
                                                    Utility.showDebugLog("vmax", "Skip production ad case ");
                                                    prefs.edit().putString(adSpotId, campaignData.toString()).commit();
                                                }

                                                rejectedAds.add(adId);
                                                selectAdFromCampaign(campaign, campaignId, ccbString);
                                            } else {
                                                Utility.showDebugLog("vmax", "Back dated case. Skipping ad for this instance");
                                                rejectedAds.add(adId);
                                                selectAdFromCampaign(campaign, campaignId, ccbString);
                                            }
                                        } else {
                                            rejectedAds.add(adId);
                                            selectAdFromCampaign(campaign, campaignId, ccbString);
                                        }

                                        break;
                                    } else {
                                        // An unrecognized action is treated as skipping this ad
                                        // for the current session only.
                                        Utility.showDebugLog("vmax", "Invalid action. Skipping this Ad");
                                        rejectedAds.add(adId);
                                        selectAdFromCampaign(campaign, campaignId, ccbString);
                                        break;
                                    }
                                } else {
                                    Utility.showDebugLog("vmax", "Instruction node absent. Skipping this Ad");
                                    rejectedAds.add(adId);
                                    selectAdFromCampaign(campaign, campaignId, ccbString);
                                    break;
                                }
                            } catch (Exception ex) {
                                // Unparsable instruction JSON is reported and the ad is rejected;
                                // selection goes on within the same campaign.
                                Utility.showDebugLog("vmax", "Invalid JSON. Skipping this Ad");
                                reportError("EXCEPTION_MULTIAD", "4011", ex.toString(), "lookupCampaignAdValidity");
                                rejectedAds.add(adId);
                                selectAdFromCampaign(campaign, campaignId, ccbString);
                                break;
                            }

                        // Reached when no status URL exists, the server does not answer 200, or
                        // the request throws.
                        case "NOT_AVAILABLE":
                            Utility.showDebugLog("vmax", "Skipping this Ad");
                            rejectedAds.add(adId);
                            selectAdFromCampaign(campaign, campaignId, ccbString);
                            break;
                        default:
                            break;
                    }
                }
            }
        }.execute();
    }

    /**
     * Builds custom data from the "ck_" client parameters, kept untrimmed, and lets
     * CampaignQualifier choose one id from the given ads, passing rejectedAds along; callers treat
     * a null result as no qualifying ad.
     */
    private String prioritizeAds(JSONObject adsObject) {
        HashMap<String, String> customData = new HashMap<String, String>();
        if (clientParams != null) {
            for (Map.Entry<String, String> entry : clientParams.entrySet()) {
                String cdkey = entry.getKey();
                String cdvalue = entry.getValue();
                if (cdkey.startsWith("ck_")) {
                    customData.put(cdkey, cdvalue);
                }
            }
        }
        CampaignQualifier qualifier = new CampaignQualifier(context, clientParams);
        return qualifier.evaluateTargeting(adsObject, rejectedAds, customData);
    }
    /**
     * Numbers the ads not yet rejected 0, 1, 2 and so on in iteration order and picks one index
     * uniformly: with 4 candidates, a Math.random() of 0.6 gives 2.4, truncated to index 2.
     * Returns null when every ad is rejected or the object is empty, and also after a reported
     * exception.
     */
    private String pickRandomAd(JSONObject adsObject) {

        String key = null;
        try {
            Iterator<String> adIds = adsObject.keys();
            HashMap<Integer, String> candidates = new HashMap<Integer, String>();
            int maxIndex = 0;
            while (adIds.hasNext()) {
                String adId = adIds.next();
                if (rejectedAds != null && rejectedAds.contains(adId)) {

                } else
                    candidates.put(maxIndex++, adId);
            }

            if (maxIndex > 0) {

                //Choose one of the remaining ads at random
                double referenceWeight;
                referenceWeight = Math.random();
                int matchedAdIndex = (int) (referenceWeight * (maxIndex));
                key = candidates.get(matchedAdIndex);

            } else {
                //All ads are Rejected
                return null;
            }
        } catch (Exception e) {
            reportError("EXCEPTION_MULTIAD", "4011", e.toString(), "fetchAdOnRandomBasis");
        }
        return key;
    }

    /**
     * Wraps the title, code and description in an error log tagged with the module name, the
     * method where the failure happened and the current time, and passes it to the error reporter;
     * failures while reporting are swallowed so they cannot disturb selection.
     */
    private void reportError(String errorTitle, String errorCode, String errorDescription, String occuredPosition) {
        try {
            VmaxAdError error = new VmaxAdError();
            error.setErrorTitle(errorTitle);
            error.setErrorCode(errorCode);
            error.setErrorDescription(errorDescription);
            AdErrorLog adErrorLog = new AdErrorLog();
            adErrorLog.setAdError(error);
            adErrorLog.setModuleName("VmaxMultiAds");
            adErrorLog.setMethodName(occuredPosition);
            adErrorLog.setDateTime(Utility.getCurrentDateTime());
            ErrorReporter.getInstance().report(context, adErrorLog);
        } catch (Exception exp) {
        }
    }

    /**
     * Turns the chosen ad into the map listeners expect: "body" holds the ad markup, and "headers"
     * holds a string map built from the set-level config and mod, the ad's adparams and the
     * campaign's frequency-cap module, plus the campaign id, ad id, remaining duration and ccb
     * token. In pod mode the listener is the wrapper from setupPodCallbacks, which parses the
     * duration header set here. Any exception becomes a failure callback.
     */
    public void sendAdResponse(JSONObject campaignObject, JSONObject selectedAdObject, String campaignId, String adId, String ccbString) {
        try {
            Utility.showDebugLog("vmax", "sendAdResponse() ");
            HashMap<String, Object> responseObject = new HashMap<String, Object>();
            HashMap<String, String> customHeaderData = new HashMap<String, String>();

            if (campaignData != null) {

                // Extraction and refresh settings come from the whole set's config, so they are
                // the same for every ad of the set.
                if (campaignData.has("config")) {
                    JSONObject configObject = campaignData.optJSONObject("config");
                    if (configObject.has("allow-extraction")) {
                        customHeaderData.put("X-VSERV-ALLOW-EXTRACTION", "" + configObject.optInt("allow-extraction"));
                    }
                    if (configObject.has("refresh-rate")) {
                        customHeaderData.put("X-VSERV-AD-REFRESH-RATE", "" + configObject.optInt("refresh-rate"));
                    }
                }
                // The aid object of the set-level mod is forwarded as JSON text in the X-AID
                // header.
                if (campaignData.has("mod")) {
                    JSONObject moduleObject = campaignData.optJSONObject("mod");
                    Utility.showDebugLog("vmax", "moduleObject : " + moduleObject.toString());
                    if (moduleObject != null && moduleObject.has("aid")) {
                        customHeaderData.put("X-AID", moduleObject.optJSONObject("aid").toString());
                    }
                }
            }

            // Without an "ad" field no body is added, and the map is still delivered.
            if (selectedAdObject.has("ad")) {
                responseObject.put("body", selectedAdObject.optString("ad"));
            }
            if (selectedAdObject.has("adparams")) {
                JSONObject adparamsObject = selectedAdObject.optJSONObject("adparams");
                if (adparamsObject.has("image-height"))
                    customHeaderData.put("X-VSERV-IMAGE-HEIGHT", "" + adparamsObject.optInt("image-height"));
                if (adparamsObject.has("image-width"))
                    customHeaderData.put("X-VSERV-IMAGE-WIDTH", "" + adparamsObject.optInt("image-width"));

                // The media-cache flag is forwarded only outside pod mode.
                if(requestVideoDuration <= 0) {
                    if (adparamsObject.has("disable-media-cache"))
                        customHeaderData.put("X-VSERV-DISABLE-MEDIACACHE", "" + adparamsObject.optInt("disable-media-cache"));
                }

                if(isBackup) {
                    customHeaderData.put("isBackupAd", "true");
                }
                // The duration falls back to 30 seconds, the same default getAdsByDuration uses
                // when grouping.
                if (adparamsObject.has("video-duration")) {
                    String durationValue = "" + adparamsObject.optString("video-duration");
                    customHeaderData.put("X-VSERV-AD-DURATION", durationValue);
                } else {
                    customHeaderData.put("X-VSERV-AD-DURATION", "30");//Applying default/min duration
                }
                // Without an explicit orientation, the device's current orientation is reported,
                // and anything other than landscape counts as portrait.
                if (adparamsObject.has("ad-orientation")) {
                    String orientation = adparamsObject.optString("ad-orientation");
                    customHeaderData.put("X-VSERV-AD-ORIENTATION", orientation);
                } else if (context != null) {
                    String orientation = "portrait";
                    int deviceOrientation = context.getResources().getConfiguration().orientation;
                    if (deviceOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        orientation = "landscape";
                    }
                    customHeaderData.put("X-VSERV-AD-ORIENTATION", orientation);
                }
                if (adparamsObject.has("delay")) {
                    customHeaderData.put("X-VSERV-DELAY", "" + adparamsObject.optInt("delay"));
                }
                if (adparamsObject.has("request-id")) {
                    customHeaderData.put("X-VSERV-REQUEST-ID", adparamsObject.optString("request-id"));
                }
                // Formats map to markup types: display becomes html, video and audio become vast,
                // daast stays daast, and any other value passes through unchanged.
                if (adparamsObject.has("format")) {
                    String xFormat = adparamsObject.optString("format");
                    if (xFormat.equalsIgnoreCase("display"))
                        xFormat = "html";
                    else if (xFormat.equalsIgnoreCase("video"))
                        xFormat = "vast";
                    else if (xFormat.equalsIgnoreCase("audio"))
                        xFormat = "vast";
                    else if (xFormat.equalsIgnoreCase("daast"))
                        xFormat = "daast";

                    customHeaderData.put("X-VSERV-MARKUP", xFormat);
                }
                if (adparamsObject.has("vserv-impression")) {
                    customHeaderData.put("X-VSERV-IMPRESSION", "" + adparamsObject.optString("vserv-impression"));
                }
                if (adparamsObject.has("viewability")) {
                    JSONObject viewabilityObj = adparamsObject.optJSONObject("viewability");
                    if (viewabilityObj != null) {
                        customHeaderData.put("X-VSERV-VIEWABILITY-PARTNER", viewabilityObj.toString());
                    }
                }
            }

            // The campaign's fcr module is wrapped in an adparams object with the campaign id; for
            // campaign c1 with fcr {"i":{"d":5}}, the header holds
            // {"adparams":{"campaignid":"c1","mod":{"fcr":{"i":{"d":5}}}}}.
            if (campaignObject.has("mod")) {
                JSONObject moduleObject = campaignObject.optJSONObject("mod");
                if (moduleObject != null && moduleObject.has("fcr")) {
                    JSONObject fcrObj = moduleObject.optJSONObject("fcr");
                    JSONObject bodyAdparams = new JSONObject();
                    JSONObject bodyJson = new JSONObject();
                    JSONObject bodyModule = new JSONObject();
                    bodyModule.putOpt("fcr",fcrObj);
                    bodyJson.put("campaignid", campaignId);
                    bodyJson.putOpt("mod", bodyModule);
                    bodyAdparams.putOpt("adparams",bodyJson);
                    customHeaderData.put("X-VSERV-BODY", bodyAdparams.toString());
                }
            }

            customHeaderData.put("X-VSERV-CHUNK-SIZE", "" + chunkSize);
            customHeaderData.put("campaignId", campaignId);
            customHeaderData.put("adId", adId);
            // This is the time left before the pod wrapper deducts this ad; with 60 seconds left
            // and a 25-second ad, 60 is reported.
            customHeaderData.put("leftOverDuration", requestVideoDuration + "");
            customHeaderData.put("ccbString", ccbString);

            responseObject.put("headers", customHeaderData);

            HashMap<String, String> clientParamMap = new HashMap<String, String>();
            if (clientParams != null) {
                for (Map.Entry<String, String> entry : clientParams.entrySet()) {
                    String cdkey = entry.getKey();
                    String cdvalue = entry.getValue();
                    if (cdkey.startsWith("ck_")) {
                        if (!cdkey.equalsIgnoreCase("ck_loa"))
                        {
                            clientParamMap.put(cdkey, cdvalue);
                        }
                    }
                }
            }
            // With no listener set, the response is dropped without error.
            if(adListener != null) {
                adListener.onAdReceived(responseObject);
            }
        } catch (Exception e) {
            reportError("EXCEPTION_MULTIAD", "4011", e.toString(), "sendAdResponse");
            if(adListener != null) {
                adListener.onAdFailed("Error while fetching an ad");
            }
        }
    }

    /**
     * Weighted random choice by cumulative sums: each add stores the running total as its key, so
     * weights 2 and 3 for A and B give keys 2 and 5. A drawn value below 2 picks A, and a value
     * from 2 up to 5 picks B.
     */
    public class WeightedRandom<E> {
        private final NavigableMap<Double, E> weightMap
                = new TreeMap<Double, E>();
        private final Random random;
        private double totalWeight = 0;

        public WeightedRandom() {
            this(new Random());
        }

        public WeightedRandom(Random random) {
            this.random = random;
        }

        public WeightedRandom<E> add(double weight, E result) {
            // Non-positive weights are ignored, so they cannot be picked and do not grow the
            // total.
            if (weight <= 0) {
                return this;
            }
            totalWeight += weight;
            weightMap.put(totalWeight, result);
            return this;
        }

        /**
         * Requires at least one earlier add with a positive weight: on an empty map higherEntry
         * returns null, so selectCampaign calls this only when count is above zero.
         */
        public E pick() {
            // nextDouble lies in [0, 1), so the value stays below totalWeight, and the first key
            // strictly above it always exists once an entry has been added.
            double value = random.nextDouble() * totalWeight;
            return weightMap.higherEntry(value).getValue();
        }

        /**
         * Logs the candidates in cumulative-weight order, without their weights.
         */
        public void logEntries() {
            Iterator<Map.Entry<Double, E>> x = weightMap.entrySet().iterator();
            while (x.hasNext()) {
                Map.Entry<Double, E> entry = x.next();
                Utility.showDebugLog("vmax", "" + entry.getValue());
            }
        }
    }
}
