package com.dorvero.android.ads.network;

import android.graphics.Bitmap;

import com.dorvero.android.ads.network.NetworkRequest.ErrorListener;
import com.dorvero.android.ads.network.NetworkRequest.SuccessListener;

import java.util.Map;

/**
 * Downloads an image off the main thread. The success listener gets the decoded bitmap on the
 * main thread; the error listener gets the HTTP code, or a message when the data is no image.
 */
public class ImageDownloader {

    public void fetchImage(final SuccessListener<Bitmap> successListener, final ErrorListener errorListener, final String url) {
        new NetworkRequest().new RequestTask(0, url, new SuccessListener<Bitmap>() {
            @Override
            public void onSuccess(Bitmap bitmap, Map<String, String> headers) {
                // A null bitmap goes to the error listener instead of the success listener; when
                // there is no error listener, it is dropped.
                if (bitmap != null) {
                    successListener.onSuccess(bitmap, headers);
                } else if (errorListener != null) {
                    errorListener.onError("Not an image: " + url);
                }
            }
        }, errorListener, true, null).execute();
    }
}
