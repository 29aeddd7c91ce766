/*
 * A plain holder that pairs an asset's download URL with the JSON key under which the asset's
 * downloaded bytes are put.
 */
package com.dorvero.android.ads.nativeads.NativeAssetCache;

public class NativeAsset {
	private String assetJsonKey;
	private String assetUrl;

	public String getAssetJsonKey() {
		return assetJsonKey;
	}

	public String getAssetUrl() {
		return assetUrl;
	}

	public void setAssetJsonKey(String assetJsonKey) {
		this.assetJsonKey = assetJsonKey;
	}

	public void setAssetUrl(String assetUrl) {
		this.assetUrl = assetUrl;
	}
}
