// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.unity3d.player;


public class UnityPlayerActivity extends android.app.Activity {
}
