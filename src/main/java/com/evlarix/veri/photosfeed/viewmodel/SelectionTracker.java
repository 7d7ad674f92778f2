/*
 * Keeps the photo feed's participant list and the set of selected participants, exposes several
 * observable values, and turns each participant into a FeedItem row. onItemsLoaded, called from
 * FeedLoadCallback, orders the guests, merges in an outside selection map and stores the list in
 * sourceItems. After that, toggleSelection flips single rows by position. selectedItems is shared
 * state: toFeedItems reads it to set each row's selected flag, and finishUpdate and
 * clearSelectionAndNotify hand its key set to the listener. toggleSelection needs a loaded list,
 * so it should only run after onItemsLoaded.
 */
package com.evlarix.veri.photosfeed.viewmodel;

import androidx.lifecycle.K;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.z;

import com.evlarix.veri.api.response.InvitesAndGuests;
import com.evlarix.veri.model.Participant;
import com.evlarix.veri.viewmodel.EventWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SelectionTracker {

    public interface SelectionListener {
        void onSelectionChanged(Set<Long> selectedItemSet);
    }

    /**
     * Participant list in the order onItemsLoaded produced; positions passed to toggleSelection
     * index into it.
     */
    private z<List<Participant>> sourceItems;
    private LiveData<List<FeedItem>> items;
    /**
     * Selected participants keyed by id. Only onItemsLoaded, toggleSelection and the two clearing
     * methods change it, and a reload only adds to it.
     */
    private Map<Long, Participant> selectedItems;

    private z<Integer> selectedCount = new z<>();
    private z<Boolean> hasSelection = new z<>();
    private z<Boolean> loading = new z<>();
    private z<EventWrapper<Boolean>> events = new z<>();
    /**
     * May stay null; both callers check it before use.
     */
    private SelectionListener listener;

    public SelectionTracker() {
        sourceItems = new z<>();
        selectedItems = new HashMap<>();
        items = K.a(sourceItems, this::toFeedItems);
    }

    /**
     * Builds a row subtitle from the counts: 2 and 1 give "2 photos & 1 video", 0 and 3 give "3
     * videos", and 0 and 0 give "No photos or videos".
     */
    private String buildSummary(int photos, int videos) {
        String summary;

        if (photos == 0) {
            if (videos == 0) {
                summary = "No photos or videos";
            } else if (videos == 1) {
                summary = "1 video";
            } else {
                summary = videos + " videos";
            }
        } else {
            if (photos == 1) {
                summary = "1 photo";
            } else {
                summary = photos + " photos";
            }

            if(videos != 0) {
                if (videos == 1) {
                    summary += " & 1 video";
                } else {
                    summary = summary + " & " + videos + " videos";
                }
            }
        }
        return summary;
    }

    /**
     * A null list yields no rows. Each row's selected flag is read from selectedItems at the
     * moment of mapping, and empty is true only when both counts are 0.
     */
    private List<FeedItem> toFeedItems(List<Participant> data) {
        List<Participant> source = data == null ? new ArrayList<>() : data;
        List<FeedItem> target = new ArrayList<>();

        for (Participant item : source) {
            FeedItem feedItem = new FeedItem();
            feedItem.title = item.name;
            feedItem.selected = selectedItems.containsKey(item.id);
            feedItem.subtitle = buildSummary(item.imageCount, item.videoCount);
            feedItem.empty = item.imageCount == 0 && item.videoCount == 0;
            feedItem.photoId = item.id;
            target.add(feedItem);
        }
        return target;
    }

    public z<Boolean> getLoading() {
        return loading;
    }

    /**
     * Position must be valid in both the participant list and the row list, and both must already
     * exist, or get throws. A participant with no photos or videos can be unselected but never
     * newly selected.
     */
    public void toggleSelection(int position) {
        List<Participant> source = sourceItems.a();
        Participant item = source.get(position);
        if (selectedItems.containsKey(item.id)) {
            selectedItems.remove(item.id);
        } else if(item.imageCount > 0 || item.videoCount > 0) {
            selectedItems.put(item.id, item);
        }
        List<FeedItem> items1 = items.a();
        // The existing row object is changed in place so its flag matches the map without
        // rebuilding the list.
        items1.get(position).selected = selectedItems.containsKey(item.id);
        selectedCount.b(position);
        loading.b(true);
        hasSelection.b(!selectedItems.isEmpty());
    }

    /**
     * Sorts the guests by name, those with media first, and moves the one
     * with the given id to the front.
     */
    public void onItemsLoaded(InvitesAndGuests data, long selectedId,
                              Map<Long, Participant> selectedMap) {
        List<Participant> result = new ArrayList<>();
        List<Participant> guests = data.guests;
        List<Participant> sorted = new ArrayList<>();
        List<Participant> negatives = new ArrayList<>();
        // Example: Bob with 2 photos, alice with none and Carl with 1 video, with Carl's id as
        // selectedId, give Bob, Carl, alice and then Carl, Bob, alice. data.guests must not be
        // null.
        for (Participant item : guests) {
            if (item.imageCount == 0 && item.videoCount == 0) {
                negatives.add(item);
            } else {
                sorted.add(item);
            }
        }
        Collections.sort(sorted, new TitleComparator(this));
        Collections.sort(negatives, new TitleOrderComparator(this));
        result.clear();
        result.addAll(sorted);
        result.addAll(negatives);
        Participant selected = null;
        for (Participant item : result) {
            if (item.id == selectedId) {
                selected = item;
                break;
            }
        }
        // Only the first participant with a matching id moves; if none matches, the sorted order
        // stands.
        if (selected != null) {
            result.remove(selected);
            result.add(0, selected);
        }
        // Entries from selectedMap are added to the current selection rather than replacing it; an
        // id already present takes the new map's participant.
        selectedItems.putAll(selectedMap);
        sourceItems.b(result);
        loading.b(false);
        hasSelection.b(!selectedItems.isEmpty());
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public z<EventWrapper<Boolean>> getEvents() {
        return events;
    }

    public LiveData<List<FeedItem>> getItems() {
        return items;
    }

    public z<Boolean> getHasSelection() {
        return hasSelection;
    }

    public z<Integer> getSelectedCount() {
        return selectedCount;
    }

    /**
     * The listener gets the map's live key set, so later selection changes show through it.
     */
    public void finishUpdate() {
        loading.b(false);
        hasSelection.b(!selectedItems.isEmpty());
        if (listener != null) {
            listener.onSelectionChanged(selectedItems.keySet());
        }
    }

    public void triggerEvent() {
        events.b(new EventWrapper<>(true));
    }

    /**
     * Unlike clearSelectionAndNotify, this leaves loading true and does not call the listener.
     */
    public void resetSelection() {
        selectedItems.clear();
        sourceItems.b(sourceItems.a());
        hasSelection.b(false);
        loading.b(true);
    }

    public void clearSelectionAndNotify() {
        selectedItems.clear();
        sourceItems.b(sourceItems.a());
        loading.b(false);
        hasSelection.b(false);
        if (listener != null) {
            // The key set passed here is now empty.
            listener.onSelectionChanged(selectedItems.keySet());
        }
    }
}
