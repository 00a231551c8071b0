package com.norvevik.waveit.models;

import com.google.gson.annotations.SerializedName;

/**
 * An attribute of a command type: its id, the value shown for it, and whether it takes a color and
 * a sound.
 */
public class CommandAttribute {

    private String id;
    private String value;
    @SerializedName("accepts_color")
    private boolean acceptsColors;
    @SerializedName("accepts_sound")
    private boolean acceptsSound;

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public boolean isAcceptsColors() {
        return acceptsColors;
    }

    public boolean isAcceptsSound() {
        return acceptsSound;
    }
}
