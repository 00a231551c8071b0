package com.norvevik.waveit.api.response;

import com.google.gson.annotations.SerializedName;
import com.norvevik.waveit.models.Effect;

import java.util.ArrayList;

/**
 * Response object for list of command types get service.
 */
public class CommandTypesListResponse {

    @SerializedName("command_types_array")
    private ArrayList<Effect> effects = new ArrayList<>();

    /**
     * Never returns null. An explicit JSON null replaces the field's initial empty list, so this
     * falls back to a fresh empty list.
     */
    public ArrayList<Effect> getEffects() {
        return effects == null ? new ArrayList<Effect>() : effects;
    }
}
