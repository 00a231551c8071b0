/*
 * Holds the show start and stop reply: a result text, the server time and the start date, both
 * numbers left at 0 when their key is absent.
 */
package com.norvevik.waveit.api.response;

import com.google.gson.annotations.SerializedName;

/**
 * Response for the show start and stop service.
 */
public class ShowStartStopResponse {

    private String result;

    @SerializedName("server_millis")
    private long serverMillis;

    @SerializedName("start_date")
    public long startDate;

    public String getResult() {
        return result;
    }


    public long getStartDate() {
        return startDate;
    }

    public long getServerMillis() {
        return serverMillis;
    }
}
