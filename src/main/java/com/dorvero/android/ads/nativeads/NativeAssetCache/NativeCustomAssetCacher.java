/*
 * Chooses which native ad image URLs to fetch and starts NativeAssetCacherUtil for them. An image
 * is included only when the JSON has its key and, if a root layout is given, the layout holds the
 * view tagged for that image. With no image to fetch, or on any exception, the listener gets
 * onFailure at once.
 */
package com.dorvero.android.ads.nativeads.NativeAssetCache;

import android.content.Context;
import android.widget.RelativeLayout;

import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.common.VmaxDataListener;

import java.util.ArrayList;

import org.json.JSONObject;

public class NativeCustomAssetCacher implements NativeAssetCacher {

	@Override
	public void cacheAssets(Context context, VmaxDataListener listener, JSONObject json, RelativeLayout root,
			String adId, VmaxAdView adView) {

		// A null json returns without calling the listener.
		if (json != null) {
			try {
				ArrayList<NativeAsset> assets = new ArrayList<NativeAsset>();
				// Without a root layout, every image present in the JSON is fetched.
				boolean iconFlag = true;
				boolean mainFlag = true;
				boolean customFlag = true;
				if (root != null) {
					iconFlag = root.findViewWithTag("NativeIconLayout") != null;
					mainFlag = root.findViewWithTag("NativeMediaLayout") != null;
					customFlag = root.findViewWithTag("NativeCustomImageLayout") != null;
				}

				if (iconFlag) {
					if (json.has("imageIcon")) {
						// The value must be a String; anything else throws and ends in onFailure.
						String url = (String) json.get("imageIcon");
						NativeAsset asset = new NativeAsset();
						asset.setAssetUrl(url);
						asset.setAssetJsonKey("iconByteArray");
						assets.add(asset);
					}
				}

				if (mainFlag) {
					if (json.has("imageMain")) {
						String url = (String) json.get("imageMain");
						NativeAsset asset = new NativeAsset();
						asset.setAssetUrl(url);
						asset.setAssetJsonKey("mainImageByteArray");
						assets.add(asset);
					}
				}

				if (customFlag) {
					if (json.has("customImage")) {
						String url = (String) json.get("customImage");
						NativeAsset asset = new NativeAsset();
						asset.setAssetUrl(url);
						asset.setAssetJsonKey("customImageByteArray");
						assets.add(asset);
					}
				}

				if (assets.size() > 0) {
					NativeAssetCacherUtil cacherUtil = new NativeAssetCacherUtil(context, assets, listener, json, adId,
							adView);
					// Runs asynchronously, so this method returns before any download finishes;
					// the listener is called later from onPostExecute.
					cacherUtil.execute();
				} else {
					listener.onFailure(null);
					return;
				}

			} catch (Exception e) {
				listener.onFailure(null);
				return;
			}
		}

	}
}
