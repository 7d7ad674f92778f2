/*
 * Implements ApiService by turning each of its calls into a Retrofit request on one of five
 * clients built in the constructor. Most methods are a single line: they pick a client, create the
 * Call and enqueue it with an ApiCallback around the caller's Callback, so the result arrives
 * asynchronously. Where the caller needs more than the parsed body, an anonymous BaseCallback
 * reads it from the raw Response. Examples are the Etag of a feed page and the access token header
 * after createAccount or validateSessionToken. getAccount and fetchEvents instead block the
 * calling thread with execute().
 */
package com.evlarix.veri.api2;

import com.evlarix.veri.TempDirProvider;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.PlatformUtils;
import com.evlarix.veri.account.AppSettings;
import com.evlarix.veri.api.ApiService;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.dto.ActionResponse;
import com.evlarix.veri.api.dto.AssetListResponse;
import com.evlarix.veri.api.dto.AssetWrapper;
import com.evlarix.veri.api.dto.AssetsResponse;
import com.evlarix.veri.api.dto.CountResponse;
import com.evlarix.veri.api.dto.DeletedAssetsResponse;
import com.evlarix.veri.api.dto.EventGuestsAndInvites;
import com.evlarix.veri.api.dto.EventTypesResponse;
import com.evlarix.veri.api.dto.EventsResponse;
import com.evlarix.veri.api.dto.FlagHolder;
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
import com.evlarix.veri.api.model.TokenHolder;
import com.evlarix.veri.api.model.TokenRequest;
import com.evlarix.veri.api.model.UserContact;
import com.evlarix.veri.model.Event;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.ResponseBody;
import retrofit2.Response;

public class ApiServiceImpl implements ApiService {

    /**
     * Client from createAuthService. It carries every call except the ones on userApi,
     * getAssetDetails on assetApi, and the image and do-not-sell lookups.
     */
    EventApi eventApi;
    /**
     * Typed as EventApi like eventApi, so any endpoint could be called through it, but it is built
     * without appSettings or veriUtils.
     */
    EventApi userApi;
    /**
     * Second client for the same EventApi interface, from createCachedAuthService; getAssetDetails
     * is its one caller here.
     */
    EventApi assetApi;
    /**
     * Client on cdnHostName, used by getImagePaths and downloadFile.
     */
    ImageApi cdnApi;
    /**
     * Used by checkDoNotSell alone.
     */
    DnsApi doNotSellApi;

    /**
     * eventApi and assetApi are built with appSettings and veriUtils. userApi gets only the host
     * and temp directory, so the calls routed through it (confirmPhone, login, createUser,
     * validateToken) cannot draw on appSettings. cdnApi's host is cdnHostName, and doNotSellApi takes
     * no host argument.
     */
    public ApiServiceImpl(AppSettings appSettings,
                          PlatformUtils veriUtils,
                          TempDirProvider tempDirProvider,
                          String hostName,
                          String cdnHostName) {
        // Each client is built once per ApiServiceImpl, and the methods below reuse it for every
        // request.
        eventApi = ServiceFactory.createAuthService(
                hostName, appSettings, veriUtils, tempDirProvider);

        assetApi = ServiceFactory.createCachedAuthService(
                hostName, appSettings, veriUtils, tempDirProvider);

        userApi = ServiceFactory.createService(
                hostName, tempDirProvider);

        cdnApi = ServiceFactory.createImageService(
                cdnHostName, tempDirProvider);

        doNotSellApi = ServiceFactory.createDoNotSellService(tempDirProvider);
    }

    /**
     * Blocks until GET /v2/user completes. Retrofit's body() is null when the status is not 2xx,
     * so an HTTP error returns null rather than throwing. Transport failures surface as
     * IOException.
     */
    @Override
    public UserProfile getAccount() throws IOException {
        return eventApi.getUser().execute().body();
    }

    /**
     * offset and pageSize pass straight through as the offset and limit query parameters.
     */
    @Override
    public void fetchNotifications(long offset, int pageSize, Callback<NotificationsResponse> callback) {
        eventApi.getNotifications(offset, pageSize).enqueue(new ApiCallback<>(callback));
    }

