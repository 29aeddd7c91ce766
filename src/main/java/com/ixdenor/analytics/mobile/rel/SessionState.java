// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.ixdenor.analytics.mobile.rel;


public class SessionState {
    public State state; // SKELETON
    public static SessionState getInstance() { /* SKELETON */ return null; }
    public enum State {
        ENDED;
    }
}
