package com.norvevik.waveit.api.response;

import java.util.ArrayList;

/**
 * Response object that holds the services related to the phone service plan.
 */
public class LoginServicesResponse {

    /**
     * Read from the "services" key. Null, not empty, when absent.
     */
    private ArrayList<String> services;

    public ArrayList<String> getServices() {
        return services;
    }
}
