package com.ixdenor.analytics.mobile.rel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Bridge that sends scripts and tracking events to a WebView.
 */
final class WebViewBridge {

    /**
     * Key and table used to decode the strings of this class.
     */
    private static long stringKey = 4688084454572523584L;
    private static char[] encodedStrings = {};

    /**
     * The state of this bridge object.
     */
    int retryCount = 0;
    private boolean pageLoaded = false;           //'true' once the web view reported a url
    private boolean registered = false;           //'true' after the first state update
    private final AtomicBoolean running
            = new AtomicBoolean(false); //set to true when the trackers are first flushed
    boolean domReady = false;
    boolean adFound = false;
    private boolean disposed = false;             //set to true when object is disposed

    /**
     * The WebView instance to which this bridge manages communication.
     */
    @NonNull
    private final WeakReference<WebView> webViewRef;

    /**
     * The tracking mode (one of the values of {@link Mode}).
     */
    private final int trackingMode;

    /**
     * Queued event messages, queued scripts and the registered trackers.
     */
    private final LinkedList<String> pendingMessages;
    private final List<String> pendingScripts;
    private final Map<Tracker,String> trackers; //the registered trackers

    /**
     * Creation time, used to stop the periodic updates after a while.
     */
    private final long startTime;

    /**
     * The javascript (formatted as a string) to post to the webview with the
     * device info.
     */
    private final String deviceInfoScript;


    /**
     * All possible tracking modes.
     */
    static final class Mode {

        public static final int WEB_AD = 1;
        public static final int VIDEO = 3;
        public static final int NATIVE_DISPLAY = 2;
        private static final int[] ALL_MODES = new int[] { WEB_AD,NATIVE_DISPLAY,VIDEO };

        public static int[] values() {
            return ALL_MODES.clone();
        }

        protected Mode() {
        }
    }

    WebViewBridge(WebView webView, int trackingMode)
            throws MoatException {
        
        //Initialize the internal state
        this.webViewRef = new WeakReference<>(webView);
        this.trackingMode = trackingMode;
        this.pendingMessages = new LinkedList<>();
        this.pendingScripts = new ArrayList<>();
        this.trackers = new WeakHashMap<>();
        this.startTime = System.currentTimeMillis();
        
        //Build the device info script
        String deviceInfo = buildDeviceJson();
        this.deviceInfoScript = String.format(decodeString(0, '\ud60c',  2151).intern(), deviceInfo);

        //Make sure javascript is enabled
        checkJavascriptEnabled(decodeString(2151, '\u5aa1',  10).intern());
        
        //Create filters for periodic and page-loaded broadcasts
        IntentFilter periodicFilter = new IntentFilter(decodeString(2161, '\u218e',  15).intern());
        IntentFilter pageFilter = new IntentFilter(decodeString(2176, '\0',  16).intern());

        //Register for periodic and page-loaded broadcasts intentFilters
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(Environment.getContext());
        mgr.registerReceiver(periodicReceiver, periodicFilter);
        mgr.registerReceiver(pageReceiver, pageFilter);

        //Send the device info
        updateState();
        
        //Register this bridge with the dispatcher
        Dispatcher.getInstance().register(Environment.getContext(), this);

        Logger.log(Log.DEBUG, decodeString(2192, '\0',  16).intern(),
                this, decodeString(2208, '\0',  31).intern());
    }
    
    /**
     * Add a tracker to the trackers of this bridge.
     */
    final void registerTracker(Tracker tracker) {
        Logger.log(Log.DEBUG, decodeString(2192, '\0',  16).intern(), this,
                decodeString(2239, '\0',  14).intern() + tracker.id);

        //Add to the trackers map
        this.trackers.put(tracker, "");
    }
    
    /**
     * Wrap a script and evaluate it if the bridge is running,
     * otherwise queue it.
     * @param script the script to inject.
     */
    final void dispatchScript(String script) {

        //Wrap the script
        String newScript = String.format(decodeString(2253, '\u4be1',  65).intern(), script);

        //If not running yet, queue. Else, eval
        if(!running.get()) queueScript(newScript);
        else evaluateScript(newScript);
    }

    /**
     * Wrap a message in a script and evaluate or queue it.
     * @param message the message to inject.
     */
    final void postScript(String message) {

        //Log and wrap the message
        Logger.log(Log.DEBUG, decodeString(2192, '\0',  16).intern(), this,
                decodeString(2318, '\uc288',  25).intern() +  message);
        String envelope = String.format(decodeString(2343, '\u1e4a',  65).intern(), message);

        //If not running yet, queue. Else, eval.
        if(!running.get()) queueScript(envelope);
        else evaluateScript(envelope);
    }

