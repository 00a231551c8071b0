package com.norvevik.waveit.api.response;

import com.google.gson.annotations.SerializedName;

/**
 * Response object for the identify service.
 */
public class IdentifyServiceResponse {

    @SerializedName("session_id")
    private String sessionId;

    /**
     * Null when the response carries no session_id key.
     */
    public String getSessionId() {
        return sessionId;
    }
}
