/*
 * Holds app-wide ad SDK options and resolves two identifiers for callers: the advertising id and
 * the subscriber UID. The flag setters and setEnvironment only store values for other code to
 * read. Each identifier lookup checks this object's field first, then the static values on
 * VmaxAdView. Only after both are empty does it fall back to VmaxSdk inside a BackgroundTask, with
 * results delivered through a VmaxDataListener. setUID writes the UID into the "SubscriberId_Pref"
 * shared preferences under a key built from the advertising id and an operator name, and the
 * synchronous getUID reads that same file back, so the two key formats must stay in step.
 */
package com.dorvero.android.ads.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.dorvero.android.ads.common.VmaxDataListener;
import com.dorvero.android.ads.exception.VmaxError;
import com.dorvero.android.ads.util.BackgroundTask;
import com.dorvero.android.ads.util.Utility;

public class AddOns {

    /**
     * UID set by the developer. Both getUID overloads check it before VmaxAdView.subscriber_Id. In
     * the shown code only setUID assigns it, and only with a non-empty value.
     */
    protected String uid;
    /**
     * Ad requests go to PRODUCTION unless setEnvironment replaces this value.
     */
    protected Environment environment = Environment.PRODUCTION;
    boolean googlePlayServiceDisabled = false;
    boolean uidServiceDisabled = false;
    /**
     * Cached advertising id. It is filled from VmaxAdView.mAdvertisingId or from a successful
     * calculateAdvId result, and once it is non-empty getAdvertisingId returns it without
     * recalculating.
     */
    String advertisingId = null;

    /**
     * Hour and size limits exposed as mutable statics; nothing in this class reads them.
     */
    public static int CLEANUP_INTERVAL_HRS = 24;
    public static int MEDIA_ACCESS_INTERVAL_HRS = 24;
    public static int THRESHOLD_CACHE_SIZE = 100;
    public static final String JIO_STORE_OLD_URI = "content://com.jiostore.contentprovider.DataProvider/cte";
    public static final String JIO_STORE_NEW_URI = "content://com.jio.stbadservice.SubscriberIdProvider/cte";


    /**
     * defining the different environments we have.
     */
    public enum Environment {
        /**
         * Each constant carries the base URL that getUrl returns. DISABLE carries the literal
         * "None" rather than a URL.
         */
        PRODUCTION("https://jioads.akamaized.net/j/ap/"),
        SIT("https://jioads.akamaized.net/j/ap/sit/"),
        REPLICA("https://jioads.akamaized.net/j/ap/replica/"),
        DISABLE("None")
        ;
        private String environment;

        Environment(String url) {
            environment = url;
        }

        public String getUrl() {
            return environment;
        }
    }

    /**
     * This api is used for disabling Google play service. Default is false.
     */
    public void disableGooglePlayService(boolean value) {
        googlePlayServiceDisabled = value;
    }

    public boolean isGooglePlayServiceDisabled() {
        return googlePlayServiceDisabled;
    }

    /**
     * This api is used for disabling UID operator service. Default is false.
     */
    public void disableUidService(boolean value) {
        uidServiceDisabled = value;
    }

    public boolean isUidServiceDisabled() {
        return uidServiceDisabled;
    }


