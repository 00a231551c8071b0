/*
 * Holds one show as received from the server through Gson's field mapping, and passes it between
 * Android components as a Parcelable. Gson fills the fields directly, while the constructors,
 * create and the setters build or adjust shows inside the app. writeToParcel and the Parcel
 * constructor must keep the same field order. The copy constructor and create rebuild the director
 * command list, so adding, removing or replacing commands in the copy leaves the source list as it
 * was. Sorting looks at the id alone, while equals, hasChanged and isNewShow each check their own
 * set of fields.
 */
package com.norvevik.waveit.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Objects;
import com.norvevik.waveit.utils.Constants;

public class Show implements Comparable, Parcelable {
    public enum SaveType {STAR,
        BACK, EDIT, RESET, SHARE, LINK};
    private int id;
    private String name;
    /**
     * Filled only from the JSON key show_name: no setter, copy, create or parcel step touches it,
     * so it is null in shows that the app builds or unparcels.
     */
    @SerializedName("show_name")
    private String showName;
    @SerializedName("admin_token")
    private String adminToken;
    /**
     * Boxed so that an absent coordinate stays null. The fields id, name, latitude and longitude
     * carry no annotation, so Gson reads them from keys equal to the field names.
     */
    private Double latitude;
    private Double longitude;
    @SerializedName("start_date")
    private long startDate;
    @SerializedName("end_date")
    private long endDate;
    @SerializedName("is_my_show")
    private boolean isMyShow;
    @SerializedName("member_number")
    private int numberOfMembers;
    @SerializedName("phone_facing_user")
    private boolean phoneFacingUser;
    @SerializedName("repeat_effects")
    private int repeatEffects;
    /**
     * Stays null after the no-argument or three-argument constructor until it is set, and the copy
     * constructor, getDuration and getStrDuration iterate it without a null check.
     */
    @SerializedName("director_commands")
    private ArrayList<DirectorCommand> commandsList;
    @SerializedName("show_type")
    private String type;

    public Show() {

    }

    /**
     * Copies id, name, coordinates, admin token and repeat count, and rebuilds the command list
     * with a new DirectorCommand for each entry. Dates, member count, flags and type keep their
     * defaults, and otherShow's command list must be non-null.
     */
    public Show(Show otherShow) {
        id = otherShow.getId();
        name = otherShow.getName();
        latitude = otherShow.getLatitude();
        longitude = otherShow.getLongitude();
        adminToken = otherShow.getAdminToken();
        repeatEffects = otherShow.getRepeatEffects();
        commandsList = new ArrayList<DirectorCommand>();

        for (DirectorCommand command : otherShow.commandsList) {
            DirectorCommand newCommand = new DirectorCommand(command);
            commandsList.add(newCommand);
        }
    }

