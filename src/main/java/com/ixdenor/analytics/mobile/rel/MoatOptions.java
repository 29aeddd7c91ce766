package com.ixdenor.analytics.mobile.rel;

/**
 * This class presents options for the Moat SDK initialization
 * To be used in the {@link MoatAnalytics#start(MoatOptions, Application) start} method.
 */
public class MoatOptions {

    /**
     * Pass true for this to disable collecting the Google AdID
     */
    public boolean disableAdIdCollection = false;

    /**
     * Pass true for this to automatically track GMA interstitial ads
     */
    public boolean autoTrackGMAInterstitials = false;

    /**
     * Pass true for this to disable the location detection
     */
    public boolean disableLocationServices = false;

    /**
     * Pass true for this to enable logging
     */
    public boolean loggingEnabled = false;
}
