// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.util;


public class VastTags {
    public static final String ATTR_VERSION = ""; // SKELETON
    public static final String TAG_AD = ""; // SKELETON
    public static final String TAG_AD_DETAIL = ""; // SKELETON
    public static final String TAG_AD_SYSTEM = ""; // SKELETON
    public static final String TAG_AD_TAG_URI = ""; // SKELETON
    public static final String TAG_CLICK_THROUGH = ""; // SKELETON
    public static final String TAG_CREATIVES = ""; // SKELETON
    public static final String TAG_CTA_BTN_COLOR = ""; // SKELETON
    public static final String TAG_CTA_DATA = ""; // SKELETON
    public static final String TAG_CTA_SECTION = ""; // SKELETON
    public static final String TAG_CTA_TEXT = ""; // SKELETON
    public static final String TAG_CTA_TEXT_COLOR = ""; // SKELETON
    public static final String TAG_DESCRIPTION = ""; // SKELETON
    public static final String TAG_DESCRIPTION_COLOR = ""; // SKELETON
    public static final String TAG_ERROR = ""; // SKELETON
    public static final String TAG_EXTENSION = ""; // SKELETON
    public static final String TAG_EXTENSIONS = ""; // SKELETON
    public static final String TAG_ICON_URL = ""; // SKELETON
    public static final String TAG_INLINE = ""; // SKELETON
    public static final String TAG_JAVASCRIPT_RESOURCE = ""; // SKELETON
    public static final String TAG_TITLE_TEXT = ""; // SKELETON
    public static final String TAG_TITLE_TEXT_COLOR = ""; // SKELETON
    public static final String TAG_VAST = ""; // SKELETON
    public static final String TAG_VAST_AD = ""; // SKELETON
    public static final String TAG_VAST_WRAPPER = ""; // SKELETON
    public static final String TAG_VERIFICATION = ""; // SKELETON
    public static final String TAG_VERIFICATIONS = ""; // SKELETON
    public static final String TAG_VERIFICATION_PARAMETERS = ""; // SKELETON
    public static final String TAG_VERIFICATION_RESOURCE = ""; // SKELETON
}
