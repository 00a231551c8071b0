/*
 * Holds the reply of the commands list service: the phone's commands, the server clock, a start
 * date as raw text, an error text and whether the phone faces the user. Gson fills the fields from
 * the JSON reply, and each getter returns its field unchanged.
 */
package com.norvevik.waveit.api.response;

import com.google.gson.annotations.SerializedName;
import com.norvevik.waveit.models.Command;

import java.util.ArrayList;

/**
 * Response object for commands list service
 */
public class CommandsListResponse {

    //commands related to the phone
    @SerializedName("spectator_commands")
    private ArrayList<Command> commands = new ArrayList<>();

    //server time in millis
    @SerializedName("server_millis")
    private Long serverMillis;

    @SerializedName("start_date")
    private String startDate;

    //returned error
    private String error;

    /**
     * False when the key is missing from the reply.
     */
    @SerializedName("phone_facing_user")
    private boolean phoneFacingUser;

    public ArrayList<Command> getCommands() {
        return commands;
    }

    public Long getServerMillis() {
        return serverMillis;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getError() {
        return error;
    }

    public boolean isPhoneFacingUser() {
        return phoneFacingUser;
    }
}
