/*
 * Body that pairs the device uuid with a map from each sensor id to that sensor's attribute map.
 */
package com.norvevik.waveit.api.request;

import com.google.gson.annotations.SerializedName;
import com.norvevik.waveit.models.Sensor;

import java.util.ArrayList;
import java.util.HashMap;

public class UserDataForRequest {

    private String uuid;
    @SerializedName("sensor_data")
    private HashMap<String,HashMap<String,Object>> sensor_data;


    private UserDataForRequest() {
    }

    public static UserDataForRequest create(String uuid, ArrayList<Sensor> sensorsList, int index) {
        UserDataForRequest userDataForRequest = new UserDataForRequest();
        userDataForRequest.uuid = uuid;
        userDataForRequest.sensor_data = new HashMap<>();
        // Each sensor becomes one map entry. A repeated sensor id keeps the attributes of the last
        // such sensor, and a null list throws NullPointerException before anything is added.
        for (Sensor sensor: sensorsList) {
            userDataForRequest.sensor_data.put(sensor.getSensorId(),sensor.getAttributesHash());
        }
        return userDataForRequest;
    }
}
