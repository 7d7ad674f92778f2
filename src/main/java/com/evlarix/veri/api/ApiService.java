/*
 * Declares the client's calls to the server, one method per operation on accounts, events, guests,
 * invites, assets, likes and notifications. Most methods return nothing and hand their outcome to
 * a Callback: onSuccess carries the typed result and onError a message, and a Void callback
 * signals only completion. getAccount and fetchEvents instead return their value directly and
 * throw IOException, while updateInviteNames and the one-argument markVideoUnavailable report
 * nothing at all. Arguments are the model classes and results are the dto types.
 */
package com.evlarix.veri.api;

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

import okhttp3.ResponseBody;

public interface ApiService {
  UserProfile getAccount() throws IOException;
  /**
   * Pages notifications by offset and limit; offset is a long while limit is an int.
   */
  void fetchNotifications(long offset, int limit, Callback<NotificationsResponse> callback);
  /**
   * order and uids are taken as plain strings, not typed values, so callers must build them in the
   * right form before the call.
   */
  void getFeedPage(long eventId, long offset, int limit, String order, String uids, Callback<AssetsResponse> callback);
  void promoteGuest(long eventId, long guestId, Callback<Void> callback);
  void getEvent(long eventId, Callback<Event> callback);
  /**
   * Unlike promoteGuest, demoteGuest and banGuest, which take a numeric guestId, this one names
   * the guest by a contact string.
   */
  void removeGuest(long eventId, String contactInfo, Callback<Void> callback);
  void getInvites(long eventId, boolean all, Callback<InvitesAndGuestsResponse> callback);
  void acceptInvite(EventAcceptance eventAcceptance, Callback<Event> callback);
  void submitEmails(UserContact contact, Callback<Void> callback);
  void verifyPhone(PhoneVerification pv, Callback<Void> callback);
  void createEvent(CreateEventRequest event, Callback<Event> callback);
  void editEvent(EditEventRequest event, Callback<Event> callback);
  void fetchEventHash(EventFilter filter, Callback<HashResponse> callback);
  void postInvites(InviteRequest inviteRequest, Callback<Void> callback);
  void lookupAccount(PhoneToken token, Callback<ActionResponse> callback);
  void checkDoNotSell(TokenHolder tokenHolder, Callback<FlagHolder> callback);
  /**
   * Takes no callback, so the caller cannot learn whether the names were saved or failed.
   */
  void updateInviteNames(EventInvites invites);
  void registerDevice(DeviceRegistration deviceRegistration, Callback<Void> callback);
  void reportAsset(AssetReport assetReport, Callback<Void> callback);
  void createAccount(AccountSetup accountSetup, Callback<UserProfile> callback);
  void updateUserSettings(NotificationSettings notificationSettings, Callback<UserProfile> callback);
  void validateSessionToken(TokenRequest tokenRequest, Callback<UserProfile> callback);
  void getImagePaths(Callback<Map<String, List<String>>> callback);
  /**
   * Like updateInviteNames, this gives the caller no result and no error.
   */
  void markVideoUnavailable(String uuid);
  /**
   * Hands back the raw OkHttp ResponseBody; whoever receives it in onSuccess must close it, as
   * OkHttp requires, or the underlying connection stays held.
   */
  void downloadFile(String url, Callback<ResponseBody> callback);
  /**
   * Unlike the other lookups, this delivers a bare List of events rather than a wrapper response.
   */
  void searchEvents(String hash, boolean excludeExpired, Callback<List<Event>> callback);
  void requestAccountDeletion(boolean keep, Callback<Void> callback);

  /**
   * Blocking like getAccount, so callers wait for the list and handle IOException
   * themselves.
   */
  EventsResponse fetchEvents() throws IOException;
  void demoteGuest(long eventId, long guestId, Callback<Void> callback);
  void getAllAssets(long eventId, Callback<AssetListResponse> callback);
  void getEventTypes(Callback<EventTypesResponse> callback);
  /**
   * Takes only a code string, while requestAccountDeletion and sendDeleteAccountLink take no code.
   */
  void confirmAccountDeletion(String code, Callback<Void> callback);
  void banGuest(long eventId, long guestId, Callback<Void> callback);
  /**
   * Delivers the same AssetListResponse type as getAllAssets for the same eventId argument.
   */
  void getAssetsForDownload(long eventId, Callback<AssetListResponse> callback);
  void getUser(Callback<UserProfile> callback);
  /**
   * Overload of the one-argument markVideoUnavailable that does report success or error through a
   * Callback.
   */
  void markVideoUnavailable(String uuid, Callback<Void> callback);
  void getAssetLikes(long assetId, Callback<LikesResponse> callback);
  void clearNotificationCount(Callback<Void> callback);
  void deleteEvent(long eventId, Callback<Void> callback);
  void getNotificationCount(Callback<CountResponse> callback);
  void getDeletedAssets(long eventId, Callback<DeletedAssetsResponse> callback);
  void sendDeleteAccountLink(Callback<Void> callback);
  void unlikeAsset(long assetId, Callback<Void> callback);
  void resendVerification(Callback<Void> callback);
  void reportEventUploaded(long eventId, Callback<Void> callback);
  void logout(Callback<Void> callback);
  void likeAsset(long assetId, Callback<Void> callback);
  void deleteAsset(long assetId, Callback<Void> callback);
  /**
   * getAsset and getAssetDetails take the same id and deliver the same AssetWrapper type, so the
   * type alone does not tell callers which call produced it.
   */
  void getAsset(long assetId, Callback<AssetWrapper> callback);
  void getAssetDetails(long assetId, Callback<AssetWrapper> callback);
  void fetchEventGuestsAndInvites(long eventId, Callback<EventGuestsAndInvites> callback);
}
