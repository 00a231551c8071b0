/*
 * Holds one sound, either parsed by Gson from the server or built by the editor. Gson maps fields
 * by name, reading id into soundId and media_link into mediaLink. moments is transient, so Gson
 * neither reads nor writes it. The two constructors take their arguments in different orders: the
 * first takes id, name, label and duration, the second label, name, duration and color.
 */
package com.norvevik.waveit.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A sound option from the server, or a sound track of the editor that spans some moments. A track
 * with an empty name is a gap that no sound covers.
 */
public class Sound {

    @SerializedName("id")
    private int soundId;
    private String name;
    private String label;
    @SerializedName("media_link")
    private String mediaLink;
    private int color;
    private int duration;
    private boolean selected;
    /**
     * getMoments returns this list itself, so callers add and remove moments on it directly.
     */
    private transient ArrayList<Moment> moments = new ArrayList<>();

    public Sound(int soundId, String name, String label, int duration) {
        this.soundId = soundId;
        this.name = name;
        this.label = label;
        this.duration = duration;
    }

    public Sound(String label, String name, int duration, int color) {
        this.label = label;
        this.name = name;
        this.duration = duration;
        this.color = color;
    }

    public int getSoundId() {
        return soundId;
    }

    public void setSoundId(int soundId) {
        this.soundId = soundId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getMediaLink() {
        return mediaLink;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public ArrayList<Moment> getMoments() {
        return moments;
    }
}
