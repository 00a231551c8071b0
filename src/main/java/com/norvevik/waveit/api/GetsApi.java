/*
 * Retrofit declarations for the read calls that set up a show: sensor and effect catalogs, nearby
 * and own shows, templates, sounds, command lists, previews and the password reminder. Each method
 * returns an RxJava Observable that makes the HTTP call when subscribed, and the relative paths
 * resolve against the Retrofit base URL. Location arguments are boxed Doubles, so a null latitude
 * or longitude drops that query parameter instead of sending a number.
 */
package com.norvevik.waveit.api;

import com.norvevik.waveit.api.request.PreviewRequest;
import com.norvevik.waveit.api.request.UserDataForRequest;
import com.norvevik.waveit.api.response.CommandTypesListResponse;
import com.norvevik.waveit.api.response.CommandsListResponse;
import com.norvevik.waveit.api.response.ForgetPasswordResponse;
import com.norvevik.waveit.api.response.PreviewResponse;
import com.norvevik.waveit.api.response.SensorsListResponse;
import com.norvevik.waveit.api.response.ShowGetResponse;
import com.norvevik.waveit.api.response.ShowsListResponse;
import com.norvevik.waveit.api.response.SoundsGetResponse;
import com.norvevik.waveit.api.response.TemplatesListResponse;
import com.norvevik.waveit.models.Template;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * GET requests for show start-up process:
 * list of nearby shows, sensors, effect's types, templates, Forget Password...
 **/

public interface GetsApi {

    @GET("sensors/")
    Observable<SensorsListResponse> getSensors();

    /**
     * Sends the device uuid with position and locale; any null argument is left out of the query
     * string rather than sent empty.
     */
    @GET("shows/")
    Observable<ShowsListResponse> getNearbyShows(@Query("uuid") String uuid,
                                                 @Query("latitude") Double latitude,
                                                 @Query("longitude") Double longitude,
                                                 @Query("locale") String locale);

    @GET("shows/effects/")
    Observable<CommandTypesListResponse> getEffectTypes(@Query("latitude") Double latitude,
                                                        @Query("longitude") Double longitude,
                                                        @Query("locale") String locale);

    /**
     * Although it only fetches commands, this is a POST because the user's uuid and sensor
     * readings travel in the JSON body; the showId fills {ID} in the path.
     */
    @POST("shows/{ID}/commands/")
    Observable<CommandsListResponse> getCommandsByShow(@Path("ID") String showId,
                                                       @Body UserDataForRequest userDataForRequest
    );

    @POST("shows/preview/")
    Observable<PreviewResponse> getPreview(@Body PreviewRequest previewRequest);


    /**
     * Names and details use two endpoints but share TemplatesListResponse, so callers can tell
     * them apart only by which method they called.
     */
    @GET("template/names/")
    Observable<TemplatesListResponse> getTemplatesNames(@Query("latitude") Double latitude,
                                              @Query("longitude") Double longitude,
                                              @Query("locale") String locale);
    
    @GET("template/details/")
    Observable<TemplatesListResponse> getTemplateDetails(@Query("latitude") Double latitude,
                                                         @Query("longitude") Double longitude,
                                                         @Query("locale") String locale);

    /**
     * Returns the Template model directly rather than a response wrapper.
     */
    @GET("template/{ID}/")
    Observable<Template> getTemplate(@Path("ID") String templateId);


    @GET("sounds")
    Observable<SoundsGetResponse> getSounds(@Query("locale") String locale);

    @GET("shows/myShow/")
    Observable<ShowGetResponse> getMyShows(@Query("uuid") String uuid);

    /**
     * Sends the email as a query parameter on a GET request.
     */
    @GET("password/")
    Observable<ForgetPasswordResponse> forgetPassword(@Query("email") String email);
}
