/*
 * Collects readings that are sent as sensors: a GPS sensor built from the tracker's current fix,
 * and a Bluetooth sensor. The Bluetooth sensor keeps a list of seen devices with their signal
 * strengths inside its attribute map. getSensorsList always returns the GPS sensor first and
 * appends the Bluetooth one only when that sensor is switched on in the repository and
 * BluetoothUtils already holds one. Only the id and handled flag go through the parcel, so
 * attribute and device data are lost on that path.
 */
package com.norvevik.waveit.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.norvevik.waveit.utils.BluetoothUtils;
import com.norvevik.waveit.utils.Constants;
import com.norvevik.waveit.utils.GPSTracker;
import com.norvevik.waveit.utils.WaveItRepository;

import java.util.ArrayList;
import java.util.HashMap;

public class Sensor implements Parcelable {
    @SerializedName("sensor_id")
    private String sensorId;

    /**
     * GPS readings are stored as string values, while the Bluetooth device list is stored under
     * its own key as a list of maps.
     */
    private HashMap<String, Object> attributesHash;

    private ArrayList<HashMap<String, String>> devices;

    private boolean handled;

    public Sensor(String id) {
        this.sensorId = id;
        this.attributesHash = new HashMap<>();
        this.devices = new ArrayList<>();
    }

    /**
     * The GPS constructor leaves sensorId unset; getSensorsList assigns it afterwards.
     */
    public Sensor(GPSTracker gps) {
        attributesHash = new HashMap<>();
        attributesHash.put(Constants.GPS_ATTRIBUTES[0], String.valueOf(gps.getLatitude()));
        attributesHash.put(Constants.GPS_ATTRIBUTES[1], String.valueOf(gps.getLongitude()));
        attributesHash.put(Constants.GPS_ATTRIBUTES[2], String.valueOf(gps.getAltitude()));
        attributesHash.put(Constants.GPS_ATTRIBUTES[3], String.valueOf(gps.getAccuracy()));
        attributesHash.put(Constants.GPS_ATTRIBUTES[4], String.valueOf(gps.getAccuracy()));
    }

    public String getSensorId() {
        return sensorId;
    }

    public void setSensorId(String sensorId) {
        this.sensorId = sensorId;
    }

    public HashMap<String, Object> getAttributesHash() {
        return attributesHash;
    }

    public void setAttributesHash(HashMap<String, Object> attributesHash) {
        this.attributesHash = attributesHash;
    }

    public boolean isHandled() {
        return handled;
    }

    public void updateBluetoothDevices() {
        // Stores the live list reference, so once this has run, later changes to devices are
        // visible through the map.
        attributesHash.put(Constants.BLUETOOTH_ATTRIBUTES[2], this.devices);
    }

    public void addBluetoothDevice(String deviceName, int rssi) {
        HashMap<String, String> device = new HashMap<>();
        device.put(Constants.BLUETOOTH_ATTRIBUTES[0], deviceName);
        // The signal is stored as text with a decimal point, so -60 becomes "-60.0".
        device.put(Constants.BLUETOOTH_ATTRIBUTES[1], String.valueOf((double) rssi));
        // replace any earlier entry for the same device
        for (HashMap<String, String> oldDevice : this.devices) {
            // The loop stops right after removing, which avoids a ConcurrentModificationException
            // from continuing over the changed list; the new entry is then added at the end.
            if (oldDevice.get(Constants.BLUETOOTH_ATTRIBUTES[0]).equals(deviceName)) {
                this.devices.remove(oldDevice);
                break;
            }
        }
        this.devices.add(device);
        updateBluetoothDevices();
    }

    public static ArrayList<Sensor> getSensorsList(GPSTracker gps, BluetoothUtils bluetoothUtils,
                                                   WaveItRepository waveItRepository) {
        Sensor sensor = new Sensor(gps);
        sensor.setSensorId(Constants.SENSOR_GPS);
        ArrayList<Sensor> sensorList = new ArrayList<>();
        sensorList.add(sensor);

        if (waveItRepository.getSensorState(Constants.SENSOR_BLUETOOTH) && bluetoothUtils.sensor != null) {
            sensorList.add(bluetoothUtils.sensor);
        }

        return sensorList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.sensorId);
        dest.writeByte(this.handled ? (byte) 1 : (byte) 0);
    }

    private Sensor(Parcel in) {
        this.sensorId = in.readString();
        this.handled = in.readByte() != 0;
    }

    public static final Creator<Sensor> CREATOR = new Creator<Sensor>() {
        public Sensor createFromParcel(Parcel source) {
            return new Sensor(source);
        }

        public Sensor[] newArray(int size) {
            return new Sensor[size];
        }
    };
}
