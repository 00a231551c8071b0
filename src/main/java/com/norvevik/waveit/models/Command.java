/*
 * Holds one show command as parsed from JSON, with Gson's SerializedName mapping snake_case keys
 * onto fields, plus runtime start and end dates and an executed flag. Getters turn stored seconds
 * into rounded milliseconds and raw hex colors into '#'-prefixed strings ready for
 * Color.parseColor. Identity is the command id: ordering, equality and hashing all use it. The
 * base execute does nothing, so subclasses that copy these package-visible fields supply the
 * behavior.
 */
package com.norvevik.waveit.models;

import android.view.View;

import com.google.gson.annotations.SerializedName;
import com.norvevik.waveit.activities.DetailShowActivity;
import com.norvevik.waveit.activities.ShowDisplayActivity;
import com.norvevik.waveit.activities.ShowPreviewActivity;
import com.norvevik.waveit.fragments.CreateShowFragment;

import java.io.Serializable;
import java.util.Date;

public class Command implements Comparable, CommandInterface, Serializable{

    String type;
    String color1;
    String color2;
    @SerializedName("is_on")
    boolean isOn;
    @SerializedName("sound_name")
    String sound;
    @SerializedName("sound_start_sec")
    double soundStartSec;
    double duration;
    @SerializedName("command_id")
    int commandId;

    private Effect effect;
    Date startDate;
    Date endDate;

    /**
     * Subclasses set this to true at the end of execute, and callers read it through isExecute.
     */
    boolean execute;

    public String getType() {
        return type;
    }

    public Effect getEffect() {
        return effect;
    }

    public void setEffect(Effect effect) {
        this.effect = effect;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getColor() {
        return "#" + color1;
    }

    public void setColor(String color) {
        this.color1 = color;
    }

    /**
     * duration is stored in seconds, so 1.5 becomes 1500 ms and 0.0004 rounds to 0.
     */
    public long getDuration() {
        return Math.round(duration * 1000);
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public int getCommandId() {
        return commandId;
    }

    public void setCommandId(int commandId) {
        this.commandId = commandId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    @Override
    public void execute(ShowDisplayActivity activity, ShowPreviewActivity previewActivity, int id, CreateShowFragment fragment, DetailShowActivity detailActivity, View relativeColor, View relativeFade) {

    }

    public void setExecute(boolean execute) {
        this.execute = execute;
    }

    public boolean isExecute() {
        return execute;
    }

    /**
     * Package-private so subclasses can pass it to Color.parseColor; a stored FF0000 becomes
     * #FF0000.
     */
    String getColor1() {
        return "#" + color1;
    }

    String getColor2() {
        return "#" + color2;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    /**
     * Uses the same seconds-to-milliseconds rounding as getDuration, so 2.25 s gives 2250.
     */
    public long getSoundStartSec() {
        return Math.round(soundStartSec * 1000);
    }

    public void setSoundStartSec(double soundStartSec) {
        this.soundStartSec = soundStartSec;
    }

    public boolean isOn() {
        return isOn;
    }

    public void setOn(boolean on) {
        isOn = on;
    }

    /**
     * Throws ClassCastException for any argument that is not a Command; two commands with equal
     * ids compare as 0.
     */
    @Override
    public int compareTo(Object o) {
        Command other = (Command) o;
        return Integer.compare(commandId, other.commandId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class match is required, so a Command and a CommandColor with the same id are
        // not equal.
        if (o == null || getClass() != o.getClass()) return false;
        Command command = (Command) o;
        return commandId == command.commandId;
    }

    @Override
    public int hashCode() {
        return commandId;
    }

    /**
     * A null color1 prints as 0, so id 7 with no color reads as 7, the type, then 0, joined by ' /
     * '.
     */
    @Override
    public String toString() {
        return String.valueOf(commandId) + " / " +
               type + " / " + (color1 != null? color1: "0");
    }
}
