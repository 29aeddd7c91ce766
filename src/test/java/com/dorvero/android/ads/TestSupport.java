package com.dorvero.android.ads;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorvero.adserver.AdServerStub;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.api.VmaxSdk;
import com.dorvero.android.ads.util.UrlUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Shared test helpers: the ad-server stand-in with the SDK pointed at it, and waiting for async
 * work while running the paused main looper.
 */
public final class TestSupport {

    public static final File ADS_DIR = new File("stubs/com/dorvero/adserver/ads");

    private TestSupport() {
    }

    /**
     * Starts the stand-in on a free port and sets vmax.server to it, with the SDK as in a new
     * process.
     */
    public static AdServerStub startServer() throws Exception {
        resetSdk();
        AdServerStub server = new AdServerStub(ADS_DIR);
        System.setProperty(UrlUtils.SERVER_PROPERTY, server.start(0));
        return server;
    }

    /**
     * A new process: a fresh VmaxSdk and no ids in VmaxAdView.
     */
    public static void resetSdk() throws Exception {
        Field instance = VmaxSdk.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        VmaxAdView.mAdvertisingId = null;
        VmaxAdView.subscriber_Id = null;
        VmaxAdView.isAdvIdAvailable = false;
        VmaxAdView.advIdFetchInProgress = false;
    }

    public static void stopServer(AdServerStub server) throws Exception {
        System.clearProperty(UrlUtils.SERVER_PROPERTY);
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds; false when it still fails after 20 s.
     */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }
}
