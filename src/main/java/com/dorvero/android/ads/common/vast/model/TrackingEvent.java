/*
 * Plain pair of a tracking event name and the URL to call for it.
 */
package com.dorvero.android.ads.common.vast.model;

public class TrackingEvent {
	public String eventName;
	public String url;
}
