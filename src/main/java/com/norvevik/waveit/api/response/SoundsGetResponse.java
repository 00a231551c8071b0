/*
 * Holds the sounds list from the get sounds reply.
 */
package com.norvevik.waveit.api.response;

import com.google.gson.annotations.SerializedName;
import com.norvevik.waveit.models.Sound;

import java.util.ArrayList;

/**
 * Response object for the get sounds service.
 */
public class SoundsGetResponse {

    @SerializedName("available_sounds_array")
    private ArrayList<Sound> soundsList = new ArrayList<>();

    /**
     * Never returns null; after an explicit null in the reply it hands back a fresh, unstored
     * empty list on each call.
     */
    public ArrayList<Sound> getSoundsList() {
        return soundsList == null ? new ArrayList<Sound>() : soundsList;
    }
}
