/*
 * Body for deleting the user's show, identifying it by device uuid, admin token and show id.
 */
package com.norvevik.waveit.api.request;

import com.google.gson.annotations.SerializedName;

public class ShowDeleteRequest {

    private String uuid;
    @SerializedName("admin_token")
    private String adminToken;
    @SerializedName("show_id")
    private String showId;

    private ShowDeleteRequest() {
    }

    /**
     * The id is converted to text, so 7 is sent as "7" under show_id.
     */
    public static ShowDeleteRequest create(String uuid, String adminToken, int showId) {
        ShowDeleteRequest showDeleteRequest = new ShowDeleteRequest();
        showDeleteRequest.uuid = uuid;
        showDeleteRequest.adminToken = adminToken;
        showDeleteRequest.showId = String.valueOf(showId);
        return showDeleteRequest;
    }
}
