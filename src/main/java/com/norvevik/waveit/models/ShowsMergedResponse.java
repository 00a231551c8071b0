/*
 * Pairs the general show list response with the user's own show response so both can be handled as
 * one value. Each getter delegates to one wrapped response: getShows, getCurrentlyShows and
 * getServerMillis need a non-null list response, and getMyShows needs a non-null own-show
 * response.
 */
package com.norvevik.waveit.models;

import com.norvevik.waveit.api.response.ShowGetResponse;
import com.norvevik.waveit.api.response.ShowsListResponse;

import java.util.ArrayList;

public class ShowsMergedResponse {
    private ShowsListResponse showsResponse;
    private ShowGetResponse myShowsResponse;

    public ShowsMergedResponse(ShowsListResponse showsListResponse, ShowGetResponse myShowsResponse) {
        this.showsResponse = showsListResponse;
        this.myShowsResponse = myShowsResponse;
    }

    public ArrayList<Show> getShows() {
        return showsResponse.getShowsList();
    }


    public ArrayList<Show> getMyShows() {
        return myShowsResponse.getShows();
    }

    public ArrayList<Integer> getCurrentlyShows() {
        return showsResponse.getCurrentlyShowsList();
    }

    public Long getServerMillis() {
        return showsResponse.getServerMillis();
    }
}