    /**
     * Run all queued scripts on the first call, then send the command
     * of each active tracker.
     */
    final void flushTrackers() {
        Logger.log(Log.DEBUG, decodeString(2192, '\0',  16).intern(), this,
                decodeString(2408, '\0',  12).intern());
        
        //If tracking is not already running, run all queued scripts
        if(running.compareAndSet(false, true)) {
            
            //Prevent future update calls and dispatch all scripts
            Logger.log(Log.DEBUG, decodeString(2192, '\0',  16).intern(), this,
                    decodeString(2420, '\0',  23).intern());
            unregisterReceivers();
            for(String script : pendingScripts) evaluateScript(script);
            pendingScripts.clear();
        }
        
        //Send the command for each active tracker
        for(Map.Entry<Tracker,String> trackerMapEntry : trackers.entrySet()) {
            Tracker tracker = trackerMapEntry.getKey();
            if(!tracker.isActive()) continue;
            String updateCommand
                    = String.format(decodeString(2443, '\u0bfa',  67).intern(), tracker.id);
            evaluateScript(updateCommand);
        }
    }

    /**
     * Start an active tracker. To be called by a tracker upon each
     * successful attach.
     * @param tracker the tracker to start
     */
    final void startTracker(Tracker tracker) throws MoatException {

        //Make sure javascript can run
        checkJavascriptEnabled(decodeString(2510, '\0',  13).intern());
        Logger.log(Log.DEBUG, decodeString(2192, '\0',  16).intern(),this,
                decodeString(2523, '\u9fd3',  28).intern() + tracker.id);
        String updateCommand =
                String.format(decodeString(2443, '\u0bfa',  67).intern(), tracker.id);
        evaluateScript(updateCommand);

        //Register tracker with the dispatcher
        Dispatcher.getInstance().register(Environment.getContext(), tracker);
    }

    /**
     * Stop a specific tracker and remove it from the update map.
     * Unless in native display mode, the whole bridge is disposed.
     */
    final void stopTracker(Tracker tracker) throws MoatException {
        if(disposed) return;
        
        //Turn off this tracker
        MoatException setUpException = null;
        try {
            checkJavascriptEnabled(decodeString(2551, '\0',  12).intern());
            try {
                
                //Send the command for this tracker
                Logger.log(Log.DEBUG, decodeString(2192, '\0',  16).intern(), this,
                        decodeString(2563, '\u766e',  26).intern() + tracker.id);
                String cmd = String.format(decodeString(2589, '\uc1cf',  67).intern(), tracker.id);
                evaluateScript(cmd);
            }
            catch(Exception e) {
                Logger.error(decodeString(2192, '\0',  16).intern(), this,
                        decodeString(2656, '\u584c',  25).intern(), e);
            }
        }
        catch (MoatException e) {
            setUpException = e;
        }

        //Unless in native display mode, dispose of the whole bridge
        if (trackingMode != Mode.NATIVE_DISPLAY) dispose();
        else disposeTracker(tracker);

        //Remove tracker from update map
        trackers.remove(tracker);
        if(setUpException != null) throw setUpException;
    }


    /*------------------------------------------------------------------------
     * Broadcast receivers dispatch commands to a webview at the correct time.
     ------------------------------------------------------------------------*/

    //Periodically update the state of the web view
    private final BroadcastReceiver periodicReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            try { updateState(); } catch(Exception e) { MoatException.report(e); }

