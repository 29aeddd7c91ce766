/*
 * Picks one campaign and then one ad for an adspot from JSON kept on the device, and hands the
 * result to an AdResponseListener as a map holding a body and a header map. init loads the adspot
 * id, the capping header and what the pod controller knows about earlier picks. startSelection
 * sets the data (production or backup) and calls selectCampaign, which filters campaigns, picks
 * one by weight and may first run expression targeting before selectAdFromCampaign chooses an ad.
 * lookupCampaignAdValidity then calls the ad's status URL and, based on the returned instruction,
 * sends the response or deletes or skips the campaign or ad and re-enters selection. The rejection
 * sets and the prodFallback, retryPrevious and prevRetryDone flags are shared across these
 * mutually recursive calls and decide the fallback order from production data to backup data to
 * retrying the previous pair.
 */
package com.dorvero.android.ads.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.dorvero.android.ads.common.AdResponseListener;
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
 * One instance drives one selection run. The rejection sets are created only in init, so init must
 * run before startSelection or selectCampaign; otherwise the first use of rejectedCampaigns throws
 * inside selectCampaign's try block and the run ends in onAdFailed. Selection is a chain of
 * recursive calls, and each call changes a rejection set, a flag or the data source, so the
 * candidate pool shrinks until a pick is made or a failure is reported.
 */
public class MultiAdSelector {

    /**
     * Used to read the masking preferences, to decide whether expression targeting can run on the
     * UI thread (only when it is an Activity), for the orientation fallback in sendAdResponse and
     * for the package name in generateCcb.
     */
    Context context;
    /**
     * Key of the stored production JSON in adPrefs. The same id plus the suffix "config" is the
     * key of the config JSON, whose "backup-ads" node holds the backup data. It also forms the
     * masking preference key and is looked up in the SDK's multi-ad data.
     */
    String adspotId = null;
    /**
     * The data currently being selected from. It is production or backup data according to
     * backupMode, is replaced only by startSelection and is changed in place when expiry nodes are
     * added or removed or campaigns and ads are deleted, after which it is written back to the
     * matching store.
     */
    JSONObject adspotData;
    /**
     * adPrefs holds the production JSON, the config JSON and "cappedCampaignList". cappingPrefs
     * holds "prefCappingData", the per-campaign limits that isCampaignCapped compares with
     * fcapHeader.
     */
    SharedPreferences adPrefs, cappingPrefs;
    /**
     * JSON string of current counters, with "i" (impressions) and "c" (clicks) objects keyed by
     * campaign id. Capping is checked only when this string is non-empty.
     */
    String fcapHeader;
    /**
     * Passed unchanged into every macro replacement, both for the status URL and for the ad and
     * campaign JSON served.
     */
    String serverParams;
    /**
     * Only entries whose key starts with "ck_" are used as targeting parameters; the whole map is
     * also passed to CampaignQualifier and to macro replacement.
     */
    private HashMap<String, String> customData;
    /**
     * Receives onAdResponse or onAdFailed. Every notification is guarded by a null check, so
     * selection still runs without a listener, but its outcome is then dropped.
     */
    AdResponseListener adListener;
    /**
     * True when adspotData came from the "backup-ads" node. It selects where changes are persisted
     * (the config JSON rather than the production key), which ads selectAdRandomly skips and which
     * fallback branches selectCampaign takes.
     */
    boolean backupMode;
    /**
     * Shared with the ad pod. It supplies the previously served campaign and ad, whether that ad
     * was a backup one, and ids rejected earlier; it receives the chosen pair and the ids that
     * failed or passed targeting.
     */
    InfiniteAdPodController podController;
    /**
     * The previous ids are copied from the pod controller in init and are excluded from selection
     * unless prodFallback or retryPrevious re-admits them. A non-empty targetingToken turns on
     * campaign expression targeting.
     */
    private String previousAdId, previousCampaignId, targetingToken;
    /**
     * adTargetingMode 1 routes ad choice through CampaignQualifier; any other value picks an ad at
     * random. chunkSize is only echoed into the response headers.
     */
    private int adTargetingMode, chunkSize;
    /**
     * Session-only exclusions that are never persisted. Every retry path adds an id to one of
     * these sets before recursing, which is what keeps the recursion from picking the same
     * campaign or ad again.
     */
    private HashSet<String> rejectedCampaigns, rejectedAds;
    /**
     * prodFallback lets the previous campaign pass the campaign filter; retryPrevious lets the
     * previous ad pass the ad filter; prevRetryDone records that the previous pair has been
     * retried, after which missing or empty data ends in onAdFailed rather than another fallback.
     */
    private boolean prodFallback = false, retryPrevious = false, prevRetryDone = false;
    /**
     * Loaded lazily on the first selectCampaign call from "VmaxMaskingPref". It stays empty when
     * nothing is stored, and is then passed on unchanged to macro replacement.
     */
    private String maskedAdId = "";

    /**
     * Both preference files are opened from the SDK singleton's application context rather than
     * from ctx, so they are shared by the whole app; ctx is kept for the masking preferences and
     * Activity-dependent work.
     */
    public MultiAdSelector(Context ctx) {
        Utility.showDebugLog("vmax", "VmaxInfiniteMultiAds");
        context = ctx;
        adPrefs = VmaxSdk.getInstance().getApplicationContext().getSharedPreferences("multiAdPref", Context.MODE_PRIVATE);
        cappingPrefs = VmaxSdk.getInstance().getApplicationContext().getSharedPreferences("multiAdCappingPref", Context.MODE_PRIVATE);
    }

