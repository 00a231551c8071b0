/*
 * Places one phone of a sample layout on screen, scaling its x and y grid coordinates to the
 * container's size. Each phone also carries its spectator commands plus the ids of the views that
 * show its colour and fade.
 */
package com.norvevik.waveit.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SamplePhone {

    private static float MAX_COORDINATE = 39;

    private static float MIN_COORDINATE = 0;

    private float y;

    public float getY(float containerSize) {
        // Maps the 0 to 39 grid onto the container, so y 19.5 in a 780-pixel container lands at
        // 390.
        return (y * containerSize) / MAX_COORDINATE;
    }

    public void setY(float y) {
        this.y = y;
    }

    private float x;

    public float getX(float containerSize) {
        return (x * containerSize) / MAX_COORDINATE;
    }

    public void setX(float x) {
        this.x = x;
    }

    @SerializedName("spectator_commands")
    private ArrayList<Command> spectatorCommands;

    public ArrayList<Command> getSpectatorCommands() {
        return spectatorCommands;
    }

    public void setSpectatorCommands(ArrayList<Command> spectatorCommands) {
        this.spectatorCommands = spectatorCommands;
    }

    private int viewId;

    public int getViewId() {
        return viewId;
    }

    public void setViewId(int viewId) {
        this.viewId = viewId;
    }

    private int fadeViewId;

    public int getFadeViewId() {
        return fadeViewId;
    }

    public void setFadeViewId(int fadeViewId) {
        this.fadeViewId = fadeViewId;
    }
}
