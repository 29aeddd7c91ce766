package com.dorvero.android.ads.network;

/**
 * Loads the VAST document a wrapper points to; it fires tracking URLs as AdLoadListener does.
 */
public class AdLoader extends AdLoadListener {

    /**
     * GETs the URL in the background. A timeout in seconds of 0 or less means the default one.
     */
    public void sendRequest(NetworkRequest.SuccessListener<String> successListener, NetworkRequest.ErrorListener errorListener,
                            String url, int timeout) {
        // A null URL throws here. Any timeout of 0 or less is passed on as 0.
        new NetworkRequest().new RequestTask(0, url.trim(), successListener, errorListener, null, timeout > 0 ? timeout : 0, null).execute();
    }
}
