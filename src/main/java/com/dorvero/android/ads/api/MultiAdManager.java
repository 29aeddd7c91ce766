/*
 * Keeps multi-ad data in SharedPreferences for later serving. saveMultiAdResponse first merges
 * each campaign's frequency-cap limit into one capping object in "multiAdCappingPref", broadcasts
 * it, then stores the raw response under the placement id in "multiAdPref", where hasCampaigns
 * later reads it back. cacheAdSpotConfig copies one placement's adspot entry from the multi-ad
 * data held by VmaxSdk into "<placementId>config", carrying over the saved lastAllocationIndex.
 * The remaining methods delegate to the VmaxSdk singleton.
 */
package com.dorvero.android.ads.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dorvero.android.ads.util.Utility;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultiAdManager {

	public static void saveCappingData(Context ctx, String multiAdResponse) {
		try {
			SharedPreferences sharedPrefs = VmaxSdk.getInstance()
					.getApplicationContext()
					.getSharedPreferences("multiAdCappingPref", Context.MODE_PRIVATE);
			JSONObject jsonObj = new JSONObject(multiAdResponse);
			if (jsonObj.has("campaigns")) {
				JSONObject campaignObj = jsonObj.optJSONObject("campaigns");
				Iterator<String> it = campaignObj.keys();
				JSONObject cappingDataObj;
				// Earlier capping data is loaded first so campaigns from older responses survive;
				// a campaign id seen again is overwritten.
				if (sharedPrefs.getString("prefCappingData", null) == null)
					cappingDataObj = new JSONObject();
				else
					cappingDataObj = new JSONObject(
							sharedPrefs.getString("prefCappingData", null));
				while (it.hasNext()) {
					String campaignId = it.next();
					JSONObject campaignDataObj = campaignObj
							.optJSONObject(campaignId);
					// Only campaigns with mod.fcr.limit are kept, stored without the "mod" level,
					// e.g. {"c1":{"mod":{"fcr":{"limit":L}}}} becomes {"c1":{"fcr":{"limit":L}}}.
					if (campaignDataObj != null && campaignDataObj.has("mod")) {
						JSONObject modObj = campaignDataObj.optJSONObject("mod");
						if (modObj.has("fcr")) {
							JSONObject fcrObj = modObj.optJSONObject("fcr");
							if (fcrObj.has("limit")) {
								JSONObject limitObj = fcrObj.optJSONObject("limit");
								JSONObject tempFcrObj = new JSONObject();
								tempFcrObj.putOpt("limit", limitObj);
								JSONObject tempModObj = new JSONObject();
								tempModObj.putOpt("fcr", tempFcrObj);
								cappingDataObj.putOpt(campaignId, tempModObj);
							}
						}
					}
				}
				// commit() writes synchronously, so the preference is on disk before the broadcast
				// goes out.
				sharedPrefs.edit().putString("prefCappingData", cappingDataObj.toString()).commit();
				sendCappingBroadcast(ctx, cappingDataObj);
			}

		} catch (Exception e) {
			// Any parse or lookup exception lands here, so nothing is committed or broadcast for
			// that response.
			e.printStackTrace();
		}
	}

	/**
	 * Stores the multi ad response for a placement after saving its capping data.
	 *
	 * @param context context
	 * @param placementId placement the response belongs to
	 * @param jsons json
	 */
	public static void saveMultiAdResponse(Context context,String placementId, String jsons) {
		try {
			SharedPreferences sharedPrefs = VmaxSdk.getInstance().getApplicationContext().getSharedPreferences("multiAdPref", Context.MODE_PRIVATE);
			// Capping failures are caught inside saveCappingData, so the raw response below is
			// still stored.
			saveCappingData(context,jsons);
			sharedPrefs.edit().putString(placementId, jsons).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the capping data wrapped as {"ad":{"header":{"prefCappingData":...}}}; any failure is
	 * ignored.
	 */
	private static void sendCappingBroadcast (Context ctx,JSONObject cappingDataObj){
		try {
			JSONObject adObj = new JSONObject();
			JSONObject headerObj = new JSONObject();
			headerObj.put("prefCappingData", cappingDataObj);
			adObj.put("header", headerObj);
			JSONObject finalObj = new JSONObject();
			finalObj.put("ad", adObj);
			JSONObject sendObj = new JSONObject(finalObj.toString());
			Utility.sendDataBroadCast(ctx,sendObj.toString());
		}
		catch(Exception e){
		}
	}

	public static void removeCappedCampaign(String campaignId) {
		try {
			// remove from cached file
			SharedPreferences sharedPrefs = VmaxSdk.getInstance().getApplicationContext().getSharedPreferences("multiAdPref", Context.MODE_PRIVATE);
			String campaignArray = sharedPrefs.getString("cappedCampaignList", null);
			if (campaignArray != null ) {
				JSONObject campaignArrayObj = new JSONObject(campaignArray);
				// The list is read and written under the key "camapigns" exactly as spelled, in
				// both places.
				JSONArray campaignArry = campaignArrayObj.optJSONArray("camapigns");
				JSONArray newCampaignArry = new JSONArray();
				// Every entry equal to campaignId is dropped and the remaining order is kept.
				for(int i = 0 ; i < campaignArry.length() ;i++){
					if(!campaignArry.getString(i).equals(campaignId)){
						newCampaignArry.put(campaignArry.getString(i));
					}
				}
				campaignArrayObj.putOpt("camapigns", newCampaignArry);
				sharedPrefs.edit().putString("cappedCampaignList", campaignArrayObj.toString()).commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static boolean hasMultiAdData() {
		String jsonString = VmaxSdk.getInstance().getMultiAdData();
		if (jsonString != null && !TextUtils.isEmpty(jsonString)) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public static void cacheAdSpotConfig(String placementId) {
		try{
			// Stays -1 when no config was saved before or the throttle changed.
			int lastAllocationIndex = -1;
			SharedPreferences sharedPrefs = VmaxSdk.getInstance()
					.getApplicationContext()
					.getSharedPreferences("multiAdPref", Context.MODE_PRIVATE);
			String jsonString = VmaxSdk.getInstance().getMultiAdData();
			if (jsonString != null && !TextUtils.isEmpty(jsonString)) {
				JSONObject jsonObj = new JSONObject(jsonString);
				if(jsonObj.has("adspots")){
					JSONObject adSpotObj = jsonObj.optJSONObject("adspots");
					if(adSpotObj.has(placementId)){
						JSONObject reqAdSpotObj = adSpotObj.optJSONObject(placementId);

						if(sharedPrefs.contains(placementId+"config")){
							String cachedFile = sharedPrefs.getString(placementId+"config", null);
							JSONObject savedObj = new JSONObject(cachedFile);
							// lastAllocationIndex is only carried over when the placement was
							// cached before.
							if(savedObj.has("lastAllocationIndex")){
								lastAllocationIndex = savedObj.optInt("lastAllocationIndex");
							}
							if(reqAdSpotObj.has("throttle")){
								if( savedObj.has("throttle")){
									JSONObject requestedThrottle = reqAdSpotObj.optJSONObject("throttle");
									JSONObject savedThrottle = savedObj.optJSONObject("throttle");
									// Throttles are compared as serialized JSON ignoring case; if
									// either side has no throttle, the saved index is kept.
									if(!requestedThrottle.toString().equalsIgnoreCase(savedThrottle.toString())){
										lastAllocationIndex = -1;
									}
								}
							}
						}
						// remove adSpot details from root data
						if (reqAdSpotObj != null) {
							// This removes the entry only from the locally parsed copy of the
							// multi-ad data.
							adSpotObj.remove(placementId);
							// The stored config is the adspot entry plus lastAllocationIndex, e.g.
							// a new entry with no earlier config gets -1.
							reqAdSpotObj.put("lastAllocationIndex",lastAllocationIndex);
							sharedPrefs.edit().putString(placementId+"config",reqAdSpotObj.toString()).commit();
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static boolean isMultiAdActive(){
		return VmaxSdk.getInstance().isMultiAdActive();
	}
	
	public static void activateMultiAd(){
		VmaxSdk.getInstance().setMultiAdActive(true);
	}

	public static boolean hasCampaigns(String placementId) {
		try {
			// Stays 0 unless the stored response has a non-empty "campaigns" object, so the method
			// returns true only then.
			int result = 0;
			SharedPreferences sharedPrefs = VmaxSdk.getInstance().getApplicationContext().getSharedPreferences("multiAdPref", Context.MODE_PRIVATE);
			if (sharedPrefs != null && sharedPrefs.contains(placementId)) {
				String storedData = sharedPrefs.getString(placementId, null);
				if (storedData != null && !TextUtils.isEmpty(storedData)) {
					JSONObject jsonObj = new JSONObject(storedData);
					if (jsonObj.has("campaigns")) {
						JSONObject campaignsObj = jsonObj.optJSONObject("campaigns");
						if (campaignsObj.length() > 0)
							result = 1;
					}
				}
			}
			if (result > 0)
				return true;
		} catch (Exception e) {
			// Malformed stored JSON counts as having no campaigns.
			return false;
		}
		return false;
	}
	
	public static String getMultiAdData(){
		return VmaxSdk.getInstance().getMultiAdData();
	}
	
	public static void setMultiAdData(String data){
		VmaxSdk.getInstance().setMultiAdData(data);
		
	}
}
