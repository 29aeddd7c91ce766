/*
 * Loads a native ad's images from disk, or downloads them, on an AsyncTask background thread, and
 * puts each image's bytes into the ad JSON under its asset key. For each asset, loadCachedAsset is
 * tried first. On a miss the URL is fetched, and the Cache-Control header decides how long the
 * file may be kept. storeCacheEntry then records the file path and expiry in shared preferences,
 * keyed by the URL without its query string. The preferences handle is a static field set by the
 * constructor, so the static helpers work only after an instance has been built. When the work
 * ends, the listener is told the result on the main thread.
 */
package com.dorvero.android.ads.nativeads.NativeAssetCache;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.dorvero.android.ads.reporting.ErrorReporter;
import com.dorvero.android.ads.api.BitmapUtils;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.api.VmaxSdk;
import com.dorvero.android.ads.common.MediaCacheManager;
import com.dorvero.android.ads.common.VmaxDataListener;
import com.dorvero.android.ads.exception.VmaxAdError;
import com.dorvero.android.ads.exception.AdErrorLog;
import com.dorvero.android.ads.util.Utility;
import com.dorvero.android.ads.util.FileUtils;
import com.dorvero.android.ads.util.UrlUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class NativeAssetCacherUtil extends AsyncTask<Void, Void, Boolean> {

	/**
	 * Assets are handled in list order, and each one is looked up or downloaded independently of
	 * the others.
	 */
	private ArrayList<NativeAsset> assets;

	private Context context;
	private VmaxDataListener listener;
	/**
	 * Shared with the caller and changed in place: each asset's bytes are added to it under that
	 * asset's JSON key.
	 */
	private JSONObject json;
	private VmaxAdView adView;
	private String adId;
	/**
	 * Static, so every instance shares one handle; each constructor reassigns it to the same
	 * preferences file from the SDK application context.
	 */
	private static SharedPreferences preferences;

	public NativeAssetCacherUtil(Context context, ArrayList<NativeAsset> assets, VmaxDataListener listener,
			JSONObject json, String adId, VmaxAdView adView) {
		this.context = context;
		this.assets = assets;
		this.listener = listener;
		this.json = json;
		this.adId = adId;
		this.adView = adView;
		preferences = VmaxSdk.getInstance().getApplicationContext().getSharedPreferences("VmaxMediaCachingPref", Context.MODE_PRIVATE);

	}

	/**
	 * Builds an error log and hands it to ErrorReporter; any exception thrown while doing so is
	 * swallowed, so reporting cannot end the download loop.
	 */
	private void reportError(Context context, String errorTitle, String errorCode, String errorMsg, String errorSource) {
		try {
			VmaxAdError error = new VmaxAdError();
			error.setErrorTitle(errorTitle);
			error.setErrorCode(errorCode);
			error.setErrorDescription(errorMsg);

			AdErrorLog errorLog = new AdErrorLog();
			errorLog.setError(error);
			errorLog.setClassName("NativeAssetCacherUtil");
			errorLog.setSource(errorSource);
			errorLog.setTimestamp(Utility.getCurrentDateTime());
			ErrorReporter.getInstance().report(context, errorLog);
		} catch (Exception e) {
		}

	}

	/**
	 * The entry is keyed by the URL and holds the file path, an absolute expiry and a last-used
	 * time. For example, a lifetime of 3,600,000 ms stored at time T gives mediaExpiry T +
	 * 3,600,000. Any exception while writing is swallowed.
	 */
	private static void storeCacheEntry(String path, long lifetime, String adUrl, String adId) {
		try {

			JSONObject jsonData = new JSONObject();
			jsonData.put("cachePath", path);
			jsonData.put("mediaExpiry", lifetime + System.currentTimeMillis());
			jsonData.put("adId", adId);
			jsonData.put("lastUsedOn", System.currentTimeMillis());

			SharedPreferences.Editor edit = preferences.edit();
			edit.putString(adUrl, jsonData.toString());
			edit.commit();
			Utility.showDebugLog("vmax", "Image Caching: Storing data in SP: " + jsonData.toString() + " Key = " + adUrl);
		} catch (Exception e) {

		}
	}

	/**
	 * Returns true only when an unexpired entry exists and its file is present and read; an
	 * expired or missing one has its entry and file removed, and false is returned.
	 */
	private static boolean loadCachedAsset(String url, JSONObject json, String assetKey, VmaxAdView adView) {
		try {

			if (url == null|| TextUtils.isEmpty(url))
				return false;

			// The query string is not part of the cache key
			if (url.contains("?")) {
				url = url.substring(0, url.indexOf("?"));
			}
			
			Utility.showDebugLog("vmax", "Checking if Cached with key: "+url);

			if (preferences.contains(url)) {
				String data = preferences.getString(url, null);
				if (data != null) {
					JSONObject cacheEntry = new JSONObject(data);
					long expiry = cacheEntry.optLong("mediaExpiry");
					long now = System.currentTimeMillis();
					String path = cacheEntry.optString("cachePath");
					File cachedImage = new File(path);
					// Both conditions must hold. An expired entry, or a file that is no longer
					// there, takes the else branch, which deletes whatever remains of it.
					if (now < expiry && cachedImage.exists()) {
						Utility.showDebugLog("vmax", "Image is already cached. It will be shown from Cache directory");
						Utility.showDebugLog("vmax", "Cached path : " + cachedImage);
						MediaCacheManager.updateLastUsed(url);
						MediaCacheManager.registerAdMedia(adView, url);
						// The buffer is sized from the file length, so the whole file is read into
						// memory in one call.
						byte[] mediaData = new byte[(int) cachedImage.length()];
						try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(cachedImage))) {
							buf.read(mediaData, 0, mediaData.length);
						} catch (Exception e) {
							e.printStackTrace();
							// A file that can't be read counts as not cached, so the asset is
							// downloaded again.
							return false;
						}
						// Uses the same key and byte-array form as the download path, so cached
						// and freshly fetched assets look the same in the JSON.
						json.putOpt(assetKey, mediaData);
						return true;
					} else {
						if (new File(path).exists()) {
							new File(path).delete();
						}
						SharedPreferences.Editor edit = preferences.edit();
						edit.remove(url);
						edit.commit();
						Utility.showDebugLog("vmax", "Cached image has been expired. Deleting from Cache directory");
					}
				}
			}
		} catch (Exception e) {

		}
		return false;
	}

	/**
	 * Hex-encodes the MD5 of the input's bytes, which serves as the cache file name; returns an
	 * empty string if hashing throws.
	 */
	public static String md5(String input) {

		try {

			// Create MessageDigest object for MD5
			MessageDigest digest = MessageDigest.getInstance("MD5");

			// Update input string in message digest
			digest.update(input.getBytes());

			// Converts message digest value in base 16 (hex)
			byte[] messageDigest = digest.digest();

			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++)
				hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
			return hexString.toString();

		}
		catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Each asset runs in its own try, so an exception is reported and the loop moves on to the
	 * next asset. When nothing is cached and memory is short, the asset is skipped and gets no
	 * entry in the JSON.
	 */
	protected Boolean downloadAssets(Void... params) {

		for (int i = 0; i < assets.size(); i++) {
			try {

				String assetUrl = assets.get(i).getAssetUrl();

				String assetKey = assets.get(i).getAssetJsonKey();

				boolean isCached = loadCachedAsset(assetUrl, json, assetKey, adView);

				// Evaluated even when the asset was found in cache, though in that case it has no
				// effect.
				boolean isMemAvailable = Utility.isMemoryAvailable(VmaxSdk.THRESHOLD_CACHE_SIZE);

				if (!isCached && isMemAvailable) {

					// Files go into <files dir>/vmax/Image; each mkdir makes only one level, so
					// the parent is created first.
					String cacheDirPath = context.getFilesDir().getAbsolutePath() + File.separator + "vmax";

					File cacheDir = new File(cacheDirPath);

					if (!cacheDir.exists()) {
						cacheDir.mkdir();
					}

					String imageCacheDir = cacheDirPath + File.separator + "Image";
					File imageCacheFile = new File(imageCacheDir);

					if (!imageCacheFile.exists()) {
						imageCacheFile.mkdir();
					}

					URL imageUrl = new URL(UrlUtils.rewriteHost(assetUrl));
					HttpURLConnection ucon = (HttpURLConnection) imageUrl.openConnection();
					ucon.setRequestMethod("GET");
					ucon.setInstanceFollowRedirects(true);
					ucon.connect();
					// Stays 0 when no directive matches, which skips caching below.
					long mediaAge = 0;
					Map<String, List<String>> headers = ucon.getHeaderFields();
					if (headers.containsKey("Cache-Control")) {

						// A malformed max-age value throws inside this try, leaving mediaAge at
						// whatever an earlier header value set.
						try {
							List<String> cachecontrolheaders = headers.get("Cache-Control");
							if (cachecontrolheaders != null) {
								// Every header value is examined; the last matching one wins
								for (String cachecontrolheader : cachecontrolheaders) {
									if (cachecontrolheader.contains("no-cache") || cachecontrolheader.contains("no-store")
											|| cachecontrolheader.contains("must-revalidate") || cachecontrolheader.contains("proxy-revalidate")) {
										mediaAge = 0;
										continue;
									}

									if (cachecontrolheader.contains("max-age")) {
										// Takes the number after "max-age=" up to the next directive,
										// e.g. 3600 from "max-age=3600, public".
										mediaAge = Long.parseLong(cachecontrolheader.substring(cachecontrolheader.indexOf("max-age=") + 8).split(",")[0].trim());
										mediaAge = mediaAge * 1000;

										Utility.showDebugLog("vmax", "Media Max Age value = " + mediaAge);
									}
								}
							}
						} catch (Exception e) {

						}
					} else {
						Utility.showErrorLog("vmax", "cache-control header absent");
						// Without the header the asset is kept for one day: 24 × 60 × 60 × 1000 =
						// 86,400,000 ms.
						mediaAge = 24 * 60 * 60 * 1000;
					}

					// Media that may not be kept is still put into the JSON, but not stored on disk.
					if (mediaAge == 0) {
						Utility.showErrorLog("vmax", "Cannot cache as Media Age is 0");
						json.putOpt(assetKey, BitmapUtils.readStream(ucon.getInputStream()));
						ucon.disconnect();
						continue;
					}

					int size = ucon.getContentLength();

					// The threshold is multiplied into bytes here; media over it is skipped and
					// gets no JSON entry at all.
					if (size > VmaxSdk.THRESHOLD_CACHE_SIZE * 1024 * 1024) {
						Utility.showErrorLog("vmax_cache", "Downloadable media size is greater than permitted cache size");
						ucon.disconnect();
						continue;
					}

					// Asks the cache manager to make room for the reported content length within
					// the vmax directory before the file is written.
					MediaCacheManager.ensureSpace(ucon.getContentLength(), cacheDir);

					// Stripping the query keeps the hash, the media registration and the
					// preference key equal to the lookup key that loadCachedAsset builds.
					if (assetUrl.contains("?")) {
						assetUrl = assetUrl.substring(0, assetUrl.indexOf("?"));
					}

					String assetId = md5(assetUrl);
					// The file name is the hash of the query-free URL plus the extension taken
					// from the fetched URL's path.
					File assetFile = new File(imageCacheFile, assetId + FileUtils.getFileExtension(imageUrl.getPath()));

					BufferedOutputStream assetWriter = new BufferedOutputStream(new FileOutputStream(assetFile));
					// The whole body is buffered in memory and then written; the same array is put
					// into the JSON at the end.
					byte[] data = BitmapUtils.readStream(ucon.getInputStream());
					assetWriter.write(data);
					assetWriter.flush();
					assetWriter.close();
					ucon.disconnect();
					String path = assetFile.getAbsolutePath();
					Utility.showDebugLog("vmax_cache", "Image Cached at : " + path);

					MediaCacheManager.registerAdMedia(adView, assetUrl);

					// The entry is written only after the file is complete, so an exception while
					// writing leaves no entry pointing to the file.
					storeCacheEntry(path, mediaAge, assetUrl, adId);
					json.putOpt(assetKey, data);
				}
			} catch (Exception e) {
				// Every per-asset failure is reported with the same title and code.
				reportError(context, "EXCEPTION_MEDIA_DOWNLOAD", "4014", e.toString(), "NativeAssetCacherUtil");
			}

		}
		// Returns true once the loop ends, whatever happened to individual assets, so the listener
		// gets onSuccess whenever the loop completes.
		return true;
	}

	/**
	 * Passes null to either callback; results travel only through the shared JSON object.
	 */
	protected void notifyListener(Boolean result) {
		super.onPostExecute(result);
		if (result) {
			listener.onSuccess(null);
		} else {
			listener.onFailure(null);
		}

	}

	/**
	 * Runs on AsyncTask's worker thread, which keeps the network and file work off the main
	 * thread.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		return downloadAssets(params);		
	}

	/**
	 * AsyncTask calls this on the main thread with the result of doInBackground.
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		notifyListener(result);
	}

}