    /**
     * Entry point of every selection pass and the target of every retry. With missing or empty
     * data it walks the fallback order (production to backup, then backup history reset, then
     * previous pair, then failure); otherwise it filters campaigns, picks one by weight, checks
     * expiry and capping, and passes the pick on to targeting or ad selection. Each recursive call
     * follows a change of state. Any exception is caught at the end, reported and turned into
     * onAdFailed.
     */
    public void selectCampaign() {
        try {
            Utility.showInfoLog("vmax", "selectCampaign()");
            // Runs only while maskedAdId is empty, so later recursive calls skip the read once it
            // is found. The stored string is JSON keyed "X-AID_" plus the adspot id, whose own
            // adspot entry carries an "id". Any parse failure is swallowed and leaves the field
            // empty, so the read is tried again on the next call.
            if (TextUtils.isEmpty(maskedAdId)) {
                try {
                    SharedPreferences preferences = context.getSharedPreferences("VmaxMaskingPref", Context.MODE_PRIVATE);
                    String tempMaskedAdUnitData = preferences.getString("X-AID_" + adspotId, "");
                    if (!TextUtils.isEmpty(tempMaskedAdUnitData)) {
                        JSONObject overallObject = new JSONObject(tempMaskedAdUnitData);
                        if (overallObject.has(adspotId)) {
                            JSONObject adspotMask = overallObject.optJSONObject(adspotId);
                            if (adspotMask.has("id")) {
                                maskedAdId = adspotMask.optString("id");
                                Utility.showErrorLog("vmax", "Fetched maskedId : " + maskedAdId);
                            }
                        }
                    }
                } catch (Exception e) {

                }
            }

            // Covers both null data and data without a "campaigns" node. Once the previous pair
            // has been retried there is nothing left to fall back to, so the request fails at
            // once.
            if (adspotData == null || !adspotData.has("campaigns")) {
                if (prevRetryDone) {
                    if (adListener != null) {
                        adListener.onAdFailed("Failed to Fetch ad");
                    }
                    return;
                } else {
                    if (backupMode) {
                        // First step for missing backup data when the last served ad was a backup
                        // one: prodFallback re-admits the previous campaign and control reaches
                        // the recursive call at the end of this block. Because adspotData is still
                        // missing, that call lands here again with prodFallback set and moves on
                        // to the else branch.
                        if (!prodFallback && previousCampaignId != null && podController != null && podController.isSelectedAdIsBackup()) {
                            Utility.showErrorLog("vmax", "Case : No backup campaign found. Prev campaign was backup. Attempting prev backup campaign");
                            prodFallback = true;
                        } else {
                            VmaxSdk vmaxSdk = VmaxSdk.getInstance();
                            // Second step: if the session has consumed backup ads, the history is
                            // cleared through the SDK singleton and the campaigns behind those ads
                            // are removed from rejectedCampaigns so they become eligible again,
                            // followed by the recursive call at the end of this block.
                            if (podController != null && vmaxSdk.getConsumedBackupAds() != null && vmaxSdk.getConsumedBackupAds().size() > 0) {
                                Utility.showErrorLog("vmax", "Clearing backup ad history. Re - Attempting backup ads");
                                vmaxSdk.clearBackupAds();
                                Utility.showErrorLog("vmax", "Removing backup campaigns whose ads were consumed in the history");

                                for (String rejected : vmaxSdk.getConsumedBackupCampaigns()) {
                                    rejectedCampaigns.remove(rejected);
                                }

                                // Re-adds the campaign just served from backup after the loop
                                // above may have removed it, so the reset does not hand the same
                                // backup campaign straight back.
                                if (previousCampaignId != null && podController.isSelectedAdIsBackup()) {
                                    rejectedCampaigns.add(previousCampaignId);
                                }
                                vmaxSdk.clearBackupCampaigns();
                            } else {
                                // Last resort: retry the previous campaign-ad pair exactly once.
                                // Serving it from production data needs the stored production JSON
                                // under the key adspotId. Without that JSON, or when the previous
                                // ad was a backup one, the request fails.
                                if (previousCampaignId != null && !prevRetryDone) {
                                    Utility.showErrorLog("vmax", "Attempting previous Campaign-Ad combination now ");
                                    prevRetryDone = true;
                                    rejectedCampaigns.remove(previousCampaignId);
                                    if (podController != null && !podController.isSelectedAdIsBackup()) {
                                        // previous campaign was from production, so serve from production data
                                        prodFallback = true;
                                        retryPrevious = true;
                                        // The production JSON stored under the adspot id.
                                        // startSelection switches backupMode to false and restarts
                                        // selection on it; the return keeps this call from
                                        // reaching the failure below.
                                        String prevAdDataJson = adPrefs.getString(adspotId, null);
                                        if (prevAdDataJson != null && !TextUtils.isEmpty(prevAdDataJson)) {
                                            JSONObject prevAdDataObject = new JSONObject(prevAdDataJson);
                                            startSelection(prevAdDataObject, false);
                                            return;
                                        }
                                    }
                                    if (adListener != null) {
                                        adListener.onAdFailed("Failed to Fetch ad");
                                    }
                                } else {
                                    if (adListener != null) {
                                        adListener.onAdFailed("Failed to Fetch ad");
                                    }
                                }
                                return;
                            }
                        }
                    } else {
                        // Production data is missing, so selection switches to backup data. An
                        // empty config string makes the JSONObject constructor throw, which the
                        // outer catch turns into onAdFailed. When "backup-ads" is absent,
                        // optJSONObject yields null and the new pass enters the backup branch
                        // above with null data.
                        Utility.showInfoLog("vmax", "Local storage does not have any campaigns. Trying backup ad now");
                        String adPrefsData = adPrefs.getString(adspotId + "config", "");
                        JSONObject storedAdspotDataObject = new JSONObject(adPrefsData);
                        JSONObject backupAdsObject = storedAdspotDataObject.optJSONObject("backup-ads");
                        startSelection(backupAdsObject, true);
                        return;
                    }
                }
                // Reached only by branches that changed a flag, the rejection sets or the backup
                // history without switching data; the new pass re-runs every check with that
                // state.
                selectCampaign();
                return;
            }
            JSONObject campaignsObject = adspotData.optJSONObject("campaigns");
            // An empty campaigns object follows the same fallback order as missing data. The
            // production-to-backup, previous-pair and failure branches return, while the other
            // paths fall through to the empty picker below.
            if (campaignsObject.length() == 0) {
                if (prevRetryDone) {
                    if (adListener != null) {
                        adListener.onAdFailed("No Fill. All campaigns are exausted. No backup ads available");
                    }
                    return;
                } else {
                    if (backupMode) {
                        Utility.showDebugLog("vmax", "No Backup campaigns found for this adspot");
                        // With empty backup data and a previous pair not yet retried,
                        // prevRetryDone is set. If the previous ad was from production and
                        // production JSON is stored, selection switches to it. Otherwise control
                        // falls through to the picker, which finds no candidates and reaches the
                        // no-candidate branch, where prevRetryDone now leads to onAdFailed.
                        if (previousCampaignId != null && !prevRetryDone) {
                            prevRetryDone = true;
                            rejectedCampaigns.remove(previousCampaignId);
                            Utility.showErrorLog("vmax", "Attempting previous Campaign-Ad combination now ");
                            if (podController != null && !podController.isSelectedAdIsBackup()) {
                                // previous campaign was from production, so serve from production data
                                prodFallback = true;
                                retryPrevious = true;
                                String prevAdDataJson = adPrefs.getString(adspotId, null);
                                if (prevAdDataJson != null && !TextUtils.isEmpty(prevAdDataJson)) {
                                    JSONObject prevAdDataObject = new JSONObject(prevAdDataJson);
                                    startSelection(prevAdDataObject, false);
                                    return;
                                }
                            }
                        } else {
                            if (adListener != null) {
                                adListener.onAdFailed("No Fill. All campaigns are exausted. No backup ads available");
                            }
                            return;
                        }
                    } else if (!backupMode) {
                        // Same switch to backup data as for missing production data: the config
                        // JSON is read and its "backup-ads" node becomes the data for a fresh
                        // pass.
                        Utility.showInfoLog("vmax", "Local storage does not have any campaigns. Trying backup ad now");
                        String adPrefsData = adPrefs.getString(adspotId + "config", "");
                        JSONObject storedAdspotDataObject = new JSONObject(adPrefsData);
                        JSONObject backupAdsObject = storedAdspotDataObject.optJSONObject("backup-ads");
                        startSelection(backupAdsObject, true);
                        return;
                    }
                }
            }
            // The capped list is a JSON object holding an array under the key "camapigns", read
            // from adPrefs once per pass. Campaigns are added to it when isCampaignCapped reports
            // a limit, so a capped campaign is filtered here on later passes without re-checking
            // limits.
            JSONArray cappedArray = null;
            String cappedCampaignList = adPrefs.getString("cappedCampaignList", null);
            JSONObject ccl = null;
            if (cappedCampaignList != null) {
                ccl = new JSONObject(cappedCampaignList);
                cappedArray = ccl.optJSONArray("camapigns");
            }

            try {
                Utility.showErrorLog("vmax", "Capped Array : " + cappedArray.toString());
            } catch (Exception e) {
                // no capped campaigns
            }

            // Each campaign id passes four filters in order: not rejected this session; not the
            // previous campaign unless prodFallback is set; not in the capped list; and not a
            // campaign whose every ad is in rejectedAds. Survivors enter the picker only with a
            // positive "weight".
            JSONObject selectedCampaignObject = null;
            String selectedCampaignId = "";
            Iterator<String> campaignIds = campaignsObject.keys();
            WeightedPicker<String> picker = new WeightedPicker<>();
            int validResponseCampaignCount = 0;
            while (campaignIds.hasNext()) {
                String id = campaignIds.next();
                boolean rejectStatus = false;

                // equalsIgnoreCase returns false for a null argument, so with no previous campaign
                // this branch never excludes anything.
                if (rejectedCampaigns.contains(id)) {
                    rejectStatus = true;
                } else if (id.equalsIgnoreCase(previousCampaignId) && !prodFallback) {
                    rejectStatus = true;
                } else {
                    if (cappedArray != null) {
                        // check if this campaign is in the list of capped campaigns
                        for (int i = 0; i < cappedArray.length(); i++) {
                            String temp = cappedArray.getString(i);
                            if (temp.equals(id)) {
                                rejectStatus = true;
                            }
                        }
                    }
                }

                if (!rejectStatus) {
                    JSONObject campaignObject = campaignsObject.optJSONObject(id);
                    JSONObject adVal = campaignObject.optJSONObject("ads");
                    boolean allAdsRejected = false;
                    // The flag turns true for each rejected ad and is reset to false with a break
                    // at the first ad not rejected. Example: ads {a1, a2} with rejectedAds {a1}:
                    // a1 sets true, a2 sets false and breaks, so the campaign is kept; with
                    // rejectedAds {a1, a2} the flag ends true and the campaign is skipped. A
                    // campaign with no ad keys keeps false.
                    if (rejectedAds != null) {
                        Iterator<String> adList = adVal.keys();
                        while (adList.hasNext()) {
                            String adId = adList.next();
                            if (rejectedAds.contains(adId)) {
                                allAdsRejected = true;
                            } else {
                                allAdsRejected = false;
                                break;
                            }
                        }
                    }

                    if (!allAdsRejected) {
                        if (campaignObject != null) {
                            // Campaigns without "weight" or with a weight of zero or less never
                            // enter the picker and are not counted.
                            if (campaignObject.has("weight")) {
                                int weightVal = campaignObject.getInt("weight");
                                Double weightVal_double = Double.valueOf(weightVal);
                                if (weightVal_double > 0) {
                                    validResponseCampaignCount++;
                                    picker.addWeighted(weightVal_double, id);
                                }
                            }
                        }
                    }
                }
            }

            // The count and the picker's entries move together because both are guarded by a
            // weight above zero, so pickWeighted is only called on a non-empty picker.
            if (validResponseCampaignCount > 0) {
                Utility.showDebugLog("vmax", "Campaign will be selected out of below list");
                picker.logEntries();
                selectedCampaignId = picker.pickWeighted();
                if (campaignsObject.has(selectedCampaignId)) {
                    selectedCampaignObject = campaignsObject.getJSONObject(selectedCampaignId);
                } else {
                    return;
                }
                boolean isCampaignSkipped = false;
                // "expiry" is an epoch-millisecond time written by the "SC" instruction. Example:
                // an expiry one minute from now makes the campaign skip, and it is rejected for
                // this run; once that minute has passed, the node is removed and the cleaned data
                // is stored, so later passes can pick the campaign again.
                if (selectedCampaignObject.has("expiry")) {
                    long expiryValue = selectedCampaignObject.optLong("expiry");
                    long currentTime = System.currentTimeMillis();
                    if (currentTime < expiryValue) {
                        isCampaignSkipped = true;
                        Utility.showDebugLog("vmax", "Campaign expiry time is not over. Skipping this campaign");
                    } else {
                        Utility.showDebugLog("vmax", "Campaign expiry time is over. remove expiry value from database");
                        selectedCampaignObject.remove("expiry");
                        campaignsObject.putOpt(selectedCampaignId, selectedCampaignObject);
                        adspotData.putOpt("campaigns", campaignsObject);
                        // Production data is stored under the adspot id; backup data is written
                        // into the config JSON's "backup-ads" node so the rest of the config is
                        // kept. An empty config string makes this throw, which ends the pass
                        // through the outer catch.
                        if (!backupMode) {
                            adPrefs.edit().putString(adspotId, adspotData.toString()).commit();
                        } else {
                            String configData = adPrefs.getString(adspotId + "config", "");
                            JSONObject localConfigObject = new JSONObject(configData);
                            localConfigObject.put("backup-ads", adspotData);
                            adPrefs.edit().putString(adspotId + "config", localConfigObject.toString()).commit();
                        }
                    }
                }
                if (!isCampaignSkipped) {
                    // A campaign found capped is appended to the stored capped list before
                    // recursing. The next pass re-reads that list and filters the campaign at the
                    // capped check, which is what ends this recursion.
                    if (isCampaignCapped(selectedCampaignId)) {
                        Utility.showInfoLog("vmax", "This campaign is Capped. Select other campaign");
                        JSONArray cArray;
                        JSONObject cObject;
                        if (cappedCampaignList == null) {
                            cArray = new JSONArray();
                            cObject = new JSONObject();
                        } else {
                            cObject = new JSONObject(cappedCampaignList);
                            cArray = cObject.optJSONArray("camapigns");
                        }
                        cArray.put(selectedCampaignId);
                        cObject.putOpt("camapigns", cArray);
                        adPrefs.edit().putString("cappedCampaignList", cObject.toString()).commit();
                        Utility.showDebugLog("vmax", "Updated capped campaign list is : " + cObject.toString());
                        selectCampaign();
                    } else {
                        Utility.showInfoLog("vmax", "selected Campaign : " + selectedCampaignId);
                        // One ccb value is made per chosen campaign and carried through targeting,
                        // ad selection, macro replacement in the status URL and served JSON, and
                        // into the response headers.
                        String ccb = generateCcb();
                        Utility.showErrorLog("vmax", "Generated [ccb] : " + ccb);
                        // Expression targeting needs a non-empty token; without it the campaign
                        // goes straight to ad selection with the same arguments.
                        if (targetingToken != null && !TextUtils.isEmpty(targetingToken)) {
                            // attempt client side campaign targeting
                            verifyCampaignTargeting(selectedCampaignObject, selectedCampaignId, ccb);
                        } else {
                            Utility.showDebugLog("vmax", "Not attempting client side Campaign targeting. te = " + targetingToken);
                            selectAdFromCampaign(selectedCampaignObject, selectedCampaignId, ccb);
                        }
                    }
                } else {
                    // A campaign skipped for a future expiry is rejected for this session, so the
                    // recursive pass picks among the rest.
                    rejectedCampaigns.add(selectedCampaignId);
                    selectCampaign();
                }
            } else {
                // No campaign survived the filters. Once the previous pair has been retried the
                // request fails; otherwise production and backup data take different fallback
                // paths below.
                if (prevRetryDone) {
                    if (adListener != null) {
                        adListener.onAdFailed("No Fill. All campaigns are exausted. No backup ads available");
                    }
                } else {
                    if (!backupMode) {
                        boolean backupAttempted = false;
                        // Production data goes to backup when a fallback has already happened,
                        // there is no previous campaign or controller, or the previous ad was a
                        // backup one. Otherwise prodFallback re-admits the previous production
                        // campaign for one more pass. Example: previous campaign C1 is the only
                        // one left; the first pass excludes it, this branch sets prodFallback, and
                        // the second pass can pick C1. If C1 still fails, that pass goes to
                        // backup.
                        if (prodFallback || previousCampaignId == null || podController == null || podController.isSelectedAdIsBackup()
                        ) {
                            Utility.showErrorLog("vmax", "Either all production campaigns are capped or invalid. " + "Attempting backup ad");

                            String adPrefsData = adPrefs.getString(adspotId + "config", "");
                            JSONObject storedAdspotDataObject = new JSONObject(adPrefsData);
                            JSONObject backupAdsObject = storedAdspotDataObject.optJSONObject("backup-ads");
                            startSelection(backupAdsObject, true);
                            backupAttempted = true;
                        } else {
                            Utility.showErrorLog("vmax", "Case : No production campaign found. Prev campaign was Prod. Attempting prev " + "prod campaign");
                            prodFallback = true;
                        }
                        if (!backupAttempted) {
                            selectCampaign();
                        }
                    } else {
                        // backup campaigns do not exist
                        boolean prevCampaignAttempted = false;
                        // Backup data with no candidates follows the same order as missing backup
                        // data: re-admit the previous backup campaign, then reset the consumed
                        // backup history, then retry the previous pair.
                        if (!prodFallback && previousCampaignId != null && podController != null && podController.isSelectedAdIsBackup()) {
                            Utility.showErrorLog("vmax", "Case : No backup campaign found. Prev campaign was backup. Attempting prev " + "backup campaign");
                            prodFallback = true;
                            selectCampaign();
                            prevCampaignAttempted = true;
                        } else {
                            VmaxSdk vmaxSdk = VmaxSdk.getInstance();
                            if (podController != null && vmaxSdk.getConsumedBackupAds() != null && vmaxSdk.getConsumedBackupAds().size() > 0) {
                                Utility.showErrorLog("vmax", "Clearing backup ad history. Re - Attempting backup ads");
                                vmaxSdk.clearBackupAds();
                                Utility.showErrorLog("vmax", "Removing backup campaigns whose ads were consumed in the history");

                                for (String rejected : vmaxSdk.getConsumedBackupCampaigns()) {
                                    rejectedCampaigns.remove(rejected);
                                }

                                if (previousCampaignId != null && podController.isSelectedAdIsBackup()) {
                                    rejectedCampaigns.add(previousCampaignId);
                                }
                                vmaxSdk.clearBackupCampaigns();
                            } else {
                                // The last retry. A previous production ad with stored production
                                // JSON restarts selection on that data. A previous backup ad sets
                                // prodFallback and retryPrevious, so the recursion at the end
                                // re-admits both the previous campaign and the previous ad within
                                // the backup data.
                                if (previousCampaignId != null && !prevRetryDone) {
                                    prevRetryDone = true;
                                    rejectedCampaigns.remove(previousCampaignId);
                                    Utility.showErrorLog("vmax", "Attempting previous Campaign-Ad combination now ");
                                    if (podController != null && !podController.isSelectedAdIsBackup()) {
                                        // previous campaign was from production, so serve from production data
                                        prodFallback = true;
                                        retryPrevious = true;
                                        String prevAdDataJson = adPrefs.getString(adspotId, null);
                                        if (prevAdDataJson != null && !TextUtils.isEmpty(prevAdDataJson)) {
                                            JSONObject prevAdDataObject = new JSONObject(prevAdDataJson);
                                            startSelection(prevAdDataObject, false);
                                            prevCampaignAttempted = true;
                                        }
                                    } else if (podController != null && podController.isSelectedAdIsBackup()) {
                                        prodFallback = true;
                                        retryPrevious = true;
                                    } else {
                                        return;
                                    }
                                } else {
                                    if (adListener != null) {
                                        adListener.onAdFailed("No Fill. All campaigns are exausted. No backup ads available");
                                    }
                                    return;
                                }
                            }
                        }
                        // Recursion is needed only when no branch already started a new pass
                        // through startSelection or selectCampaign.
                        if (!prevCampaignAttempted) {
                            selectCampaign();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The handler covers everything above, including JSON parse errors from stored strings
            // and failures in the nested calls that run before the method returns.
            e.printStackTrace();
            reportError("EXCEPTION_MULTIAD_INFINITE", "4012", "" + e.toString(), "selectCampaign");
            if (adListener != null) {
                adListener.onAdFailed("Error while selecting a campaign");
            }
        }
    }

    public void setAdListener(AdResponseListener listener) {
        adListener = listener;
    }

    /**
     * Must be called before selection starts, because selectCampaign and selectAdFromCampaign read
     * these values on every pass.
     */
    public void setTargetingConfig(String tkn, int ape, int chunk) {
        targetingToken = tkn;
        adTargetingMode = ape;
        chunkSize = chunk;
    }

    /**
     * Stores the request inputs and starts new, empty rejection sets. It then seeds them from the
     * pod controller, so ads and campaigns already rejected earlier in the pod are excluded from
     * the first pass. The flags are not touched here.
     */
    public void init(String id, String fch, String sParams, InfiniteAdPodController controller, HashMap<String, String> crmAdData) {
        adspotId = id;
        fcapHeader = fch;
        customData = crmAdData;
        serverParams = sParams;
        podController = controller;

        rejectedCampaigns = new HashSet<>();
        rejectedAds = new HashSet<>();

        if (podController != null) {
            if (podController.getSelectedCampaign() != null) {
                previousCampaignId = podController.getSelectedCampaign();
            }
            if (podController.getSelectedAd() != null) {
                previousAdId = podController.getSelectedAd();
            }
            // A failure while reading the controller's pod ids is swallowed and only leaves those
            // campaigns out of the rejection set.
            try {
                if (podController.getAdPodIds() != null && podController.getAdPodIds().size() > 0) {
                    Utility.showErrorLog("vmax", "Rejecting campaigns which were rejected by qualifier JS");
                    Utility.showErrorLog("vmax", podController.getAdPodIds().toString());
                    rejectedCampaigns.addAll(podController.getAdPodIds());
                }
            } catch (Exception e) {

            }

            // Ads the controller marks as invalid are rejected from the start; they also count
            // toward the all-ads-rejected check in selectCampaign.
            if (podController.getInvalidAdIds() != null && podController.getInvalidAdIds().size() > 0) {
                rejectedAds.addAll(podController.getInvalidAdIds());
            }
        }
    }

    /**
     * Chooses an ad inside an already chosen campaign and starts its validity lookup. It is
     * re-entered after every ad rejection. Because rejectedAds grows each time, the ad chooser
     * eventually returns null; the campaign is then rejected and selectCampaign takes over.
     */
    public void selectAdFromCampaign(JSONObject campaignObject, String selectedCampaignId, String ccb) {
        try {
            Utility.showErrorLog("vmax", "selectAdFromCampaign");
            JSONObject adsObj = campaignObject.optJSONObject("ads");

            String selectedAdId;
            // Both choosers return an ad id or null and the rest of the method treats them alike.
            if (adTargetingMode == 1) {
                // ape is 1. So attempt client side ad targeting
                selectedAdId = performAdPrioritization(adsObj);
            } else {
                Utility.showDebugLog("vmax", "Not attempting client side Ad Targeting. ape = " + adTargetingMode);
                // random selection
                selectedAdId = selectAdRandomly(adsObj);
            }

            if (selectedAdId != null) {
                JSONObject selectedAdSchema = adsObj.optJSONObject(selectedAdId);
                // "expiry" on an ad is written by the "SA" instruction. A future expiry rejects
                // the ad for this session and picks again within the same campaign; a past one is
                // removed and the cleaned data is stored.
                if (selectedAdSchema.has("expiry")) {
                    long expiry = selectedAdSchema.optLong("expiry");
                    long currentTime = System.currentTimeMillis();
                    if (currentTime < expiry) {
                        Utility.showDebugLog("vmax", "Ad expiry time is not over. Skipping this Ad");
                        rejectedAds.add(selectedAdId);
                        selectAdFromCampaign(campaignObject, selectedCampaignId, ccb);
                        return;
                    } else {
                        // expiry is over, remove the expiry node, store in shared pref
                        Utility.showDebugLog("vmax", "Ad expiry time is over. remove expiry value from database");
                        selectedAdSchema.remove("expiry");
                        // The campaigns object is copied through its JSON text, the cleaned ads
                        // object is attached to the copied campaign, and the copy replaces
                        // "campaigns" in adspotData. From here on campaignObject, which the
                        // callers keep using for this run, is no longer the instance held in
                        // adspotData.
                        JSONObject adspotDataCopy = new JSONObject(adspotData.getJSONObject("campaigns").toString());
                        JSONObject campaignObjectCopy = adspotDataCopy.optJSONObject(selectedCampaignId);
                        adsObj.putOpt(selectedAdId, selectedAdSchema);
                        campaignObjectCopy.putOpt("ads", adsObj);
                        adspotDataCopy.putOpt(selectedCampaignId, campaignObjectCopy);
                        adspotData.putOpt("campaigns", adspotDataCopy);
                        if (!backupMode) {
                            adPrefs.edit().putString(adspotId, adspotData.toString()).commit();
                        } else {
                            String configData = adPrefs.getString(adspotId + "config", "");
                            JSONObject localConfigObject = new JSONObject(configData);
                            localConfigObject.put("backup-ads", adspotData);
                            adPrefs.edit().putString(adspotId + "config", localConfigObject.toString()).commit();
                        }
                    }
                }
                // The lookup completes asynchronously, so this method returns before the ad is
                // confirmed; the outcome arrives through the task's onPostExecute.
                lookupCampaignAdValidity(selectedAdId, selectedCampaignId, adsObj, campaignObject, ccb);
            } else {
                // No eligible ad is left, so the whole campaign is rejected for the session and
                // campaign selection runs again.
                Utility.showErrorLog("vmax", "No valid ad found in campaign");
                rejectedCampaigns.add(selectedCampaignId);
                selectCampaign();
            }
        } catch (Exception e) {
            e.printStackTrace();
            reportError("EXCEPTION_MULTIAD_INFINITE", "4012", "" + e.toString(), "selectAdFromCampaign");
            if (adListener != null) {
                adListener.onAdFailed("Error while selecting an ad");
            }
        }
    }

    /**
     * Compares stored limits (prefCappingData, then the campaign id, "fcr", "limit", then "i" or
     * "c") with the counts in fcapHeader ("i" or "c", then the campaign id). Each window key "m",
     * "h", "d" or "l" counts only when both sides have it, and a limit is reached when count >=
     * limit. Example: stored i.h = 3 and header i.h = 3 gives true. Any exception is reported and
     * treated as not capped.
     */
    private boolean isCampaignCapped(String cmpgnId) {
        Utility.showInfoLog("vmax", "Check capping for campaign : " + cmpgnId);
        try {
            if (fcapHeader != null && !TextUtils.isEmpty(fcapHeader)) {
                String cappingData = cappingPrefs.getString("prefCappingData", null);
                if (cappingData != null) {
                    JSONObject cappingDataObject = new JSONObject(cappingData);
                    if (cappingDataObject.has(cmpgnId)) {
                        JSONObject cappingInfo = cappingDataObject.optJSONObject(cmpgnId);
                        if (cappingInfo.has("fcr")) {
                            JSONObject fcr = cappingInfo.optJSONObject("fcr");
                            if (fcr.has("limit")) {
                                JSONObject limit = fcr.optJSONObject("limit");
                                JSONObject prefImpressionCapObject = limit.optJSONObject("i");
                                JSONObject prefClickCapObject = limit.optJSONObject("c");

                                // check if limit for this campaign is reached.
                                JSONObject fcapHeaderObject = new JSONObject(fcapHeader);
                                Utility.showDebugLog("vmax", "fcapHeaderObject = " + fcapHeaderObject.toString());

                                // Impression windows are checked before click windows and the
                                // first window that has reached its limit returns, so later
                                // windows are not evaluated.
                                if (fcapHeaderObject.has("i")) {
                                    JSONObject iObjectAdServer = fcapHeaderObject.optJSONObject("i");
                                    if (iObjectAdServer.has(cmpgnId)) {
                                        JSONObject fcapImpressionObject = iObjectAdServer.optJSONObject(cmpgnId);
                                        if (prefImpressionCapObject != null && fcapImpressionObject != null) {
                                            Utility.showDebugLog("vmax", "prefImpressionCapObject = " + prefImpressionCapObject.toString());
                                            // check if max capping limit is reached for this campaign
                                            if (prefImpressionCapObject.has("m") && fcapImpressionObject.has("m")) {
                                                int value = prefImpressionCapObject.optInt("m");
                                                if (fcapImpressionObject.optInt("m") >= value) {
                                                    Utility.showDebugLog("vmax", "Minute capping for impression has reached");
                                                    return true;
                                                }
                                            }

                                            if (prefImpressionCapObject.has("h") && fcapImpressionObject.has("h")) {
                                                int value = prefImpressionCapObject.optInt("h");
                                                if (fcapImpressionObject.optInt("h") >= value) {
                                                    Utility.showDebugLog("vmax", "Hour capping for impression has reached");
                                                    return true;
                                                }
                                            }

                                            if (prefImpressionCapObject.has("d") && fcapImpressionObject.has("d")) {
                                                int value = prefImpressionCapObject.optInt("d");
                                                if (fcapImpressionObject.optInt("d") >= value) {
                                                    Utility.showDebugLog("vmax", "Day capping for impression has reached");
                                                    return true;
                                                }
                                            }

                                            // A lifetime limit will not reset, so besides
                                            // reporting capped the campaign is deleted from the
                                            // stored data.
                                            if (prefImpressionCapObject.has("l") && fcapImpressionObject.has("l")) {
                                                int value = prefImpressionCapObject.optInt("l");
                                                if (fcapImpressionObject.optInt("l") >= value) {
                                                    Utility.showDebugLog("vmax", "Lifetime capping for impression has reached");
                                                    removeCampaignFromStorage(cmpgnId); // we remove campaign from shared pref
                                                    return true;
                                                }
                                            }
                                        }
                                    }
                                }

                                if (fcapHeaderObject.has("c")) {
                                    JSONObject cObjectAdServer = fcapHeaderObject.optJSONObject("c");
                                    if (cObjectAdServer.has(cmpgnId)) {
                                        JSONObject fcapClickObject = cObjectAdServer.optJSONObject(cmpgnId);
                                        if (prefClickCapObject != null && fcapClickObject != null) {
                                            if (prefClickCapObject.has("m") && fcapClickObject.has("m")) {
                                                int value = prefClickCapObject.optInt("m");
                                                if (fcapClickObject.optInt("m") >= value) {
                                                    Utility.showDebugLog("vmax", "Minute capping for click has reached");
                                                    return true;
                                                }
                                            }

                                            if (prefClickCapObject.has("h") && fcapClickObject.has("h")) {
                                                int value = prefClickCapObject.optInt("h");
                                                if (fcapClickObject.optInt("h") >= value) {
                                                    Utility.showDebugLog("vmax", "Hour capping for click has reached");
                                                    return true;
                                                }
                                            }

                                            if (prefClickCapObject.has("d") && fcapClickObject.has("d")) {
                                                int value = prefClickCapObject.optInt("d");
                                                if (fcapClickObject.optInt("d") >= value) {
                                                    Utility.showDebugLog("vmax", "Day capping for click has reached");
                                                    return true;
                                                }
                                            }

                                            // Same lifetime rule for clicks: the campaign is
                                            // removed from storage as well as reported capped.
                                            if (prefClickCapObject.has("l") && fcapClickObject.has("l")) {
                                                int value = prefClickCapObject.optInt("l");
                                                if (fcapClickObject.optInt("l") >= value) {
                                                    Utility.showDebugLog("vmax", "Lifetime capping for click has reached");
                                                    removeCampaignFromStorage(cmpgnId); // we remove campaign from shared pref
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
        } catch (Exception e) {
            // A malformed limit or header ends here, so bad capping data never blocks a campaign.
            Utility.showErrorLog("vmax", "Exception while checking capping");
            reportError("EXCEPTION_MULTIAD_INFINITE", "4012", "" + e.toString(), "isCappingReached");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Deletes one campaign from adspotData and persists the result to the store matching
     * backupMode. It works on a copy of "campaigns" that then replaces the original node. The
     * SDK's session copy of backup data is changed separately by removeBackupCampaign. Exceptions
     * are only printed.
     */
    public void removeCampaignFromStorage(String cmpgnId) {
        try {
            if (adspotData != null) {
                if (adspotData.has("campaigns")) {
                    JSONObject campaignsObjectCopy = new JSONObject(adspotData.getJSONObject("campaigns").toString());
                    campaignsObjectCopy.remove(cmpgnId);
                    adspotData.remove("campaigns");
                    adspotData.putOpt("campaigns", campaignsObjectCopy);
                    if (!backupMode) {
                        adPrefs.edit().putString(adspotId, adspotData.toString()).commit();
                    } else {
                        String configData = adPrefs.getString(adspotId + "config", "");
                        JSONObject localConfigObject = new JSONObject(configData);
                        localConfigObject.put("backup-ads", adspotData);
                        adPrefs.edit().putString(adspotId + "config", localConfigObject.toString()).commit();
                    }
                    Utility.showInfoLog("vmax", cmpgnId + " is removed from local storage. Modified object is: ");
                    Utility.showDebugLog("vmax", adspotData.toString());
                }
            }
        } catch (
                Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the map of "ck_" entries and hands the ad set to CampaignQualifier together with the
     * rejected ads, the previous ad, retryPrevious, the controller and backupMode. Its result, an
     * ad id or null, is handled by selectAdFromCampaign exactly like a random pick.
     */
    private String performAdPrioritization(JSONObject adsObj) {
        Utility.showDebugLog("vmax", "performAdPrioritization");

        String selectedAdId = null;
        HashMap<String, String> crmDataCopy = new HashMap<>();

        if (customData != null) {
            Iterator<Map.Entry<String, String>> it = customData.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> pairs = it.next();
                String key = pairs.getKey();
                String value = pairs.getValue();
                if (key.startsWith("ck_")) {
                    crmDataCopy.put(key, value);
                }
            }
        }

        CampaignQualifier campaignQualifier = new CampaignQualifier(context, customData);
        selectedAdId = campaignQualifier.evaluateTargetingWithOptions(adsObj, rejectedAds, crmDataCopy, previousAdId, retryPrevious,
                podController, backupMode);
        return selectedAdId;
    }

    /**
     * Builds a dense index of eligible ads from 0 to count - 1 and picks one uniformly. In backup
     * mode, ads already consumed this session are skipped (only when a controller exists); in
     * production, the previous ad is skipped unless retryPrevious is set; both modes skip
     * rejectedAds. Returns null when nothing is eligible or on an exception.
     */
    private String selectAdRandomly(JSONObject adsObject) {
        try {
            Iterator<String> adIdList = adsObject.keys();
            HashMap<Integer, String> candidates = new HashMap<>();
            int count = 0;
            while (adIdList.hasNext()) {
                String adId = adIdList.next();
                boolean skip = false;
                if (backupMode) {
                    // check if this ad was already served earlier in same session
                    VmaxSdk vmaxSdk = VmaxSdk.getInstance();
                    if (podController != null && vmaxSdk.getConsumedBackupAds() != null && vmaxSdk.getConsumedBackupAds().contains(adId)) {
                        skip = true;
                    }
                } else {
                    // production case : skip the previously selected ad unless it is being retried
                    if (adId.equalsIgnoreCase(previousAdId) && !retryPrevious) {
                        skip = true;
                    }
                }
                if (!skip) {
                    if (rejectedAds != null && rejectedAds.contains(adId)) {
                        continue;
                    }
                    candidates.put(count, adId);
                    count++;
                }
            }
            // pick one of the remaining ads at random
            if (count > 0) {
                // Math.random() lies in [0, 1), so the index lies in [0, count - 1]. Example:
                // count 3 and value 0.72 give 2.16, cast to 2, which is the third candidate.
                double value = Math.random();
                int rand = (int) (value * count);
                return candidates.get(rand);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reportError("EXCEPTION_MULTIAD_INFINITE", "4012", "" + e.toString(), "fetchAdOnRandomBasis");
            return null;
        }
        return null;
    }

    /**
     * Runs the campaign's "custom-data-expression" against the "ck_" custom data before ad
     * selection. A campaign the controller already records as shown, a missing "mod", "targeting"
     * or expression node, or a context that is not an Activity all go straight to
     * selectAdFromCampaign. Failure records the campaign as a pod id in the controller and rejects
     * it for this session.
     */
    private void verifyCampaignTargeting(final JSONObject campaignObject, final String cmpgnId, final String ccb) {
        String message = "";
        boolean initiateSelection = false;
        if (podController != null && podController.hasShownAdId(cmpgnId)) {
            message = "This campaign is already verified by JS";
            initiateSelection = true;
        } else {
            final CampaignQualifier qualifier = new CampaignQualifier(context, customData);
            if (campaignObject.has("mod")) {
                JSONObject moduleObject = campaignObject.optJSONObject("mod");
                if (moduleObject.has("targeting")) {
                    JSONObject targetingObject = moduleObject.optJSONObject("targeting");
                    if (targetingObject.has("custom-data-expression")) {
                        Utility.showDebugLog("vmax", "Initiating campaign targeting");
                        final String expression = targetingObject.optString("custom-data-expression");
                        final HashMap<String, String> params = new HashMap<>();
                        if (customData != null) {
                            Iterator<Map.Entry<String, String>> it = customData.entrySet().iterator();
                            while (it.hasNext()) {
                                Map.Entry<String, String> pairs = it.next();
                                String key = pairs.getKey();
                                String value = pairs.getValue();
                                // Keys and values are trimmed here, unlike the map built for ad
                                // prioritization.
                                if (key.startsWith("ck_")) {
                                    params.put(key.trim(), value.trim());
                                }
                            }
                        }

                        // The qualifier is invoked through runOnUiThread, which runs the task at
                        // once when already on the UI thread and posts it otherwise; in the posted
                        // case this method returns before the outcome is known.
                        if (context != null && context instanceof Activity) {
                            Activity activity = (Activity) context;
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    JSONObject json = new JSONObject(params);
                                    qualifier.validateCampaignCriteria(expression, json, new VmaxDataListener() {

                                        @Override
                                        public void onSuccess(String data) {
                                            // On success the ad is selected first and the campaign
                                            // is then recorded as shown, so a later pass in the
                                            // same pod skips the expression for it.
                                            selectAdFromCampaign(campaignObject, cmpgnId, ccb);
                                            if (podController != null) {
                                                podController.addShownAdId(cmpgnId);
                                            }
                                        }

                                        @Override
                                        public void onFailure(VmaxError error) {
                                            if (podController != null) {
                                                // The pod id recorded here is what a later init
                                                // turns into an initial campaign rejection, so a
                                                // failed campaign stays excluded across the pod; the
                                                // local rejection covers the current run.
                                                podController.addAdPodId(cmpgnId);
                                            }
                                            rejectedCampaigns.add(cmpgnId);
                                            // redirect it to get another ad
                                            selectCampaign();
                                        }
                                    });
                                }
                            });
                        } else {
                            message = "Application context is passed";
                            initiateSelection = true;
                        }
                    } else {
                        message = "custom-data-expression node absent";
                        initiateSelection = true;
                    }
                } else {
                    message = "targeting node absent";
                    initiateSelection = true;
                }
            } else {
                message = "module node absent";
                initiateSelection = true;
            }
        }

        // Every path that skips targeting shares this call, with the reason only logged.
        if (initiateSelection) {
            Utility.showDebugLog("vmax", message);
            selectAdFromCampaign(campaignObject, cmpgnId, ccb);
        }
    }

    /**
     * Public entry point, also used internally to switch between production and backup data. It
     * replaces only the data and backupMode, so the rejection sets and flags carry over and an id
     * rejected in one data set stays rejected in the other.
     */
    public void startSelection(JSONObject campaignData, boolean isBackup) {
        adspotData = campaignData;
        backupMode = isBackup;
        selectCampaign();
    }

    /**
     * Builds the response: "body" holds the ad's "ad" string, and "headers" holds values from the
     * adspot config and module, the ad's "adparams", the campaign's "fcr" module, the chunk size
     * and the campaign, ad and ccb ids. Keys absent from the JSON simply add no header.
     */
    public void sendAdResponse(JSONObject campaignObject, JSONObject selectedAdObject, String selectedCampaignId, String selectedAdId, String ccb) {
        try {
            Utility.showDebugLog("vmax", "sendAdResponse() ");
            HashMap<String, Object> response = new HashMap<>();
            HashMap<String, String> headers = new HashMap<>();

            if (adspotData != null) {
                // Config and module values come from adspotData, so they follow whichever data
                // set, production or backup, the ad was chosen from.
                if (adspotData.has("config")) {
                    JSONObject configObj = adspotData.optJSONObject("config");

                    if (configObj.has("allow-extraction")) {
                        int ae = configObj.optInt("allow-extraction");
                        headers.put("X-VSERV-ALLOW-EXTRACTION", "" + ae);
                    }

                    if (configObj.has("refresh-rate")) {

                        int ri = configObj.optInt("refresh-rate");
                        headers.put("X-VSERV-AD-REFRESH-RATE", ri + "");
                    }
                }

                if (adspotData.has("mod")) {
                    JSONObject moduleObject = adspotData.optJSONObject("mod");
                    Utility.showDebugLog("vmax", "moduleObject : " + moduleObject.toString());

                    if (moduleObject != null) {

                        if (moduleObject.has("aid")) {
                            headers.put("X-AID", moduleObject.optJSONObject("aid").toString());
                        }
                    }
                }
            }

            if (selectedAdObject.has("ad")) {
                response.put("body", selectedAdObject.optString("ad"));
            }

            if (selectedAdObject.has("adparams")) {
                JSONObject adParamsObject = selectedAdObject.optJSONObject("adparams");

                if (adParamsObject.has("image-height")) {
                    headers.put("X-VSERV-IMAGE-HEIGHT", "" + adParamsObject.optInt("image-height"));
                }

                if (adParamsObject.has("image-width")) {
                    headers.put("X-VSERV-IMAGE-WIDTH", "" + adParamsObject.optInt("image-width"));
                }

                if (adParamsObject.has("video-duration")) {
                    headers.put("X-VSERV-AD-DURATION", "" + adParamsObject.optString("video-duration"));
                }

                // The device orientation is a fallback only when "adparams" exists without
                // "ad-orientation"; if the ad has no "adparams" at all, no orientation header is
                // added.
                if (adParamsObject.has("ad-orientation")) {

                    String orientation = adParamsObject.optString("ad-orientation");
                    headers.put("X-VSERV-AD-ORIENTATION", orientation);

                } else if (context != null) {
                    int orientation = context.getResources().getConfiguration().orientation;
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        headers.put("X-VSERV-AD-ORIENTATION", "landscape");
                    } else {
                        headers.put("X-VSERV-AD-ORIENTATION", "portrait");
                    }
                }

                if (adParamsObject.has("delay")) {
                    headers.put("X-VSERV-DELAY", "" + adParamsObject.optInt("delay"));
                }

                if (adParamsObject.has("request-id")) {
                    headers.put("X-VSERV-REQUEST-ID", adParamsObject.optString("request-id"));
                }

                if (adParamsObject.has("format")) {
                    String format = adParamsObject.optString("format");

                    // Comparisons ignore case. "display" maps to "html", "video" and "audio" to
                    // "vast", and "daast" is kept; any other value passes through as given.
                    // Example: "Video" becomes "vast".
                    if (format.equalsIgnoreCase("display")) {
                        format = "html";
                    } else if ((format.equalsIgnoreCase("video") || format.equalsIgnoreCase("audio"))) {
                        format = "vast";
                    } else if (format.equalsIgnoreCase("daast")) {
                        format = "daast";
                    }
                    headers.put("X-VSERV-MARKUP", format);
                }

                if (adParamsObject.has("vserv-impression")) {
                    headers.put("X-VSERV-IMPRESSION", "" + adParamsObject.optString("vserv-impression"));
                }

                if (adParamsObject.has("viewability")) {
                    JSONObject viewabilityObject = adParamsObject.optJSONObject("viewability");
                    if (viewabilityObject != null) {
                        headers.put("X-VSERV-VIEWABILITY-PARTNER", viewabilityObject.toString());
                    }
                }
            }

            // The campaign's fcr object is wrapped as
            // {"adparams":{"campaignid":id,"mod":{"fcr":...}}} and sent as one serialized header.
            if (campaignObject.has("mod")) {
                JSONObject moduleObject = campaignObject.optJSONObject("mod");
                if (moduleObject != null) {
                    if (moduleObject.has("fcr")) {
                        JSONObject fcrObject = moduleObject.optJSONObject("fcr");

                        JSONObject oldHeaderFormat = new JSONObject();
                        JSONObject adparamsObject = new JSONObject();
                        JSONObject fcrObjectWrapper = new JSONObject();
                        fcrObjectWrapper.putOpt("fcr", fcrObject);
                        adparamsObject.put("campaignid", selectedCampaignId);
                        adparamsObject.putOpt("mod", fcrObjectWrapper);
                        oldHeaderFormat.putOpt("adparams", adparamsObject);
                        headers.put("X-VSERV-BODY", oldHeaderFormat.toString());
                    }
                }
            }

            // Add chunk size header
            headers.put("X-VSERV-CHUNK-SIZE", "" + chunkSize);

            // Campaign, ad and ccb identifiers
            headers.put("campaignId", selectedCampaignId);
            headers.put("adId", selectedAdId);
            headers.put("ccbString", ccb);

            // The header map is nested under "headers" next to "body"; "body" is missing when the
            // ad has no "ad" node.
            response.put("headers", headers);

            HashMap<String, String> debugHeaders = new HashMap<>();
            if (customData != null) {
                Iterator<Map.Entry<String, String>> it = customData.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> pairs = it.next();
                    String key = pairs.getKey();
                    String value = pairs.getValue();
                    if (key.startsWith("ck_")) {
                        if (!key.equalsIgnoreCase("ck_loa")) {
                            debugHeaders.put(key, value);
                        }
                    }
                }
            }


            if (adListener != null) {
                adListener.onAdResponse(response);
            }

        } catch (Exception e) {
            // Failures while building the response are reported and become onAdFailed, so the
            // listener is notified either way when it is set.
            e.printStackTrace();
            reportError("EXCEPTION_MULTIAD_INFINITE", "4012", "" + e.toString(), "isCappingReached");
            if (adListener != null) {
                adListener.onAdFailed("Error while fetching an ad");
            }
        }
    }

    /**
     * Wraps the details in an AdErrorLog stamped with the current time and passes it to
     * ErrorReporter. Any exception raised while reporting is swallowed so reporting cannot
     * interrupt selection.
     */
    private void reportError(String errorTitle, String errorCode, String errorDescription, String methodName) {
        try {
            VmaxAdError vmaxAdError = new VmaxAdError();
            vmaxAdError.setErrorTitle(errorTitle);
            vmaxAdError.setErrorCode(errorCode);
            vmaxAdError.setErrorDescription(errorDescription);
            AdErrorLog errorLog = new AdErrorLog();
            errorLog.setAdError(vmaxAdError);
            errorLog.setClassName("VmaxInfiniteMultiAds");
            errorLog.setMethodName(methodName);
            errorLog.setTimestamp(Utility.getCurrentDateTime());
            ErrorReporter.getInstance().report(context, errorLog);
        } catch (Exception e) {
        }
    }

    /**
     * Produces a short random token: a CRC32 over the current time, the package name, two random
     * longs and the adspot id, as lowercase hex without padding, so 1 to 8 characters. Example: a
     * checksum of 0x00ab12cd gives "ab12cd". If that throws, a fallback joins pieces of the
     * package name, a random number and the adspot id; if that also throws, the empty string is
     * returned.
     */
    private String generateCcb() {
        String ccb = "";
        try {
            Random random = new Random();
            String ccbString = System.currentTimeMillis() + ":" + context.getPackageName() + ":" + random.nextLong() + ":" + random.nextLong() + adspotId;
            byte bytes[] = ccbString.getBytes();
            Checksum checksum = new CRC32();
            checksum.update(bytes, 0, bytes.length);
            long checksumValue = checksum.getValue();
            return java.lang.Long.toHexString(checksumValue);
        } catch (Exception e) {
            try {
                Random random = new Random();
                String packageName = context.getPackageName();
                String randomDigits = "" + random.nextLong();
                // The decimal string of a random long may start with "-". Example:
                // "-1234567890123456789" has 20 characters, so the first 10, "-123456789", are
                // kept.
                randomDigits = randomDigits.substring(0, randomDigits.length() / 2);

                ccb = packageName.substring(0, 2) + ":" + randomDigits + adspotId.substring(0, 2);
            } catch (Exception ignored) {
            }
        }
        return ccb;
    }

    /**
     * Checks the chosen ad against its status URL and acts on the first returned instruction. The
     * network call runs in doInBackground and the selection logic in onPostExecute. Each outcome
     * either sends the response or changes a rejection set or the stored data and re-enters
     * selectAdFromCampaign or selectCampaign.
     */
    private void lookupCampaignAdValidity(final String selectedAdId, final String selectedCampaignId, final JSONObject adsObject,
                                           final JSONObject campaignObject, final String requestedCCB) {
        Utility.showDebugLog("vmax", "lookupCampaignAdValidity()");
        final BackgroundTask<Void, Void, String> task = new BackgroundTask<Void, Void, String>() {
            // Fields of the task carry the response body and the chosen ad object from
            // doInBackground to onPostExecute.
            private String responseBody = null;
            private JSONObject selectedAdObject = null;
            private String instructionURL = null;

            @Override
            protected String doInBackground(Void... params) {
                try {
                    // Only the first entry of "status-urls" is used. An ad without "mod", without
                    // status URLs or with an empty array ends as "NOT_AVAILABLE", so such an ad is
                    // never served through this path.
                    selectedAdObject = adsObject.optJSONObject(selectedAdId);
                    if (selectedAdObject.has("mod")) {
                        JSONObject moduleObject = selectedAdObject.optJSONObject("mod");
                        if ((moduleObject != null) && moduleObject.has("status-urls")) {
                            JSONArray urls = moduleObject.getJSONArray("status-urls");
                            instructionURL = urls.getString(0);
                        }

                        if (instructionURL != null) {
                            // Macros in the URL are filled with the ccb, server parameters, custom
                            // data and masked id, and the host is then rewritten by UrlUtils
                            // before connecting.
                            instructionURL = Utility.replaceMacros(context, instructionURL, requestedCCB, serverParams,
                                    customData, maskedAdId);
                            Utility.showErrorLog("vmax", "Validity URL = " + instructionURL);

                            URL urlObj = new URL(UrlUtils.rewriteHost(instructionURL));
                            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
                            // GET with 20-second connect and read timeouts, redirects followed and
                            // caches off. Only HTTP 200 yields "VALID"; any other status, timeout
                            // or exception yields "NOT_AVAILABLE".
                            conn.setConnectTimeout(20000);
                            conn.setRequestMethod("GET");
                            conn.setReadTimeout(20000);
                            conn.setInstanceFollowRedirects(true);
                            conn.setUseCaches(false);
                            conn.connect();

                            int statusCode = conn.getResponseCode();
                            Utility.showDebugLog("vmax", "Instruction URL status code : " + statusCode);
                            if (statusCode == HttpURLConnection.HTTP_OK) {
                                InputStream in = conn.getInputStream();
                                BufferedReader buffReader = new BufferedReader(new InputStreamReader(in));
                                StringBuilder builder = new StringBuilder();

                                String line;
                                try {
                                    // readLine drops line terminators, so each line is rejoined
                                    // with "\r\n"; the body is only parsed as JSON, where these
                                    // separators do not matter.
                                    while ((line = buffReader.readLine()) != null) {
                                        builder.append(line + "\r\n");
                                    }
                                } finally {
                                    in.close();
                                    conn.disconnect();
                                }

                                responseBody = builder.toString();
                                return "VALID";
                            } else {
                                // skip ad
                                conn.disconnect();
                                return "NOT_AVAILABLE";
                            }
                        } else {
                            Utility.showDebugLog("vmax", "status-urls not found");
                        }
                    } else {
                        Utility.showDebugLog("vmax", "status-urls not found");
                    }
                    return "NOT_AVAILABLE";
                } catch (Exception e) {
                    Utility.showDebugLog("vmax", "Error : " + e.getMessage());
                    return "NOT_AVAILABLE";
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // The switch handles the two values doInBackground returns; every branch either
                // serves the ad or rejects something and selects again.
                if (result != null && !TextUtils.isEmpty(result)) {
                    switch (result) {
                        case "VALID":
                            try {
                                JSONObject responseJson = new JSONObject(responseBody);
                                // Only the first element of "instructions" is read, and its
                                // "action" is compared ignoring case. A missing "instructions"
                                // node or any JSON error rejects the ad and picks again inside the
                                // same campaign.
                                if (responseJson.has("instructions")) {
                                    JSONArray jsonArray = responseJson.optJSONArray("instructions");
                                    JSONObject actionObject = jsonArray.getJSONObject(0);
                                    String action = actionObject.optString("action");
                                    Utility.showDebugLog("vmax", "Instruction Action = " + action);
                                    if (action.equalsIgnoreCase("noaction")) {
                                        // Macros are filled only at serve time, by a round trip
                                        // through JSON text, so the stored data keeps its raw
                                        // macros. The controller then records the chosen pair and
                                        // whether it came from backup data, which a later init
                                        // reads back as the previous pair.
                                        selectedAdObject = new JSONObject(Utility.replaceMacros(context, selectedAdObject.toString(),
                                                requestedCCB, serverParams, customData, maskedAdId));
                                        JSONObject macroCampaignObject = new JSONObject(Utility.replaceMacros(context, campaignObject.toString(),
                                                requestedCCB, serverParams, customData, maskedAdId));

                                        if (podController != null) {
                                            podController.setSelectedCampaign(selectedCampaignId);
                                            podController.setSelectedAd(selectedAdId);
                                            podController.setSelectedAdIsBackup(backupMode);
                                        }
                                        sendAdResponse(macroCampaignObject, selectedAdObject, selectedCampaignId, selectedAdId, requestedCCB);
                                    } else if (action.equalsIgnoreCase("DC")) {
                                        // "DC": the campaign is rejected for the session, cached
                                        // media is removed for every ad id in it, and it is
                                        // deleted from the stored data and, for backup data, from
                                        // the SDK's session data before a new campaign is picked.
                                        rejectedCampaigns.add(selectedCampaignId);
                                        // get all ads. remove them from cache
                                        Iterator<String> deletedAds = adsObject.keys();

                                        while (deletedAds.hasNext()) {
                                            String deletedId = deletedAds.next();
                                            MediaCacheManager.removeCachedMedia(deletedId);
                                        }
                                        removeCampaignFromStorage(selectedCampaignId);// we remove campaign from shared pref

                                        if (backupMode) {
                                            // if campaign is deleted, we need to remove session
                                            // campaigns for same as well
                                            Utility.showDebugLog("vmax", "Delete backup campaign case. Deleting from session " + "data too");
                                            removeBackupCampaign(selectedCampaignId);
                                        }
                                        selectCampaign();
                                    } else if (action.equalsIgnoreCase("DA")) {
                                        // remove particular ad
                                        rejectedAds.add(selectedAdId);
                                        MediaCacheManager.removeCachedMedia(selectedAdId);

                                        removeAdFromLocalStorage(selectedAdId, selectedCampaignId);

                                        if (backupMode) {
                                            // if ad is deleted, we need to remove it from the
                                            // session campaigns as well
                                            Utility.showDebugLog("vmax", "Delete backup ad case. Deleting from session " + "data too");
                                            removeBackupAd(selectedCampaignId, selectedAdId);
                                        }

                                        // if the campaign still has other ads, try them; otherwise
                                        // remove the campaign from storage
                                        JSONObject adspotDataCopy = new JSONObject(adspotData.getJSONObject("campaigns").toString());

                                        JSONObject tempCamapignObject = adspotDataCopy.optJSONObject(selectedCampaignId);
                                        JSONObject tempAdsObject = tempCamapignObject.optJSONObject("ads");
                                        if (tempAdsObject.length() > 0) {
                                            selectAdFromCampaign(campaignObject, selectedCampaignId, requestedCCB);
                                        } else {
                                            // no ads are left, delete this campaign from storage
                                            adspotDataCopy.remove(selectedCampaignId);
                                            adspotData.putOpt("campaigns", adspotDataCopy);
                                            Utility.showErrorLog("vmax", "There is no ad in campaign");
                                            Utility.showErrorLog("vmax", selectedCampaignId + " campaignId is removed from local storage");
                                            Utility.showDebugLog("vmax", adspotData.toString());
                                            if (!backupMode) {
                                                adPrefs.edit().putString(adspotId, adspotData.toString()).commit();
                                            } else {
                                                String configData = adPrefs.getString(adspotId + "config", "");
                                                JSONObject localConfigObject = new JSONObject(configData);
                                                localConfigObject.put("backup-ads", adspotData);
                                                adPrefs.edit().putString(adspotId + "config", localConfigObject.toString()).commit();

                                                Utility.showDebugLog("vmax", "Delete backup campaign case. Deleting from session " + "data too");
                                                removeBackupCampaign(selectedCampaignId);
                                            }

                                            selectCampaign();
                                        }
                                    } else if (action.equalsIgnoreCase("SC")) {
                                        // skip campaign till the given expiry
                                        if (actionObject.has("action-expiry")) {
                                            // "SC" stores the expiry on the campaign so that later
                                            // passes skip it in selectCampaign's expiry check
                                            // until it passes; for backup data setCampaignExpiry
                                            // writes the same expiry into the session data.
                                            // Example: an expiry an hour ahead is persisted; one
                                            // already past only rejects the campaign for this run.
                                            long expiry = actionObject.optLong("action-expiry");
                                            Utility.showErrorLog("vmax", "Skip campaign till : " + new Date(expiry).toString());
                                            long currentTime = System.currentTimeMillis();
                                            if (currentTime < expiry) {
                                                campaignObject.put("expiry", expiry);
                                                JSONObject adspotDataCopy = new JSONObject(adspotData.getJSONObject("campaigns").toString());
                                                adspotDataCopy.put(selectedCampaignId, campaignObject);
                                                adspotData.putOpt("campaigns", adspotDataCopy);
                                                if (!backupMode) {
                                                    Utility.showDebugLog("vmax", "Skip production campaign case ");
                                                    adPrefs.edit().putString(adspotId, adspotData.toString()).commit();
                                                } else {
                                                    Utility.showDebugLog("vmax", "Skip backup campaign case");
                                                    String configData = adPrefs.getString(adspotId + "config", "");
                                                    JSONObject localConfigObject = new JSONObject(configData);
                                                    localConfigObject.put("backup-ads", adspotData);
                                                    adPrefs.edit().putString(adspotId + "config", localConfigObject.toString()).commit();
                                                    setCampaignExpiry(selectedCampaignId, expiry);
                                                }

                                                rejectedCampaigns.add(selectedCampaignId);
                                            } else {
                                                Utility.showDebugLog("vmax", "Back dated case. Skipping campaign for this instance");
                                                rejectedCampaigns.add(selectedCampaignId);
                                            }
                                        } else {
                                            rejectedCampaigns.add(selectedCampaignId);
                                        }
                                        selectCampaign();
                                    } else if (action.equalsIgnoreCase("SA")) {
                                        // skip ad till the given expiry
                                        if (actionObject.has("action-expiry")) {
                                            // "SA" does the same at ad level: a future expiry is
                                            // stored on the ad (and in the session data via
                                            // setAdExpiry for backup data), then the ad is
                                            // rejected and another ad is chosen in the same
                                            // campaign. A past or missing expiry only rejects the
                                            // ad for this run.
                                            long expiry = actionObject.optLong("action-expiry");
                                            Utility.showErrorLog("vmax", "Skip ad till : " + new Date(expiry).toString());
                                            long currentTime = System.currentTimeMillis();
                                            if (currentTime < expiry) {
                                                selectedAdObject.put("expiry", expiry);
                                                adsObject.put(selectedAdId, selectedAdObject);
                                                campaignObject.putOpt("ads", adsObject);
                                                JSONObject adspotDataCopy = new JSONObject(adspotData.optJSONObject("campaigns").toString());
                                                adspotDataCopy.putOpt(selectedCampaignId, campaignObject);
                                                adspotData.putOpt("campaigns", adspotDataCopy);

                                                if (!backupMode) {
                                                    Utility.showDebugLog("vmax", "Skip production ad case ");
                                                    adPrefs.edit().putString(adspotId, adspotData.toString()).commit();
                                                } else {
                                                    Utility.showDebugLog("vmax", "Skip backup ad case");
                                                    String configData = adPrefs.getString(adspotId + "config", "");
                                                    JSONObject localConfigObject = new JSONObject(configData);
                                                    localConfigObject.put("backup-ads", adspotData);
                                                    adPrefs.edit().putString(adspotId + "config", localConfigObject.toString()).commit();
                                                    setAdExpiry(selectedCampaignId, selectedAdId, expiry);
                                                }
                                                rejectedAds.add(selectedAdId);
                                                selectAdFromCampaign(campaignObject, selectedCampaignId, requestedCCB);
                                            } else {
                                                Utility.showDebugLog("vmax", "Back dated case. Skipping ad for this instance");
                                                rejectedAds.add(selectedAdId);
                                                selectAdFromCampaign(campaignObject, selectedCampaignId, requestedCCB);
                                            }
                                        } else {
                                            rejectedAds.add(selectedAdId);
                                            selectAdFromCampaign(campaignObject, selectedCampaignId, requestedCCB);
                                        }
                                    } else {
                                        // invalid action
                                        Utility.showDebugLog("vmax", "Invalid action. Skipping this Ad");
                                        // Unknown actions are treated like an unavailable ad:
                                        // rejected for this session, with another ad chosen in the
                                        // same campaign.
                                        rejectedAds.add(selectedAdId);
                                        selectAdFromCampaign(campaignObject, selectedCampaignId, requestedCCB);
                                    }
                                } else {
                                    // instructions node absent. Skip this Ad
                                    Utility.showDebugLog("vmax", "Instruction node absent. Skipping this Ad");
                                    rejectedAds.add(selectedAdId);
                                    selectAdFromCampaign(campaignObject, selectedCampaignId, requestedCCB);
                                }
                            } catch (Exception e) {
                                Utility.showDebugLog("vmax", "Invalid JSON. Skipping this Ad");
                                reportError("EXCEPTION_MULTIAD_INFINITE", "4012", "" + e.toString(), "lookupCampaignAdValidity");
                                // something wrong with JSON
                                rejectedAds.add(selectedAdId);
                                selectAdFromCampaign(campaignObject, selectedCampaignId, requestedCCB);
                            }
                            break;
                        // Covers a non-200 status, a missing status URL and any exception in the
                        // background step.
                        case "NOT_AVAILABLE":
                            // skip this ad & perform selection process again
                            Utility.showDebugLog("vmax", "Skipping this Ad");
                            rejectedAds.add(selectedAdId);
                            selectAdFromCampaign(campaignObject, selectedCampaignId, requestedCCB);
                            break;
                    }
                }
            }
        };

        // Starting the task is the last step, so selectAdFromCampaign and its callers return right
        // away and the run continues in onPostExecute.
        task.execute();
    }

    /**
     * Removes one ad from a copy of "campaigns", drops the campaign's "durationTree" node whenever
     * an ad is removed, swaps the copy into adspotData and persists it to the store matching
     * backupMode. Any exception, such as an unknown campaign id, is only printed and nothing is
     * stored.
     */
    private void removeAdFromLocalStorage(String selectedAdId, String selectedCampaignId) {
        try {
            if (adspotData != null) {
                if (adspotData.has("campaigns")) {
                    JSONObject adspotDataCopy = new JSONObject(adspotData.getJSONObject("campaigns").toString());
                    JSONObject campaignObject = adspotDataCopy.optJSONObject(selectedCampaignId);
                    JSONObject adsObject = campaignObject.optJSONObject("ads");
                    adsObject.remove(selectedAdId);
                    campaignObject.remove("ads");
                    campaignObject.putOpt("ads", adsObject);
                    if (campaignObject.has("durationTree")) {
                        Utility.showDebugLog("vmax", "clearing duration tree as one of the ad is deleted");
                        campaignObject.remove("durationTree");
                    }
                    adspotDataCopy.putOpt(selectedCampaignId, campaignObject);
                    adspotData.putOpt("campaigns", adspotDataCopy);
                    if (!backupMode) {
                        adPrefs.edit().putString(adspotId, adspotData.toString()).commit();
                    } else {
                        String configData = adPrefs.getString(adspotId + "config", "");
                        JSONObject localConfigObject = new JSONObject(configData);
                        localConfigObject.put("backup-ads", adspotData);
                        adPrefs.edit().putString(adspotId + "config", localConfigObject.toString()).commit();
                    }
                    Utility.showInfoLog("vmax", selectedAdId + " ad is removed from local storage");
                    Utility.showDebugLog("vmax", adspotData.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes an expiry onto a backup campaign inside the SDK singleton's multi-ad data, a JSON
     * string of adspots, then this adspot id, "backup-ads", "campaigns" and the campaign id. The
     * whole string is rewritten only when every level exists; otherwise the data is left
     * unchanged. It is called only after the matching change has been persisted to adPrefs.
     */
    private void setCampaignExpiry(String selectedCampaignId, long expiry) {
        try {
            String multiAdData = VmaxSdk.getInstance().getMultiAdData();
            if (multiAdData != null && !TextUtils.isEmpty(multiAdData)) {
                JSONObject globalDataObject = new JSONObject(multiAdData);
                if (globalDataObject.has("adspots")) {
                    JSONObject adspotsObject = globalDataObject.optJSONObject("adspots");
                    if (adspotsObject.has(adspotId)) {
                        JSONObject adspotObject = adspotsObject.optJSONObject(adspotId);
                        if (adspotObject.has("backup-ads")) {
                            JSONObject backupAdSchema = adspotObject.optJSONObject("backup-ads");
                            if (backupAdSchema.has("campaigns")) {
                                JSONObject campaignObject = backupAdSchema.optJSONObject("campaigns");
                                if (campaignObject.has(selectedCampaignId)) {
                                    JSONObject selectedCampaignObject = campaignObject.optJSONObject(selectedCampaignId);
                                    selectedCampaignObject.put("expiry", expiry);
                                    campaignObject.put(selectedCampaignId, selectedCampaignObject);
                                    backupAdSchema.put("campaigns", campaignObject);
                                    adspotObject.put("backup-ads", backupAdSchema);
                                    adspotsObject.put(adspotId, adspotObject);
                                    globalDataObject.put("adspots", adspotsObject);
                                    VmaxSdk.getInstance().setMultiAdData(globalDataObject.toString());
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same walk as setCampaignExpiry with one more level, "ads", then the ad id; the expiry goes
     * on the ad and the whole string is written back only when every level exists.
     */
    private void setAdExpiry(String selectedCampaignId, String selectedAdId, long expiry) {
        try {
            String multiAdData = VmaxSdk.getInstance().getMultiAdData();
            if (multiAdData != null && !TextUtils.isEmpty(multiAdData)) {
                JSONObject globalDataObject = new JSONObject(multiAdData);
                if (globalDataObject.has("adspots")) {
                    JSONObject adspotsObject = globalDataObject.optJSONObject("adspots");
                    if (adspotsObject.has(adspotId)) {
                        JSONObject adspotObject = adspotsObject.optJSONObject(adspotId);
                        if (adspotObject.has("backup-ads")) {
                            JSONObject backupAdSchema = adspotObject.optJSONObject("backup-ads");
                            if (backupAdSchema.has("campaigns")) {
                                JSONObject campaignObject = backupAdSchema.optJSONObject("campaigns");
                                if (campaignObject.has(selectedCampaignId)) {
                                    JSONObject selectedCampaignObject = campaignObject.optJSONObject(selectedCampaignId);
                                    if (selectedCampaignObject.has("ads")) {
                                        JSONObject adsObject = selectedCampaignObject.optJSONObject("ads");
                                        if (adsObject.has(selectedAdId)) {
                                            JSONObject selectedAdObject = adsObject.optJSONObject(selectedAdId);
                                            selectedAdObject.put("expiry", expiry);
                                            adsObject.put(selectedAdId, selectedAdObject);
                                            selectedCampaignObject.put("ads", adsObject);
                                            campaignObject.put(selectedCampaignId, selectedCampaignObject);
                                            backupAdSchema.put("campaigns", campaignObject);
                                            adspotObject.put("backup-ads", backupAdSchema);
                                            adspotsObject.put(adspotId, adspotObject);
                                            globalDataObject.put("adspots", adspotsObject);
                                            VmaxSdk.getInstance().setMultiAdData(globalDataObject.toString());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes one ad from the backup campaign in the SDK's multi-ad data, following the same walk;
     * nothing is written unless the ad is found.
     */
    private void removeBackupAd(String selectedCampaignId, String selectedAdId) {
        try {
            String multiAdData = VmaxSdk.getInstance().getMultiAdData();
            if (multiAdData != null && !TextUtils.isEmpty(multiAdData)) {
                JSONObject globalDataObject = new JSONObject(multiAdData);
                if (globalDataObject.has("adspots")) {
                    JSONObject adspotsObject = globalDataObject.optJSONObject("adspots");
                    if (adspotsObject.has(adspotId)) {
                        JSONObject adspotObject = adspotsObject.optJSONObject(adspotId);
                        if (adspotObject.has("backup-ads")) {
                            JSONObject backupAdSchema = adspotObject.optJSONObject("backup-ads");
                            if (backupAdSchema.has("campaigns")) {
                                JSONObject campaignObject = backupAdSchema.optJSONObject("campaigns");
                                if (campaignObject.has(selectedCampaignId)) {

                                    JSONObject selectedCampaignObject = campaignObject.optJSONObject(selectedCampaignId);
                                    if (selectedCampaignObject.has("ads")) {
                                        JSONObject adsObject = selectedCampaignObject.optJSONObject("ads");
                                        if (adsObject.has(selectedAdId)) {
                                            adsObject.remove(selectedAdId);
                                            selectedCampaignObject.put("ads", adsObject);
                                            campaignObject.put(selectedCampaignId, selectedCampaignObject);
                                            backupAdSchema.put("campaigns", campaignObject);
                                            adspotObject.put("backup-ads", backupAdSchema);
                                            adspotsObject.put(adspotId, adspotObject);
                                            globalDataObject.put("adspots", adspotsObject);
                                            VmaxSdk.getInstance().setMultiAdData(globalDataObject.toString());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes a backup campaign from the SDK's multi-ad data so the session copy matches the
     * stored data after a deletion; nothing is written unless the campaign is present.
     */
    private void removeBackupCampaign(String selectedCampaignId) {
        try {
            String multiAdData = VmaxSdk.getInstance().getMultiAdData();
            if (multiAdData != null && !TextUtils.isEmpty(multiAdData)) {
                JSONObject globalDataObject = new JSONObject(multiAdData);
                if (globalDataObject.has("adspots")) {
                    JSONObject adspotsObject = globalDataObject.optJSONObject("adspots");
                    if (adspotsObject.has(adspotId)) {
                        JSONObject adspotObject = adspotsObject.optJSONObject(adspotId);
                        if (adspotObject.has("backup-ads")) {
                            JSONObject backupAdSchema = adspotObject.optJSONObject("backup-ads");
                            if (backupAdSchema.has("campaigns")) {
                                JSONObject campaignObject = backupAdSchema.optJSONObject("campaigns");
                                if (campaignObject.has(selectedCampaignId)) {
                                    campaignObject.remove(selectedCampaignId);
                                    backupAdSchema.put("campaigns", campaignObject);
                                    adspotObject.put("backup-ads", backupAdSchema);
                                    adspotsObject.put(adspotId, adspotObject);
                                    globalDataObject.put("adspots", adspotsObject);
                                    VmaxSdk.getInstance().setMultiAdData(globalDataObject.toString());
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Weighted random choice over cumulative totals. Example: weights 2 (A), 3 (B) and 5 (C) give
     * keys 2, 5 and 10 with total 10, so A, B and C are picked with 20%, 30% and 50% chance. At
     * least one entry must be added before pickWeighted is called.
     */
    public class WeightedPicker<E> {

        /**
         * Keys are running totals, so they rise strictly and the last key equals total; each
         * result owns the range between the previous key and its own.
         */
        private final NavigableMap<Double, E> map = new TreeMap<>();
        private double total = 0;

        private final Random random;

        public WeightedPicker() {
            this(new Random());
        }

        /**
         * Passing a seeded Random makes the sequence of picks repeatable.
         */
        public WeightedPicker(Random random) {
            this.random = random;
        }

        public WeightedPicker<E> addWeighted(double weight, E result) {
            // Weights of zero or less are ignored, so no result gets an empty range. Adding the
            // same result twice gives it two ranges, and their weights add up.
            if (weight <= 0) return this;
            total += weight;
            map.put(total, result);
            return this;
        }

        public E pickWeighted() {
            // nextDouble() lies in [0, 1), so the value lies in [0, total), and higherEntry
            // returns the smallest key strictly greater than it. With keys 2, 5, 10: a value of 0
            // gives A, 2.0 gives B (key 5), and 9.99 gives C.
            final double value = random.nextDouble() * total;
            return map.higherEntry(value).getValue();
        }

        /**
         * Logs the results in ascending order of their cumulative keys; weights are not logged.
         */
        public void logEntries() {
            Iterator<Map.Entry<Double, E>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Double, E> pair = it.next();
                Utility.showDebugLog("vmax", pair.getValue() + "");
            }
        }
    }
}
