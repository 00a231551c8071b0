/*
 * Unpacks a push notification's data Bundle into a show start message: server time, start date,
 * action, show name and whether the phone should face its user. All of these are read as strings.
 */
package com.norvevik.waveit.models;

import android.os.Bundle;

import java.util.ArrayList;

public class PushNotificationModel {
    private String serverMillis;
    /**
     * The Bundle constructor does not fill this list, so it stays null.
     */
    private ArrayList<Command> spectatorCommands;
    private String startDate;
    private String action;
    private String showName;
    private boolean phoneFacingUser;

    public PushNotificationModel(Bundle data) {
        this.serverMillis = data.getString("server_millis");
        this.startDate = data.getString("start_date");
        this.action = data.getString("action");
        this.showName = data.getString("show_name");
        // "true" in any letter case gives true; any other text or a missing key gives false.
        this.phoneFacingUser = Boolean.parseBoolean(data.getString("phone_facing_user"));
    }

    public String getServerMillis() {
        return serverMillis;
    }

    public ArrayList<Command> getSpectatorCommands() {
        return spectatorCommands;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getAction() {
        return action;
    }

    public boolean isPhoneFacingUser() {
        return phoneFacingUser;
    }

    public String getShowName() {
        return showName;
    }
}
