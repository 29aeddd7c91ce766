package com.dorvero.android.ads.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dorvero.android.ads.util.Utility;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Stores one part ("user" or "ad") of the data that another app carrying the SDK broadcast, where
 * this app keeps the same data of its own, so that its requests, its UID lookup and its
 * AppInstallReceiver use it:
 * the ad header's campaignSettingsData and prefCappingData in their own preferences, its other
 * keys (universal storage, ...) in data_pref "ad_header"; the ad body's bluetooth devices ("apro",
 * blutoothTimeStamp) in blutoothdatapref, its other keys (location, ...) in data_pref "ad_body";
 * the user header in data_pref "user_header"; the user body's UIDs in SubscriberId_Pref, the
 * newInstallUserKeys under their stored keys and the userKeys (uid, advid, mccmnc, imsiSHA2,
 * extractTime, uidMappingFlag) under the keys of the UID lookup. Data that comes with a new
 * install (AppInstallReceiver's answer) keeps what this app already has; other broadcasts replace it.
 */
public class DataPackager {

    private final String name;

    public DataPackager(String name) {
        this.name = name;
    }

    public void handleData(Context context, JSONObject data, boolean newAppInstallCase) {
        // Null data stores nothing and logs nothing.
        if (data == null) {
            return;
        }
        try {
            SharedPreferences dataPrefs = context.getSharedPreferences("data_pref", Context.MODE_PRIVATE);
            JSONObject header = data.optJSONObject("header");
            JSONObject body = data.optJSONObject("body");
            // Any name other than "ad" is handled as the "user" part.
            if ("ad".equals(name)) {
                if (header != null) {
                    // remove() takes these keys out of the incoming header, so the merge below
                    // does not also copy them into "ad_header". Keep the removals before the
                    // merge.
                    putString(context, "campaignSettingsPref", "campaignSettingsData", header.remove("campaignSettingsData"), newAppInstallCase);
                    putString(context, "multiAdCappingPref", "prefCappingData", header.remove("prefCappingData"), newAppInstallCase);
                    merge(dataPrefs, "ad_header", "ad", "header", header, newAppInstallCase);
                }
                if (body != null) {
                    // The broadcast key "apro" is stored under bluetoothDataString.
                    putString(context, "blutoothdatapref", "bluetoothDataString", body.remove("apro"), newAppInstallCase);
                    putString(context, "blutoothdatapref", "blutoothTimeStamp", body.remove("blutoothTimeStamp"), newAppInstallCase);
                    merge(dataPrefs, "ad_body", "ad", "body", body, newAppInstallCase);
                }
            } else {
                if (header != null) {
                    merge(dataPrefs, "user_header", "user", "header", header, newAppInstallCase);
                }
                if (body != null) {
                    // The user body goes only to SubscriberId_Pref; none of it is merged into
                    // data_pref.
                    storeUserKeys(context, body, newAppInstallCase);
                }
            }
            Utility.showDebugLog("vmax", "Stored broadcast " + name + " data");
        } catch (Exception e) {
            Utility.showErrorLog("vmax", "Error while storing broadcast " + name + " data");
        }
    }

    private static void putString(Context context, String prefsName, String key, Object value, boolean keep) {
        SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // A null value never overwrites. With keep, a key the app already has is left as it is.
        if (value != null && !(keep && preferences.contains(key))) {
            preferences.edit().putString(key, value.toString()).commit();
        }
    }

    /**
     * Adds the values to the JSON stored under prefKey, at root.part (e.g. {"ad":{"header":{..}}}).
     */
    private static void merge(SharedPreferences preferences, String prefKey, String root, String part,
            JSONObject values, boolean keep) throws Exception {
        // An empty part writes nothing, so the stored JSON is not rewritten.
        if (values.length() == 0) {
            return;
        }
        // If the stored string is not valid JSON, this throws and handleData stops here.
        JSONObject stored = new JSONObject(preferences.getString(prefKey, "{}"));
        JSONObject rootObject = stored.optJSONObject(root);
        if (rootObject == null) {
            rootObject = new JSONObject();
            stored.put(root, rootObject);
        }
        JSONObject partObject = rootObject.optJSONObject(part);
        if (partObject == null) {
            partObject = new JSONObject();
            rootObject.put(part, partObject);
        }
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // With keep, existing keys win and only new keys are added. Otherwise each incoming
            // key replaces the stored one.
            if (!(keep && partObject.has(key))) {
                partObject.put(key, values.get(key));
            }
        }
        preferences.edit().putString(prefKey, stored.toString()).commit();
    }

    private static void storeUserKeys(Context context, JSONObject body, boolean keep) throws Exception {
        SharedPreferences preferences = context.getSharedPreferences("SubscriberId_Pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        JSONObject storedKeys = body.optJSONObject("newInstallUserKeys");
        if (storedKeys != null) {
            for (Iterator<String> keys = storedKeys.keys(); keys.hasNext(); ) {
                String key = keys.next();
                put(preferences, editor, key, storedKeys.get(key), keep);
            }
        }
        JSONObject userKeys = body.optJSONObject("userKeys");
        // Without "uid" no lookup entries are written, whatever else userKeys holds.
        if (userKeys != null && userKeys.has("uid")) {
            String advid = userKeys.optString("advid");
            // For example, advid "a1" and mccmnc "40410" give "uid_a1_40410"; with no advid the
            // key is "uid_40410".
            String prefix = TextUtils.isEmpty(advid) ? "_" : "_" + advid + "_";
            // Each non-empty id gets its own three entries, so when both are present six keys are
            // written.
            for (String id : new String[]{userKeys.optString("mccmnc"), userKeys.optString("imsiSHA2")}) {
                if (TextUtils.isEmpty(id)) {
                    continue;
                }
                put(preferences, editor, "uid" + prefix + id, userKeys.get("uid"), keep);
                // opt() gives null for a missing field, and put() skips null, so the time and the
                // flag are optional.
                put(preferences, editor, "uidTime" + prefix + id, userKeys.opt("extractTime"), keep);
                put(preferences, editor, "uidMapping" + prefix + id, userKeys.opt("uidMappingFlag"), keep);
            }
        }
        // Everything is written in this one commit. An exception before it leaves
        // SubscriberId_Pref unchanged.
        editor.commit();
    }

    /**
     * Puts the value with the type the SDK stores it with: flags as booleans, times as longs.
     */
    private static void put(SharedPreferences preferences, SharedPreferences.Editor editor, String key, Object value,
            boolean keep) {
        // keep looks only at committed values, not at pending edits. A key put twice in one call
        // ends with the last value.
        if (value == null || (keep && preferences.contains(key))) {
            return;
        }
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Number) {
            // Every number is stored as a long, so a fraction is cut off. For example, 1.9 becomes
            // 1.
            editor.putLong(key, ((Number) value).longValue());
        } else {
            editor.putString(key, value.toString());
        }
    }
}
