package com.norvevik.waveit.models;

/**
 * A team member shown in the team grid: a picture resource and a name.
 */
public class MemberTeam {

    private int imageResourceId;
    private String name;

    public MemberTeam(int imageResourceId, String name) {
        this.imageResourceId = imageResourceId;
        this.name = name;
    }

    public int getImageResourceId() {
        return imageResourceId;
    }

    public String getName() {
        return name;
    }
}
