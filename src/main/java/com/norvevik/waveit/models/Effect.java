/*
 * Describes one effect type the show editor can offer: an id, a display label and whether it takes
 * a colour and a sound. It is read from JSON through the Gson names or built from a
 * CommandAttribute. The selected flag is UI state only: the copy constructor and the parcel both
 * leave it out, so copies start unselected.
 */
package com.norvevik.waveit.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Effect implements Parcelable {

    private String id;

    private String label;

    @SerializedName("accepts_color")
    private boolean acceptsColors;

    @SerializedName("accepts_sound")
    private boolean acceptsSound;

    /**
     * Defaults to false and changes only through setSelected.
     */
    private boolean selected;

    public Effect(Effect effect) {
        this.id = effect.getId();
        this.label = effect.getLabel();
        this.acceptsColors = effect.isAcceptsColors();
        this.acceptsSound = effect.isAcceptsSound();
    }

    public Effect(String id, String label, boolean acceptsColors, boolean acceptSound) {
        this.id = id;
        this.label = label;
        this.acceptsColors = acceptsColors;
        this.acceptsSound = acceptSound;
    }

    /**
     * Without explicit flags the effect accepts both colour and sound.
     */
    public Effect(String id, String label) {
        this.id = id;
        this.label = label;
        this.acceptsColors = true;
        this.acceptsSound = true;
    }

    public Effect(CommandAttribute commandAttribute) {
        this.id = commandAttribute.getId();
        // The attribute's value becomes the label.
        this.label = commandAttribute.getValue();
        this.acceptsColors = commandAttribute.isAcceptsColors();
        this.acceptsSound = commandAttribute.isAcceptsSound();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isAcceptsColors() {
        return acceptsColors;
    }

    public void setAcceptsColors(boolean acceptsColor) {
        this.acceptsColors = acceptsColor;
    }

    public boolean isAcceptsSound() {
        return acceptsSound;
    }

    public void setAcceptsSound(boolean acceptSound) {
        this.acceptsSound = acceptSound;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.label);
        // Booleans travel as ints, 1 for true and 0 for false, and the Parcel constructor reads
        // them back in this same order; any non-zero value reads as true.
        dest.writeInt(this.acceptsColors ? 1 : 0);
        dest.writeInt(this.acceptsSound ? 1 : 0);
    }

    private Effect(Parcel in) {
        this.id = in.readString();
        this.label = in.readString();
        this.acceptsColors = in.readInt() != 0;
        this.acceptsSound = in.readInt() != 0;
    }

    public static final Creator<Effect> CREATOR = new Creator<Effect>() {
        public Effect createFromParcel(Parcel source) {
            return new Effect(source);
        }

        public Effect[] newArray(int size) {
            return new Effect[size];
        }
    };
}