    public Show(int _id, String _name, int _numberOfMembers) {
        id = _id;
        name = _name;
        numberOfMembers = _numberOfMembers;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing one side without
     * the other shifts every later value. Null coordinates were written as 0, so they come back as
     * 0.0 rather than null.
     */
    private Show(Parcel in) {
        id = in.readInt();
        name = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        startDate = in.readLong();
        endDate = in.readLong();
        // Booleans travel as ints, 1 for true and 0 for false.
        isMyShow = (in.readInt() != 0);
        numberOfMembers = in.readInt();
        phoneFacingUser = (in.readInt() != 0);
        adminToken  = in.readString();
        repeatEffects = in.readInt();
        type = in.readString();
        commandsList = new ArrayList<DirectorCommand>();
        in.readTypedList(commandsList, DirectorCommand.CREATOR);
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShowName() {
        return showName;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public boolean isMyShow() {
        return isMyShow;
    }

    public void setIsMyShow(boolean isMyShow) {
        this.isMyShow = isMyShow;
    }

    public int getNumberOfMembers() {
        return numberOfMembers;
    }

    public void setNumberOfMembers(int numberOfMembers) {
        this.numberOfMembers = numberOfMembers;
    }

    public boolean isPhoneFacingUser() {
        return phoneFacingUser;
    }

    public void setPhoneFacingUser(boolean phoneFacingUser) {
        this.phoneFacingUser = phoneFacingUser;
    }

    public ArrayList<DirectorCommand> getCommandsList() {
        return commandsList;
    }

    public void setCommandsList(ArrayList<DirectorCommand> commands) {
        commandsList = commands;
    }

    public String getAdminToken() {
        return adminToken;
    }

    public void setAdminToken(String adminToken) {
        this.adminToken = adminToken;
    }

    public int getRepeatEffects() {
        return repeatEffects;
    }

    public void setRepeatEffects(int repeatEffects) {
        this.repeatEffects = repeatEffects;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
    /**
     * Builds a show from the given fields only: each command is copied and its effect cleared, and
     * _commandsList must be non-null. Coordinates, admin token and dates stay unset, so with _id 0
     * the result counts as new under isNewShow.
     */
    public static Show create(int _id, String _name, boolean _phoneFacingUser, ArrayList<DirectorCommand> _commandsList, int _repeatEffects, String _type) {
        Show newShowGoing = new Show();
        newShowGoing.setId(_id);
        newShowGoing.setName(_name);
        newShowGoing.setRepeatEffects(_repeatEffects);
        newShowGoing.setPhoneFacingUser(_phoneFacingUser);
        newShowGoing.setType(_type);
        newShowGoing.commandsList = new ArrayList<DirectorCommand>();

        for (DirectorCommand command : _commandsList) {
            DirectorCommand newCommand = new DirectorCommand(command);
            newCommand.setEffect(null);
            newShowGoing.commandsList.add(newCommand);
        }

        return newShowGoing;

    }

    /**
     * Orders by id alone; Integer.compare avoids the overflow that subtracting two ids could hit.
     * Passing anything other than a Show throws ClassCastException.
     */
    public int compareTo(Object otherShow) {
        int otherShowId = ((Show)otherShow).id;
        return Integer.compare(this.id, otherShowId);
    }

    /**
     * Two shows are equal when id, name, coordinates, ownership flag, member count and
     * phone-facing flag all match. Dates, admin token, type, repeat count and commands are
     * ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Show show = (Show) o;

        if (id != show.id) return false;
        if (!Objects.equals(name, show.name)) return false;
        if (!Objects.equals(latitude, show.latitude)) return false;
        if (!Objects.equals(longitude, show.longitude)) return false;
        if (isMyShow != show.isMyShow) return false;
        if (numberOfMembers != show.numberOfMembers) return false;
        return phoneFacingUser == show.phoneFacingUser;

    }

    /**
     * Mixes only id, name and coordinates, a subset of the fields that equals checks, so equal
     * shows always hash alike. A field added here must also be compared in equals.
     */
    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (latitude != null ? latitude.hashCode() : 0);
        result = 31 * result + (longitude != null ? longitude.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // For id 7, name Opening, an own show with 12 members and not facing the user, this gives
        // "7 / Opening / true / 12 / false".
        return String.valueOf(getId())+" / "+getName()+" / "+String.valueOf(isMyShow())+" / "+String.valueOf(getNumberOfMembers())+" / "+
                String.valueOf(this.phoneFacingUser);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        // A Parcel cannot hold a null double, so missing coordinates are written as 0, which
        // hasLocation later treats as no location.
        dest.writeDouble(this.latitude != null ? this.latitude : 0);
        dest.writeDouble(this.longitude != null ? this.longitude : 0);
        dest.writeLong(startDate);
        dest.writeLong(endDate);
        dest.writeInt(isMyShow ? 1 : 0);
        dest.writeInt(numberOfMembers);
        dest.writeInt(phoneFacingUser ? 1 : 0);
        dest.writeString(adminToken);
        dest.writeInt(repeatEffects);
        dest.writeString(type);
        dest.writeTypedList(commandsList);
    }

    public static final Parcelable.Creator<Show> CREATOR = new Parcelable.Creator<Show>() {
        public Show createFromParcel(Parcel in) {
            return new Show(in);
        }

        public Show[] newArray(int size) {
            return new Show[size];
        }
    };

    /**
     * A show is new when its id is 0 and its admin token is null or empty.
     */
    public boolean isNewShow() {
        return getId() == 0 && (getAdminToken() == null || getAdminToken().isEmpty());
    }

    public boolean hasName() {
        return getName() != null && !getName().isEmpty();
    }

    public boolean hasLocation() {
        // The null checks come first because comparing a null Double with 0 would unbox it and
        // throw. A coordinate equal to 0 also counts as missing.
        return getLongitude() != null && getLatitude() != null && getLongitude() != 0 && getLatitude() != 0;
    }

    /**
     * Reports a change only in name, latitude or longitude. Objects.equals makes null against null
     * count as unchanged, and otherShow must be non-null.
     */
    public boolean hasChanged(Show otherShow) {
        if (!Objects.equals(this.name, otherShow.getName())) {
            return true;
        }

        if (!Objects.equals(latitude, otherShow.getLatitude())) {
            return true;
        }

        if (!Objects.equals(longitude, otherShow.getLongitude())) {
            return true;
        }

        return false;
    }

    /**
     * Sums the command durations and multiplies by repeatEffects, then appends
     * Constants.TIME_UNIT; durations 3 and 5 repeated 2 times give 16.
     */
    public String getStrDuration() {
        int duration = 0;

        for (int i = 0; i < commandsList.size(); i++) {
            duration += commandsList.get(i).getDuration();
        }
        return String.valueOf(duration * repeatEffects) + Constants.TIME_UNIT;
    }

    /**
     * The same total as a number; with commands of 3 and 5 and an unset repeatEffects of 0 the
     * result is 0.
     */
    public int getDuration() {
        int duration = 0;

        for (int i = 0; i < commandsList.size(); i++) {
            duration += commandsList.get(i).getDuration();
        }

        return duration * repeatEffects;
    }
}
