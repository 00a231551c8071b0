/*
 * Carries the commands preview reply: a three-level nesting of command lists plus a flat list of
 * sound commands. Both fields start as null and stay null when the reply lacks their key, so
 * callers must check before iterating.
 */
package com.norvevik.waveit.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.norvevik.waveit.models.Command;

import java.util.ArrayList;
import java.util.List;

/**
 * Response object of the commands preview service.
 */
public class CommandsPreviewResponse {

    @SerializedName("commands")
    @Expose
    private List<List<ArrayList<Command>>> commands = null;
    @SerializedName("soundCommands")
    @Expose
    private ArrayList<Command> soundCommands = null;


    public List<List<ArrayList<Command>>> getCommands() {
        return commands;
    }


    public ArrayList<Command> getSoundCommands() {
        return soundCommands;
    }

}
