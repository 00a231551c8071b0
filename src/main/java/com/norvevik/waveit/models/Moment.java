/*
 * Models one timed step of a show timeline. It keeps the colour as a packed int, along with a
 * duration, a selection flag, a sound id and the effect id it came from.
 */
package com.norvevik.waveit.models;

public class Moment {

    public enum Type {
        COLOR, FLASH
    }

    private int color;

    private int duration;

    private boolean selected;

    private int soundId;

    private Type type;

    private String effectId;

    private int momentId;

    /**
     * effectId must be non-null; an id containing "Flash" gives Type.FLASH and anything else
     * Type.COLOR, and soundId starts at 0.
     */
    public Moment(int color, int duration, boolean selected, String effectId, int momentId) {
        this.color = color;
        this.duration = duration;
        this.selected = selected;
        this.effectId = effectId;
        this.soundId = 0;
        this.type = effectId.contains("Flash") ? Type.FLASH : Type.COLOR;
        this.momentId = momentId;
    }

    public int getMomentId() {
        return momentId;
    }

    public void setMomentId(int momentId) {
        this.momentId = momentId;
    }

    public String getEffectId() {
        return effectId;
    }

    /**
     * Only the id changes here; type keeps the value worked out in the constructor.
     */
    public void setEffect(String effect) {
        this.effectId = effect;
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

    public int getSoundId() {
        return soundId;
    }

    public void setSoundId(int soundId) {
        this.soundId = soundId;
    }

    public Type getType() {
        return type;
    }
}
