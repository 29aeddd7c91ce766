// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity; // SKELETON
    public static void UnitySendMessage(String a0, String a1, String a2) { /* SKELETON */ }
}
