package com.norvevik.waveit.api.response;

import com.norvevik.waveit.models.Sensor;

import java.util.ArrayList;

/**
 * Class that holds the sensor types supported by the app.
 */
public class SensorsListResponse {

    /**
     * Filled from the "sensors" key. Null when the server omits it.
     */
    private ArrayList<Sensor> sensors;

    public ArrayList<Sensor> getSensors() {
        return sensors;
    }
}
