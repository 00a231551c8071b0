/*
 * Body for starting, stopping or leaving a show: the device uuid, the admin token, the show id
 * sent as a string, and a member token that one factory leaves unset.
 */
package com.norvevik.waveit.api.request;

import com.google.gson.annotations.SerializedName;
import com.norvevik.waveit.models.Show;

public class ShowActionRequest {

    private String uuid;
    @SerializedName("admin_token")
    private String adminToken;
    @SerializedName("show_id")
    private String showId;
    @SerializedName("member_token")
    private String memberToken;

    private ShowActionRequest() {
    }

    /**
     * Converts the numeric id with String.valueOf, so show 42 is sent as "42".
     */
    public static ShowActionRequest create(String uuid, String adminToken, int showId, String memberToken) {
        ShowActionRequest showActionRequest = new ShowActionRequest();
        showActionRequest.uuid = uuid;
        showActionRequest.adminToken = adminToken;
        showActionRequest.showId = String.valueOf(showId);
        showActionRequest.memberToken = memberToken;
        return showActionRequest;
    }

    /**
     * Takes the admin token and id from the show and leaves memberToken null.
     */
    public static ShowActionRequest create(String uuid, Show show) {
        ShowActionRequest showActionRequest = new ShowActionRequest();
        showActionRequest.uuid = uuid;
        showActionRequest.adminToken = show.getAdminToken();
        showActionRequest.showId = String.valueOf(show.getId());
        return showActionRequest;
    }

}
