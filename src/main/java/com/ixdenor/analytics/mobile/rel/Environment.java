package com.ixdenor.analytics.mobile.rel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * What the library knows of the app and the device, sent to the tracking script. Filled once the
 * library is started (see {@link MoatAnalyticsImpl#start(MoatOptions, android.app.Application)}).
 */
final class Environment {

    /**
     * Null until init runs. AppInfo and DeviceInfo read it, so the library must be started before
     * they are built.
     */
    private static volatile Context context;

    /**
     * The advertising id, when it is collected and the user did not limit ad tracking.
     */
    static volatile String optionalId;

    private Environment() {
    }

    static void init(Context appContext) {
        // Holding the application context keeps no activity alive through this static field.
        context = appContext.getApplicationContext();
    }

    static Context getContext() {
        return context;
    }

    /**
     * Set from the ad-id thread, so it stays null until that thread finishes, or for good when
     * tracking is limited.
     */
    static String getOptionalId() {
        return optionalId;
    }

    static AppInfo getAppInfo() {
        return new AppInfo(context);
    }

    static DeviceInfo getDeviceInfo() {
        return new DeviceInfo(context);
    }

    static final class AppInfo {
        final String packageId;
        final String appName;
        final int versionCode;
        final boolean debuggable;

        /**
         * True when the app was installed by an app store rather than side-loaded.
         */
        final boolean trusted;

        AppInfo(Context context) {
            PackageManager pm = context.getPackageManager();
            packageId = context.getPackageName();
            ApplicationInfo info = context.getApplicationInfo();
            appName = String.valueOf(pm.getApplicationLabel(info));
            debuggable = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            // These defaults are kept when the package lookup fails: version 0, and no installer,
            // so trusted is false.
            int version = 0;
            String installer = null;
            try {
                PackageInfo packageInfo = pm.getPackageInfo(packageId, 0);
                version = packageInfo.versionCode;
                installer = pm.getInstallerPackageName(packageId);
            } catch (Exception e) {
                // The lookup failure is only logged, so the other fields are still filled.
                MoatException.log(e);
            }
            versionCode = version;
            trusted = installer != null;
        }
    }

    static final class DeviceInfo {
        private final Context context;

        DeviceInfo(Context context) {
            this.context = context;
        }

        String getDeviceId() {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        String getCarrier() {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Null when the device has no telephony service.
            return tm == null ? null : tm.getNetworkOperatorName();
        }

        /**
         * The active network's type name (e.g. WIFI, MOBILE), or null when offline.
         */
        String getNetworkType() {
            try {
                // The lookup can throw, for example a SecurityException without the network-state
                // permission. The type is then null, as if offline.
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo network = cm.getActiveNetworkInfo();
                return network == null ? null : network.getTypeName();
            } catch (Exception e) {
                MoatException.log(e);
                return null;
            }
        }
    }
}
