/*
 * Checks how location fixes and Bluetooth discovery reach the show list, the join request and the
 * log file. The first test grants permissions, enables GPS, launches the app and reads the log. It
 * then feeds fixes through the shadow `LocationManager` and found-device broadcasts through
 * `found`, and reads back what the server recorded for this phone's join through `sensorsSent`.
 * The other tests check a join that carries the fix alone, and a stored Bluetooth sensor that
 * requests the location permission when the list opens.
 */
package com.norvevik.waveit.activities;

import static com.norvevik.waveit.activities.ShowDisplayActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norvevik.waveit.Director;
import com.norvevik.waveit.R;
import com.norvevik.waveit.WaveItTestCase;
import com.norvevik.waveit.models.Sensor;
import com.norvevik.waveit.utils.Constants;
import com.norvevik.waveit.utils.LogsManager;
import com.norvevik.waveit.utils.UserRepository;
import com.norvevik.waveit.utils.WaveItRepository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

public class SensorsAndLogsTest extends WaveItTestCase {

    @Test
    public void firstFixRefreshesTheListFoundDevicesGoWithTheJoinAndTheLaunchIsLogged() throws Exception {
        // Both permissions are granted up front, so neither the location updates nor the discovery
        // wait on a permission dialog.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN);
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        bindRealtimeService();
        String name = "Sensors " + System.nanoTime();
        JsonObject show = Director.createShow("director-" + name, name, "light_show", 60.45, 5.38, "Solid:FF0000:1");
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        // The launch screen has started its next screen, which is the point after which the log
        // line is checked.
        idleUntil(() -> shadowOf(launch.get()).peekNextStartedActivity() != null);
        launch.pause().stop();
        File log = new File(app().getExternalFilesDir(null), LogsManager.LOG_FILE_NAME);
        // The log lives in the app's external files directory under `LogsManager.LOG_FILE_NAME`
        // and is read whole as UTF-8.
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("Starting Application Logs"));

        ShowListActivity list = Robolectric.buildActivity(ShowListActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.show_list);
        // The waiting message means the list has loaded and found nothing before any fix is
        // simulated.
        idleUntil(() -> list.findViewById(R.id.msgWaiting2).getVisibility() == View.VISIBLE);
        shadowOf(locationManager).simulateLocation(fix(0, 0));
        idleUntil(() -> true);
        // The show sits at 60.45, 5.38, so a fix at 0, 0 must not list it.
        assertNull(row(rows, name));
        // A minute of looper time passes between fixes, so each simulated fix arrives at a later
        // device time than the one before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        shadowOf(locationManager).simulateLocation(fix(60.45, 5.38));
        // A fix on the show's own spot makes it appear in the list.
        idleUntil(() -> row(rows, name) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // This later fix is 0.0002 degrees north and has accuracy 3 against the 5 that `fix` sets.
        // The latitude check below expects this fix, not the earlier one, to travel with the join.
        Location closer = fix(60.4502, 5.38);
        closer.setAccuracy(3);
        shadowOf(locationManager).simulateLocation(closer);

        // The first address is found twice, at -70 and then at -60. The checks below expect two
        // devices, with the repeated one carrying -60, so a repeat replaces its earlier reading
        // instead of adding an entry.
        found("00:11:22:33:44:55", -70);
        found("66:77:88:99:AA:BB", -80);
        found("00:11:22:33:44:55", -60);
        // The condition is true at once; the call is there only for the idling it does before the
        // tap.
        idleUntil(() -> true);
        row(rows, name).findViewById(R.id.backgroundJoin).performClick();
        // Reads what the join sent once the server has recorded this phone's membership.
        JsonObject sensors = sensorsSent(show);
        assertEquals("60.4502", sensors.getAsJsonObject("gps").get("latitude").getAsString());
        JsonArray devices = sensors.getAsJsonObject("bluetooth").getAsJsonArray("devices");
        assertEquals(2, devices.size());
        // The address found once comes first, ahead of the address found twice.
        assertEquals("66:77:88:99:AA:BB", devices.get(0).getAsJsonObject().get("mac_address").getAsString());
        assertEquals("-60.0", devices.get(1).getAsJsonObject().get("rssi").getAsString());
    }

    @Test
    public void withTheBluetoothSensorOffTheJoinSendsTheFixAlone() throws Exception {
        // Only the location is given here; no Bluetooth permission is granted, unlike the first
        // test.
        giveLocation(60.47, 5.40);
        bindRealtimeService();
        String name = "No bluetooth " + System.nanoTime();
        JsonObject show = Director.createShow("director-" + name, name, "light_show", 60.47, 5.40, "Solid:FF0000:1");
        ShowDisplayActivityTest.joinThroughTheList(name);
        JsonObject sensors = sensorsSent(show);
        // The fix is sent and the `bluetooth` key is absent, not empty.
        assertTrue(sensors.has("gps"));
        assertFalse(sensors.has("bluetooth"));
    }

    @Test
    public void withoutTheLocationPermissionTheBluetoothSensorAsksForItBeforeDiscovering() {
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_ADMIN);
        bindRealtimeService();
        ArrayList<Sensor> sensors = new ArrayList<>();
        // A Bluetooth sensor marked handled is stored before the list opens, with only
        // `BLUETOOTH_ADMIN` granted.
        sensors.add(new Gson().fromJson("{\"sensor_id\":\"bluetooth\",\"handled\":true}", Sensor.class));
        new WaveItRepository(app()).storeSensorsState(sensors);
        ShowListActivity list = Robolectric.buildActivity(ShowListActivity.class).setup().get();
        // Creating the list is enough to make the request: no tap happens in between.
        ShadowActivity.PermissionsRequest request = shadowOf(list).getLastRequestedPermission();
        assertEquals(Constants.REQUEST_BLUETOOTH, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
    }

    /** The sensor data the stand-in server got with this phone's join. */
    private static JsonObject sensorsSent(JsonObject show) throws Exception {
        // The server keys members by show id and this phone's UUID.
        String uuid = new UserRepository(app()).getUserUUID();
        // The join runs asynchronously, so the member record is waited for before it is read.
        idleUntil(() -> server.member(show.get("show_id").getAsInt(), uuid) != null);
        return server.member(show.get("show_id").getAsInt(), uuid).getAsJsonObject("sensors");
    }

    private static Location fix(double latitude, double longitude) {
        // The fix uses the GPS provider with accuracy 5. Its wall time and elapsed-realtime stamp
        // both come from the current clocks, so it reads as a fresh fix.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Broadcasts a device found by discovery, as Android would. */
    private static void found(String address, int rssi) {
        // `EXTRA_RSSI` is a short extra on Android, hence the cast. The device comes from the
        // default adapter for the given address, as a real discovery result would.
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address))
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssi));
    }
}
