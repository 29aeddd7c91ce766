// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.iab.omid.library.vmax.adsession.video;


public enum PlayerState {
    COLLAPSED, EXPANDED, FULLSCREEN, NORMAL;
}
