/*
 * Parsed VAST response that picks one media file URL for playback and exposes summary data about
 * the first ad. getMediaFileUrl resolves a base bitrate, either from the ad view or from a table
 * indexed by connection and device type. It then sorts the first inline ad's media files by
 * bitrate into progressive, streaming and combined maps, and takes the file closest at or below
 * the base, or else the lowest one above it. The chosen URL, file and delivery type are kept in
 * fields, so later calls return the same URL until resetSelectedUrl clears it. toJsonObject,
 * getAdDuration and getAdId each read only the first ad item.
 */
package com.dorvero.android.ads.common.vast.model;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.api.VmaxSdk;
import com.dorvero.android.ads.util.Utility;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.json.JSONObject;

public class VastResponse {
    public List<VastAdItem> ads;
    public String vastVersion;
    public String vastUrl = "";

    /**
     * Maps keyed by parsed bitrate, rebuilt on each indexMediaFiles call; files with equal
     * bitrates overwrite each other, so each key keeps the last file seen.
     */
    TreeMap<Integer, MediaFile> progressiveFiles;
    TreeMap<Integer, MediaFile> streamingFiles;
    TreeMap<Integer, MediaFile> allFiles;
    /**
     * These type and delivery strings are compared with exact equals in indexMediaFiles, so case
     * must match.
     */
    private String hlsMimeType = "application/x-mpegURL";
    private String mp4MimeType = "video/mp4";
    private String mp3MimeType = "mp3-audio/mpeg";
    private String streamingType = "streaming";
    private String progressiveType = "progressive";

    //Final selected output
    private String selectedUrl = "";
    /**
     * Stays null until a file is chosen; the single-file path sets it too.
     */
    private MediaFile selectedMediaFile = null;
    /**
     * Overwritten by the chosen file's delivery, which may be null or empty; getDeliveryType maps
     * that back to streaming.
     */
    private String deliveryType = "streaming";


    /*
    Base bitrates, indexed by connection type (rows: WIFI/ETHERNET, 5G, 4G, 3G, 2G)
    and device type (columns: PHONE, TABLET, SETOP BOX).
 */
    public static final int[][] BITRATE_TABLE = {
            {640, 640, 3500},
            {1200, 1200, 3500},
            {500, 500, 2000},
            {128, 160, 320},
            {64, 128, 160}
    };

    /**
     * Returns the column index into BITRATE_TABLE: 2 for television UI mode, 1 for a tablet in
     * normal mode, and 0 for everything else, including every other UI mode type.
     */
    public static int getDeviceType(Context context) {
        int deviceType = 0;
        int currentModeType = Utility.getCurrentModeType(context);
        switch (currentModeType) {
            case Configuration.UI_MODE_TYPE_TELEVISION:
                deviceType = 2;
                Utility.showDebugLog("vmax", "Device type : STB");
                break;
            case Configuration.UI_MODE_TYPE_NORMAL:
                if (Utility.isTablet(context)) {
                    deviceType = 1;
                    Utility.showDebugLog("vmax", "Device type : TABLET");
                } else {
                    Utility.showDebugLog("vmax", "Device type : PHONE");
                }
                break;
        }
        return deviceType;
    }

    /**
     * Maps in two steps: the network class string becomes an int, then the int becomes a row
     * index. Any string outside the six cases leaves network_type at -1 and lands on row 3.
     */
    public static int getConnectionType(Context context) {
        int connectionType = 0;
        String netType = Utility.getNetworkClass(context);
        int network_type = -1;
        switch (netType) {
            case "7":
                network_type = 7;
                break;
            case "6":
                network_type = 6;
                break;
            case "5":
                network_type = 5;
                break;
            case "4":
                network_type = 4;
                break;
            case "3":
                network_type = 3;
                break;
            case "1":
                network_type = 1;
                break;
        }
        switch (network_type) {
            case 1://WIFI
                connectionType = 0;
                Utility.showDebugLog("vmax", "Connection type : WIFI");
                break;

            case 6://ETHERNET
                connectionType = 0;
                Utility.showDebugLog("vmax", "Connection type : ETHERNET");
                break;

            case 7: //5G
                Utility.showDebugLog("vmax", "Connection type : 5G");
                connectionType = 1;
                break;

            case 5: //4G
                Utility.showDebugLog("vmax", "Connection type : 4G");
                connectionType = 2;
                break;

            case 4: //3G
                Utility.showDebugLog("vmax", "Connection type : 3G");
                connectionType = 3;
                break;

            case 3: //2G
                Utility.showDebugLog("vmax", "Connection type : 2G");
                connectionType = 4;
                break;

            default: //unknown network, treated like 3G
                connectionType = 3;
                break;
        }

        return connectionType;
    }

