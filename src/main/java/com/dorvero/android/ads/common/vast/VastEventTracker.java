/*
 * Polls a player's position on a background task and fires VAST progress tracking URLs for one ad
 * controller. startTracking passes the controller and a skip offset to doInBackground. That method
 * loops, reading the position through the tracking interface: it fires start after one second and
 * each quartile once as the percentage passes 25, 50 and 75, and tells the controller once the
 * skip offset is reached. The loop ends after the third quartile, on cancel, or on any exception.
 * startEventTracking sends the URLs for each event, notifies the optional listener and records the
 * event; for start it also sends the impression URLs.
 */
package com.dorvero.android.ads.common.vast;

import com.dorvero.android.ads.api.VastAdController;
import com.dorvero.android.ads.network.AdLoadListener;
import com.dorvero.android.ads.util.BackgroundTask;
import com.dorvero.android.ads.util.Utility;
import com.dorvero.android.ads.vast.InstreamMediaPlayer;
import com.dorvero.android.ads.vast.VastEventCallback;
import com.dorvero.android.ads.vast.VastVideoView;

import java.util.ArrayList;
import java.util.List;

public class VastEventTracker extends BackgroundTask {
    VastAdController adContainer;
    VmaxTrackingEventInterface trackingEventInterface;
    /**
     * Taken from the controller's pending list at start; holds the names of recorded events, so
     * each event is recorded once, except pause and resume.
     */
    private ArrayList<String> firedEvents;
    /**
     * One-shot flags, so each milestone fires only on the first poll that passes it.
     */
    boolean firstQuartileFired=false;
    boolean midpointFired=false;
    boolean thirdQuartileFired=false;
    boolean startFired = false;
    private VastEventCallback eventListener;
    boolean skipOffsetReached=false;

    public VastEventTracker(VmaxTrackingEventInterface trackingEventInterface) {
        this.trackingEventInterface = trackingEventInterface;
    }

    @Override
    protected String doInBackground(Object... args) {
        float adDuration = 0;
        int skipOffset;
        try {
            adContainer = (VastAdController)args[0];
            firedEvents = adContainer.getPendingUrls();
            // args[1] arrives from startTracking as a boxed Integer and is parsed back; a missing
            // or bad value ends the task with null before any polling.
            skipOffset= Integer.parseInt(args[1].toString());
             // The interface's duration is divided by 1000, so it is taken as milliseconds and
             // kept here in seconds.
             adDuration = trackingEventInterface.getAdDuration()/1000.0F;
        } catch (IllegalStateException e) {
            Utility.showErrorLog("vmax","IllegalStateException occured");
            return null;
        } catch (Exception e) {
            Utility.showErrorLog("vmax","Exception occured");
            return null;
        }

        // Polls with no delay between reads until the task is cancelled, the third quartile fires,
        // or an exception ends it.
        while (true) {
            try {
                if (isCancelled()) {
                    break;
                }

                int currentPos =  trackingEventInterface.getAdCurrentPosition();
                double time = (double) currentPos / (double) 1000;
                float elapsedTime = (float) time;
                // Example: a duration of 20000 ms gives 20.0 s, and a position of 5500 ms gives
                // 5.5 s, so (5.5 / 20.0) * 100 = 27 and the first quartile fires. With a zero
                // duration, any positive elapsed time gives infinity, which casts to
                // Integer.MAX_VALUE and fires all three quartiles on one poll.
                int totalPercentComplete = (int) ((elapsedTime / adDuration) * 100);

                // The int cast truncates, so start fires on the first poll at or past 1.0 s.
                if((int)elapsedTime>=1 && startFired == false) {
                     startFired =true;
                    startEventTracking(VastEventTracker.this.adContainer, "start");
                }

                // -1 means no skip offset; otherwise the controller is told once when elapsed
                // seconds reach the offset, e.g. an offset of 5 triggers at 5.0 s.
                if(elapsedTime>=skipOffset && skipOffset != -1 && skipOffsetReached == false){
                    if(adContainer!=null){
                        skipOffsetReached = true;
                        adContainer.onVideoResumed();
                    }
                }

                // Each quartile passed is fired once, in order, also when a poll skips past it.
                if(totalPercentComplete>=25){
                    if(firstQuartileFired == false){
                        Utility.showDebugLog("vmax","Firing VAST Event: event= FirstQuartile ");
                        startEventTracking(VastEventTracker.this.adContainer, "firstQuartile");
                        firstQuartileFired = true;
                        Utility.showDebugLog("vmax","ELAPSED QUATER NOTIFIED "+totalPercentComplete);
                    }
                }
                if(totalPercentComplete>=50){
                    if(midpointFired == false){
                        Utility.showDebugLog("vmax","Firing VAST Event: event= MidQuartile ");
                        startEventTracking(VastEventTracker.this.adContainer, "midpoint");
                        midpointFired = true;
                        Utility.showDebugLog("vmax","ELAPSED MID POINT NOTIFIED "+totalPercentComplete);
                    }
                }
                if((totalPercentComplete>=75 && thirdQuartileFired == false)){
                    Utility.showDebugLog("vmax","Firing VAST Event: event= ThirdQuartile ");
                    startEventTracking(VastEventTracker.this.adContainer, "thirdQuartile");
                    thirdQuartileFired = true;
                    Utility.showDebugLog("vmax","ELAPSED THIRD QUATER NOTIFIED "+totalPercentComplete);
                    // Leaving the loop here ends polling, so this task tracks nothing after the
                    // third quartile.
                    break;
                }

            } catch (IllegalStateException e) {
                Utility.showErrorLog("vmax","IllegalStateException occured");
                return null;
            } catch (Exception e) {
                Utility.showErrorLog("vmax","Exception occured");
                return null;
            }
        }
        return null;
    }

