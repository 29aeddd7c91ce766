/*
 * Runs VastParser off the calling thread and hands the parsed response to the listener when done.
 * If parsing fails, the listener gets an error and no result is delivered.
 */
package com.dorvero.android.ads.common.vast;

import com.dorvero.android.ads.api.VastAdController;
import com.dorvero.android.ads.common.BaseAdController;
import com.dorvero.android.ads.common.vast.model.VastResponse;
import com.dorvero.android.ads.util.BackgroundTask;

import java.util.Map;

/**
 * Asynchronous processing of the vast XML
 */
public class VastRequest extends BackgroundTask<String, Void, VastResponse> {

    private BaseAdController.BaseAdListener listener;
    /**
     * Handed back unchanged, together with the parsed response.
     */
    private Map<String,String> params;
    private boolean daast;

    /**
     * The listener receives the result in onPostExecute. daast is passed to
     * VastParser.setDaast.
     */
    public VastRequest(BaseAdController.BaseAdListener listener, Map<String,String> params,boolean daast) {
        this.listener = listener;
        this.params = params;
        this.daast = daast;
    }

    private VastResponse parseVast(String domSource) {

        VastParser parser = new VastParser();
        VastResponse ad = null;
        parser.setDaast(daast);
        try {
            ad = parser.parse(domSource);
        } catch (Exception e) {
            // The listener must be a VastAdController here because it is cast to reach
            // notifyAdError; the null result then prevents onParseComplete.
            if (listener != null) {
                ((VastAdController) listener).notifyAdError("Error in parsing Vast Ad");
            }
        }
        return ad;
    }

    @Override
    protected VastResponse doInBackground(String... strings) {
        // Only the first argument is parsed; it must be non-null and is trimmed first.
        return parseVast(strings[0].trim());
    }

    @Override
    protected void onPostExecute(VastResponse ad) {

        // A parse error was already reported: there is nothing to hand on.
        if (ad != null) {
            listener.onParseComplete(ad,params);
        }


    }
}
