/*
 * Keeps the photos feed filter's guest list and selected guests, and shows both to a view as
 * LiveData. setItems posts a sorted guest list into items. photoItems maps each posted list into
 * display rows and reads selectedById to mark each row, so posting the same list again is how a
 * cleared selection reaches the rows. toggleSelection and clearSelection change the selection and
 * set dataChanged, while applyCurrentFilter and clearFilter reset it and pass the selected ids to
 * the FilterCallback. setItems must run before toggleSelection, which reads both lists by
 * position.
 */
package com.evlarix.veri.photosfeed.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.evlarix.veri.api.dto.InvitesAndGuestsResponse;
import com.evlarix.veri.model.Guest;
import com.evlarix.veri.viewmodel.Event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PhotosFeedState {
    /**
     * Guests in display order; a position given to toggleSelection indexes this list and
     * photoItems alike.
     */
    private MutableLiveData<List<Guest>> items = new MutableLiveData<>();
    /**
     * Selected guests keyed by id; its key set is what the filter callback receives.
     */
    private Map<Long, Guest> selectedById = new HashMap<>();

    /**
     * Rebuilt from items on each new value; the mapping only runs while the LiveData has an active
     * observer, so toggleSelection needs one for a value to be present here.
     */
    private LiveData<List<PhotoFeedItem>> photoItems = Transformations.map(items, (this::toPhotoItems));
    /**
     * Position of the one row whose selection toggleSelection changed, so the view can redraw only
     * that row.
     */
    private MutableLiveData<Integer> changedPosition = new MutableLiveData<>();
    private MutableLiveData<Boolean> hasSelection = new MutableLiveData<>();
    /**
     * True after a selection edit not yet applied, false after setItems, applyCurrentFilter or
     * clearFilter.
     */
    private MutableLiveData<Boolean> dataChanged = new MutableLiveData<>();
    private MutableLiveData<Event<Boolean>> closeRequests = new MutableLiveData<>();

    private FilterCallback listener;

    /**
     * Examples: (0, 0) gives "No photos or videos", (0, 2) gives "2 videos", (1, 1) gives "1 photo
     * & 1 video", and (3, 0) gives "3 photos".
     */
    private String buildCountText(int photoCount, int videoCount) {
        String countText;

        if (photoCount == 0) {
            if (videoCount == 0) {
                countText = "No photos or videos";
            } else if (videoCount == 1) {
                countText = "1 video";
            } else {
                countText = videoCount + " videos";
            }
        } else {
            if (photoCount == 1) {
                countText = "1 photo";
            } else {
                countText = photoCount + " photos";
            }

            if (videoCount != 0) {
                if (videoCount == 1) {
                    countText += " & 1 video";
                } else {
                    countText += " & " + videoCount + " videos";
                }
            }
        }

        return countText;
    }

    private List<PhotoFeedItem> toPhotoItems(final List<Guest> guestItems) {
        // A null list yields no rows instead of failing.
        List<Guest> safeItems = guestItems != null ? guestItems : new ArrayList<>();
        List<PhotoFeedItem> result = new ArrayList<>();

        for (Guest guest : safeItems) {
            PhotoFeedItem item = new PhotoFeedItem();
            item.name = guest.name;
            item.selected = selectedById.containsKey(guest.id);
            item.countLabel = buildCountText(guest.photoCount, guest.videoCount);
            // Guests with neither photos nor videos are flagged empty, and toggleSelection will
            // not select them.
            item.empty = guest.photoCount == 0 && guest.videoCount == 0;
            item.id = guest.id;

            result.add(item);
        }

        return result;
    }

    public void clearSelection() {
        selectedById.clear();
        // Posting the same list again makes photoItems rebuild every row, so every selected flag
        // becomes false.
        items.setValue(items.getValue());
        hasSelection.setValue(false);
        dataChanged.setValue(true);
    }

    /**
     * Deselects a selected guest, or selects an unselected one that has content; a guest without
     * photos or videos stays unselected. The position must be within the current list.
     */
    public void toggleSelection(int position) {
        Guest guest = items.getValue().get(position);

        if (selectedById.containsKey(guest.id)) {
            selectedById.remove(guest.id);
        } else if (guest.photoCount > 0 || guest.videoCount > 0) {
            selectedById.put(guest.id, guest);
        }

        // The row is changed in place instead of posting items again, so only changedPosition
        // tells observers which row to redraw.
        photoItems.getValue().get(position).selected = selectedById.containsKey(guest.id);

        changedPosition.setValue(position);
        dataChanged.setValue(true);
        hasSelection.setValue(!selectedById.isEmpty());
    }

    /**
     * Resulting order: the current user first, then guests with content A to Z, then guests without
     * content A to Z, ignoring case. For example, the user "Zoe", then "amy" and "Bob" with photos,
     * then "Cal" with none.
     */
    public void setItems(InvitesAndGuestsResponse invites, long currentUserId, Map<Long, Guest> oldSelectedById) {
        List<Guest> sorted = new ArrayList<>();

        List<Guest> invitesAll = invites.guests;
        List<Guest> withContent = new ArrayList<>();
        List<Guest> withoutContent = new ArrayList<>();

        // Each guest goes into exactly one group, depending on whether it has any photo or video.
        for (Guest member : invitesAll) {
            if (member.photoCount != 0 || member.videoCount != 0) {
                withContent.add(member);
            } else {
                withoutContent.add(member);
            }
        }

        // Collections.sort is stable, so names that differ only in case keep their order from the
        // response; every name must be non-null.
        Collections.sort(withContent, new Comparator<Guest>() {
            @Override
            public int compare(Guest g1, Guest g2) {
                return g1.name.compareToIgnoreCase(g2.name);
            }
        });

        Collections.sort(withoutContent, new Comparator<Guest>() {
            @Override
            public int compare(Guest g1, Guest g2) {
                return g1.name.compareToIgnoreCase(g2.name);
            }
        });

        sorted.clear();
        sorted.addAll(withContent);
        sorted.addAll(withoutContent);

        Guest hostGuest = null;

        for (Guest member : sorted) {
            if (member.id == currentUserId) {
                hostGuest = member;
                break;
            }
        }

        if (hostGuest != null) {
            // The user may be in either group, so it is moved out of its sorted place to the
            // front.
            sorted.remove(hostGuest);
            sorted.add(0, hostGuest);
        }

        // Selections already held are kept and the passed ones are added, with a passed guest
        // replacing an entry for the same id.
        selectedById.putAll(oldSelectedById);
        items.setValue(sorted);
        // A freshly loaded list counts as applied, so no pending change is flagged.
        dataChanged.setValue(false);
        hasSelection.setValue(!selectedById.isEmpty());
    }

    public void setFilterListener(FilterCallback listener) {
        this.listener = listener;
    }

    /**
     * Receives the ids of the selected guests each time a filter is applied or cleared.
     */
    public interface FilterCallback {
        void applyFilter(Set<Long> memberIds);
    }

    /**
     * Marks the selection as applied; the listener gets the map's key set view, so later selection
     * edits show through it.
     */
    public void applyCurrentFilter() {
        dataChanged.setValue(false);
        hasSelection.setValue(!selectedById.isEmpty());

        if (listener != null) {
            listener.applyFilter(selectedById.keySet());
        }
    }

    // clears the selection and applies the resulting empty filter
    public void clearFilter() {
        selectedById.clear();
        // Posting again clears every row's selected flag before the listener is given the empty
        // set.
        items.setValue(items.getValue());
        dataChanged.setValue(false);
        hasSelection.setValue(false);

        if (listener != null) {
            listener.applyFilter(selectedById.keySet());
        }
    }

    public void requestClose() {
        // Each request is wrapped in a new Event object, so two requests are two distinct values.
        closeRequests.setValue(new Event<Boolean>(true));
    }

    public LiveData<List<PhotoFeedItem>> getPhotoItems() {
        return photoItems;
    }

    public MutableLiveData<Integer> getChangedPosition() {
        return changedPosition;
    }

    public MutableLiveData<Boolean> getHasSelection() {
        return hasSelection;
    }

    public MutableLiveData<Boolean> getDataChanged() {
        return dataChanged;
    }

    public MutableLiveData<Event<Boolean>> getCloseRequests() {
        return closeRequests;
    }
}