    /**
     * Fires one event's URLs and records it; the order is send, remove the event from the
     * controller, notify the listener, record, and then, for start, send the impressions.
     */
    private void startEventTracking(final VastAdController adContainer, final String adEventType) {
        try {
            AdLoadListener listener = new AdLoadListener();
            List<String> eventsList = adContainer.getTrackingUrlsForEvent(adEventType);

            for (int i = 0; i < eventsList.size(); i++) {
                Utility.showDebugLog("vmax","Firing VAST Event: "+adEventType+" VAST url="+eventsList.get(i));
            }
            listener.fireTrackingUrls(eventsList);

            adContainer.removeTrackingEvent(adEventType);
            if(eventListener !=null){
                eventListener.onVastEvent(adEventType);
            }

            if(trackingEventInterface instanceof VastVideoView || trackingEventInterface instanceof InstreamMediaPlayer){
                if(firedEvents!=null) {
                    // Pause and resume pass this check every time; any other event is recorded
                    // only if its name is not already in the list.
                    if (!firedEvents.contains(adEventType) || (adEventType.equalsIgnoreCase("pause")||adEventType.equalsIgnoreCase("resume"))) {
                        adContainer.recordVastEvent(adEventType);
                        firedEvents.add(adEventType);
                    }
                }
            }

            if (adEventType.equals("start")) {
                // creativeView URLs are appended to the impression list, so they go out in the
                // same batch as the impressions.
                List<String> impList = adContainer.getTrackingUrlsForEvent("creativeView");
                if(impList != null && impList.size()>0) {
                    if(adContainer.getImpressionUrls()!=null){
                        adContainer.getImpressionUrls().addAll(impList);
                    }
                }

                for (int j = 0; j < adContainer.getImpressionUrls().size(); j++) {
                    Utility.showDebugLog("vmax","Firing VAST Event: event= Impression VAST url="+adContainer.getImpressionUrls().get(j));
                }

                if(trackingEventInterface instanceof VastVideoView || trackingEventInterface instanceof InstreamMediaPlayer) {
                    if (!firedEvents.contains("impression")) {
                        firedEvents.add("impression");
                    }
                }
                // The impressions and merged creativeView URLs go out in one call; afterwards the
                // list is cleared and creativeView is removed from the controller.
                listener.fireTrackingUrls(adContainer.getImpressionUrls());
                adContainer.getImpressionUrls().clear();
                adContainer.removeTrackingEvent("creativeView");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void setEventListener(VastEventCallback eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Starts polling on the shared executor; skipOffset is in seconds, -1 for none.
     */
    public void startTracking(VastAdController adController, int skipOffset) {
        // The controller becomes args[0] and the boxed skip offset becomes args[1] in
        // doInBackground.
        executeOnExecutor(EXECUTOR, adController, skipOffset);
    }

    /**
     * Cancelling sets the flag that is checked at the top of each poll, so the loop exits on its
     * next pass.
     */
    public void stopTracking(boolean mayInterruptIfRunning) {
        cancel(mayInterruptIfRunning);
    }
}
