/*
 * Supplies VAST tracking with an ad position and duration, both kept in package-private fields
 * that start at zero.
 */
package com.dorvero.unity.plugin.android;

import com.dorvero.android.ads.common.vast.VmaxTrackingEventInterface;

public class UnityVastVideoView implements VmaxTrackingEventInterface {
	int currentPos=0;
	int adDuration=0;
	@Override
	public int getAdCurrentPosition() {
		return currentPos;
	}

	@Override
	public int getAdDuration() {
		return adDuration;
	}

}
