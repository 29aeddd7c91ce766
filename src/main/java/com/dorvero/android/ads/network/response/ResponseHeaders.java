/*
 * Wraps the single-valued header map of an ad response and reads the ad server's X-VSERV-*
 * settings from it. Each getter looks up one header and returns a fixed fallback when the map is
 * null or the value is missing or empty. The fallbacks differ between getters: 0, -1, false, an
 * empty string or null. The constructor also copies X-VSERV-CONTEXT into the static adContext,
 * while setHeaders swaps the map without touching it. resolveOrientation is the one getter with a
 * side effect, since it reports the result to a Unity bridge by reflection.
 */
package com.dorvero.android.ads.network.response;

import android.content.pm.ActivityInfo;
import android.text.TextUtils;

import com.dorvero.android.ads.util.Constants;
import com.dorvero.android.ads.util.Utility;

import java.lang.reflect.Method;
import java.util.Map;

import org.json.JSONObject;

public class ResponseHeaders implements Constants.ResponseHeaderKeys, Constants.ResponseHeaderValues {

    private Map<String, String> headers;
    /**
     * Shared by all instances, this holds the value from the latest instance constructed with a
     * non-null map. It is "blank_header" when that map had an empty or missing X-VSERV-CONTEXT,
     * and it is left unchanged by a null map.
     */
    public static String adContext;

    public ResponseHeaders(Map<String, String> headers) {
        this.headers = headers;
        if (headers != null)
        {adContext = (!TextUtils.isEmpty(headers.get("X-VSERV-CONTEXT")) )?headers.get("X-VSERV-CONTEXT"):"blank_header";}

    }

