/*
 * Takes a JSON payload broadcast by another package and hands its "user" and "ad" sections to the
 * DataPackager the registry returns for each name. The newAppInstallCase flag, false when absent,
 * is passed along with each section. Any exception, including malformed JSON, is caught and
 * printed.
 */
package com.dorvero.android.ads.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import org.json.JSONObject;

public class DataReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try{
            String producerPckgNm = intent.getStringExtra("producerPckgName");
            // Skips broadcasts whose producer is this app. When the producer extra is missing or
            // empty, the broadcast is still processed.
            if(producerPckgNm != null && !TextUtils.isEmpty(producerPckgNm) &&
                    producerPckgNm.equalsIgnoreCase(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName)){
                return;
            }
            // A fresh registry is created for every broadcast. A null packager for a name simply
            // skips that section.
            DataPackagerRegistry registry = new DataPackagerRegistry();
            String dataString = intent.getStringExtra("data");
            boolean newAppInstallCase = intent.getBooleanExtra("newAppInstallCase", false);

            if (dataString != null && !TextUtils.isEmpty(dataString)) {
                JSONObject payload = new JSONObject(dataString);
                if (payload.has("user")) {
                    DataPackager userDataPackager = registry.getDataPackager("user");
                    if (userDataPackager != null)
                    userDataPackager.handleData(context, payload.optJSONObject("user"), newAppInstallCase);
                }
                if (payload.has("ad")) {
                    DataPackager adDataPackager = registry.getDataPackager("ad");
                    if (adDataPackager != null)
                    adDataPackager.handleData(context, payload.optJSONObject("ad"), newAppInstallCase);
                }

            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

}