    /**
     * Example: a tablet on 5G gives row 1, column 1, which is 1200; a television on Wi-Fi gives
     * row 0, column 2, which is 3500.
     */
    private int computeBitrate(Context context) {
        int bitrate = 0;
        int deviceTypeIndex = VastResponse.getDeviceType(context);
        int connectionTypeIndex = VastResponse.getConnectionType(context);
        Utility.showErrorLog("vmax", "Device type : " + deviceTypeIndex);
        Utility.showErrorLog("vmax", "Connection type : " + connectionTypeIndex);
        bitrate = BITRATE_TABLE[connectionTypeIndex][deviceTypeIndex];
        return bitrate;
    }

    public MediaFile getSelectedMediaFile() {
        return selectedMediaFile;
    }

    /**
     * Set from the ad view on each getMediaFileUrl call that makes a new selection with a non-null
     * view; while it is null, selection uses all files.
     */
    public VmaxSdk.CacheMode cacheMode;

    /**
     * Returns the stored URL if one exists; otherwise it selects from the first media file list of
     * the first inline ad. It returns an empty string when nothing is found or on any exception,
     * including an empty ads list, where get(0) throws.
     */
    public String getMediaFileUrl(Context context,VmaxAdView view) {
        try {
            if (selectedUrl != null && !TextUtils.isEmpty(selectedUrl)) {
                return selectedUrl;
            } else {
                int baseBitrate = 0;
                if (view != null) {
                    baseBitrate = view.getRequestedBitRate();
                    cacheMode = view.getCacheMode();
                }
                // A view bitrate of zero or less, or a missing view, falls back to the device and
                // connection table.
                if (baseBitrate <= 0) {
                    baseBitrate = computeBitrate(context); // in case no base bitrate is passed explicitly
                    Utility.showDebugLog("vmax", "Computed base bitrate is : " + baseBitrate);
                }
                Utility.showDebugLog("vmax", "Base bitrate for selection : " + baseBitrate);
                if (ads != null && ads.get(0) != null && ads.get(0).inLine != null
                        && ads.get(0).inLine.ads != null && ads.get(0).inLine.ads.get(0) != null
                        && ads.get(0).inLine.ads.get(0).linear != null
                        && ads.get(0).inLine.ads.get(0).linear.mediaFiles != null
                        && ads.get(0).inLine.ads.get(0).linear.mediaFiles.size() > 0) {
                    List<MediaFile> mediaFiles = ads.get(0).inLine.ads.get(0).linear.mediaFiles;
                    if (mediaFiles.size() > 1) {
                        indexMediaFiles(mediaFiles);
                        // In VIDEO or ALL cache mode, only progressive files compete; if none were
                        // classified as progressive, every file with a bitrate is considered
                        // instead.
                        if (cacheMode == VmaxSdk.CacheMode.VIDEO || cacheMode == VmaxSdk.CacheMode.ALL) {
                            return progressiveFiles.isEmpty() ? selectFileForBitrate(allFiles, baseBitrate) : selectFileForBitrate(progressiveFiles, baseBitrate);//Preference of progressive files over Streaming files
                        } else {
                            return selectFileForBitrate(allFiles, baseBitrate);
                        }
                    } else {
                        // With exactly one file, its URL is used as given, with no bitrate lookup
                        // and no scheme check.
                        Utility.showDebugLog("vmax", "only 1 mediafile present");
                        if (mediaFiles != null) {
                            if (mediaFiles.get(0) != null) {
                                selectedUrl = mediaFiles.get(0).url;
                                deliveryType = mediaFiles.get(0).delivery;
                                selectedMediaFile = mediaFiles.get(0);
                                return selectedUrl;
                            }
                        }
                        // Reached only when the single element is null; the method then falls
                        // through and returns an empty string.
                        selectedUrl = "";
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            selectedUrl = "";
            return "";
        }
        return "";
    }

    /**
     * headMap(base, true) holds the bitrates at or below the base, and its last entry is the
     * closest one; if it is empty, the first entry of tailMap is the lowest bitrate above the
     * base. Example with files at 300, 800 and 1500: a base of 500 picks 300, a base of 200 picks
     * 300, and a base of 2000 picks 1500. An empty map returns an empty string and leaves the
     * stored fields unchanged.
     */
    private String selectFileForBitrate(TreeMap<Integer, MediaFile> filesMap, int baseBitrate) {
        MediaFile finalSelectedFile = null;
        String url = "";
        Map.Entry<Integer, MediaFile> entry;
        NavigableMap<Integer, MediaFile> lowerNMap = filesMap.headMap(baseBitrate, true);
        if (lowerNMap.size() > 0) {
            entry = lowerNMap.lastEntry();
            finalSelectedFile = entry.getValue();
        } else {

            NavigableMap<Integer, MediaFile> higherNMap = filesMap.tailMap(baseBitrate, true);
            if (higherNMap.size() > 0) {
                entry = higherNMap.firstEntry();
                finalSelectedFile = entry.getValue();
            }
        }

        if (finalSelectedFile != null) {
            url = finalSelectedFile.url;
            try {
                //check the URL is well-formed, otherwise prefix an http scheme
                new URL((url));
            } catch (MalformedURLException e) {
                url = url.startsWith("//") ? "http:" + url : "http://" + url;
            }
            Utility.showDebugLog("vmax", "Selecting file with bitrate: " + finalSelectedFile.bitrate);
            selectedUrl = url;
            selectedMediaFile = finalSelectedFile;
            deliveryType = finalSelectedFile.delivery;
            return url;
        } else {
            return "";
        }
    }

    /**
     * The first pass puts every non-null file with a numeric bitrate into allFiles; a non-numeric
     * bitrate throws and that file is skipped in both passes. The second pass sorts each file into
     * one map at most, and files matching none of the three tests stay only in allFiles.
     */
    private void indexMediaFiles(List<MediaFile> files) {
        progressiveFiles = new TreeMap<Integer, MediaFile>();
        streamingFiles = new TreeMap<Integer, MediaFile>();
        allFiles = new TreeMap<Integer, MediaFile>();
        List<String> progressiveTypes = new ArrayList<String>();
        progressiveTypes.add(mp3MimeType);
        progressiveTypes.add("audio/mpeg");
        progressiveTypes.add(mp4MimeType);
        List<String> streamingTypes = new ArrayList<String>();
        streamingTypes.add(hlsMimeType);
        for (MediaFile file : files) {
            try {
                if (file != null && !TextUtils.isEmpty(file.bitrate)) {
                    allFiles.put(Integer.parseInt(file.bitrate), file);
                }
            } catch (Exception e) {

            }
        }
        for (MediaFile file : files) {
            try {
                if (file != null && !TextUtils.isEmpty(file.bitrate)) {
                    // Progressive delivery with the HLS type is treated as streaming; this test
                    // runs first, so such a file never reaches the progressive branch.
                    if (file.delivery != null && !TextUtils.isEmpty(file.delivery) && file.delivery.equals(progressiveType)
                            && (file.type != null && !TextUtils.isEmpty(file.type) && file.type.equals(hlsMimeType))) {
                        streamingFiles.put(Integer.parseInt(file.bitrate), file);
                    } else if ((file.delivery != null && !TextUtils.isEmpty(file.delivery) && file.delivery.equals(progressiveType)
                            || (file.type != null && !TextUtils.isEmpty(file.type) && progressiveTypes.contains(file.type)))) {
                        progressiveFiles.put(Integer.parseInt(file.bitrate), file);
                    } else if (file.delivery != null && !TextUtils.isEmpty(file.delivery) && file.delivery.equals(streamingType)
                            || (file.type != null && !TextUtils.isEmpty(file.type) && streamingTypes.contains(file.type))) {
                        streamingFiles.put(Integer.parseInt(file.bitrate), file);
                    }
                }

            } catch (Exception e) {

            }
        }
    }

    /**
     * The next file selection in getMediaFileUrl overwrites this value.
     */
    public void setDeliveryType(String deliveryType) {
        this.deliveryType = deliveryType;
    }

    /**
     * Forces the next getMediaFileUrl call to select again; selectedMediaFile and deliveryType
     * keep their old values until then.
     */
    public void resetSelectedUrl() {
        selectedUrl = "";
    }

    /**
     * Builds an object shaped as {"ad": {...}} from the first ad item and the adUiInfo of its
     * first extension, adding only non-empty values. It returns null when both id and title are
     * null, or on any exception, such as a null or empty ads list. The inline description goes
     * under "description" and the UI description under "adDescription".
     */
    public JSONObject toJsonObject() {
        String id = null;
        String title = null;
        String adSystem = null;
        String description = null;
        String ctaText = null;
        String ctaTextColor = null;
        String ctaBtnColor = null;
        String iconUrl = null;
        String titleText = null;
        String adDescription = null;
        String titleTextColor = null;
        String adDescriptionColor = null;
        try {
            if (ads.get(0) != null) {
                id = ads.get(0).adId;
                if (ads.get(0).inLine != null) {
                    title = ads.get(0).inLine.title;
                    adSystem = ads.get(0).inLine.adSystem;
                    description = ads.get(0).inLine.description;
                }
                if (ads.get(0).inLine != null && ads.get(0).inLine.extensions != null && ads.get(0).inLine.extensions.size() > 0) {
                    if (ads.get(0).inLine.extensions.get(0).adUiInfo != null) {
                        AdUiInfo adUiInfo = ads.get(0).inLine.extensions.get(0).adUiInfo;
                        ctaText = adUiInfo.ctaText;
                        ctaTextColor = adUiInfo.ctaTextColor;
                        ctaBtnColor = adUiInfo.ctaBtnColor;
                        iconUrl = adUiInfo.iconUrl;
                        titleText = adUiInfo.titleText;
                        titleTextColor = adUiInfo.titleTextColor;
                        adDescription = adUiInfo.description;
                        adDescriptionColor = adUiInfo.descriptionColor;
                    }
                }
            }

            if (id != null || title != null) {

                JSONObject vastData = new JSONObject();
                if (!TextUtils.isEmpty(id))
                    vastData.put("id", id);
                if (!TextUtils.isEmpty(title))
                    vastData.put("title", title);
                if (!TextUtils.isEmpty(adSystem))
                    vastData.put("adSystem", adSystem);
                if (!TextUtils.isEmpty(description))
                    vastData.put("description", description);
                if (!TextUtils.isEmpty(ctaText))
                    vastData.put("ctaText", ctaText);
                if (!TextUtils.isEmpty(ctaTextColor))
                    vastData.put("ctaTextColor", ctaTextColor);
                if (!TextUtils.isEmpty(ctaBtnColor))
                    vastData.put("ctaBtnColor", ctaBtnColor);
                if (!TextUtils.isEmpty(iconUrl))
                    vastData.put("iconUrl", iconUrl);
                if (!TextUtils.isEmpty(titleText))
                    vastData.put("titleText", titleText);
                if (!TextUtils.isEmpty(titleTextColor))
                    vastData.put("titleTextColor", titleTextColor);
                if (!TextUtils.isEmpty(adDescription))
                    vastData.put("adDescription", adDescription);
                if (!TextUtils.isEmpty(adDescriptionColor))
                    vastData.put("adDescriptionColor", adDescriptionColor);
                JSONObject vastObject = new JSONObject();
                vastObject.put("ad", vastData);
                return vastObject;
            }
        } catch (Exception e) {
        }
        return null;
    }

    public String getDeliveryType() {
        if (deliveryType == null || TextUtils.isEmpty(deliveryType)) {
            return "streaming";
        } else return deliveryType;
    }

    /**
     * Returns the duration in whole seconds, or -1 when there is no ad or the text does not parse.
     * Example: 00:01:30 parses 90000 ms after 00:00:00, and 90000 / 1000 = 90. Both values go
     * through the same formatter and time zone, so the zone offset cancels out in the subtraction.
     */
    public long getAdDuration() {
        long duration = -1;
        String strDur = null;
        try {

            if (ads.size() > 0 && ads.get(0).inLine.ads.size() >= 1) {

                strDur = ads.get(0).inLine.ads.get(0).linear.duration;
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
                Date zeroDate = simpleDateFormat.parse("00:00:00");

                Date mediaDate = simpleDateFormat.parse(strDur);
                long millis = mediaDate.getTime() - zeroDate.getTime();

                duration = millis / 1000;
                Utility.showDebugLog("vmax", "Vast Ad Duration : " + duration);
            }
        } catch (Exception e) {
        }

        return duration;
    }

    /**
     * Returns the first ad item's id, or null when ads is null or empty, since the exception is
     * swallowed.
     */
    public String getAdId() {
        String adId = null;
        try {
            if (ads.get(0) != null) {
                adId = ads.get(0).adId;
            }
        } catch (Exception e) {
        }
        return adId;
    }
}
