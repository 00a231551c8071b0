/*
 * Holds the shows list reply: the shows, the ids of the user's current shows, the joined show id,
 * the server time, the next available date and whether a show can be created.
 */
package com.norvevik.waveit.api.response;

import com.google.gson.annotations.SerializedName;
import com.norvevik.waveit.models.Show;

import java.util.ArrayList;

public class ShowsListResponse {

    @SerializedName("my_currently_shows_id")
    private ArrayList<Integer> currentlyShowsList;

    @SerializedName("shows")
    private ArrayList<Show> showsList;

    @SerializedName("my_currently_joined_show_id")
    private int myJoinedShowId;

    /**
     * Null when absent, while the primitive id and date fields fall back to 0.
     */
    @SerializedName("server_millis")
    private Long serverMillis;

    @SerializedName("next_date_available")
    private long nextDateAvailable;

    /**
     * Gson runs the default constructor, so this initializer survives a missing key and creation
     * stays allowed unless the reply says false.
     */
    @SerializedName("can_create_show")
    private boolean canCreateShow = true;



    public ArrayList<Integer> getCurrentlyShowsList() {
        return currentlyShowsList;
    }

    public ArrayList<Show> getShowsList() {
        return showsList;
    }

    public int getMyJoinedShowId() {
        return myJoinedShowId;
    }

    public Long getServerMillis() {
        return serverMillis;
    }

    public boolean isCanCreateShow() {
        return canCreateShow;
    }

    public long getNextDateAvailable() {
        return nextDateAvailable;
    }
}
