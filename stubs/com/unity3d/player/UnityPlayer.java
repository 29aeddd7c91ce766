// Stand-in for Unity's player class (com.unity3d.player.UnityPlayer in Unity's classes.jar), which
// the Unity engine hands to the plug-in. Only the members the plug-in calls: the activity Unity
// runs in, and UnitySendMessage, which here keeps each message (Unity would deliver it to the
// named GameObject's method) so that a run or a test can print or check it.
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {

    /**
     * The activity the Unity player runs in; set by whoever starts the player.
     */
    public static Activity currentActivity;

    /**
     * Every message sent, in order, as "gameObject.method(message)".
     */
    public static final List<String> sentMessages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        sentMessages.add(gameObject + "." + methodName + "(" + message + ")");
    }
}
