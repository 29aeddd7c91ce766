// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.ixdenor.analytics.mobile.rel;

import android.content.Context;

public class Environment {
    public static AppInfo getAppInfo() { /* SKELETON */ return null; }
    public static Context getContext() { /* SKELETON */ return null; }
    public static DeviceInfo getDeviceInfo() { /* SKELETON */ return null; }
    public static String getOptionalId() { /* SKELETON */ return null; }
    public static class AppInfo {
        public String appName; // SKELETON
        public boolean debuggable; // SKELETON
        public String packageId; // SKELETON
        public boolean trusted; // SKELETON
        public int versionCode; // SKELETON
    }
    public static class DeviceInfo {
        public String getCarrier() { /* SKELETON */ return null; }
        public String getDeviceId() { /* SKELETON */ return null; }
        public String getNetworkType() { /* SKELETON */ return null; }
    }
}
