package com.norvevik.waveit.api.response;

import com.google.gson.annotations.SerializedName;

/**
 * Response object for the join and leave service.
 */
public class JoinLeaveResponse {
    /**
     * Not annotated, so Gson reads it from the JSON key "result".
     */
    private String result;
    @SerializedName("member_token")
    private String memberToken;

    public String getResult() {
        return result;
    }

    public String getMemberToken() {
        return memberToken;
    }
}
