// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.util;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import com.dorvero.android.ads.api.FullscreenHtmlAdActivity;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public class Utility {
    public static void adCustomDataToParams(Context a0, HashMap<String,String> a1, Map<String,String> a2) { /* SKELETON */ }
    public static void broadcastAndStoreAdTrackingKeys(Context a0, String a1, boolean a2) { /* SKELETON */ }
    public static boolean checkMOATCompatibility() { /* SKELETON */ return false; }
    public static int convertDpToPixel(int a0) { /* SKELETON */ return 0; }
    public static int convertPixelsToDp(int a0) { /* SKELETON */ return 0; }
    public static String convertToSHA1(String a0) { /* SKELETON */ return null; }
    public static String convertToSHA2(String a0) { /* SKELETON */ return null; }
    public static String emailValidation(String a0) { /* SKELETON */ return null; }
    public static String generateUniqueID(Context a0) { /* SKELETON */ return null; }
    public static String getAdvidFromStorage(Context a0) { /* SKELETON */ return null; }
    public static Intent getCallenderEvent(String a0, String a1, String a2, String a3, String a4) { /* SKELETON */ return null; }
    public static String getCcb(Context a0, String a1) { /* SKELETON */ return null; }
    public static String getCurrentDateTime() { /* SKELETON */ return null; }
    public static int getCurrentModeType(Context a0) { /* SKELETON */ return 0; }
    public static String getIMSI(Context a0) { /* SKELETON */ return null; }
    public static String getIPAddress() { /* SKELETON */ return null; }
    public static String getNetworkClass(Context a0) { /* SKELETON */ return null; }
    public static String getNetworkState(Context a0) { /* SKELETON */ return null; }
    public static int[] getScreenDim(FullscreenHtmlAdActivity a0) { /* SKELETON */ return null; }
    public static String getSimOperator(Context a0) { /* SKELETON */ return null; }
    public static Object handleChromeandExternalClick(Context a0, String a1) { /* SKELETON */ return null; }
    public static boolean isBetterLocation(Location a0, Location a1) { /* SKELETON */ return false; }
    public static boolean isInternetOn(Context a0) { /* SKELETON */ return false; }
    public static boolean isKitkatandAbove() { /* SKELETON */ return false; }
    public static boolean isMarshmallowandAbove() { /* SKELETON */ return false; }
    public static boolean isMemoryAvailable(int a0) { /* SKELETON */ return false; }
    public static boolean isPackageInstalled(String a0, Context a1) { /* SKELETON */ return false; }
    public static boolean isPermitted(Context a0, String a1) { /* SKELETON */ return false; }
    public static boolean isSdkUpgraded(Context a0) { /* SKELETON */ return false; }
    public static boolean isTablet(Context a0) { /* SKELETON */ return false; }
    public static boolean isValidURL(String a0) { /* SKELETON */ return false; }
    public static String loadJavaScriptFiles(Context a0, String a1, Class<?> a2) { /* SKELETON */ return null; }
    public static void removeDirectory(File a0) { /* SKELETON */ }
    public static String replaceMacros(Context a0, String a1, String a2, String a3, HashMap<String,String> a4, String a5) { /* SKELETON */ return null; }
    public static void sendDataBroadCast(Context a0, String a1) { /* SKELETON */ }
    public static void showDebugLog(String a0, String a1) { /* SKELETON */ }
    public static void showErrorLog(String a0, String a1) { /* SKELETON */ }
    public static void showInfoLog(String a0, String a1) { /* SKELETON */ }
    public static Map<String,Object> toMap(JSONObject a0) { /* SKELETON */ return null; }
}