    /**
     * Unlike the other numeric getters, a non-numeric value is caught here, so "abc" gives 0 and
     * "15" gives 15.
     */
    public int getDelay() {
        if (headers == null || !headers.containsKey("X-VSERV-DELAY") || TextUtils.isEmpty(headers.get("X-VSERV-DELAY")))
            return 0;
        try {
            return Integer.parseInt(headers.get("X-VSERV-DELAY"));
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

    /**
     * Matches "landscape" or "portrait" ignoring case and also tells the Unity bridge about it.
     * Any other non-empty value sends "unspecified" and returns the default.
     */
    public int resolveOrientation(int defaultOrientaiton) {
        // A missing or empty header returns the default without notifying Unity.
        if (headers == null || TextUtils.isEmpty(headers.get("X-VSERV-AD-ORIENTATION")))
            return defaultOrientaiton;
        if (headers.get("X-VSERV-AD-ORIENTATION").equalsIgnoreCase(
                "landscape")) {
            notifyUnityOrientation("landscape");
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        else if (headers.get("X-VSERV-AD-ORIENTATION").equalsIgnoreCase(
                "portrait")) {
            notifyUnityOrientation("portrait");
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        notifyUnityOrientation("unspecified");
        return defaultOrientaiton;
    }

    /**
     * The Unity bridge class is looked up by reflection and the orientation goes to its current
     * bridge (the one that last showed an ad). If the plug-in or a bridge is missing, the
     * exception is logged and nothing is forwarded.
     */
    public void notifyUnityOrientation(String orientation) {
        try {
            Utility.showInfoLog("vmax","Initiate setOrientation_forUnity plugin");
            Class<?> unity = null;
            unity = Class.forName("com.dorvero.unity.plugin.android.UnityBridge");

            if(unity != null){
                Class[] partypes = new Class[1];
                partypes[0] = String.class;
                Method setOrientation = unity.getDeclaredMethod("setOrientation", partypes);
                // currentBridge is read as a static field by passing null to get. If that field is
                // not static or holds null, the call throws and the catch logs it.
                setOrientation.invoke(unity.getDeclaredField("currentBridge").get(null), orientation);
            }
        } catch (Exception ex) {
            Utility.showInfoLog("vmax","Unity bridge class not found:: ");
        }
    }

    /**
     * Replaces the map for every later lookup, while adContext keeps whatever a constructor last
     * set.
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * Without the header, video defaults to true and other ads to false. With it, only 1 gives
     * true, so "0" or "2" give false, and a non-numeric value throws NumberFormatException to the
     * caller.
     */
    public boolean isMediaCacheDisabled(boolean isVideo) {
        if (headers == null || !headers.containsKey("X-VSERV-DISABLE-MEDIACACHE")
                || TextUtils.isEmpty(headers.get("X-VSERV-DISABLE-MEDIACACHE")))
            if (isVideo)
                return true;
            else
                return false;
        else
            return Integer.parseInt(headers.get("X-VSERV-DISABLE-MEDIACACHE")) == 1;
    }

    /**
     * Any non-empty value counts, so even "false" makes this true.
     */
    public boolean isBackupAd() {
        return headers != null && headers.containsKey("isBackupAd") && !TextUtils.isEmpty(headers.get("isBackupAd"));
    }

    /**
     * Absence is signalled by an empty string here and in getRequestId, getImpression and
     * getCcbString.
     */
    public String getBody() {
        if (headers == null || !headers.containsKey("X-VSERV-BODY") || TextUtils.isEmpty(headers.get("X-VSERV-BODY")))
            return "";
        return headers.get("X-VSERV-BODY");
    }

    public String getRequestId() {
        if (headers == null || !headers.containsKey("X-VSERV-REQUEST-ID") || TextUtils.isEmpty(headers.get("X-VSERV-REQUEST-ID")))
            return "";
        return headers.get("X-VSERV-REQUEST-ID");
    }


    public String getImpression() {
        if (headers == null || !headers.containsKey("X-VSERV-IMPRESSION") || TextUtils.isEmpty(headers.get("X-VSERV-IMPRESSION")))
            return "";
        return headers.get("X-VSERV-IMPRESSION");
    }



    /**
     * A missing value gives -1, unlike the 0 used by getDelay and the image size getters, and a
     * non-numeric value throws NumberFormatException.
     */
    public int getRefreshRate() {
        if (headers == null || !headers.containsKey("X-VSERV-AD-REFRESH-RATE") || TextUtils.isEmpty(headers.get("X-VSERV-AD-REFRESH-RATE")))
            return -1;
        return Integer.parseInt(headers.get("X-VSERV-AD-REFRESH-RATE"));
    }



    /**
     * A missing value gives 0, and a non-numeric one throws NumberFormatException, the same as in
     * getImageHeight.
     */
    public int getImageWidth() {
        if (headers == null || !headers.containsKey("X-VSERV-IMAGE-WIDTH") || TextUtils.isEmpty(headers.get("X-VSERV-IMAGE-WIDTH")))
            return 0;
        return Integer.parseInt(headers.get("X-VSERV-IMAGE-WIDTH"));
    }

    public int getImageHeight() {
        if (headers == null || !headers.containsKey("X-VSERV-IMAGE-HEIGHT") || TextUtils.isEmpty(headers.get("X-VSERV-IMAGE-HEIGHT")))
            return 0;
        return Integer.parseInt(headers.get("X-VSERV-IMAGE-HEIGHT"));
    }



    /**
     * Absent values come back as null here and in the fallback, media partner, reward and
     * extraction getters.
     */
    public String getMediation() {
        if (headers == null || !headers.containsKey("X-VSERV-MEDIATION") || TextUtils.isEmpty(headers.get("X-VSERV-MEDIATION")))
         return null;

        return headers.get("X-VSERV-MEDIATION");
    }

    public String getMediationFallback() {
        if (headers == null || !headers.containsKey("X-VSERV-MEDIATION-FALLBACK") || TextUtils.isEmpty(headers.get("X-VSERV-MEDIATION-FALLBACK")))
            return null;
        return headers.get("X-VSERV-MEDIATION-FALLBACK");
    }

    public String getMediaPartner() {
        if (headers == null || !headers.containsKey("X-VSERV-MP") || TextUtils.isEmpty(headers.get("X-VSERV-MP")))
            return null;
        return headers.get("X-VSERV-MP");
    }

    public Map<String,String> getHeaderMap() {
        return headers;
    }

    public String getReward() {
        if (headers == null || !headers.containsKey("X-VSERV-REWARD") || TextUtils.isEmpty(headers.get("X-VSERV-REWARD")))
            return null;
        return headers.get("X-VSERV-REWARD");
    }

    /**
     * The value must parse as a JSON object containing the key "2". Malformed JSON is swallowed
     * and gives false.
     */
    public boolean hasViewabilityPartner() {
        try {
            if (headers == null || !headers.containsKey("X-VSERV-VIEWABILITY-PARTNER") || TextUtils.isEmpty(headers.get("X-VSERV-VIEWABILITY-PARTNER")))
                return false;
            String vpc = headers.get("X-VSERV-VIEWABILITY-PARTNER");
            JSONObject vpcObj = new JSONObject(vpc);
            if(vpcObj.has("2")){
                return true;
            }
        } catch (Exception ex) {
        }

        return false;
    }

    /**
     * Returns the object under key "2" as JSON text. If that value is not an object, optJSONObject
     * gives null and toString throws, so the trace is printed and null is returned.
     */
    public String getViewabilityPartnerConfig() {
        try {
            if (headers == null || !headers.containsKey("X-VSERV-VIEWABILITY-PARTNER") || TextUtils.isEmpty(headers.get("X-VSERV-VIEWABILITY-PARTNER")))
                return null;
            String vpc = headers.get("X-VSERV-VIEWABILITY-PARTNER");
            JSONObject vpcObj = new JSONObject(vpc);
            if(vpcObj.has("2")){
                return vpcObj.optJSONObject("2").toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public String getAllowExtraction() {
        if (headers == null || !headers.containsKey("X-VSERV-ALLOW-EXTRACTION") || TextUtils.isEmpty(headers.get("X-VSERV-ALLOW-EXTRACTION")))
            return null;
        return headers.get("X-VSERV-ALLOW-EXTRACTION");
    }

    /**
     * The header name is matched exactly as ccbString, without the X-VSERV- prefix.
     */
    public String getCcbString() {
        if (headers == null || !headers.containsKey("ccbString") || TextUtils.isEmpty(headers.get("ccbString")))
            return "";
        return headers.get("ccbString");
    }
}
