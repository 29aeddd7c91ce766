/*
 * Answers a broadcast from another package by collecting ad and user state from several
 * SharedPreferences files. It builds one JSON payload with "ad" and "user" sections and broadcasts
 * it back to the requesting package only. Every source is optional, and a section is added only if
 * at least one of its sources contributed. The ad header gathers the stored header plus campaign
 * settings and capping data, while the ad body is the stored body with the bluetooth fields merged
 * in, or the bluetooth fields alone. Any failure, such as malformed JSON or a missing extra, is
 * caught and logged before anything is sent.
 */
package com.dorvero.android.ads.common;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.dorvero.android.ads.util.Constants;
import com.dorvero.android.ads.util.Utility;

import java.util.Map;

import org.json.JSONObject;

public class AppInstallReceiver extends BroadcastReceiver implements Constants.AdDataManager {

    SharedPreferences dataPrefs;
    SharedPreferences subscriberIdPrefs;
    SharedPreferences bluetoothPrefs;
    JSONObject payload = new JSONObject();
    JSONObject userData = new JSONObject();
    JSONObject adData = new JSONObject();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try{
                String requesterPackegeName = intent.getStringExtra("requesterPackageName");
                PackageManager packageManager = context.getPackageManager();
                // A request coming from this same app is ignored. A missing requesterPackageName
                // extra makes equalsIgnoreCase throw, which lands in the catch at the end.
                if(requesterPackegeName.equalsIgnoreCase(packageManager.getPackageInfo(context.getPackageName(), 0).packageName)){
                    return;
                }

            dataPrefs = context.getSharedPreferences("data_pref", Context.MODE_PRIVATE);
            bluetoothPrefs = context.getSharedPreferences("blutoothdatapref", Context.MODE_PRIVATE);

            boolean isdataAvailable = false;
            boolean isUserdataAvailable = false;
            //Ad Header
            String adHeaderString = null;
            // The stored string wraps the header as {"ad":{"header":{...}}}, and only the inner
            // header object is copied into adData.
            if(dataPrefs.contains("ad_header")) {
                adHeaderString = dataPrefs.getString("ad_header", null);
                if(adHeaderString !=null && !TextUtils.isEmpty(adHeaderString)){
                    JSONObject headerObject = new JSONObject(adHeaderString);
                    if(headerObject.has("ad") && headerObject.optJSONObject("ad").has("header")) {
                        JSONObject adHeaderObject = headerObject.optJSONObject("ad");
                        adData.put("header", adHeaderObject.optJSONObject("header"));
                        isdataAvailable = true;
                    }
                }
            }

            // Bluetooth data becomes a provisional body under the key "apro", with its timestamp
            // alongside when one is stored. A stored ad body read further down may absorb these
            // fields.
            if(bluetoothPrefs.contains("bluetoothDataString")){
                String bluetoothDataString = bluetoothPrefs.getString("bluetoothDataString", null);
                JSONObject bluetoothObject = new JSONObject(bluetoothDataString);
                JSONObject body = new JSONObject();
                body.put("apro", bluetoothObject);
                if(bluetoothPrefs.contains("blutoothTimeStamp")){
                    body.put("blutoothTimeStamp", bluetoothPrefs.getString("blutoothTimeStamp", null));
                }
                adData.put("body", body);
                isdataAvailable = true;
            }

            //campaignSettings pref
            SharedPreferences campaignSettingsPref = context.getSharedPreferences("campaignSettingsPref", Context.MODE_PRIVATE);
            if(campaignSettingsPref.contains("campaignSettingsData")){
                String settingsString = campaignSettingsPref.getString("campaignSettingsData", null);
                JSONObject settingsObject = new JSONObject(settingsString);

                // Reuses the header added from ad_header if there is one, so the settings nest
                // inside it. For example, header {x:1} becomes {x:1, campaignSettingsData:{...}}.
                // Otherwise a fresh header holds only the settings.
                JSONObject headerObject = adData.has("header") ? adData.optJSONObject("header") : new JSONObject();
                headerObject.put("campaignSettingsData", settingsObject);
                adData.put("header", headerObject);
                isdataAvailable = true;
            }

            //Multi ad capping pref
            SharedPreferences multiAdCappingPref = context.getSharedPreferences("multiAdCappingPref", Context.MODE_PRIVATE);
            if(multiAdCappingPref.contains("prefCappingData")){
                String cappingString = multiAdCappingPref.getString("prefCappingData", null);
                JSONObject cappingObject = new JSONObject(cappingString);

                // Same merge as for the campaign settings, so the header can end up holding the
                // stored header fields plus both campaignSettingsData and prefCappingData.
                JSONObject headerObject = adData.has("header") ? adData.optJSONObject("header") : new JSONObject();
                headerObject.put("prefCappingData", cappingObject);
                adData.put("header", headerObject);
                isdataAvailable = true;
            }

            //Ad Body
            String adBodyString = null;
            if(dataPrefs.contains("ad_body")) {
                adBodyString = dataPrefs.getString("ad_body", null);
                if(adBodyString !=null && !TextUtils.isEmpty(adBodyString)){
                    JSONObject bodyObject = new JSONObject(adBodyString);
                    if(bodyObject.has("ad") && bodyObject.optJSONObject("ad").has("body")) {
                        JSONObject adBody = bodyObject.optJSONObject("ad");
                        JSONObject body = adBody.optJSONObject("body");
                        // At this point adData's body, if present, is the bluetooth-only body
                        // built above.
                        JSONObject bluetoothBody = adData.optJSONObject("body");
                        if (body != null && bluetoothBody != null) {
                            // Copies the bluetooth fields into the stored body. putOpt skips a
                            // missing timestamp, so that key is added only when a timestamp
                            // exists.
                            body.put("apro", bluetoothBody.opt("apro")).putOpt("blutoothTimeStamp", bluetoothBody.opt("blutoothTimeStamp"));
                        }
                        // Replaces the bluetooth-only body with the stored body, which now also
                        // carries the bluetooth fields when both were present.
                        adData.put("body", body);
                        isdataAvailable = true;
                    }
                }
            }


            String userHeaderString = null;
            // The user header is unwrapped the same way as the ad header, from
            // {"user":{"header":{...}}}.
            if(dataPrefs.contains("user_header")) {
                userHeaderString = dataPrefs.getString("user_header", null);
                if(userHeaderString !=null && !TextUtils.isEmpty(userHeaderString)){
                    JSONObject userObject = new JSONObject(userHeaderString);
                    if(userObject.has("user") && userObject.optJSONObject("user").has("header")) {
                        JSONObject userHeaderObject = userObject.optJSONObject("user");
                        userData.put("header", userHeaderObject.optJSONObject("header"));
                        isUserdataAvailable = true;
                    }
                }
            }

            subscriberIdPrefs = context.getSharedPreferences("SubscriberId_Pref", Context.MODE_PRIVATE);
            // Every entry of this preferences file is copied as a key/value pair into
            // body.newInstallUserKeys. An empty file adds no user body.
            Map<String, ?> entryMap = subscriberIdPrefs.getAll();
            if(entryMap.size() > 0){
                JSONObject userKeysObject = new JSONObject();
                for(Map.Entry<String, ?> entry : entryMap.entrySet()){
                    userKeysObject.put(entry.getKey(), entry.getValue());
                    isUserdataAvailable = true;
                }
                JSONObject userBody = new JSONObject();
                userBody.put("newInstallUserKeys", userKeysObject);
                userData.put("body", userBody);
            }

            // Each section depends only on its own flag, so an ad-only or a user-only payload can
            // be sent.
            if(isUserdataAvailable) payload.put("user", userData);
            if(isdataAvailable) payload.put("ad", adData);

            // Nothing is broadcast when no preference held usable data.
            if(isdataAvailable || isUserdataAvailable){
                Intent sendIntent = new Intent();
                sendIntent.setAction("com.jio.ads");
                sendIntent.putExtra("data", new JSONObject(payload.toString()).toString());
                sendIntent.putExtra("newAppInstallCase", true);
                // Targets the requesting package only. FLAG_INCLUDE_STOPPED_PACKAGES lets the
                // broadcast reach that app even while it is in the stopped state.
                sendIntent.setPackage(requesterPackegeName);
                sendIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                // Request code 5001 with FLAG_UPDATE_CURRENT makes repeated calls reuse one
                // PendingIntent whose extras are replaced by the latest payload. FLAG_IMMUTABLE
                // stops others from filling in or altering the intent.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 5001, sendIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // The completion callback is empty, so the outcome of the delivery is not checked.
                pendingIntent.send(5001, new PendingIntent.OnFinished() {
                    @Override
                    public void onSendFinished(PendingIntent pendingIntent, Intent intent, int resultCode, String resultData, Bundle resultExtras) {

                    }
                }, null);
            }
        } catch (Exception ex){
            ex.printStackTrace();
            Utility.showDebugLog("vmax", "Exception in AppInstallReceiver");
        }
    }
}
