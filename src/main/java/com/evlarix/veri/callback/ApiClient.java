/*
 * Implements ApiService by forwarding each method to a request on one of five service objects, all
 * built in the constructor through ApiFactory. Most asynchronous methods wrap the caller's
 * Callback in a ResultCallbackAdapter. A few use a dedicated handler instead: it reads a response
 * header, passes on only the body, or logs the outcome without telling the caller. getSession and
 * getContacts block instead and return the body directly or throw IOException. The request each
 * method sends is fixed by the service call it makes, not by the method's own name.
 */
package com.evlarix.veri.callback;

import com.evlarix.veri.LogFileProvider;
import com.evlarix.veri.VeriUtils;
import com.evlarix.veri.account.AccountApi;
import com.evlarix.veri.api.ApiService;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.request.AcceptInviteRequest;
import com.evlarix.veri.api.request.AddUserRequest;
import com.evlarix.veri.api.request.AuthTokenRequest;
import com.evlarix.veri.api.request.CreateEventRequest;
import com.evlarix.veri.api.request.EditEventRequest;
import com.evlarix.veri.api.request.HostsRequest;
import com.evlarix.veri.api.request.InviteRequest;
import com.evlarix.veri.api.request.InvitesRequest;
import com.evlarix.veri.api.request.RegisterDeviceRequest;
import com.evlarix.veri.api.request.ReportAssetRequest;
import com.evlarix.veri.api.request.TokenRequest;
import com.evlarix.veri.api.request.UserEmailsRequest;
import com.evlarix.veri.api.request.UserSettingsRequest;
import com.evlarix.veri.api.request.VerifyCodeRequest;
import com.evlarix.veri.api.request.VerifyPhoneRequest;
import com.evlarix.veri.api.response.AssetResponse;
import com.evlarix.veri.api.response.AssetsResponse;
import com.evlarix.veri.api.response.CountResponse;
import com.evlarix.veri.api.response.DeletedAssetsResponse;
import com.evlarix.veri.api.response.EventTypeAssets;
import com.evlarix.veri.api.response.EventTypesResponse;
import com.evlarix.veri.api.response.EventsResponse;
import com.evlarix.veri.api.response.GuestAction;
import com.evlarix.veri.api.response.GuestsAndInvites;
import com.evlarix.veri.api.response.HashResponse;
import com.evlarix.veri.api.response.InvitesAndGuests;
import com.evlarix.veri.api.response.LikesResponse;
import com.evlarix.veri.api.response.NotificationsResponse;
import com.evlarix.veri.api.response.ToggleState;
import com.evlarix.veri.api.response.UserProfile;
import com.evlarix.veri.model.Event;