    /**
     * order and uids go into query parameters unchanged. Retrofit leaves out a query parameter
     * whose value is null, so passing null drops it from the URL.
     */
    @Override
    public void getFeedPage(long eventId, long offset, int limit, String order, String uids,
                                    final Callback<AssetsResponse> callback) {
        eventApi.getFeed(eventId, offset, limit, order, uids).enqueue(new BaseCallback<AssetsResponse>() {
            // The status code is dropped, so callers see only the message.
            @Override
            public void onFailure(int statusCode, String message) {
                callback.onError(message);
            }

            // The header scan needs the raw Response, which is why this uses BaseCallback instead
            // of ApiCallback.
            @Override
            public void onSuccess(AssetsResponse assetsResponse, Response<AssetsResponse> rawResponse) {
                // Pass the feed's Etag header along with the result
                String etag = "";
                Headers headers = rawResponse.headers();
                // names() holds each header name once, and the comparison ignores case. A header
                // spelled "Etag" in any case is picked up, and headers.get returns its last
                // value if it repeats. With no such header the callback receives "".
                for(String name : headers.names()) {
                    if(name.equalsIgnoreCase("Etag")) {
                        etag = headers.get(name);
                    }
                }

                callback.onSuccess(assetsResponse, etag);
            }
        });
    }

    /**
     * Targets a guest by user id with DELETE /v1/event/guest/{eventId}/{guestId}. removeGuest
     * below deletes an invite by contact info instead.
     */
    @Override
    public void banGuest(long eventId, long guestId, final Callback<Void> callback) {
        eventApi.removeGuest(eventId, guestId).enqueue(new BaseCallback<Void>() {
            @Override
            public void onFailure(int statusCode, String message) {
                callback.onError(message);
            }

            @Override
            public void onSuccess(Void aVoid, Response<Void> rawResponse) {
                callback.onSuccess(aVoid);
            }
        });
    }

    /**
     * Unwraps the Event from the raw Response and forwards only the message on failure.
     */
    @Override
    public void getEvent(long eventId, final Callback<Event> callback) {
        eventApi.getEvent(eventId).enqueue(new BaseCallback<Event>() {
            @Override
            public void onFailure(int statusCode, String message) {
                callback.onError(message);
            }

            @Override
            public void onSuccess(Event event, Response<Event> rawResponse) {
                callback.onSuccess(event);
            }
        });
    }

    /**
     * contactInfo becomes a path segment. Retrofit percent-encodes it, so a value containing '/'
     * stays one segment.
     */
    @Override
    public void removeGuest(long eventId, String contactInfo, final Callback<Void> callback) {
        eventApi.deleteInvite(eventId, contactInfo).enqueue(new BaseCallback<Void>() {
            @Override
            public void onFailure(int statusCode, String message) {
                callback.onError(message);
            }

            @Override
            public void onSuccess(Void aVoid, Response<Void> rawResponse) {
                callback.onSuccess(aVoid);
            }
        });
    }

    /**
     * The EventApi parameter is an int, so true is sent as guests_only=1 and false as
     * guests_only=0.
     */
    @Override
    public void getInvites(long eventId, boolean guestsOnly, Callback<InvitesAndGuestsResponse> callback) {
        eventApi.getGuestList(eventId, guestsOnly ? 1 : 0).enqueue(new ApiCallback<>(callback));
    }

    /**
     * PUT /v1/event/accept; on success the server's Event is handed to callback alone.
     */
    @Override
    public void acceptInvite(EventAcceptance eventAcceptance, final Callback<Event> callback) {
        eventApi.acceptInvite(eventAcceptance).enqueue(new BaseCallback<Event>() {
            @Override
            public void onFailure(int statusCode, String message) {
                callback.onError(message);
            }

            @Override
            public void onSuccess(Event event, Response<Event> rawResponse) {
                callback.onSuccess(event);
            }
        });
    }

    /**
     * Posts the UserContact as the JSON body of /v1/event/guest.
     */
    @Override
    public void submitEmails(UserContact userContact, Callback<Void> callback) {
        eventApi.addGuest(userContact).enqueue(new ApiCallback<>(callback));
    }


