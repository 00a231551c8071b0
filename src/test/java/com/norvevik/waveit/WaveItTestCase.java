package com.norvevik.waveit;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.norvevik.waveit.realtime.RealtimeService;
import com.norvevik.waveit.server.WaveItServer;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * Runs the app under Robolectric against the stand-in server, started once on free local ports.
 * Tests do the host's part only: permissions, a location fix, binding services, idling the looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WaveItTestCase {

    public static final double LATITUDE = 59.9139;
    public static final double LONGITUDE = 10.7522;

    protected static WaveItServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = new WaveItServer(0, 0);
            server.start();
        }
        System.setProperty("waveit.api.url", server.baseUrl());
        System.setProperty("waveit.realtime.host", "127.0.0.1");
        System.setProperty("waveit.realtime.port", String.valueOf(server.getWsPort()));
        System.setProperty("waveit.ntp.host", "127.0.0.1");
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Grants the location permission and gives the GPS provider a fix, as a device would. */
    protected static void giveLocation(double latitude, double longitude) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
    }

    /** Lets a bind of RealtimeService reach a real service, as Android would. */
    protected static RealtimeService bindRealtimeService() {
        RealtimeService service = Robolectric.setupService(RealtimeService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), RealtimeService.class), service.onBind(null));
        return service;
    }

    /** Idles the main looper until the condition holds, while background work goes on. */
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }
}
