/*
 * Holds the shows get reply: a list of shows, exposed through getShows, and an admin token.
 */
package com.norvevik.waveit.api.response;

import com.google.gson.annotations.SerializedName;
import com.norvevik.waveit.models.Show;

import java.util.ArrayList;

/**
 * Response object for shows get service.
 */
public class ShowGetResponse {

    private ArrayList<Show> show;

    @SerializedName("admin_token")
    private String adminToken;

    public String getAdminToken() {
        return adminToken;
    }

    /**
     * Returns null when the reply has no show list.
     */
    public ArrayList<Show> getShows() {
        return show;
    }
}
