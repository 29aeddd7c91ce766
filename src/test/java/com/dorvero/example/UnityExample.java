package com.dorvero.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dorvero.adserver.AdServerStub;
import com.dorvero.android.ads.TestSupport;
import com.dorvero.android.ads.api.AdViewSession;
import com.dorvero.unity.plugin.android.UnityBridge;
import com.dorvero.unity.plugin.android.VmaxAdEvents;
import com.dorvero.unity.plugin.android.VmaxMainActivity;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the Unity plug-in under Robolectric as a Unity game drives it, against the ad-server
 * stand-in, and prints each event and each UnitySendMessage the plug-in sends:
 * mvn -q -B test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void runUnityGame() throws Exception {
        AdServerStub server = TestSupport.startServer();
        try {
            // Unity's part: the player runs in the plug-in's activity
            UnityPlayer.currentActivity = Robolectric.buildActivity(VmaxMainActivity.class).setup().get();
            // Each call gives an ad spot, its ux type and a position.
            play("banner", 0, 8);
            play("landscape", 1, 5);
            play("unity-native", 3, 2);
            for (AdServerStub.Request request : server.requests()) {
                System.out.println("[ad server] " + request);
            }
        } finally {
            UnityPlayer.currentActivity = null;
            TestSupport.stopServer(server);
        }
    }

    /**
     * What a C# script does through the bridge for one ad spot; the listener stands for Unity's
     * AndroidJavaProxy of VmaxAdEvents.
     */
    private void play(String zoneId, int uxType, int position) throws Exception {
        final List<String> events = new ArrayList<>();
        // Every listener method is taken to have at least one argument, since args[0] is printed;
        // the boolean returned is ignored for void methods.
        VmaxAdEvents listener = (VmaxAdEvents) Proxy.newProxyInstance(VmaxAdEvents.class.getClassLoader(),
                new Class<?>[] {VmaxAdEvents.class}, (proxy, method, args) -> {
                    System.out.println("[unity] " + zoneId + " event " + method.getName() + " \"" + args[0] + "\"");
                    return events.add(method.getName());
                });
        UnityBridge bridge = new UnityBridge(zoneId, uxType);
        bridge.setCallbackHandlerName("VmaxManager");
        bridge.setAdListener(listener);
        bridge.setPosition(position);
        bridge.cacheAd();
        // This waits for the first event of any kind, ready or error, before showing.
        TestSupport.await(() -> !events.isEmpty());
        bridge.showAd();
        // Android's part under Robolectric: the full-screen activity the SDK asked for starts and
        // its web view loads the ad's page
        Intent started = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
        // It is null when showAd started no activity; then there is no page to load and no
        // onAdRender to wait for.
        if (started != null) {
            // The page load is reported before the activity is built, as the SDK's web view would
            // see it.
            shadowOf(AdViewSession.getInstance().getWebView()).performSuccessfulPageLoadClientCallbacks();
            Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class),
                    started).setup();
            TestSupport.await(() -> events.contains("onAdRender"));
        }
        System.out.println("[unity] " + zoneId + " state " + bridge.getAdState() + ", SDK " + bridge.getSDkVersion()
                + ", title " + bridge.getTitle() + ", description " + bridge.getDesc() + ", call to action "
                + bridge.getCtaText() + ", link " + bridge.getCTAUrl() + ", icon " + bridge.getIconUrl());
        System.out.println("[unity] " + zoneId + " closeAd " + bridge.closeAd() + ", state " + bridge.getAdState());
        for (String message : UnityPlayer.sentMessages) {
            System.out.println("[unity] UnitySendMessage " + message);
        }
        // The messages are cleared so the next ad spot prints only its own.
        UnityPlayer.sentMessages.clear();
    }
}
