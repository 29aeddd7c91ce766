package com.dorvero.android.ads.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.text.TextUtils;

/**
 * Whether the device has an activity for what an ad asks to open.
 */
public class IntentUtils {

    public static boolean deviceCanHandleIntent(Context context, Intent intent) {
        try {
            // Any exception from the package manager counts as "no activity". From Android 11, the
            // answer also depends on which packages this app may see.
            return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Whether an activity opens the URL: a browser for a web address, an app for a deep link.
     */
    public static boolean isIntentActivityAvailable(Context context, String url) {
        // A null or empty URL gives false without asking the package manager.
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return deviceCanHandleIntent(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static boolean isBrowserAvailable(Context context, String url) {
        // Does the same check, so a deep link also counts as "browser available".
        return isIntentActivityAvailable(context, url);
    }

    public static boolean isTelAvailable(Context context) {
        // With no number given, this only checks that a dialer exists.
        return isIntentActivityAvailable(context, "tel:");
    }

    public static boolean isSmsAvailable(Context context) {
        // With no number given, this only checks that a messaging app exists.
        return isIntentActivityAvailable(context, "sms:");
    }

    /**
     * Whether a calendar takes the insert-event intent that Utility.getCallenderEvent builds.
     */
    public static boolean isCalendarAvailable(Context context) {
        return deviceCanHandleIntent(context, new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI));
    }

    /**
     * Whether a picture can be saved to the gallery: always from Android 10, otherwise with the
     * storage write permission.
     */
    public static boolean isStorePictureSupported(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
