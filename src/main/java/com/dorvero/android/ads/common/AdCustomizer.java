/*
 * Holds two fixed display flags: whether to hide an expand control and whether to hide a playback
 * control. They are set through the nested Builder and read back through the two getters, and each
 * is false unless its builder setter is called.
 */
package com.dorvero.android.ads.common;

public class AdCustomizer {

    private boolean hideExpandControl;
    private boolean hidePlaybackControl;

    /**
     * Copies the builder's current values, so later calls on the same Builder do not change an
     * instance that was already built.
     */
    private AdCustomizer(Builder b){
        hideExpandControl = b.hideExpandControl;
        hidePlaybackControl = b.hidePlaybackControl;
    }

    public boolean shouldHideExpandControl() {
        return hideExpandControl;
    }

    public boolean shouldHidePlaybackControl() {
        return hidePlaybackControl;
    }

   //----------------inner class start-------------------------
    public static class Builder{
        private boolean hideExpandControl;
        private boolean hidePlaybackControl;

        public Builder(){}

        public AdCustomizer build(){
            return new AdCustomizer(this);
        }

        public Builder hideExpandControl(boolean hide){
            this.hideExpandControl = hide;
            return this;
        }

        public Builder hidePlaybackControl(boolean hide){
            this.hidePlaybackControl = hide;
            return this;
        }
    }
   //----------------inner class end-------------------------
}
