// Stand-in for Unity's player activity (com.unity3d.player.UnityPlayerActivity in Unity's
// classes.jar), which the Unity engine hands to the plug-in as the activity a game runs in. Here a
// plain Activity: the plug-in's VmaxMainActivity extends it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