    /**
     * Goes through userApi, the client built without appSettings.
     */
    @Override
    public void verifyPhone(PhoneVerification phoneVerification, Callback<Void> callback) {
        userApi.confirmPhone(phoneVerification).enqueue(new ApiCallback<>(callback));
    }

    /**
     * POST /v2/event; editEvent sends a PUT to the same path.
     */
    @Override
    public void createEvent(CreateEventRequest createEventRequest, Callback<Event> callback) {
        eventApi.createEvent(createEventRequest).enqueue(new ApiCallback<>(callback));

    }

    @Override
    public void editEvent(EditEventRequest body, Callback<Event> callback) {
        eventApi.updateEvent(body).enqueue(new ApiCallback<>(callback));
    }

    /**
     * The filter travels as a JSON body on a POST, and the HashResponse comes back through
     * ApiCallback.
     */
    @Override
    public void fetchEventHash(EventFilter eventFilter, Callback<HashResponse> callback) {
        eventApi.getEventHash(eventFilter).enqueue(new ApiCallback<>(callback));
    }

    @Override
    public void postInvites(InviteRequest inviteRequest, Callback<Void> callback) {
        eventApi.sendInvites(inviteRequest).enqueue(new ApiCallback<>(callback));
    }

    /**
     * Sent through userApi with the PhoneToken as body.
     */
    @Override
    public void lookupAccount(PhoneToken loginParam, Callback<ActionResponse> callback) {
        userApi.login(loginParam).enqueue(new ApiCallback<>(callback));
    }

    /**
     * The only request made on doNotSellApi.
     */
    @Override
    public void checkDoNotSell(TokenHolder dnsPayload, Callback<FlagHolder> callback) {
        doNotSellApi.lookupDns(dnsPayload).enqueue(new ApiCallback<>(callback));
    }

    /**
     * No caller callback exists here. A failure ends in the empty onFailure, and success only
     * logs.
     */
    @Override
    public void updateInviteNames(EventInvites invites) {
        eventApi.updateInvites(invites).enqueue(new BaseCallback<Void>() {
            @Override
            public void onFailure(int statusCode, String message) {
            }

            @Override
            public void onSuccess(Void aVoid, Response<Void> rawResponse) {
                VeriLog.logInfo(tag, "successfully sent server reconciled invite names");
            }
        });
    }

    @Override
    public void registerDevice(DeviceRegistration deviceRegistration, Callback<Void> callback) {
        eventApi.registerPush(deviceRegistration ).enqueue(new ApiCallback<>(callback));
    }

    @Override
    public void reportAsset(AssetReport assetReport, Callback<Void> callback) {
        eventApi.reportAsset(assetReport).enqueue(new ApiCallback<>(callback));
    }

    /**
     * Uses BaseCallback so the response headers are reachable. The profile and the token header
     * value are both passed to callback.
     */
    @Override
    public void createAccount(AccountSetup account, final Callback<UserProfile> callback) {
        userApi.createUser(account).enqueue(new BaseCallback<UserProfile>() {
            @Override
            public void onFailure(int statusCode, String message) {
                callback.onError(message);
            }

            @Override
            public void onSuccess(UserProfile userProfile, Response<UserProfile> rawResponse) {
                // The session token comes back in a response header
                String token = null;

                Headers headers = rawResponse.headers();
                // Case-insensitive match as with Etag. The token stays null when the header is absent,
                // so the callback must accept a null token.
                for(String name : headers.names()) {
                    if(name.equalsIgnoreCase("Http-X-Access-Token")) {
                        token = headers.get(name);
                    }
                }

                callback.onSuccess(userProfile, token);
            }
        });
    }

    @Override
    public void updateUserSettings(NotificationSettings notificationSettings, Callback<UserProfile> callback) {
        eventApi.updateUser(notificationSettings).enqueue(new ApiCallback<>(callback));
    }

