/*
 * Calls onReceive on both receivers directly with intents built in the test, then inspects the
 * shared preferences and the broadcasts Robolectric records. The first test plays both apps in one
 * process. It seeds an answering app's preferences, takes the broadcast AppInstallReceiver sends,
 * clears the preferences to look like a new app, and feeds that broadcast to DataReceiver. Keys
 * follow the SDK's stored names, such as uid_<advid>_<mccmnc>.
 */
package com.dorvero.android.ads.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The data the apps carrying the SDK share: AppInstallReceiver answers a new app with what this app
 * stored, and DataReceiver stores what other apps broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private void receive(String data, String producer) {
        // The intent has the shape other apps broadcast: action "com.jio.ads" with a "data" extra
        // and "producerPckgName", which DataReceiver uses to skip its own app.
        Intent intent = new Intent("com.jio.ads").putExtra("data", data).putExtra("producerPckgName", producer);
        new DataReceiver().onReceive(app, intent);
    }

    @Test
    public void newAppStoresTheDataAnotherAppAnswersWith() throws Exception {
        prefs("data_pref").edit()
                .putString("ad_header", "{\"ad\":{\"header\":{\"universal-storage\":{\"X-VSERV-UNIVERSAL\":\"u1\"}}}}")
                .putString("user_header", "{\"user\":{\"header\":{\"segments\":{\"tier\":\"gold\"}}}}").commit();
        prefs("multiAdCappingPref").edit().putString("prefCappingData", "{\"c1\":{\"fcr\":{}}}").commit();
        // A full UID record is a value, time and mapping flag, all suffixed by advertising id and
        // operator.
        prefs("SubscriberId_Pref").edit().putString("uid_adv-1_40486", "uid-1")
                .putLong("uidTime_adv-1_40486", 5L).putBoolean("uidMapping_adv-1_40486", true).commit();

        // The requesting package named here becomes the answer's target package, and the answer is
        // flagged as newAppInstallCase.
        new AppInstallReceiver().onReceive(app, new Intent().putExtra("requesterPackageName", "com.example.newapp"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        Intent answer = sent.get(0);
        assertEquals("com.example.newapp", answer.getPackage());
        assertTrue(answer.getBooleanExtra("newAppInstallCase", false));

        // the new app: nothing stored but its own UID, which it keeps
        for (String name : new String[]{"data_pref", "multiAdCappingPref", "SubscriberId_Pref"}) {
            prefs(name).edit().clear().commit();
        }
        prefs("SubscriberId_Pref").edit().putString("uid_adv-1_40486", "own-uid").commit();
        // The recorded answer itself is handed to DataReceiver, as the new app would receive it.
        new DataReceiver().onReceive(app, answer);

        assertEquals("u1", new JSONObject(prefs("data_pref").getString("ad_header", "{}")).getJSONObject("ad")
                .getJSONObject("header").getJSONObject("universal-storage").get("X-VSERV-UNIVERSAL"));
        assertEquals("gold", new JSONObject(prefs("data_pref").getString("user_header", "{}")).getJSONObject("user")
                .getJSONObject("header").getJSONObject("segments").get("tier"));
        assertEquals("{\"c1\":{\"fcr\":{}}}", prefs("multiAdCappingPref").getString("prefCappingData", null));
        SharedPreferences uids = prefs("SubscriberId_Pref");
        // The new app keeps its own UID value, but the extract time 5 and mapping flag true are
        // taken from the answer.
        assertEquals("own-uid", uids.getString("uid_adv-1_40486", null));
        assertEquals(5L, uids.getLong("uidTime_adv-1_40486", 0));
        assertTrue(uids.getBoolean("uidMapping_adv-1_40486", false));
    }

    @Test
    public void theAnswerCarriesTheUserHeaderWithNoUidsAndTheBluetoothDataWithTheAdBody() throws Exception {
        prefs("data_pref").edit().putString("ad_body", "{\"ad\":{\"body\":{\"location\":{\"lat\":18.5}}}}")
                .putString("user_header", "{\"user\":{\"header\":{\"segments\":{\"tier\":\"gold\"}}}}").commit();
        prefs("blutoothdatapref").edit().putString("bluetoothDataString", "{\"bt\":[]}").commit();
        // The answer nests the stored Bluetooth string under "apro" in the ad body next to the
        // stored location, and carries the user header as stored.
        new AppInstallReceiver().onReceive(app, new Intent().putExtra("requesterPackageName", "com.example.newapp"));
        JSONObject data = new JSONObject(shadowOf(app).getBroadcastIntents().get(0).getStringExtra("data"));
        assertEquals("gold", data.getJSONObject("user").getJSONObject("header").getJSONObject("segments").get("tier"));
        JSONObject body = data.getJSONObject("ad").getJSONObject("body");
        assertEquals("{\"bt\":[]}", body.get("apro").toString());
        assertEquals(18.5, body.getJSONObject("location").getDouble("lat"), 0);
    }

    @Test
    public void broadcastFromAnotherAppIsStoredButNotOwnOrMalformedOnes() throws Exception {
        // One broadcast carries the location, Bluetooth list and timestamp under the ad body, and
        // the UID record under the user keys.
        String data = "{\"ad\":{\"body\":{\"location\":{\"lat\":18.5,\"lon\":73.8},\"apro\":{\"bt\":[]},\"blutoothTimeStamp\":\"7\"}},"
                + "\"user\":{\"body\":{\"userKeys\":{\"uid\":\"uid-2\",\"advid\":\"adv-2\",\"mccmnc\":\"40486\",\"extractTime\":9,\"uidMappingFlag\":false}}}}";
        receive(data, "com.example.other");
        assertEquals(18.5, new JSONObject(prefs("data_pref").getString("ad_body", "{}")).getJSONObject("ad")
                .getJSONObject("body").getJSONObject("location").getDouble("lat"), 0);
        assertEquals("{\"bt\":[]}", prefs("blutoothdatapref").getString("bluetoothDataString", null));
        assertEquals("7", prefs("blutoothdatapref").getString("blutoothTimeStamp", null));
        SharedPreferences uids = prefs("SubscriberId_Pref");
        // The stored key is built from the broadcast's advid and mccmnc: adv-2 and 40486 give
        // uid_adv-2_40486.
        assertEquals("uid-2", uids.getString("uid_adv-2_40486", null));
        assertEquals(9L, uids.getLong("uidTime_adv-2_40486", 0));
        // The default is true, so reading false shows the flag was written.
        assertFalse(uids.getBoolean("uidMapping_adv-2_40486", true));

        // A broadcast under this app's own package name is ignored, as is one with truncated JSON.
        // The UID therefore stays uid-2.
        receive(data.replace("uid-2", "uid-3"), app.getPackageName());
        receive("{\"user\":{\"body\":{\"userKeys\":{\"uid\":\"uid-4\"", "com.example.other");
        assertEquals("uid-2", uids.getString("uid_adv-2_40486", null));
    }
}
