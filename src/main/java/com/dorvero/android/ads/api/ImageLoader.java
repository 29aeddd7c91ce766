/*
 * Gets every image of a native ad in the task's background step, from cached bytes or an HTTP
 * fetch, and decodes it to fit its view. In the post-execute step it puts each bitmap into its
 * view. Bitmaps are kept in a list whose positions match the download list, so result i belongs to
 * download i. A fetch or decode that fails leaves a null at its position. That marks the whole set
 * as failed, though every image that did load is still shown. The optional listener then hears
 * done or error.
 */
package com.dorvero.android.ads.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.dorvero.android.ads.network.NetworkRequest;
import com.dorvero.android.ads.util.BackgroundTask;
import com.dorvero.android.ads.util.UrlUtils;
import com.dorvero.android.ads.util.Utility;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Gets a set of ad images (cached bytes or downloads) in the background and puts each in its view;
 * the listener then hears that all are shown, or that one failed.
 */
public class ImageLoader {

    private final List<NativeImageDownload> downloads;
    private NativeImageDownloadListener listener;

    public ImageLoader(Set<NativeImageDownload> downloads, Context context) {
        // Copying the set into a list fixes one order, which both task steps rely on when they
        // pair bitmaps with downloads by index.
        this.downloads = new ArrayList<>(downloads);
    }

    public void setNativeImageDownloadListener(NativeImageDownloadListener listener) {
        this.listener = listener;
    }

    public void execute() {
        new BackgroundTask<Void, Void, List<Bitmap>>() {
            @Override
            protected List<Bitmap> doInBackground(Void... voids) {
                List<Bitmap> bitmaps = new ArrayList<>();
                for (NativeImageDownload download : downloads) {
                    byte[] bytes = download.cachedBytes != null ? download.cachedBytes : fetch(download.url);
                    // A null is added rather than skipped so that later positions stay aligned
                    // with their downloads.
                    bitmaps.add(bytes != null ? download.decode(bytes) : null);
                }
                return bitmaps;
            }

            @Override
            protected void onPostExecute(List<Bitmap> bitmaps) {
                boolean failed = false;
                // One null bitmap turns the result into onTaskError, but the loop still shows
                // every other image.
                for (int i = 0; i < downloads.size(); i++) {
                    if (bitmaps.get(i) == null) {
                        failed = true;
                    } else {
                        downloads.get(i).show(bitmaps.get(i));
                    }
                }
                if (listener != null) {
                    if (failed) {
                        listener.onTaskError();
                    } else {
                        listener.onTaskDone();
                    }
                }
            }
        }.execute();
    }

    private byte[] fetch(String url) {
        HttpURLConnection connection = null;
        try {
            // The URL is trimmed and its host rewritten before connecting. The 20-second connect
            // and read timeouts cap how long one image can hold up the whole set.
            connection = (HttpURLConnection) new URL(UrlUtils.rewriteHost(url.trim())).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            // Any status other than 200 gives null, the same as an exception; the finally block
            // disconnects in every case.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream input = connection.getInputStream();
            byte[] bytes = new NetworkRequest().readFully(input);
            input.close();
            return bytes;
        } catch (Exception e) {
            Utility.showErrorLog("vmax", "Image download failed: " + url);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
