/*
 * Tests the Utility helpers for macro filling, choosing between two location fixes, and coding the
 * active network. Each test calls a static Utility method with values set up in Robolectric and
 * compares the result. Location fixes are built by a small helper from a provider, a time and an
 * accuracy. Network state is set by replacing the connectivity shadow's active NetworkInfo.
 */
package com.dorvero.android.ads.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The Utility rules that ad selection, media selection and location updates rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    @Test
    public void replaceMacrosFillsEveryMacroWithTheLiteralValue() {
        HashMap<String, String> params = new HashMap<>();
        params.put("ck_loa", "hi");
        params.put("ck_a.b", "$1\\x");
        // The same macro appears as [CCB], {ccb} and %5Bccb%5D, and each becomes "$9". The value
        // "$1\x" must come out unchanged, so it is not read as a regex group. [ck_aXb] stays as it
        // is, showing that the dot in the key "a.b" matches only a dot.
        String text = "u?c=[CCB]&d={ccb}&e=%5Bccb%5D&l=[ck_loa]&x=[ck_a.b]&y=[ck_aXb]&m=[maskedid]&i=[clientid]";

        assertEquals("u?c=$9&d=$9&e=$9&l=hi&x=$1\\x&y=[ck_aXb]&m=m-1&i=client",
                Utility.replaceMacros(RuntimeEnvironment.getApplication(), text, "$9", "client", params, "m-1"));
    }

    @Test
    public void betterLocationPrefersMuchNewerThenMoreAccurateFixes() {
        // The reference fix is at 100000 ms from gps with 10 m accuracy. A fix 3 minutes newer
        // wins even at 500 m, and one 3 minutes older loses even at 1 m.
        Location best = location("gps", 100_000, 10);

        assertTrue(Utility.isBetterLocation(location("network", 100_000 + 3 * 60_000, 500), best));
        assertFalse(Utility.isBetterLocation(location("gps", 100_000 - 3 * 60_000, 1), best));
        // A fix 10 s older but more accurate (5 m against 10 m) wins. Among newer, less accurate
        // fixes, a different provider at 50 m loses, the same provider at 50 m wins, and the same
        // provider at 300 m loses.
        assertTrue(Utility.isBetterLocation(location("network", 90_000, 5), best));
        assertFalse(Utility.isBetterLocation(location("network", 110_000, 50), best));
        assertTrue(Utility.isBetterLocation(location("gps", 110_000, 50), best));
        assertFalse(Utility.isBetterLocation(location("gps", 110_000, 300), best));
    }

    @Test
    public void networkClassCodesTheActiveConnection() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Wifi codes as "1", EDGE as "3" and LTE as "5". With no active network the code is "0"
        // and isInternetOn is false.
        setNetwork(manager, ConnectivityManager.TYPE_WIFI, 0);
        assertEquals("1", Utility.getNetworkClass(context));
        assertEquals("1", Utility.getNetworkState(context));
        setNetwork(manager, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals("3", Utility.getNetworkClass(context));
        setNetwork(manager, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("5", Utility.getNetworkClass(context));
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals("0", Utility.getNetworkClass(context));
        assertFalse(Utility.isInternetOn(context));
    }

    private static void setNetwork(ConnectivityManager manager, int type, int subtype) {
        // Each fake network is both CONNECTED and available, so only the type and subtype change
        // the code.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(manager).setActiveNetworkInfo(info);
    }

    private static Location location(String provider, long time, float accuracy) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }
}
