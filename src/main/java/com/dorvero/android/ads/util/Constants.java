// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.util;


public class Constants {
    public static boolean isGdprApplicable; // SKELETON
    public static boolean userConsentAcquired; // SKELETON
    public interface AdDataManager {
        public static final long BLTH_ONE_MONTH = 0; // SKELETON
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
