package com.dorvero.android.ads.util;

/**
 * SDK-wide settings and the marker interfaces that group the SDK's constants by subject.
 */
public class Constants {
    /**
     * Set through VmaxSdk.setUserConsent.
     */
    public static boolean isGdprApplicable;
    /**
     * Together with isGdprApplicable, sent as "gdpr" and "consent" ("1" or "0") with every ad
     * request.
     */
    public static boolean userConsentAcquired;

    public interface AdDataManager {
        /**
         * How long collected bluetooth data stays fresh before it is broadcast again: 30 days in
         * milliseconds.
         */
        long BLTH_ONE_MONTH = 30L * 24 * 60 * 60 * 1000;
    }

    public interface DebugTags {
    }

    public interface MraidJsonKeys {
    }

    public interface ResponseHeaderKeys {
    }

    public interface ResponseHeaderValues {
    }

    public interface VastTrackingEvents {
    }

    public interface VideoAdParameters {
    }
}
