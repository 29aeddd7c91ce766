package com.dorvero.android.ads.util;

/**
 * Element and attribute names of the VAST and DAAST documents that VastParser reads, including
 * the SDK's own extension elements for the call-to-action data.
 */
public class VastTags {
    /**
     * XML element names are case-sensitive, so each value must match the documents letter for
     * letter.
     */
    public static final String TAG_VAST = "VAST";
    /**
     * Root element of a DAAST (audio) document, read like a VAST root.
     */
    public static final String TAG_DAAST = "DAAST";
    public static final String ATTR_VERSION = "version";
    public static final String TAG_AD = "Ad";
    public static final String TAG_INLINE = "InLine";
    public static final String TAG_WRAPPER = "Wrapper";
    /**
     * Inside a Wrapper, this element holds the URL of the next VAST document to fetch.
     */
    public static final String TAG_AD_TAG_URI = "VASTAdTagURI";
    public static final String TAG_AD_SYSTEM = "AdSystem";
    public static final String TAG_ERROR = "Error";
    public static final String TAG_CREATIVES = "Creatives";
    /**
     * Despite the constant's name, this matches the Creative element, a child of Creatives.
     */
    public static final String TAG_AD_DETAIL = "Creative";
    public static final String TAG_EXTENSIONS = "Extensions";
    public static final String TAG_EXTENSION = "Extension";
    public static final String TAG_CLICK_THROUGH = "ClickThrough";

    /**
     * Each Verification in AdVerifications carries its script as JavaScriptResource and its data
     * as VerificationParameters.
     */
    public static final String TAG_VERIFICATIONS = "AdVerifications";
    public static final String TAG_VERIFICATION = "Verification";
    public static final String TAG_JAVASCRIPT_RESOURCE = "JavaScriptResource";
    public static final String TAG_VERIFICATION_PARAMETERS = "VerificationParameters";
    /**
     * The script of an Open Measurement verification, a JavaScriptResource element like the one
     * of other vendors.
     */
    public static final String TAG_VERIFICATION_RESOURCE = "JavaScriptResource";

    /**
     * These are matched by name only, like the VAST elements above.
     */
    public static final String TAG_CTA_SECTION = "CTASection";
    public static final String TAG_CTA_DATA = "CTAData";
    public static final String TAG_CTA_TEXT = "CTAText";
    public static final String TAG_CTA_TEXT_COLOR = "CTATextColor";
    public static final String TAG_CTA_BTN_COLOR = "CTABtnColor";
    public static final String TAG_ICON_URL = "IconURL";
    public static final String TAG_TITLE_TEXT = "TitleText";
    public static final String TAG_TITLE_TEXT_COLOR = "TitleTextColor";
    public static final String TAG_DESCRIPTION = "Description";
    public static final String TAG_DESCRIPTION_COLOR = "DescriptionColor";
}
