/*
 * Body for creating, editing or previewing a show. It nests a Show built through Show.create
 * alongside the device uuid, admin token, position, repeat count and a registration token. The
 * three factories fill different subsets of these fields.
 */
package com.norvevik.waveit.api.request;

import com.google.gson.annotations.SerializedName;
import com.norvevik.waveit.models.Show;

public class ShowRequest {

    private String uuid;
    private Show show;
    @SerializedName("admin_token")
    private String adminToken;
    private double latitude;
    private double longitude;
    @SerializedName("repeat_effects")
    private int repeatEffects;
    @SerializedName("registration_token")
    private String registrationToken;

    private ShowRequest() {
    }

    /**
     * Here the nested show's repeat count comes from the repeatEffects argument, not from the
     * passed show, so both levels of the body carry the same value.
     */
    public static ShowRequest create(String uuid, String registrationToken, double latitude, double longitude, String adminToken, Show show, int repeatEffects) {
        ShowRequest showRequest = new ShowRequest();
        showRequest.uuid = uuid;
        showRequest.registrationToken = registrationToken;
        showRequest.latitude = latitude;
        showRequest.longitude = longitude;
        showRequest.adminToken = adminToken;
        showRequest.repeatEffects = repeatEffects;
        showRequest.show = Show.create(show.getId(), show.getName(), show.isPhoneFacingUser(), show.getCommandsList(), repeatEffects, show.getType());
        return showRequest;
    }

    public static ShowRequest create(String uuid, Show show) {
        ShowRequest showRequest = new ShowRequest();
        showRequest.uuid = uuid;
        // A new show has no admin token yet, so an empty string is sent; registrationToken stays
        // null in this factory.
        showRequest.adminToken = show.isNewShow() ? "" : show.getAdminToken();
        showRequest.latitude = show.getLatitude();
        showRequest.longitude = show.getLongitude();
        showRequest.repeatEffects = show.getRepeatEffects();
        showRequest.show = Show.create(show.getId(), show.getName(), show.isPhoneFacingUser(), show.getCommandsList(), show.getRepeatEffects(), show.getType());
        return showRequest;
    }

    /**
     * Only uuid and show are set, so adminToken and registrationToken stay null and the primitive
     * latitude and longitude stay 0.0. The top-level repeat count is 0 even when the nested show
     * has one.
     */
    public static ShowRequest createPreview(String uuid, Show show) {
        ShowRequest showRequest = new ShowRequest();
        showRequest.uuid = uuid;
        showRequest.show = Show.create(show.getId(), show.getName(), show.isPhoneFacingUser(), show.getCommandsList(), show.getRepeatEffects(), show.getType());
        return showRequest;
    }
}
