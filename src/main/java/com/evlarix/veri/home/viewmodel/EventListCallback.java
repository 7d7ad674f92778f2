/*
 * Turns a list of events from the server into guest rows for GuestListViewModel. Rows are built on
 * a worker thread, so results leave through postValue. Events still awaiting a reply (accepted 0
 * or 2) come before the rest. Each row's date line depends on whether the event is in the future,
 * ongoing or over. Failure clears the loading flag and sends a fixed message through getMessages,
 * and both outcomes set firstLoad.
 */
package com.evlarix.veri.home.viewmodel;

import android.os.AsyncTask;

import com.evlarix.veri.Utils;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.model.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

class EventListCallback extends Callback<List<Event>> {

        final GuestListViewModel owner;

        EventListCallback(final GuestListViewModel guestListViewModel) {
            owner = guestListViewModel;
        }

        @Override
        public void onError(final String message) {
            owner.firstLoad = true;
            // setValue here assumes onError arrives on the main thread, while onSuccess does its
            // work off it.
            owner.getLoadingState().setValue(false);
            owner.getMessages().setValue(new com.evlarix.veri.viewmodel.Event<String>(
                    "Oops! Something went wrong. Please try again later."));
        }

        @Override
        public void onSuccess(final List<Event> data, final Object... extra) {
            owner.firstLoad = true;

            AsyncTask.execute(() -> {
                final List<Event> events = new ArrayList<>();
                final List<Event> requestedEvents = new ArrayList<>();
                final List<Event> hostingEvents = new ArrayList<>();

                final List<GuestListViewModel.Guest> guests = new ArrayList<>();

                // A null list gives no rows, so the state is published as empty.
                if (data != null) {

                    for (Event e : data) {
                        if (e.accepted == 0 || e.accepted == 2) {
                            requestedEvents.add(e);
                        } else {
                            hostingEvents.add(e);
                        }
                    }

                    events.addAll(hostingEvents);
                    // Inserting the requested block at index 0 keeps each group in its original
                    // order. Example: [H1, R1, H2, R2], where R marks accepted 0 or 2, becomes
                    // [R1, R2, H1, H2].
                    events.addAll(0, requestedEvents);

                    for (Event e : events) {

                        TimeZone tz = TimeZone.getTimeZone(e.timeZone);

                        // Guest is an inner class of GuestListViewModel, so it must be created
                        // through the owner instance.
                        GuestListViewModel.Guest guest = owner.new Guest();
                        guest.displayName = e.eventName;
                        guest.note = Utils.getEventImageUrl(e.eventId, e.updatedAt);

                        // Only accepted 1 reads Open; 0, 2 and any other value read Join.
                        guest.phone = e.accepted == 1 ? "Open" : "Join";

                        // An assetCount of zero or below gives No photos yet; 12 gives "12 photos
                        // & videos".
                        String eventPhotoCtStr = "No photos yet";
                        if (e.assetCount > 0) {
                            eventPhotoCtStr = e.assetCount + " photos & videos";
                        }
                        guest.avatarUrl = eventPhotoCtStr;

                        guest.event = e;

                        // Future events show their start, past events show the full start-to-end
                        // range, and ongoing events show when sharing began. All times use the
                        // event's own time zone.
                        if (Utils.isEventInFuture(e)) {
                            final String date = Utils.formatDate(tz, e.startTime);
                            final String time = Utils.formatTimeOnly(tz, e.startTime);

                            guest.email = date + " at " + time;
                        } else if (!Utils.isEventOngoing(e)) {
                            final String dateStr = Utils.formatDateRange(tz, e.startTime,
                                e.endTime);
                            guest.email = dateStr;
                        } else {
                            final String date = Utils.formatDate(tz, e.startTime);
                            final String time = Utils.formatTimeOnly(tz, e.startTime);

                            guest.email = "Sharing started " + date + " at " + time;
                        }

                        guests.add(guest);

                    }
                }

                // A search cleared by reset before its results arrive keeps the cleared state.
                if (owner.state.pending) {
                    owner.getLoadingState().postValue(false);
                    return;
                }
                // The guests and the empty flag are written into the state before it is posted,
                // and loading is cleared last.
                owner.state.guests = guests;
                owner.state.empty = guests.isEmpty();
                owner.stateLiveData.postValue(owner.state);
                owner.getLoadingState().postValue(false);
            });
        }
    }
