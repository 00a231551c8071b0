/*
 * Holds one step of a show as edited by the director: an effect type, a colour, a sound name and a
 * duration in seconds. Gson names map the JSON fields, and Parcelable support lets it pass between
 * screens. The colour is stored without its leading '#' and getColor adds it back, so the stored
 * and returned strings differ. Choosing an Effect also sets the type to its id, and ordering,
 * equality and hashing all include commandId.
 */
package com.norvevik.waveit.models;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DirectorCommand implements Comparable, Serializable, Parcelable {

    private String color;

    private int intColor;

    @SerializedName("sound_name")
    private String sound;

    private int duration;

    private String type;

    @SerializedName("command_id")
    private int commandId;

    private Effect effect;

    private Sound soundType;

    public Effect getEffect() {
        return effect;
    }

    /**
     * Keeps type in step with the effect; passing null leaves the old type in place.
     */
    public void setEffect(Effect effect) {
        this.effect = effect;
        if (effect != null) {
            this.type = effect.getId();
        }
    }

    /**
     * Strips the '#' that getColor adds, so the copy stores the same bare hex; commandId, effect
     * and soundType are not copied and start at their defaults.
     */
    public DirectorCommand(DirectorCommand directorCommand) {
        setColor(directorCommand.getColor().replace("#", ""));
        setDuration(directorCommand.getDuration());
        setType(directorCommand.getType());
        setSound(directorCommand.getSound());
    }

    public DirectorCommand(Effect effect, Sound sound, String color, String duration) {
        this.effect = effect;
        this.type = effect.getId();
        this.soundType = sound;
        this.sound = sound.getName();
        this.color = color;
        // Accepts labels like "5 s", which become 5; text that is not a number after removing " s"
        // throws NumberFormatException.
        this.duration = Integer.parseInt(duration.replace(" s", ""));
    }

    public DirectorCommand(Effect effect, Sound sound, String color, int duration) {
        this.effect = effect;
        this.type = effect.getId();
        this.soundType = sound;
        this.sound = sound.getName();
        this.color = color;
        this.duration = duration;
    }

    public DirectorCommand(String color, int duration, String sound, String type) {
        this.color = color;
        this.duration = duration;
        this.sound = sound;
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getColor() {
        return "#" + color;
    }

    public int getIntColor() {
        // Any type containing "Flash" renders as white whatever the stored colour; otherwise a
        // colour such as "ff8800" is parsed as "#ff8800", and a malformed one throws
        // IllegalArgumentException.
        return getType().contains("Flash") ? Color.WHITE : Color.parseColor(getColor());
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public Sound getSoundType() {
        return soundType;
    }

    public void setSoundType(Sound soundType) {
        this.soundType = soundType;
    }

    @Override
    public int compareTo(Object another) {
        // Sorts by commandId only; comparing against anything but a DirectorCommand throws
        // ClassCastException.
        return Integer.compare(this.commandId, ((DirectorCommand) another).commandId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DirectorCommand that = (DirectorCommand) o;

        if (commandId != that.commandId) return false;
        if (duration != that.duration) return false;
        // Type and sound are ignored, so two commands differing only in effect count as equal.
        return color != null ? color.equals(that.color) : that.color == null;

    }

    @Override
    public int hashCode() {
        int result = color != null ? color.hashCode() : 0;
        result = 31 * result + commandId;
        // Hashes the same three fields that equals compares, so equal commands share a hash;
        // duration goes through its double bit pattern first.
        result = 31 * result + Long.valueOf(Double.doubleToLongBits(duration)).hashCode();
        return result;
    }

    @Override
    public String toString() {
        return String.valueOf(commandId) + " / " + type + " / " + ((color != null) ?
                color : "0");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these in exactly this order, so any field added here must
        // be read at the same position; soundType is not included.
        dest.writeString(this.color);
        dest.writeString(this.sound);
        dest.writeInt(this.intColor);
        dest.writeInt(this.duration);
        dest.writeString(this.type);
        dest.writeInt(this.commandId);
        dest.writeParcelable(this.effect, flags);
    }

    private DirectorCommand(Parcel in) {
        this.color = in.readString();
        this.sound = in.readString();
        this.intColor = in.readInt();
        this.duration = in.readInt();
        this.type = in.readString();
        this.commandId = in.readInt();
        this.effect = in.readParcelable(Effect.class.getClassLoader());
    }

    public static final Creator<DirectorCommand> CREATOR = new Creator<DirectorCommand>() {
        public DirectorCommand createFromParcel(Parcel source) {
            return new DirectorCommand(source);
        }

        public DirectorCommand[] newArray(int size) {
            return new DirectorCommand[size];
        }
    };

}
