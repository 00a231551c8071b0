/*
 * Holds a named, numbered list of director commands received from the server, with Gson mapping
 * the JSON key commands to the list. The only constructor is private and reads a parcel, so
 * outside code gets instances through CREATOR or deserialization. That constructor must read
 * fields in the same order writeToParcel writes them.
 */
package com.norvevik.waveit.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Template implements Serializable, Parcelable {

    private int id;
    private String name;
    @SerializedName("commands")
    private ArrayList<DirectorCommand> commandsList;


    private Template(Parcel in) {
        id = in.readInt();
        name = in.readString();
        commandsList = new ArrayList<>();
        in.readTypedList(commandsList, DirectorCommand.CREATOR);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ArrayList<DirectorCommand> getCommandsList() {
        return commandsList;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        // The command list goes last and is read back with DirectorCommand.CREATOR, so both sides
        // depend on DirectorCommand being Parcelable.
        dest.writeTypedList(commandsList);
    }

    public static final Creator<Template> CREATOR = new Creator<Template>() {
        public Template createFromParcel(Parcel in) {
            return new Template(in);
        }

        public Template[] newArray(int size) {
            return new Template[size];
        }
    };

}
