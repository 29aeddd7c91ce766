/*
 * Two enums give the page and section categories an app can set on VmaxAdView. Each constant
 * carries the lowercase string that getValue returns for the ad request.
 */
package com.dorvero.android.ads.api;

/**
 * The page and section categories an app can tell the ad server about an ad's placement.
 */
public class Section {

    public enum PageCategory {
        HOME("home"),
        LISTING("listing"),
        ARTICLE("article"),
        VIDEO("video"),
        GALLERY("gallery"),
        OTHER("other");

        private final String value;

        PageCategory(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * VmaxAdView.cacheAd sends getValue of the chosen page and section constants, or null for a
     * category that was never set.
     */
    public enum SectionCategory {
        NEWS("news"),
        SPORTS("sports"),
        ENTERTAINMENT("entertainment"),
        BUSINESS("business"),
        TECHNOLOGY("technology"),
        LIFESTYLE("lifestyle"),
        OTHER("other");

        private final String value;

        SectionCategory(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