    /**
     * Ad request would be sent to specific environment. Default is Production.
     *
     * @param environment Environment
     */
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    /**
     * This api is used for setting your own UID. It is kept in memory and stored in shared preferences.
     *
     * @param context Context
     * @param value   your UID
     */
    public void setUID(Context context, String value) {
        Utility.showErrorLog("vmax", "setUid() called : " + value);
        // An empty or null value returns before anything changes, so the previous uid and the
        // stored preference are kept.
        if (TextUtils.isEmpty(value))
            return;
        else {
            uid = value;
            // Also published on VmaxAdView, because getUID and saveSubscriberId read it from
            // there.
            VmaxAdView.subscriber_Id = value;
        }

        // The preference key includes the advertising id when one is known. When it is not known
        // yet, the save is deferred until calculateAdvId has run in the background, and
        // onPostExecute then builds the key from whatever VmaxAdView.mAdvertisingId holds at that
        // point. The listener given here ignores the result.
        if(TextUtils.isEmpty(VmaxAdView.mAdvertisingId)) {
            new BackgroundTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    VmaxSdk.getInstance().calculateAdvId(context, new VmaxDataListener() {
                        @Override
                        public void onSuccess(String value) {
                        }

                        @Override
                        public void onFailure(VmaxError error) {
                        }
                    });
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    saveSubscriberId(context);
                }
            }.execute(new Void[0]);
        } else {
            saveSubscriberId(context);
        }
    }

    /**
     * Writes the current subscriber id and the time it was written, under keys shared with
     * getUID(Context). Setting the "STB" operator in television mode is what lets getUID(Context)
     * find the value later.
     */
    private void saveSubscriberId(Context context){
        SharedPreferences sp_subscrId = context.getSharedPreferences("SubscriberId_Pref",
                Context.MODE_PRIVATE);
        // A null SIM operator falls back to "mccmnc", so the key never contains "null".
        String operatorName = Utility.getSimOperator(context);
        if (operatorName == null) {
            operatorName = "mccmnc";
        }
        // mode type 4 is the set-top box
        if (Utility.getCurrentModeType(context) == Configuration.UI_MODE_TYPE_TELEVISION) {
            operatorName = "STB";
        }

        String key="";
        String keyLastTimeStamp = "";

        // Example: advertising id "a1" on a television-mode device gives "uid_a1_STB" here and
        // "uidTime_a1_STB" below. With no advertising id the keys are "uid_STB" and "uidTime_STB".
        if (VmaxAdView.mAdvertisingId!=null&&!TextUtils.isEmpty(VmaxAdView.mAdvertisingId)) {
            key = "uid_" + VmaxAdView.mAdvertisingId + "_" + operatorName;
        } else {
            key = "uid_" + operatorName;
        }
        Utility.showErrorLog("vmax","STB subscriberKey: "+key);

        if (VmaxAdView.mAdvertisingId!=null&&!TextUtils.isEmpty(VmaxAdView.mAdvertisingId)) {
            keyLastTimeStamp = "uidTime_" + VmaxAdView.mAdvertisingId + "_" + operatorName;
        } else {
            keyLastTimeStamp = "uidTime_" + operatorName;
        }

        SharedPreferences.Editor editor = sp_subscrId.edit();
        Long lastSubUpdatedTimeStamp = System.currentTimeMillis();
        // Stores VmaxAdView.subscriber_Id, which setUID assigned just before calling this method.
        editor.putString(key, VmaxAdView.subscriber_Id);

        editor.putLong(keyLastTimeStamp, lastSubUpdatedTimeStamp);
        editor.putBoolean("newKeysMappingDone", true);
        // commit writes synchronously on the calling thread, and its success result is not
        // checked.
        editor.commit();

        Utility.showDebugLog("vmax_uid","Developer set subscriber id added to SP");
    }

    /**
     * This api is used for calculating latest advertising Id for the user.
     *
     * @param context  Context
     * @param listener VmaxDataListener
     */
    public void getAdvertisingId(Context context, final VmaxDataListener listener) {
        // The first caller that passes a context supplies the SDK's application context when none
        // is set. Both getUID overloads do the same.
        if (VmaxSdk.getInstance().getApplicationContext() == null && context != null) {
            VmaxSdk.getInstance().setApplicationContext(context.getApplicationContext());
        }
        // Lookup order is this object's cache, then VmaxAdView.mAdvertisingId (copied into the
        // cache), then a background calculation. A null listener is allowed; the id is still
        // cached.
        if (advertisingId != null && !TextUtils.isEmpty(advertisingId)) {
            if (listener != null) {
                listener.onSuccess(advertisingId);
            }
        }else if (VmaxAdView.mAdvertisingId != null && !TextUtils.isEmpty(VmaxAdView.mAdvertisingId)) {
            advertisingId = VmaxAdView.mAdvertisingId;
            if (listener != null) {
                listener.onSuccess(VmaxAdView.mAdvertisingId);
            }
        } else {
            // Both caches are empty, so the listener is answered from calculateAdvId's callbacks,
            // not from this method.
            new BackgroundTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    VmaxSdk.getInstance().calculateAdvId(context, new VmaxDataListener() {
                        @Override
                        public void onSuccess(String value) {
                            // Caching the result means later calls succeed immediately through the
                            // first branch.
                            advertisingId = value;
                            if (listener != null) {
                                listener.onSuccess(advertisingId);
                            }
                        }

                        @Override
                        public void onFailure(VmaxError error) {
                            if (listener != null) {
                                listener.onFailure(error);
                            }
                        }
                    });
                    return null;
                }
            }.execute(new Void[0]);
        }
    }


    /**
     * This api is used for getting the latest UID.
     * If you or developer has set it, it is returned directly, otherwise the stored STB UID is read from shared preferences.
     *
     * @param context  Context
     * @return UID
     */
    public String getUID(Context context) {

        if (VmaxSdk.getInstance().getApplicationContext() == null && context != null) {
            VmaxSdk.getInstance().setApplicationContext(context.getApplicationContext());
        }

        // Returns without blocking: first the developer uid, then VmaxAdView.subscriber_Id, then
        // the stored preference.
        if (uid != null && !TextUtils.isEmpty(uid)) {
            return uid;
        } else if (VmaxAdView.subscriber_Id != null && !TextUtils.isEmpty(VmaxAdView.subscriber_Id)) {
            return VmaxAdView.subscriber_Id;
        } else {
            // The operator part of the key is fixed to "STB", so only values saved while the
            // device was in television mode are found. For example, advertising id "a1" looks up
            // "uid_a1_STB". This branch dereferences context, which the branches above do not
            // need.
            SharedPreferences sp_subscrId = context.getSharedPreferences("SubscriberId_Pref",
                    Context.MODE_PRIVATE);
            String operatorName="STB";
            String advId = VmaxAdView.mAdvertisingId;
            String keyUID = (advId != null && !TextUtils.isEmpty(advId)) ? "uid" + "_" + advId + "_" + operatorName : "uid" + "_" + operatorName;

            // Returns null when nothing has been stored under that key.
            return sp_subscrId.getString(keyUID,null);
        }

    }

    /**
     * This api is used for calculating latest UID.
     * If you or developer has set it, it will return an immediate response otherwise it will try to calculate it.
     *
     * @param context  Context
     * @param listener VmaxDataListener
     */
    public void getUID(final Context context, final VmaxDataListener listener) {
        if (VmaxSdk.getInstance().getApplicationContext() == null && context != null) {
            VmaxSdk.getInstance().setApplicationContext(context.getApplicationContext());
        }
        if (uid != null && !TextUtils.isEmpty(uid)) {
            if (listener != null) {
                listener.onSuccess(uid);
            }
        } else if (VmaxAdView.subscriber_Id != null && !TextUtils.isEmpty(VmaxAdView.subscriber_Id)) {
            if (listener != null) {
                listener.onSuccess(VmaxAdView.subscriber_Id);
            }
        } else {
            // calculateSubscriberId runs whether or not the advertising id was found, so the
            // listener gets its answer from there in both cases. A success also caches the id in
            // advertisingId first.
            new BackgroundTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    VmaxSdk.getInstance().calculateAdvId(context, new VmaxDataListener() {
                        @Override
                        public void onSuccess(String value) {
                            Utility.showDebugLog("vmax", "advid is : " + value);
                            advertisingId = value;
                            VmaxSdk.getInstance().calculateSubscriberId(context, listener);
                        }

                        @Override
                        public void onFailure(VmaxError error) {
                            VmaxSdk.getInstance().calculateSubscriberId(context, listener);
                        }
                    });
                    return null;
                }
            }.execute(new Void[0]);
        }
    }

}