    /**
     * Sent through userApi like createAccount. The profile and the Http-X-Access-Token header
     * value go to callback together.
     */
    @Override
    public void validateSessionToken(TokenRequest tokenRequest, final Callback<UserProfile> callback) {
        userApi.validateToken(tokenRequest).enqueue(new BaseCallback<UserProfile>() {
            @Override
            public void onFailure(int statusCode, String message) {
                callback.onError(message);
            }

            @Override
            public void onSuccess(UserProfile userProfile, Response<UserProfile> rawResponse) {
                String token = null;

                // Same header extraction as createAccount, including a null token when the header
                // is missing.
                Headers headers = rawResponse.headers();
                for(String name : headers.names()) {
                    if(name.equalsIgnoreCase("Http-X-Access-Token")) {
                        token = headers.get(name);
                    }
                }

                callback.onSuccess(userProfile, token);
            }
        });
    }

    /**
     * The index body is parsed into a Map from string keys to string lists.
     */
    @Override
    public void getImagePaths(Callback<Map<String, List<String>>> callback) {
        cdnApi.fetchIndex().enqueue(new ApiCallback<>(callback));
    }

    /**
     * No caller callback exists here. uuid is final because the anonymous class reads it for the
     * log line. The overload further down sends the same request with a Callback.
     */
    @Override
    public void markVideoUnavailable(final String uuid) {
        eventApi.markVideoUnavailable(uuid).enqueue(new BaseCallback<Void>() {
            @Override
            public void onFailure(int statusCode, String message) {
            }

            @Override
            public void onSuccess(Void aVoid, Response<Void> rawResponse) {
                VeriLog.logInfo(tag, "successfully informed server video unavailable: " + uuid);
            }
        });
    }

    /**
     * Delivers the raw ResponseBody. Whoever receives it must read and close it, as OkHttp
     * requires for every body.
     */
    @Override
    public void downloadFile(String path, Callback<ResponseBody> callback) {
        cdnApi.fetchImage(path).enqueue(new ApiCallback<ResponseBody>(callback));
    }


    /**
     * excludeExpired is sent as exclude_expired=true or false; hash fills the path.
     */
    @Override
    public void searchEvents(String hash, boolean excludeExpired, Callback<List<Event>> callback) {
        eventApi.searchEvents(hash, excludeExpired).enqueue(new ApiCallback<>(callback));
    }

    /**
     * DELETE /v1/user with keep=true or false. sendDeleteAccountLink uses the same verb and path
     * with no keep parameter.
     */
    @Override
    public void requestAccountDeletion(boolean keepContent, Callback<Void> callback) {
        eventApi.deleteUser(keepContent).enqueue(new ApiCallback<>(callback));
    }

    /**
     * Synchronous like getAccount: execute() blocks, and a non-2xx status yields a null body.
     */
    @Override
    public EventsResponse fetchEvents() throws IOException {
        return eventApi.getEvents().execute().body();
    }

    /**
     * PUT /v1/event/{eventId}/promote/{userId}; demoteGuest is the matching PUT on /demote.
     */
    @Override
    public void promoteGuest(long eventId, long userId, Callback<Void> callback) {
        eventApi.promoteGuest(eventId, userId).enqueue(new ApiCallback<>(callback));
    }

    /**
     * Reads /all_minimal, while getAssetsForDownload reads /all. Both parse into
     * AssetListResponse.
     */
    @Override
    public void getAllAssets(long eventId, Callback<AssetListResponse> callback) {
        eventApi.getEventSummary(eventId).enqueue(new ApiCallback<>(callback));
    }

    @Override
    public void getEventTypes(Callback<EventTypesResponse> callback) {
        eventApi.getEventTypes().enqueue(new ApiCallback<>(callback));
    }

    /**
     * The code travels as a query parameter on DELETE /v1/user/do_delete. Only the error message
     * reaches callback on failure.
     */
    @Override
    public void confirmAccountDeletion(String code, final Callback<Void> callback) {
        eventApi.deleteAccount(code).enqueue(new BaseCallback<Void>() {
            @Override
            public void onFailure(int statusCode, String message) {
                callback.onError(message);
            }

            @Override
            public void onSuccess(Void aVoid, Response<Void> rawResponse) {
                callback.onSuccess(aVoid);
            }
        });
    }


    @Override
    public void demoteGuest(long eventId, long guestId, Callback<Void> callback) {
        eventApi.demoteGuest(eventId, guestId).enqueue(new ApiCallback<>(callback));
    }

