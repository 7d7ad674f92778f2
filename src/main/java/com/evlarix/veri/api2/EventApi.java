/*
 * Declares the REST endpoints that Retrofit turns into Call objects for the eventApi, assetApi and
 * userApi clients. Each method maps to one HTTP verb and path. @Path values fill the braces,
 * @Query values become URL parameters, and @Body objects are serialized by the converter of the
 * client that built the proxy. Every path begins with "/", so Retrofit resolves it from the root
 * of the client's host and ignores any path part of the base URL. The interface holds no state;
 * extra headers, caching and interceptors come from whichever client implements it.
 */
package com.evlarix.veri.api2;

import com.evlarix.veri.api.dto.ActionResponse;
import com.evlarix.veri.api.dto.AssetListResponse;
import com.evlarix.veri.api.dto.AssetWrapper;
import com.evlarix.veri.api.dto.AssetsResponse;
import com.evlarix.veri.api.dto.CountResponse;
import com.evlarix.veri.api.dto.DeletedAssetsResponse;
import com.evlarix.veri.api.dto.EventGuestsAndInvites;
import com.evlarix.veri.api.dto.EventTypesResponse;
import com.evlarix.veri.api.dto.EventsResponse;
import com.evlarix.veri.api.dto.HashResponse;
import com.evlarix.veri.api.dto.InvitesAndGuestsResponse;
import com.evlarix.veri.api.dto.LikesResponse;
import com.evlarix.veri.api.dto.NotificationsResponse;
import com.evlarix.veri.api.dto.UserProfile;
import com.evlarix.veri.api.model.AccountSetup;
import com.evlarix.veri.api.model.AssetReport;
import com.evlarix.veri.api.model.CreateEventRequest;
import com.evlarix.veri.api.model.DeviceRegistration;
import com.evlarix.veri.api.model.EditEventRequest;
import com.evlarix.veri.api.model.EventAcceptance;
import com.evlarix.veri.api.model.EventFilter;
import com.evlarix.veri.api.model.EventInvites;
import com.evlarix.veri.api.model.InviteRequest;
import com.evlarix.veri.api.model.NotificationSettings;
import com.evlarix.veri.api.model.PhoneToken;
import com.evlarix.veri.api.model.PhoneVerification;
import com.evlarix.veri.api.model.TokenRequest;
import com.evlarix.veri.api.model.UserContact;
import com.evlarix.veri.model.Event;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface EventApi {

    /**
     * Called by fetchEvents through execute(), so it runs on the caller's thread.
     */
    @GET("/v2/events")
    @Headers({"Content-Type: application/json"})
    Call<EventsResponse> getEvents();

    @GET("/v2/event/{event_id}/previous_invites")
    @Headers({"Content-Type: application/json"})
    Call<EventGuestsAndInvites> getPreviousInvites(
            @Path("event_id") long id);

    /**
     * guests_only takes an int; ApiServiceImpl passes 1 or 0.
     */
    @GET("/v1/event/guest_list/{event_id}")
    Call<InvitesAndGuestsResponse> getGuestList(@Path("event_id") long eventId,
                                                @Query("guests_only") int guestsOnly);

    @PUT("/v1/event/{event_id}/promote/{guest_id}")
    @Headers({"Content-Type: application/json"})
    Call<Void> promoteGuest(@Path("event_id") long eventId, @Path("guest_id") long guestId);

    /**
     * A null order or uids leaves that query parameter out of the URL.
     */
    @GET("/v1/feed/{event_id}")
    Call<AssetsResponse> getFeed(@Path("event_id") long eventId,
                                 @Query("offset") long offset,
                                 @Query("limit") int limit,
                                 @Query("order") String order,
                                 @Query("uids") String uids);

    /**
     * contact_info is percent-encoded into the path as a single segment.
     */
    @DELETE("/v1/event/invite/{event_id}/{contact_info}")
    @Headers({"Content-Type: application/json"})
    Call<Void> deleteInvite(@Path("event_id") long eventId, @Path("contact_info") String contactInfo);

    @PUT("/v1/event/accept")
    @Headers({"Content-Type: application/json"})
     Call<Event> acceptInvite(@Body EventAcceptance eventAcceptance);

    @POST("/v1/event/guest")
    @Headers({"Content-Type: application/json"})
    Call<Void> addGuest(@Body UserContact contacts);

    /**
     * This endpoint and login, createUser and validateToken are the ones ApiServiceImpl calls
     * through userApi.
     */
    @POST("/v1/phone/confirm")
    @Headers({"Content-Type: application/json"})
    Call<Void> confirmPhone(@Body PhoneVerification phoneParam);

    @POST("/v2/event")
    @Headers({"Content-Type: application/json"})
    Call<Event> createEvent(@Body CreateEventRequest eventRequestBody);

    /**
     * Same path as createEvent; PUT edits an event and POST creates one.
     */
    @PUT("/v2/event")
    @Headers({"Content-Type: application/json"})
    Call<Event> updateEvent(@Body EditEventRequest editRequestBody);

    /**
     * A POST so the EventFilter can travel as a JSON body instead of query parameters.
     */
    @POST("/v2/event/hash")
    @Headers({"Content-Type: application/json"})
    Call<HashResponse> getEventHash(@Body EventFilter eventFilter);

    @POST("/v1/event/invites")
    @Headers({"Content-Type: application/json"})
    Call<Void> sendInvites(@Body InviteRequest inviteRequest);

    @POST("/v1/login")
    @Headers({"Content-Type: application/json"})
    Call<ActionResponse> login(@Body PhoneToken phoneToken);

    /**
     * Same path as sendInvites but with PUT; updateInviteNames calls it.
     */
    @PUT("/v1/event/invites")
    @Headers({"Content-Type: application/json"})
    Call<Void> updateInvites(@Body EventInvites eventInvites);

    @PUT("/v1/push_registration")
    @Headers({"Content-Type: application/json"})
    Call<Void> registerPush(@Body DeviceRegistration deviceRegistration);

    @POST("/v1/asset_report")
    @Headers({"Content-Type: application/json"})
    Call<Void> reportAsset(@Body AssetReport assetReport);

    /**
     * ApiServiceImpl reads the Http-X-Access-Token response header from this call and from
     * validateToken.
     */
    @POST("/v2/user")
    @Headers({"Content-Type: application/json"})
    Call<UserProfile> createUser(@Body AccountSetup accountSetup);

    @PUT("/v2/user")
    @Headers({"Content-Type: application/json"})
    Call<UserProfile> updateUser(@Body NotificationSettings notificationSettings);

    @POST("/v2/session/validate_token")
    @Headers({"Content-Type: application/json"})
    Call<UserProfile> validateToken(@Body TokenRequest tokenRequest);

    /**
     * POST with no body; the asset is named only by the uuid path segment.
     */
    @POST("/v1/asset/{uuid}/full_length_video_unavailable")
    @Headers({"Content-Type: application/json"})
    Call<Void> markVideoUnavailable(@Path("uuid") String uuid);

    /**
     * hash is a path segment, and the boolean becomes exclude_expired=true or false.
     */
    @GET("/v3/events/search/{hash}")
    Call<List<Event>> searchEvents(@Path("hash") String hash,
                                   @Query("exclude_expired") boolean excludeExpired);

    /**
     * deleteCurrentUser below uses the same verb and path without the keep parameter.
     */
    @DELETE("/v1/user")
    @Headers({"Content-Type: application/json"})
    Call<Void> deleteUser(@Query("keep") boolean keepContent);

    @GET("/v1/event_types")
    @Headers({"Content-Type: application/json"})
    Call<EventTypesResponse> getEventTypes();

    /**
     * Unlike most endpoints here, it declares no Content-Type header.
     */
    @GET("/v2/event/{event_id}")
    Call<Event> getEvent(@Path("event_id") long eventId);

    /**
     * offset and limit page through notifications; fetchNotifications passes them unchanged.
     */
    @GET("/v1/notifications")
    Call<NotificationsResponse> getNotifications(@Query("offset") long offset,
                                               @Query("limit") int limit);

    @PUT("/v1/event/{event_id}/demote/{guest_id}")
    @Headers({"Content-Type: application/json"})
    Call<Void> demoteGuest(@Path("event_id") long eventId, @Path("guest_id") long guestId);

    /**
     * The code goes as a query parameter because this DELETE has no body.
     */
    @DELETE("/v1/user/do_delete")
    @Headers({"Content-Type: application/json"})
    Call<Void> deleteAccount(@Query("code") String code);

    @POST("/v1/user/verify")
    @Headers({"Content-Type: application/json"})
    Call<Void> verifyUser();

    @GET("/v1/event/{event_id}/deleted_assets")
    @Headers({"Content-Type: application/json"})
    Call<DeletedAssetsResponse> getDeletedAssets(@Path("event_id") long eventId);

    /**
     * Removes a guest by user id; deleteInvite removes an invite by contact info.
     */
    @DELETE("/v1/event/guest/{event_id}/{guest_user_id}")
    @Headers({"Content-Type: application/json"})
    Call<Void> removeGuest(@Path("event_id") long eventId,
                           @Path("guest_user_id") long guestId);

    /**
     * Shared by the blocking getAccount and the asynchronous getUser.
     */
    @GET("/v2/user")
    @Headers({"Content-Type: application/json"})
    Call<UserProfile> getUser();

    @POST("/v1/event/{event_id}/upload_completed")
    @Headers({"Content-Type: application/json"})
    Call<Void> markUploadCompleted(@Path("event_id") long eventId);

    @DELETE("/v1/session")
    @Headers({"Content-Type: application/json"})
    Call<Void> deleteSession();

    @DELETE("/v1/event/{event_id}")
    @Headers({"Content-Type: application/json"})
    Call<Void> deleteEvent(@Path("event_id") long eventId);

    @GET("/v1/notifications/count")
    @Headers({"Content-Type: application/json"})
    Call<CountResponse> getNotificationCount();

    /**
     * Called through both eventApi and assetApi, so the same path can be answered by either
     * client.
     */
    @GET("/v1/asset/{id}")
    @Headers({"Content-Type: application/json"})
    Call<AssetWrapper> getAsset(@Path("id")long id);

    /**
     * Same path as getNotificationCount, with DELETE.
     */
    @DELETE("/v1/notifications/count")
    @Headers({"Content-Type: application/json"})
    Call<Void> deleteNotificationCount();

    @DELETE("/v1/asset/{asset_id}")
    Call<Void> deleteAsset(@Path("asset_id") long assetId);

    @DELETE("/v1/user")
    @Headers({"Content-Type: application/json"})
    Call<Void> deleteCurrentUser();


    /**
     * Like and unlike are separate POST paths rather than POST and DELETE on one path.
     */
    @POST("/v1/asset/{asset_id}/like")
    @Headers({"Content-Type: application/json"})
    Call<Void> likeAsset(@Path("asset_id") long assetId);

    @POST("/v1/asset/{asset_id}/unlike")
    @Headers({"Content-Type: application/json"})
    Call<Void> unlikeAsset(@Path("asset_id") long assetId);

    /**
     * Full listing; getEventSummary reads the /all_minimal variant into the same type.
     */
    @GET("/v1/event/{event_id}/all")
    @Headers({"Content-Type: application/json"})
    Call<AssetListResponse> getEventDetails(@Path("event_id") long eventId);

    @GET("/v1/event/{event_id}/all_minimal")
    @Headers({"Content-Type: application/json"})
    Call<AssetListResponse> getEventSummary(@Path("event_id") long eventId);

    /**
     * GET on the asset's likes path, parsed into LikesResponse.
     */
    @GET("/v1/asset/{asset_id}/likes")
    @Headers({"Content-Type: application/json"})
    Call<LikesResponse> getAssetLikes(@Path("asset_id") long assetId);
}