import g.U;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class ApiClient implements ApiService {

    /**
     * Main service, built with the account and utility objects; most methods send their requests
     * through it.
     */
    EventService api;
    /**
     * Built from only the URL and log provider; verifyCode, requestVerification, addUser and
     * authenticate use it.
     */
    EventService auxApi;
    /**
     * Cached variant of the event service; only getEventSummary uses it, for the same getAsset
     * request that getEventById sends through api.
     */
    EventService deviceApi;
    /**
     * Points at a fixed host rather than eventsUrl; getRemoteResource and getTagCounts use it.
     */
    ImageService cdnApi;
    /**
     * Takes no URL; only verifyPhone uses it.
     */
    DnsService statusApi;

    /**
     * The three event services share eventsUrl, so changing it moves all of them together while
     * the image and DNS services stay where they are.
     */
    public ApiClient(AccountApi accountApi, VeriUtils veriUtils, LogFileProvider logFileProvider, String eventsUrl) {
        api = ApiFactory.createEventService(eventsUrl, accountApi, veriUtils, logFileProvider);
        deviceApi = ApiFactory.createCachedEventService(eventsUrl, accountApi, veriUtils, logFileProvider);
        auxApi = ApiFactory.createPublicEventService(eventsUrl, logFileProvider);
        cdnApi = ApiFactory.createImageService("https://cdn.example", logFileProvider);
        statusApi = ApiFactory.createDnsService(logFileProvider);
    }

    @Override
    public UserProfile getSession() throws IOException {
        // Blocks the calling thread via execute and sends the same getUser request that the
        // asynchronous getInvites(Callback) sends.
        return api.getUser().execute().a();
    }

    @Override
    public void getPhotos(long id, int count, Callback<NotificationsResponse> callback) {
        api.getNotifications(id, count).a(new ResultCallbackAdapter<>(callback));
    }

    @Override
    public void uploadPhoto(long firstId, long secondId, int count, String firstValue, String secondValue, Callback<EventTypeAssets> callback) {
        // EtagHandler delivers the body together with the response's Etag header value, so the
        // caller gets both.
        api.getFeed(firstId, secondId, count, firstValue, secondValue).a(new EtagHandler(this, callback));
    }

    @Override
    public void removeInvite(long eventId, long userId, Callback<Void> callback) {
        api.promoteGuest(eventId, userId).a(new ResultCallbackAdapter<>(callback));
    }

    @Override
    public void getEventDetails(long eventId, Callback<GuestsAndInvites> callback) {
        api.getPreviousInvites(eventId).a(new ResultCallbackAdapter<>(callback));
    }

    @Override
    public void updateEventName(long eventId, String value, Callback<Void> callback) {
        // VoidResponseHandler passes on only the error message or the body, dropping the status
        // code and headers.
        api.deleteInvite(eventId, value).a(new VoidResponseHandler(this, callback));
    }

    @Override
    public void getInvites(long eventId, boolean guestsOnly, Callback<InvitesAndGuests> callback) {
        // The boolean is sent as an int: true becomes 1 and false becomes 0.
        api.getGuestList(eventId, guestsOnly ? 1 : 0).a(new ResultCallbackAdapter<>(callback));
    }

    @Override
    public void acceptInvite(AcceptInviteRequest request, Callback<Event> callback) {
        api.acceptInvite(request).a(new EventCallback(this,callback));
    }

    @Override
    public void updateUserEmails(UserEmailsRequest request, Callback<Void> callback) {
        api.addGuest(request).a(new ResultCallbackAdapter<>(callback));
    }

    @Override
    public void verifyCode(VerifyCodeRequest request, Callback<Void> callback) {
        auxApi.confirmPhone(request).a(new ResultCallbackAdapter<>(callback));
    }

    @Override
    public void createEvent(CreateEventRequest request, Callback<Event> callback) {
        api.createEvent(request).a(new ResultCallbackAdapter<>(callback));
    }

    @Override
    public void editEvent(EditEventRequest request, Callback<Event> callback) {
        api.updateEvent(request).a(new ResultCallbackAdapter<>(callback));
    }

    @Override
    public void getHosts(HostsRequest request, Callback<HashResponse> callback) {
        api.checkEventHash(request).a(new ResultCallbackAdapter<>(callback));
    }

    @Override
    public void sendInvites(InviteRequest request, Callback<Void> callback) {
        api.sendInvites(request).a(new ResultCallbackAdapter<>(callback));
    }

    @Override
    public void requestVerification(VerifyPhoneRequest request, Callback<GuestAction> callback) {
        auxApi.login(request).a(new ResultCallbackAdapter<>(callback));
    }

    @Override
    public void verifyPhone(TokenRequest request, Callback<ToggleState> callback) {
        statusApi.lookupDns(request).a(new ResultCallbackAdapter<>(callback));
    }

    @Override
    public void updateInviteNames(InvitesRequest request) {
        // No caller callback is taken; InviteNamesCallback gets only this client, so the caller
        // gets no result back.
        api.updateInvites(request).a(new InviteNamesCallback(this));
    }

    @Override
    public void registerDevice(RegisterDeviceRequest request, Callback<Void> callback) {
        api.registerPush(request).a(new ResultCallbackAdapter<>(callback));
    }

    @Override
    public void reportAsset(ReportAssetRequest request, Callback<Void> callback) {
        api.reportAsset(request).a(new ResultCallbackAdapter<>(callback));
    }

    @Override
    public void addUser(AddUserRequest request, Callback<UserProfile> callback) {
        auxApi.createUser(request).a(new LoginResponseCallback(this, callback));
    }

    @Override
    public void updateUser(UserSettingsRequest request, Callback<UserProfile> callback) {
        api.updateUser(request).a(new ResultCallbackAdapter<>(callback));
    }

    @Override
    public void authenticate(AuthTokenRequest request, Callback<UserProfile> callback) {
        // AccessTokenHandler hands the callback the body plus the Http-X-Access-Token header
        // value, or null when that header is absent.
        auxApi.validateToken(request).a(new AccessTokenHandler(this, callback));
    }

    @Override
    public void logout(Callback<Void> callback) {
        api.logout().a(new ResultCallbackAdapter<>(callback));
    }

    @Override
    public void setPushToken(String videoUrl) {
        // Sends the same reportVideoUnavailable request as the method below, but
        // ServerUnavailableHandler only logs success and drops any error, so the caller learns
        // nothing.
        api.reportVideoUnavailable(videoUrl).a(new ServerUnavailableHandler(this, videoUrl));
    }

    @Override
    public void sendSms(String value, Callback<Void> callback) {
        // VoidResultHandler forwards the error message or the body, without the status code.
        api.deleteAccount(value).a(new VoidResultHandler(this, callback));
    }

    @Override
    public void getEventsByType(String query, boolean flag, Callback<List<Event>> callback) {
        api.searchEvents(query, flag).a(new ResultCallbackAdapter<>(callback));
    }

    @Override
    public void setWifiOnly(boolean enabled, Callback<Void> callback) {
        api.deleteUserKeepData(enabled).a(new ResultCallbackAdapter<>(callback));
    }

    @Override
    public EventsResponse getContacts() throws IOException {
        // Synchronous like getSession: the call throws IOException instead of reporting through a
        // callback.
        return api.getEvents().execute().a();
    }

    @Override
    public void setEventTimes(long eventId, long userId, Callback<Void> callback) {
        api.demoteGuest(eventId, userId).a(new ResultCallbackAdapter<>(callback));
    }

    @Override
    public void getEventSummary(long id, Callback<AssetResponse> callback) {
        deviceApi.getAsset(id).a(new ResultCallbackAdapter<>(callback));
    }

    @Override
    public void sendRequest(Callback<Void> callback) {
        api.sendRequest().a(new ResultCallbackAdapter<>(callback));
    }

    @Override
    public void reportVideoUnavailable(String videoUrl, Callback<Void> callback) {
        api.reportVideoUnavailable(videoUrl).a(new ResultCallbackAdapter<>(callback));
    }

    @Override
    public void getRemoteResource(String path, Callback<U> callback) {
        cdnApi.getImage(path).a(new ResultCallbackAdapter<>(callback));
    }

    @Override
    public void setEventWindow(long eventId, long userId, Callback<Void> callback) {
        // Uses VoidCallback rather than the generic adapter.
        api.removeGuest(eventId, userId).a(new VoidCallback(this, callback));
    }

    @Override
    public void deleteEvent(long id, Callback<Void> callback) {
        api.deleteEvent(id).a(new ResultCallbackAdapter<>(callback));
    }

    @Override
    public void sync(Callback<Void> callback) {
        api.verifyUser().a(new ResultCallbackAdapter<>(callback));
    }

    @Override
    public void getEventById(long id, Callback<AssetResponse> callback) {
        api.getAsset(id).a(new ResultCallbackAdapter<>(callback));
    }

    @Override
    public void getSettings(Callback<CountResponse> callback) {
        api.getNotificationCount().a(new ResultCallbackAdapter<>(callback));
    }

    @Override
    public void getEventWithHosts(long id, Callback<Event> callback) {
        // ItemResponseHandler passes only the Event body on, dropping the response headers.
        api.getEventDetails(id).a(new ItemResponseHandler(this, callback));
    }

    /**
     * Overload of getInvites that takes only a callback; it sends the same getUser request as
     * getSession, but asynchronously.
     */
    @Override
    public void getInvites(Callback<UserProfile> callback) {
        api.getUser().a(new ResultCallbackAdapter<>(callback));
    }

    @Override
    public void markInviteRead(long id, Callback<Void> callback) {
        api.deleteAsset(id).a(new ResultCallbackAdapter<>(callback));
    }

    @Override
    public void getUserProfile(Callback<EventTypesResponse> callback) {
        api.getEventTypes().a(new ResultCallbackAdapter<>(callback));
    }

    @Override
    public void getEventSnapshot(long id, Callback<DeletedAssetsResponse> callback) {
        api.getDeletedAssets(id).a(new ResultCallbackAdapter<>(callback));
    }

    @Override
    public void refreshSession(Callback<Void> callback) {
        api.deleteUser().a(new ResultCallbackAdapter<>(callback));
    }

    @Override
    public void hideEvent(long id, Callback<Void> callback) {
        api.unlikeAsset(id).a(new ResultCallbackAdapter<>(callback));
    }

    @Override
    public void getTagCounts(Callback<Map<String, List<String>>> callback) {
        cdnApi.getImageList().a(new ResultCallbackAdapter<>(callback));
    }

    @Override
    public void archiveEvent(long id, Callback<Void> callback) {
        api.likeAsset(id).a(new ResultCallbackAdapter<>(callback));
    }

    @Override
    public void unarchiveEvent(long id, Callback<Void> callback) {
        api.markUploadCompleted(id).a(new ResultCallbackAdapter<>(callback));
    }

    @Override
    public void getInviteStatus(long id, Callback<AssetsResponse> callback) {
        api.getEventAll(id).a(new ResultCallbackAdapter<>(callback));
    }

    @Override
    public void getInvitesSummary(long id, Callback<LikesResponse> callback) {
        api.getAssetLikes(id).a(new ResultCallbackAdapter<>(callback));
    }

    @Override
    public void getRsvpStatus(long id, Callback<AssetsResponse> callback) {
        api.getEventAllMinimal(id).a(new ResultCallbackAdapter<>(callback));
    }
}
