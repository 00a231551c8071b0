/*
 * Drives Bluetooth scanning for one Activity and records what it finds in a bluetooth Sensor. The
 * constructor fills the sensor's first attribute, runs init to handle location permission,
 * enabling and discoverability, then registers a receiver for found devices. Once allowed,
 * pingDiscovery starts a scan and reposts itself on the supplied Handler every 40 seconds, and
 * each found device's address and signal strength go to the sensor. The Activity must pass
 * permission results to permissionGranted or permissionDenied and call stopUsingBluetooth to end
 * the loop and unregister the receiver.
 */
package com.norvevik.waveit.utils;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.norvevik.waveit.R;
import com.norvevik.waveit.models.Sensor;

public class BluetoothUtils {
    private static final String TAG = BluetoothUtils.class.getName();
    /**
     * Milliseconds between scan starts: 40000 ms, so a new discovery begins every 40 seconds.
     */
    private static final int TIME_TO_DISCOVER = 40000;
    private final Activity mContext;
    /**
     * Public and built in the constructor; callers read the collected device data from it.
     */
    public Sensor sensor;
    private BluetoothAdapter mBluetoothAdapter;
    private Handler mHandler;
    private Runnable runnableBluetooth;

    public BluetoothUtils(Activity context, Handler hanlder) {
        mContext = context;
        mHandler = hanlder;
        sensor = new Sensor(Constants.SENSOR_BLUETOOTH);
        WifiManager wiFiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wiFiManager.getConnectionInfo();
        // Stores the Wi-Fi connection's MAC address under BLUETOOTH_ATTRIBUTES[0], the mac_address
        // key.
        sensor.getAttributesHash().put(Constants.BLUETOOTH_ATTRIBUTES[0], wifiInfo.getMacAddress());
        init();
        // mReceiver is already set here, because field initializers run before the constructor
        // body even though the field is declared below.
        context.registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Short.MIN_VALUE (-32768) stands in for a missing RSSI extra, and it is still
                // passed to the sensor.
                int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device.getAddress() != null) {
                    addDevice(rssi, device.getAddress());
                }
            }
        }
    };

    private void init() {
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A null default adapter means no Bluetooth, and init then does nothing.
            if (isBluetoothSupported()) {
                // From Android M, location permission gates scanning; a permission request ends
                // init, and discovery only starts once permissionGranted runs it again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(mContext,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        final String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
                        // When Android says a rationale is due, the dialog explains first and
                        // makes the request only after OK is tapped.
                        if (mContext.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setMessage(R.string.msg_gps_permission)
                                    .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            ActivityCompat.requestPermissions(mContext, permissions, Constants.REQUEST_BLUETOOTH);
                                            dialog.dismiss();
                                        }
                                    });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        } else {
                            // Location permission has not been granted. Request it directly.
                            ActivityCompat.requestPermissions(mContext, permissions, Constants.REQUEST_BLUETOOTH);
                        }
                    } else {
                        // Asks to become discoverable only if not already, then starts the scan
                        // loop whatever the user answers.
                        if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                            discoverable();
                        }
                        pingDiscovery();
                    }
                } else {
                    if (mBluetoothAdapter.isEnabled()) {
                        if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                            discoverable();
                        }
                        pingDiscovery();
                    } else {
                        // Bluetooth is not enabled so request that it gets enabled
                        showEnableAlert();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Runs the first scan at once on the calling thread, then each run schedules the next; calling
     * this again starts a second loop and replaces the stored Runnable.
     */
    public void pingDiscovery() {
        runnableBluetooth = new Runnable() {
            @Override
            public void run() {
                discoverDevices();
                mHandler.postDelayed(this, TIME_TO_DISCOVER);
            }
        };
        runnableBluetooth.run();
    }

    public void discoverable() {
        Intent makeDiscoverable = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        // The result returns to the Activity's onActivityResult under
        // SHOW_DETAIL_BLUETOOTH_VISIBLE.
        makeDiscoverable.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0);
        mContext.startActivityForResult(makeDiscoverable, Constants.SHOW_DETAIL_BLUETOOTH_VISIBLE);
    }

    public void stopUsingBluetooth(String NameMethod) {
        try {
            mHandler.removeCallbacks(runnableBluetooth);
            // Clears every callback and message on the Handler, including loops whose Runnable was
            // replaced and anything else posted to it.
            mHandler.removeCallbacksAndMessages(null);
            // Throws if the receiver is not registered, for example on a second call; the catch
            // logs it with the caller's label.
            mContext.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            Log.e(TAG, "stopUsing Bluetooth on:" + NameMethod + " " + e.getMessage());
        }
    }

    /**
     * @return if Bluetooth is supported on current device
     */
    public boolean isBluetoothSupported() {
        return mBluetoothAdapter != null;
    }

    public void showEnableAlert() {
        Intent enableAdapterIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        mContext.startActivityForResult(enableAdapterIntent, Constants.BLUETOOTH_REQUEST_ENABLE);
    }

    public void discoverDevices() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.startDiscovery();
        }
    }

    /**
     * Runs init again, which now passes the permission check and starts discovery.
     */
    public void permissionGranted() {
        init();
    }

    /**
     * Only shows the same explanation in a dismiss-only dialog; no new request is made.
     */
    public void permissionDenied() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(R.string.msg_gps_permission)
                .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void addDevice(int rssi, String macAddress) {
        sensor.addBluetoothDevice(macAddress, rssi);
    }

}