    /**
     * Same response type as getAllAssets, but from the /all path.
     */
    @Override
    public void getAssetsForDownload(long eventId, Callback<AssetListResponse> callback) {
        eventApi.getEventDetails(eventId).enqueue(new ApiCallback<>(callback));
    }

    /**
     * Asynchronous form of getAccount, on the same getUser endpoint.
     */
    @Override
    public void getUser(Callback<UserProfile> callback) {
        eventApi.getUser().enqueue(new ApiCallback<>(callback));
    }

    /**
     * Same request as the fire-and-forget overload above, with the outcome reported to callback.
     */
    @Override
    public void markVideoUnavailable(String uuid, Callback<Void> callback) {
        eventApi.markVideoUnavailable(uuid).enqueue(new ApiCallback<>(callback));
    }

    @Override
    public void getDeletedAssets(long eventId, Callback<DeletedAssetsResponse> callback) {
        eventApi.getDeletedAssets(eventId).enqueue(new ApiCallback<>(callback));
    }

    /**
     * DELETE /v1/session.
     */
    @Override
    public void logout(Callback<Void> callback) {
        eventApi.deleteSession().enqueue(new ApiCallback<>(callback));
    }

    @Override
    public void reportEventUploaded(long eventId, Callback<Void> callback) {
        eventApi.markUploadCompleted(eventId).enqueue(new ApiCallback<>(callback));
    }

    /**
     * GET /v1/notifications/count; clearNotificationCount sends DELETE to the same path.
     */
    @Override
    public void getNotificationCount(Callback<CountResponse> callback) {
        eventApi.getNotificationCount().enqueue(new ApiCallback<>(callback));
    }

    @Override
    public void fetchEventGuestsAndInvites(long eventId, Callback<EventGuestsAndInvites> callback) {
        eventApi.getPreviousInvites(eventId).enqueue(new ApiCallback<>(callback));
    }
    @Override
    public void clearNotificationCount(Callback<Void> callback) {
        eventApi.deleteNotificationCount().enqueue(new ApiCallback<>(callback));
    }

    /**
     * POST /v1/user/verify with no body.
     */
    @Override
    public void resendVerification(Callback<Void> callback) {
        eventApi.verifyUser().enqueue(new ApiCallback<>(callback));
    }

    @Override
    public void deleteEvent(long eventId, Callback<Void> callback) {
        eventApi.deleteEvent(eventId).enqueue(new ApiCallback<>(callback));
    }

    @Override
    public void sendDeleteAccountLink(Callback<Void> callback) {
        eventApi.deleteCurrentUser().enqueue(new ApiCallback<>(callback));
    }

    /**
     * likeAsset and unlikeAsset are both POSTs, on /like and /unlike.
     */
    @Override
    public void likeAsset(long assetId, Callback<Void> callback) {
        eventApi.likeAsset(assetId).enqueue(new ApiCallback<>(callback));
    }

    @Override
    public void unlikeAsset(long assetId, Callback<Void> callback) {
        eventApi.unlikeAsset(assetId).enqueue(new ApiCallback<>(callback));
    }

    @Override
    public void deleteAsset(long assetId, Callback<Void> callback) {
        eventApi.deleteAsset(assetId).enqueue(new ApiCallback<>(callback));
    }

    /**
     * Uses eventApi; getAssetDetails sends the same request through assetApi.
     */
    @Override
    public void getAsset(long assetId, Callback<AssetWrapper> callback) {
        eventApi.getAsset(assetId).enqueue(new ApiCallback<>(callback));
    }

    @Override
    public void getAssetDetails(long assetId, Callback<AssetWrapper> callback) {
        // Same endpoint as getAsset, but sent through assetApi, the client from
        // createCachedAuthService.
        assetApi.getAsset(assetId).enqueue(new ApiCallback<>(callback));
    }

    /**
     * GET /v1/asset/{assetId}/likes on eventApi.
     */
    @Override
    public void getAssetLikes(long assetId, Callback<LikesResponse> callback) {
        eventApi.getAssetLikes(assetId).enqueue(new ApiCallback<>(callback));
    }
}