            //Stop once 30 seconds have passed since creation
            if(System.currentTimeMillis()-startTime > 30000L) unregisterReceivers();
        }
    };

    //On page events, dispose if the view is gone, else resume the trackers
    private final BroadcastReceiver pageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            try {

                //Exit if this is already over
                try {
                    if(SessionState.getInstance().state == SessionState.State.ENDED) return;
                    if(disposed) {
                        Logger.log(Log.DEBUG,
                                decodeString(2192, '\0',  16).intern(), WebViewBridge.this,
                                decodeString(2829, '\0',  35).intern());
                        return;
                    }
                    
                    //Exit if the view was freed or lost its loaded page
                    boolean webViewRetained = webViewRef.get() != null;
                    if(!webViewRetained || (pageLoaded && webViewRef.get().getUrl() == null)) {
                        String url = "";
                        if (webViewRef.get() != null) url = decodeString(2883, '\0',  17).intern();
                        Logger.log(Log.DEBUG, decodeString(2192, '\0',  16).intern(), WebViewBridge.this,
                                decodeString(2864, '\ub69b',  19).intern() + url +
                                decodeString(2900, '\u9fc8',  24).intern());
                        dispose();
                        return;
                    }
                    
                    //Remember that the page has loaded
                    if (webViewRef.get().getUrl() != null) pageLoaded = true;

                    //Resume javascript dispatch, over a copy: stopTracker removes from the map,
                    //or clears it when it disposes the bridge, which ends the dispatch
                    for (Iterator<Map.Entry<Tracker,String>> it =
                            new HashMap<>(trackers).entrySet().iterator(); it.hasNext() && !disposed;) {
                        Tracker tracker = it.next().getKey();
                        if (tracker == null || tracker.getView() == null) {
                            Logger.log(Log.DEBUG, decodeString(2192, '\0',  16).intern(),
                                    WebViewBridge.this, decodeString(2924, '\u3872',  22).intern());
                            if (tracker == null || !tracker.detached) {
                                stopTracker(tracker);
                                continue;
                            }
                        }
                        if (!tracker.isActive()) continue;
                        if (!running.get()) {
                            String cmd = String.format(decodeString(2443, '\u0bfa',  67).intern(),
                                    tracker.id);
                            evaluateScript(cmd);
                        }
                        String js = tracker.getScript();
                        js = String.format(decodeString(2946, '\uc0df',  65).intern(), js);
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                            webViewRef.get().evaluateJavascript(js, new BridgeCallback(WebViewBridge.this));
                        else
                            webViewRef.get().loadUrl(js);
                    }
                } catch (Exception e) {
                    MoatException.report(e);
                    dispose();
                }
            } catch (Exception e) {
                MoatException.report(e);
            }
        }
    };


    /*------------------------------------------------------------------
     * Private Utilities
     ------------------------------------------------------------------*/

    /**
     * Send the device info to the web view unless the session has ended.
     */
    private void updateState() {

        //Stop if the session has ended
        SessionState sessionState = SessionState.getInstance();
        try {
            if (sessionState.state == SessionState.State.ENDED) return;
            if (!registered) {
                Logger.log(Log.DEBUG, decodeString(2192, '\0',  16).intern(), this,
                        decodeString(2681, '\ucac8',  70).intern());
                registered = true;
            }
        } catch (Exception e) {
            Logger.error(decodeString(2192, '\0',  16).intern(), this,
                    decodeString(2751, '\ua260',  78).intern(), e);
            return;
        }

        try {
            
            //Always update the device info
            evaluateScript(deviceInfoScript);
        }
        catch(Exception e) {
            Logger.error(decodeString(2192, '\0',  16).intern(), this,
                    decodeString(2751, '\ua260',  78).intern(), e);
        }
    }

    /**
     * Make sure the web view still exists and has javascript enabled.
     * @param source text appended to the error log.
     */
    private boolean checkJavascriptEnabled(String source) throws MoatException {
        WebView webView;
        if ((webView = this.webViewRef.get()) != null) {
            if (!webView.getSettings().getJavaScriptEnabled()) {
                Logger.log(Log.ERROR, decodeString(2192, '\0',  16).intern(), this,
                        decodeString(3049, '\0',  54).intern() + source);
                throw new MoatException(decodeString(3103, '\ucb33',  40).intern());
            }
            return true;
        }
        Logger.log(Log.ERROR, decodeString(2192, '\0',  16).intern(), this,
                decodeString(3011, '\0',  23).intern() + source);
        throw new MoatException(decodeString(3034, '\0',  15).intern());
    }

    /**
     * Get the device information that will be passed to JS as a JSON-formatted String.
     */
    private String buildDeviceJson() {
        try {
            Environment.DeviceInfo deviceInfo = Environment.getDeviceInfo();
            Environment.AppInfo appInfo = Environment.getAppInfo();

            Map<String, String> jsonMap = new HashMap<>();
            String clientTag = decodeString(3143, '\0',  40).intern();
            String platformTag = decodeString(3183, '\u9205',  3).intern();
            String partnerTag = decodeString(3186, '\0',  5).intern();
            String uid = deviceInfo.getDeviceId();
            String carrier = deviceInfo.getCarrier();
            String networkType = deviceInfo.getNetworkType();
            String sdkVersion = Integer.toString(Build.VERSION.SDK_INT);
            String optionalId = Environment.getOptionalId();
            String mode = (trackingMode == Mode.WEB_AD) ? decodeString(3191, '\0',  1).intern() : decodeString(3192, '\uce87',  1).intern();
            String isTrusted = appInfo.trusted ? decodeString(3192, '\uce87',  1).intern() : decodeString(3191, '\0',  1).intern();
            String debugMode = appInfo.debuggable ? decodeString(3192, '\uce87',  1).intern() : decodeString(3191, '\0',  1).intern();
            String isLimitAdTrackingEnabled = ((MoatAnalyticsImpl) MoatAnalytics.getInstance())
                    .isAdTrackingLimited() ? decodeString(3191, '\0',  1).intern() : decodeString(3192, '\uce87',  1).intern();

            //Add all keys to json
            jsonMap.put(decodeString(3193, '\0',  11).intern(), clientTag);
            jsonMap.put(decodeString(3204, '\u9ef6',  7).intern(), uid);
            jsonMap.put(decodeString(3211, '\uff04',  9).intern(), platformTag);
            jsonMap.put(decodeString(3220, '\u229e',  7).intern(), partnerTag);
            jsonMap.put(decodeString(3227, '\u20fb',  8).intern(), sdkVersion);
            jsonMap.put(decodeString(3235, '\0',  8).intern(), mode);
            jsonMap.put(decodeString(3243, '\u9411',  5).intern(), carrier);
            jsonMap.put(decodeString(3248, '\uc589',  6).intern(), networkType);
            jsonMap.put(decodeString(3254, '\uda29',  7).intern(), appInfo.packageId);
            jsonMap.put(decodeString(3261, '\0',  3).intern(), appInfo.appName);
            jsonMap.put(decodeString(3264, '\0',  5).intern(), String.valueOf(appInfo.versionCode));
            jsonMap.put(decodeString(3269, '\0',  7).intern(), Build.FINGERPRINT);
            jsonMap.put(decodeString(3276, '\0',  10).intern(), Build.MODEL);
            jsonMap.put(decodeString(3286, '\0',  8).intern(), Build.MANUFACTURER);
            jsonMap.put(decodeString(3294, '\uba81',  10).intern(), Build.BRAND);
            jsonMap.put(decodeString(3304, '\0',  12).intern(), Build.PRODUCT);
            jsonMap.put(decodeString(3316, '\u401e',  9).intern(), Build.TAGS);
            jsonMap.put(decodeString(3325, '\0',  2).intern(), debugMode);
            jsonMap.put(decodeString(3327, '\0',  2).intern(), isTrusted);
            jsonMap.put(decodeString(3329, '\0',  15).intern(), isLimitAdTrackingEnabled);
            
            //Optional fields
            if (optionalId != null)
                jsonMap.put(decodeString(3344, '\u4f21',  4).intern(), optionalId);
            return new JSONObject(jsonMap).toString();
        } catch (Exception e) {
            return decodeString(3348, '\0',  2).intern();
        }
    }

    /**
     * Inject all queued messages into the web view in a batch post.
     */
    final void flushMessages(String event) throws MoatException {

        //If the queue is too long, keep the first ten messages and drop the ones after them
        Logger.log(Log.DEBUG, decodeString(2192, '\0',  16).intern(), WebViewBridge.this,
                decodeString(3350, '\ubbdc',  18).intern());
        if (pendingMessages.size() >= 200) {
            LinkedList<String> tempQueue = new LinkedList<>();
            for (int i = 0; i < 10; i++)
                tempQueue.addFirst(pendingMessages.removeFirst());
            int amountToPurge = Math.min(200 + Math.min(pendingMessages.size() / 200, 10), pendingMessages.size());
            for (int i = 0; i < amountToPurge; i++)
                pendingMessages.removeFirst();
            for (String tempMessage : tempQueue)
                pendingMessages.addFirst(tempMessage);
        }

        //If the queue isn't empty, post messages
        if(!pendingMessages.isEmpty()) {

            //Prepare to join messages together
            String line = decodeString(3368, '\u7ddd',  32).intern();
            StringBuilder joined = new StringBuilder();
            String separator = "";

            //Append messages while under the count and size limits
            for(int i = 1; !pendingMessages.isEmpty(); ) {
                if (i >= 200) break;          //don't flush more than 200 in a single batch
                i++;
                String message = pendingMessages.removeFirst();
                if (joined.length() + message.length() > 2000) //don't go over the post limit
                    break;
                joined.append(separator).append(message);
                separator = decodeString(3400, '\0',  1).intern();
            }

            //Post joined message batch
            line = String.format(line, event, joined.toString());
            evaluateScript(line);
        }
        
        //Discard any messages that were not posted
        pendingMessages.clear();
    }

    /**
     * Evaluate an event if the bridge is running, otherwise buffer it for the next flush.
     */
    @UiThread
    final void dispatchEvent(String eventName, JSONObject eventData) {

        //Discard if not intended to run
        if(disposed) {
            Logger.log(Log.DEBUG, decodeString(2192, '\0',  16).intern(), this,
                    decodeString(3401, '\0',  34).intern());
            return;
        }

        //If not running or the view is gone, queue. Else, eval
        String data = eventData.toString();
        if(!running.get() || webViewRef.get() == null)
            pendingMessages.add(data);
        else {
            String formattedData = String.format(decodeString(3435, '\u3ab9',  32).intern(), eventName, data);
            evaluateScript(formattedData);
        }
    }

    /**
     * Queue a script for later evaluation.
     * @param script the script to queue.
     */
    private void queueScript(String script) {

        //Keep the queue bounded by dropping the oldest scripts
        if(pendingScripts.size() >= 50) {
            pendingScripts.subList(0, 25).clear();
        }
        pendingScripts.add(script);
    }

    /**
     * Evaluate a script block in the context of the webview instance.
     * @param script the script that will be evaluated.
     */
    @UiThread
    private void evaluateScript(String script) {

        //Discard if not intended to run
        if(disposed) Logger.log(Log.DEBUG, decodeString(2192, '\0',  16).intern(), this,
                decodeString(3467, '\0',  30).intern());
        
        //Run only while the web view still exists
        else if(webViewRef.get() != null) {

            //Log and evaluate
            Logger.debug(decodeString(2192, '\0',  16).intern(),this, script);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) webViewRef.get().loadUrl(script);
            else webViewRef.get().evaluateJavascript(script, null);
        }
    }

    /**
     * Unregister from the dispatcher and stop the periodic updates.
     */
    private void unregisterReceivers() {

        //Update global state and unregister
        Logger.log(Log.DEBUG, decodeString(2192, '\0',  16).intern(), this,
                decodeString(3497, '\0',  32).intern());
        Dispatcher.getInstance().unregister(this);
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(Environment.getContext());
        mgr.unregisterReceiver(periodicReceiver);
    }

    /**
     * Hand a single tracker back to the dispatcher.
     * @param tracker the tracker, may be null
     */
    private void disposeTracker(Tracker tracker) {

        //Log and pass the tracker to the dispatcher
        Logger.log(Log.DEBUG, decodeString(2192, '\0',  16).intern(), this,
                decodeString(3529, '\0',  25).intern());
        if(tracker != null) Dispatcher.getInstance().unregister(tracker);
    }

    /**
     * Mark this bridge as disposed, unregister it, dispose of all trackers
     * and stop listening for page events.
     */
    final void dispose() {

        //Update global state and unregister
        Logger.log(Log.DEBUG, decodeString(2192, '\0',  16).intern(), this,
                decodeString(3554, '\uf6cf',  11).intern());
        disposed = true;
        unregisterReceivers();

        //Dispose of all trackers
        Iterator trackerMapIterator = trackers.entrySet().iterator();
        while(trackerMapIterator.hasNext()) {
            Tracker tracker = ((Map.Entry<Tracker,String>)trackerMapIterator.next()).getKey();
            disposeTracker(tracker);
        }
        trackers.clear();
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(Environment.getContext());
        mgr.unregisterReceiver(pageReceiver);
    }

    @Override
    protected final void finalize() throws Throwable {
        try {
            super.finalize();
            Logger.log(Log.DEBUG, decodeString(2192, '\0',  16).intern(), this,
                    decodeString(3565, '\0',  8).intern());
            dispose();
        } catch (Exception e) {
            MoatException.report(e);
        }
    }

    /**
     * Decode a string from the encoded table.
     */
    private static String decodeString(int offset, char mask, int length) {
        char[] result = new char[length];
        for (int i = 0; i < length; i++) {
            result[i] = (char) (encodedStrings[offset + i] ^ i * stringKey ^ mask);
        }
        return new String(result);
    }
}
