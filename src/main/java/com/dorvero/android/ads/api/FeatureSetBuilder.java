/*
 * Holds five flags for the MRAID features the device offers and renders them as one JS property.
 * Each setter returns the builder so calls can be chained, and any flag never set stays false.
 */
package com.dorvero.android.ads.api;

/**
 * The MRAID features the device offers, sent to the creative as "supports: { ... }" and answered
 * by mraid.supports(feature).
 */
class FeatureSetBuilder extends JsProperty {
    private boolean sms;
    private boolean tel;
    private boolean calendar;
    private boolean storePicture;
    private boolean inlineVideo;

    public FeatureSetBuilder setSmsAvailable(boolean available) {
        sms = available;
        return this;
    }

    public FeatureSetBuilder setTelAvailable(boolean available) {
        tel = available;
        return this;
    }

    public FeatureSetBuilder setCalendarAvailable(boolean available) {
        calendar = available;
        return this;
    }

    public FeatureSetBuilder setStorePictureAvailable(boolean available) {
        storePicture = available;
        return this;
    }

    public FeatureSetBuilder setInlineVideo(boolean available) {
        inlineVideo = available;
        return this;
    }

    @Override
    public String toJsString() {
        // Booleans concatenate as true or false. For example, with only setTelAvailable(true)
        // called this gives supports: { sms: false, tel: true, calendar: false, storePicture:
        // false, inlineVideo: false }.
        return "supports: { sms: " + sms + ", tel: " + tel + ", calendar: " + calendar + ", storePicture: "
                + storePicture + ", inlineVideo: " + inlineVideo + " }";
    }
}
