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

/**
 * Server calls for the app. Nearly every method is asynchronous and reports through a Callback.
 * The two methods that throw IOException return their result directly instead.
 */
public interface ApiService {
  /**
   * Blocks the calling thread until the profile arrives. Failures surface as IOException, never
   * through onError.
   */
  UserProfile getCurrentProfile() throws IOException;
  void updateSettings(long userId, int setting, Callback<NotificationsResponse> callback);
  void requestVerification(long eventId, long assetId, int code, String name, String email, Callback<AssetsResponse> callback);
  /**
   * For Callback<Void> methods, onSuccess can only receive null as its result, so only completion
   * versus error matters.
   */
  void removeHost(long userId, long eventId, Callback<Void> callback);
  void getEvent(long eventId, Callback<Event> callback);
  void rename(long eventId, String newName, Callback<Void> callback);
  void getInvites(long eventId, boolean all, Callback<InvitesAndGuestsResponse> callback);
  void acceptInvite(EventAcceptance eventAcceptance, Callback<Event> callback);
  void updateContact(UserContact contact, Callback<Void> callback);
  void verifyPhone(PhoneVerification pv, Callback<Void> callback);
  void createEvent(CreateEventRequest event, Callback<Event> callback);
  void editEvent(EditEventRequest event, Callback<Event> callback);
  void listEvents(EventFilter filter, Callback<HashResponse> callback);
  void inviteGuests(InviteRequest inviteRequest, Callback<Void> callback);
  void register(PhoneToken token, Callback<ActionResponse> callback);
  void reportAsset(TokenHolder tokenHolder, Callback<FlagHolder> callback);
  /**
   * Takes no callback, so the caller cannot learn whether the reminders went out or failed.
   */
  void sendReminders(EventInvites invites);
  void registerPushToken(DeviceRegistration deviceRegistration, Callback<Void> callback);
  void flagAsset(AssetReport assetReport, Callback<Void> callback);
  void createUpload(AccountSetup accountSetup, Callback<UserProfile> callback);
  void updateUserSettings(NotificationSettings notificationSettings, Callback<UserProfile> callback);
  void unregisterToken(TokenRequest tokenRequest, Callback<UserProfile> callback);
  void getNetworkStats(Callback<Map<String, List<String>>> callback);
  /**
   * Like sendReminders, this gives the caller no result and no error.
   */
  void unregister(String token);
  /**
   * The body is handed over unparsed. OkHttp requires a ResponseBody to be closed after reading,
   * so whoever receives it in onSuccess owns closing it.
   */
  void loadPhotoData(String url, Callback<ResponseBody> callback);
  void search(String phone, boolean collaborations, Callback<List<Event>> callback);
  void setNotifications(boolean enabled, Callback<Void> callback);

  /**
   * Blocking like getCurrentProfile, so callers wait for the list and handle IOException
   * themselves.
   */
  EventsResponse getEvents() throws IOException;
  void attend(long userId, long eventId, Callback<Void> callback);
  void getInviteCode(long eventId, Callback<AssetListResponse> callback);
  void getUpcomingEvents(Callback<EventTypesResponse> callback);
  void sendPhoneCode(String phone, Callback<Void> callback);
  void removeInvite(long eventId, long inviteId, Callback<Void> callback);
  void getInviteLink(long eventId, Callback<AssetListResponse> callback);
  void getProfile(Callback<UserProfile> callback);
  void verifyEmail(String email, Callback<Void> callback);
  void getLikes(long eventId, Callback<LikesResponse> callback);
  void syncContacts(Callback<Void> callback);
  void hideEvent(long eventId, Callback<Void> callback);
  void getPhoneStatus(Callback<CountResponse> callback);
  void getEventSummary(long eventId, Callback<DeletedAssetsResponse> callback);
  void resetPassword(Callback<Void> callback);
  void markRead(long eventId, Callback<Void> callback);
  void clearCache(Callback<Void> callback);
  void delete(long eventId, Callback<Void> callback);
  void logout(Callback<Void> callback);
  void follow(long eventId, Callback<Void> callback);
  void unfollow(long eventId, Callback<Void> callback);
  void getEventPhotos(long eventId, Callback<AssetWrapper> callback);
  void getGuests(long eventId, Callback<AssetWrapper> callback);
  void getEventOwner(long eventId, Callback<EventGuestsAndInvites> callback);
}
