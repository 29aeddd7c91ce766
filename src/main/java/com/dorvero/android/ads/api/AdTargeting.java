/*
 * Chooses one ad id from a JSON object of ads, and checks single ads, using the request's
 * language, each ad's fallback flag and custom key values. The language comes from the "ck_loa"
 * value in the global target parameters, or else from the "lc" locale code, and is turned into its
 * English display name. In both selection methods, candidates are the ads that are not consumed
 * and whose language matches. If no ad matches, the ads flagged as fallback are used instead. The
 * candidates are then grouped by how many input custom keys they match, and one ad from the
 * highest group is returned at random. Null means the campaign is rejected.
 */
package com.dorvero.android.ads.api;

import com.dorvero.android.ads.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class AdTargeting {

    /**
     * Returns the id of the chosen ad, or null when no ad passes the language or fallback filter
     * or when any step throws. The consumed set is only read here, never changed, so the caller is
     * responsible for marking the returned ad as consumed.
     */
    public static String selectAdByTargeting(JSONObject jsonAdList, HashMap<String, String> globalTargetParams,
            HashSet<String> consumedAdList, HashMap<String, String> mediatedCustomKeysDictionary) {
        // Stays empty when neither "ck_loa" nor a readable "lc" gives a language, so only fallback
        // ads can then qualify, unless an ad's language value is itself empty.
        String user_set_language = "";

        try {
            String selectedAdId = "";
            Utility.showDebugLog("vmax", "Performing ad level targeting");
            // "ck_loa" takes precedence over "lc". For example, " hi " is trimmed to "hi", and new
            // Locale("hi").getDisplayLanguage(Locale.ENGLISH) gives "Hindi".
            if (globalTargetParams.containsKey("ck_loa")) {
                String languageKey = globalTargetParams.get("ck_loa");
                user_set_language = new Locale(languageKey.trim()).getDisplayLanguage(Locale.ENGLISH);
            } else {
                // Otherwise derive the language from the "lc" locale code
                try {
                    String language = globalTargetParams.get("lc");
                    // For example, "en_US" splits to "en", which becomes "English". A missing "lc"
                    // makes this throw, and the empty catch below leaves the language empty.
                    language = language.split("_")[0];
                    Locale locale = new Locale(language);
                    user_set_language = locale.getDisplayLanguage(Locale.ENGLISH);
                } catch (Exception e) {
                }
            }

            // Collect ads whose language matches the request language, and ads flagged as fallback ads
            ArrayList<String> languageMatchedAds = new ArrayList<>();
            ArrayList<String> fallbackEnabledAds = new ArrayList<>();

            //Process each ad in ad list
            for (Iterator<String> keys = jsonAdList.keys(); keys.hasNext(); ) {

                String currentAdId = keys.next();
                // Consumed ads never become candidates, so repeated calls with a growing consumed
                // set work through the list until it is empty.
                if (!consumedAdList.contains(currentAdId)) { //Skip ads that were already consumed

                    Utility.showDebugLog("vmax", "Checking for Ad Id : " + currentAdId);
                    JSONObject adJson = jsonAdList.optJSONObject(currentAdId);

                    // Ads without "adparams" go into neither list and so can never be selected.
                    if (adJson.has("adparams")) {
                        JSONObject adParams = adJson.optJSONObject("adparams");

                        //Process language targeting of current ad
                        if (adParams.has("language")) {
                            String adLanguage = adParams.optString("language");
                            Utility.showDebugLog("vmax", "Language set in Ad : " + adLanguage);
                            Utility.showDebugLog("vmax", "Language for ad request : " + user_set_language);
                            // The ad must name the language as its English display name, in any
                            // case. "english" matches "English", but the code "en" does not.
                            if (adLanguage.equalsIgnoreCase(user_set_language)) {
                                languageMatchedAds.add(currentAdId);
                            }
                        }

                        // An ad can appear in both lists. optInt yields 0 for a value that is not
                        // a number, so only a flag equal to 1 counts.
                        if (adParams.has("is-fallback-ad")) {
                            int isFallbackAd = adParams.optInt("is-fallback-ad");
                            Utility.showDebugLog("vmax", "Fallback flag in Ad : " + isFallbackAd);
                            if (isFallbackAd == 1) {
                                fallbackEnabledAds.add(currentAdId);
                            }
                        }
                    }
                }
            }

            Utility.showDebugLog("vmax", "Language matched ad list : " + languageMatchedAds);
            Utility.showDebugLog("vmax", "Fallback enabled ad list : " + fallbackEnabledAds);

            // Prefer language matched ads; if there are none, use the fallback ads
            ArrayList<String> listToUse;
            // Any language match shuts out fallback-only ads completely. The fallback list is used
            // only when no ad matched the language.
            if (languageMatchedAds.size() > 0) {
                listToUse = languageMatchedAds;
            } else {
                listToUse = fallbackEnabledAds;
            }
            Utility.showDebugLog("vmax", "Processing custom key based selection of ad list : " + listToUse);

            //Reject if there are no fallback ads either
            if (listToUse.size() <= 0) {
                Utility.showDebugLog("vmax",
                        "No language/fallback match for ads in this campaign. Rejecting this campaign");
                return null;
            }

            //Process custom key matching for the filtered ads that we found
            TreeMap<Integer, ArrayList<String>> adWithCustomKeyMatchCount = new TreeMap<>();

            //Process each filtered ad from above list
            for (Iterator<String> keys = listToUse.iterator(); keys.hasNext(); ) {

                String currentAdId = keys.next();
                JSONObject adJson = jsonAdList.optJSONObject(currentAdId);
                Utility.showDebugLog("vmax", "Processing for Ad Id : " + currentAdId);

                // An ad in the candidate list always had "adparams" in the first pass. The null
                // checks only decide which bucket branch below it takes.
                JSONObject adParams = (adJson != null && adJson.has("adparams"))
                        ? adJson.optJSONObject("adparams") : null;

                if (adParams != null && adParams.has("custom-keys")) {
                    int noOfMatches = 0;
                    try {
                        String customKeysVal = adParams.optString("custom-keys");
                        // The whole JSON text is lowercased before parsing, so the ad's keys and
                        // values are lowercase. Input keys are lowercased too, which makes key
                        // lookup ignore case.
                        JSONObject adCustomKeyDictionary = new JSONObject(customKeysVal.toLowerCase());
                        Utility.showDebugLog("vmax", "Custom key set on Ad : " + adCustomKeyDictionary);

                        //Outer loop is over the input custom keys
                        if (mediatedCustomKeysDictionary != null && mediatedCustomKeysDictionary.size() > 0) {

                            for (Iterator<Map.Entry<String, String>> it = mediatedCustomKeysDictionary.entrySet().iterator(); it
                                    .hasNext(); ) {
                                Map.Entry<String, String> customKeyEntry = it.next();
                                String key = customKeyEntry.getKey().toLowerCase().trim();
                                String value = customKeyEntry.getValue().toLowerCase().trim();
                                Utility.showDebugLog("vmax", "Input key = " + key + " value = " + value);

                                //If ad has the custom key defined, check whether match in values
                                if (adCustomKeyDictionary.has(key)) {
                                    // Values are comma separated; each key counts at most one match
                                    String[] adValues = adCustomKeyDictionary.optString(key).split(",");
                                    // For example, input "Sports, News" against the ad's
                                    // "news,music" gives the input values "sports" and " news",
                                    // which are trimmed before they are compared.
                                    String[] inputValues = value.split(",");

                                    boolean customKeyMatched = false;

                                    //Inner loop is of values
                                    for (String ival : inputValues) {
                                        for (String aval : adValues) {
                                            if (ival.trim().equalsIgnoreCase(aval.trim())) {
                                                customKeyMatched = true;
                                                Utility.showDebugLog("vmax", "Value matched for : " + aval);
                                                noOfMatches++;
                                                break;
                                            }
                                        }
                                        if (customKeyMatched) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    //Add this ad in the ad list by count

                    ArrayList<String> list;
                    // If the custom key JSON fails to parse, the swallowed exception leaves the
                    // count at 0. The ad is still bucketed, so bad custom keys never exclude an
                    // ad.
                    if (adWithCustomKeyMatchCount.containsKey(noOfMatches)) {
                        list = adWithCustomKeyMatchCount.get(noOfMatches);
                    } else {
                        list = new ArrayList<>();
                    }
                    list.add(currentAdId);
                    adWithCustomKeyMatchCount.put(noOfMatches, list);
                } else {
                    //Even if no custom keys in ad, add it to list
                    ArrayList<String> list;
                    // Ads without custom keys share bucket 0 with ads that matched no key, so they
                    // win only when no candidate matched anything.
                    if (adWithCustomKeyMatchCount.containsKey(0)) {
                        list = adWithCustomKeyMatchCount.get(0);
                    } else {
                        list = new ArrayList<>();
                    }
                    list.add(currentAdId);
                    adWithCustomKeyMatchCount.put(0, list);
                }
            }

            Utility.showDebugLog("vmax", "Match list TreeMap : " + adWithCustomKeyMatchCount.toString());

            //Now we have a TreeMap of ArrayList of ads sorted by custom key matches. Get the last entry (highest custom key match) & pick a random ad from this list
            ArrayList<String> matchedAdList = adWithCustomKeyMatchCount.lastEntry().getValue();
            // Math.random() is in [0, 1), so the cast gives an index from 0 to size-1. With 3 ads,
            // 0.7 * 3 = 2.1 gives index 2.
            int match = (int) (Math.random() * matchedAdList.size());
            selectedAdId = matchedAdList.get(match);
            Utility.showDebugLog("vmax", "Ad selected after targeting : " + selectedAdId);
            return selectedAdId;
        } catch (Exception e) {
            // Any unexpected exception, such as null parameters or an ad entry that is not an
            // object, is logged and the method returns null, the same as a rejection.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs the same language, fallback and custom key selection as selectAdByTargeting, but first
     * drops further ads depending on the exclusion mode. When retryPrevious is true outside
     * exclusion, the previous ad can be returned again.
     */
    public static String selectAdWithExclusion(JSONObject jsonAdList, HashMap<String, String> globalTargetParams,
            HashSet<String> consumedAdList, HashMap<String, String> mediatedCustomKeysDictionary,
            String previousAdId, boolean retryPrevious, InfiniteAdPodController infiniteAdPodController,
            boolean isFromExclusion) {
        String user_set_language = "";

        try {
            String selectedAdId = "";
            Utility.showDebugLog("vmax", "Performing ad level targeting");
            if (globalTargetParams.containsKey("ck_loa")) {
                String languageKey = globalTargetParams.get("ck_loa");
                user_set_language = new Locale(languageKey.trim()).getDisplayLanguage(Locale.ENGLISH);
            } else {
                // Otherwise derive the language from the "lc" locale code
                try {
                    String language = globalTargetParams.get("lc");
                    language = language.split("_")[0];
                    Locale locale = new Locale(language);
                    user_set_language = locale.getDisplayLanguage(Locale.ENGLISH);
                } catch (Exception e) {
                }
            }

            // Collect ads whose language matches the request language, and ads flagged as fallback ads
            ArrayList<String> languageMatchedAds = new ArrayList<>();
            ArrayList<String> fallbackEnabledAds = new ArrayList<>();

            boolean shouldSkip;
            //Process each ad in ad list
            for (Iterator<String> keys = jsonAdList.keys(); keys.hasNext(); ) {

                String currentAdId = keys.next();
                // Skip the given ad id unless the list was cleared, or, for exclusion, skip consumed backup ads
                if (!isFromExclusion) {
                    // Outside exclusion, an ad whose id equals previousAdId is skipped unless the ad
                    // list was cleared. Inside exclusion, ads already in the SDK's consumed backup
                    // set are skipped, but only when a pod controller is given.
                    shouldSkip =  (currentAdId.equalsIgnoreCase(previousAdId) && !retryPrevious);
                } else {
                    // With a null pod controller, nothing is skipped in exclusion mode, so only
                    // the consumed ad list filters ads.
                    VmaxSdk vmaxSdk = VmaxSdk.getInstance();
                    shouldSkip = (infiniteAdPodController != null &&
                            vmaxSdk.getConsumedBackupAds() != null &&
                            vmaxSdk.getConsumedBackupAds().contains(currentAdId));
                }
                // The consumed ad list applies in both modes, on top of the mode-specific skip.
                if (!shouldSkip && !consumedAdList.contains(currentAdId)) {
                    Utility.showDebugLog("vmax", "Checking for Ad Id : " + currentAdId);
                    JSONObject adJson = jsonAdList.optJSONObject(currentAdId);

                    if (adJson.has("adparams")) {
                        JSONObject adParams = adJson.optJSONObject("adparams");

                        //Process language targeting of current ad
                        if (adParams.has("language")) {
                            String adLanguage = adParams.optString("language");
                            Utility.showDebugLog("vmax", "Language set in Ad : " + adLanguage);
                            Utility.showDebugLog("vmax", "Language for ad request : " + user_set_language);
                            if (adLanguage.equalsIgnoreCase(user_set_language)) {
                                languageMatchedAds.add(currentAdId);
                            }
                        }

                        if (adParams.has("is-fallback-ad")) {
                            int isFallbackAd = adParams.optInt("is-fallback-ad");
                            Utility.showDebugLog("vmax", "Fallback flag in Ad : " + isFallbackAd);
                            if (isFallbackAd == 1) {
                                fallbackEnabledAds.add(currentAdId);
                            }
                        }
                    }
                }
            }

            Utility.showDebugLog("vmax", "Language matched ad list : " + languageMatchedAds);
            Utility.showDebugLog("vmax", "Fallback enabled ad list : " + fallbackEnabledAds);

            // Prefer language matched ads; if there are none, use the fallback ads
            ArrayList<String> listToUse;
            if (languageMatchedAds.size() > 0) {
                listToUse = languageMatchedAds;
            } else {
                listToUse = fallbackEnabledAds;
            }
            Utility.showDebugLog("vmax", "Processing custom key based selection of ad list : " + listToUse);

            //Reject if there are no fallback ads either
            if (listToUse.size() <= 0) {
                Utility.showDebugLog("vmax",
                        "No language/fallback match for ads in this campaign. Rejecting this campaign");
                return null;
            }

            //Process custom key matching for the filtered ads that we found
            TreeMap<Integer, ArrayList<String>> adWithCustomKeyMatchCount = new TreeMap<>();

            //Process each filtered ad from above list
            for (Iterator<String> keys = listToUse.iterator(); keys.hasNext(); ) {

                String currentAdId = keys.next();
                JSONObject adJson = jsonAdList.optJSONObject(currentAdId);
                Utility.showDebugLog("vmax", "Processing for Ad Id : " + currentAdId);

                JSONObject adParams = (adJson != null && adJson.has("adparams"))
                        ? adJson.optJSONObject("adparams") : null;

                if (adParams != null && adParams.has("custom-keys")) {
                    int noOfMatches = 0;
                    try {
                        String customKeysVal = adParams.optString("custom-keys");
                        JSONObject adCustomKeyDictionary = new JSONObject(customKeysVal.toLowerCase());
                        Utility.showDebugLog("vmax", "Custom key set on Ad : " + adCustomKeyDictionary);

                        //Outer loop is over the input custom keys
                        if (mediatedCustomKeysDictionary != null && mediatedCustomKeysDictionary.size() > 0) {

                            for (Iterator<Map.Entry<String, String>> it = mediatedCustomKeysDictionary.entrySet().iterator(); it
                                    .hasNext(); ) {
                                Map.Entry<String, String> customKeyEntry = it.next();
                                String key = customKeyEntry.getKey().toLowerCase().trim();
                                String value = customKeyEntry.getValue().toLowerCase().trim();
                                Utility.showDebugLog("vmax", "Input key = " + key + " value = " + value);

                                //If ad has the custom key defined, check whether match in values
                                if (adCustomKeyDictionary.has(key)) {
                                    // Values are comma separated; each key counts at most one match
                                    String[] adValues = adCustomKeyDictionary.optString(key).split(",");
                                    String[] inputValues = value.split(",");

                                    boolean customKeyMatched = false;

                                    //Inner loop is of values
                                    for (String ival : inputValues) {
                                        for (String aval : adValues) {
                                            if (ival.trim().equalsIgnoreCase(aval.trim())) {
                                                customKeyMatched = true;
                                                Utility.showDebugLog("vmax", "Value matched for : " + aval);
                                                noOfMatches++;
                                                break;
                                            }
                                        }
                                        if (customKeyMatched) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    //Add this ad in the ad list by count

                    ArrayList<String> list;
                    if (adWithCustomKeyMatchCount.containsKey(noOfMatches)) {
                        list = adWithCustomKeyMatchCount.get(noOfMatches);
                    } else {
                        list = new ArrayList<>();
                    }
                    list.add(currentAdId);
                    adWithCustomKeyMatchCount.put(noOfMatches, list);
                } else {
                    //Even if no custom keys in ad, add it to list
                    ArrayList<String> list;
                    if (adWithCustomKeyMatchCount.containsKey(0)) {
                        list = adWithCustomKeyMatchCount.get(0);
                    } else {
                        list = new ArrayList<>();
                    }
                    list.add(currentAdId);
                    adWithCustomKeyMatchCount.put(0, list);
                }
            }

            Utility.showDebugLog("vmax", "Match list TreeMap : " + adWithCustomKeyMatchCount.toString());

            //Now we have a TreeMap of ArrayList of ads sorted by custom key matches. Get the last entry (highest custom key match) & pick a random ad from this list
            ArrayList<String> matchedAdList = adWithCustomKeyMatchCount.lastEntry().getValue();
            int match = (int) (Math.random() * matchedAdList.size());
            selectedAdId = matchedAdList.get(match);
            Utility.showDebugLog("vmax", "Ad selected after targeting : " + selectedAdId);
            return selectedAdId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Tests one ad on its own with no custom key scoring. It returns true when the ad's language
     * equals the request language, or when the ad's fallback flag is 1. It returns false when the
     * ad lacks "adparams".
     */
    public static boolean isLanguageCriteriaMet(JSONObject jsonAd, HashMap<String, String> globalTargetParams) {
        try {
            String user_set_language = "";
            if (globalTargetParams.containsKey("ck_loa")) {
                String languageKey = globalTargetParams.get("ck_loa");
                user_set_language = new Locale(languageKey.trim()).getDisplayLanguage(Locale.ENGLISH);
            } else {
                // Otherwise derive the language from the "lc" locale code
                try {
                    String language = globalTargetParams.get("lc");
                    language = language.split("_")[0];
                    Locale locale = new Locale(language);
                    user_set_language = locale.getDisplayLanguage(Locale.ENGLISH);
                } catch (Exception e) {
                    // Unlike the selection methods, this prints the failure and then compares
                    // against an empty language.
                    e.printStackTrace();
                }
            }

            boolean languageCriteriaMet = false;

            if (jsonAd.has("adparams")) {
                JSONObject adParams = jsonAd.optJSONObject("adparams");

                if (adParams.has("language")) {
                    String adLanguage = adParams.optString("language");
                    Utility.showDebugLog("vmax", "Language set in Ad : " + adLanguage);
                    Utility.showDebugLog("vmax", "Language for ad request : " + user_set_language);
                    if (adLanguage.equalsIgnoreCase(user_set_language)) {
                        languageCriteriaMet = true;
                    }
                }
                // The fallback flag is read only when the language did not match, because either
                // way the result is true.
                if (!languageCriteriaMet && adParams.has("is-fallback-ad")) {
                    int isFallbackAd = adParams.optInt("is-fallback-ad");
                    Utility.showDebugLog("vmax", "Fallback flag in Ad : " + isFallbackAd);
                    if (isFallbackAd == 1) {
                        languageCriteriaMet = true;
                    }
                }
            }
            Utility.showDebugLog("vmax", "languageCriteriaMet = " + languageCriteriaMet);
            return languageCriteriaMet;
        } catch (Exception e) {
            // Any exception, such as null parameters or a null ad, counts as the criteria not
            // being met.
            return false;
        }
    }

}
