/*
 * Holds the reply of the show set service: a result text, the admin token and the id of the show,
 * each left null when its key is missing.
 */
package com.norvevik.waveit.api.response;

import com.google.gson.annotations.SerializedName;

/**
 * Response object for the shows set service.
 */
public class ShowSetResponse {

    private String result;
    @SerializedName("admin_token")
    private String adminToken;

    @SerializedName("show_id")
    private String showId;

    public String getResult() {
        return result;
    }


    public String getShowId() {
        return showId;
    }

    public String getAdminToken() {
        return adminToken;
    }
}
