/*
 * Retrofit declarations for calls that change server state: creating, editing and deleting the
 * user's own show; starting, stopping, joining and leaving a show; generating a command preview;
 * and shortening a share link. Each returns an RxJava Observable that runs when subscribed, and
 * the bodies come from the request classes' factories.
 */
package com.norvevik.waveit.api;

import com.norvevik.waveit.api.request.ShareLinkRequest;
import com.norvevik.waveit.api.request.ShowActionRequest;
import com.norvevik.waveit.api.request.ShowDeleteRequest;
import com.norvevik.waveit.api.request.ShowRequest;
import com.norvevik.waveit.api.request.UserDataForRequest;
import com.norvevik.waveit.api.response.CommandsPreviewResponse;
import com.norvevik.waveit.api.response.JoinLeaveResponse;
import com.norvevik.waveit.api.response.ShareLinkResponse;
import com.norvevik.waveit.api.response.ShowSetResponse;
import com.norvevik.waveit.api.response.ShowStartStopResponse;

import retrofit2.http.Body;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Transactional requests for show's session process:
 * Start, Stop.. & CRUD (Create, Edit, Delete events)
 **/

public interface TransactionsApi {

    @POST("shows/myShow")
    Observable<ShowSetResponse> createShow(@Body ShowRequest showRequest);

    @PUT("shows/myShow")
    Observable<ShowSetResponse> editShow(@Body ShowRequest showRequest);

    @HTTP(method = "DELETE", path = "shows/myShow", hasBody = true)
    Observable<ShowSetResponse> deleteShow(@Body ShowDeleteRequest request);

    @POST("shows/{ID}/start")
    Observable<ShowStartStopResponse> startShow(@Path("ID") String showId,
                                                @Body ShowActionRequest showActionRequest);

    @POST("shows/{ID}/stop")
    Observable<ShowStartStopResponse> stopShow(@Path("ID") String showId,
                                               @Body ShowActionRequest showActionRequest);

    @POST("shows/{ID}/exit")
    Observable<JoinLeaveResponse> leaveShow(@Path("ID") String showId,
                                            @Body ShowActionRequest showActionRequest);

    /**
     * Unlike the other show calls, the ID is an int here; Retrofit converts it to its string form
     * for the path, and the body carries sensor data rather than tokens.
     */
    @PUT("shows/{ID}/join")
    Observable<JoinLeaveResponse> join(@Path("ID") int showId,
                                               @Body UserDataForRequest userDataForRequest);

    @POST("genPreview")
    Observable<CommandsPreviewResponse> getPreview(@Body ShowRequest request);

    /**
     * An absolute URL overrides the base URL, so this call goes to the external short-link
     * service, with the API key sent as the key query parameter.
     */
    @POST("https://firebasedynamiclinks.googleapis.com/v1/shortLinks?")
    Observable<ShareLinkResponse> getShortLink(@Query("key") String key,
                                               @Body ShareLinkRequest shareLinkRequest);
}
