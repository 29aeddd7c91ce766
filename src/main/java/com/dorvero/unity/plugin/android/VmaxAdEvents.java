/*
 * Declares one callback per ad event, covering readiness, errors, display, close, click and media
 * playback stages; every callback receives its event data as a single String.
 */
package com.dorvero.unity.plugin.android;

public interface VmaxAdEvents {
	void onAdReady(String data);
	
	void onAdError(String data);
	
	void onAdRender(String data);
	
	void onAdView(String data);
	
	void onAdRefresh(String data);
	
	void onAdClose(String data);
	
	void onAdSkippable(String data);
	
	void onAdClick(String data);

	 void onAdMediaStart(String data);

	 void onAdMediaEnd(String data);

	void onAdMediaExpand(String data);

	void onAdMediaCollapse(String data);
}
