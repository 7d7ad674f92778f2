/*
 * Holds one mutable search state for a guest list and runs a single guest search through the
 * repository once a non-empty query is set. Callers set the query with setSearchQuery and then
 * call load; reset clears the shared state object in place and passes it to stateLiveData again.
 */
package com.evlarix.veri.home.viewmodel;

import androidx.lifecycle.x;

import com.evlarix.veri.ServiceLocator;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.viewmodel.BaseViewModel;

import java.util.ArrayList;
import java.util.List;

public class GuestListViewModel extends BaseViewModel
{
    GuestListState state;
    /**
     * Cleared by the first load that starts a search and never set back, not even by reset, so
     * every later load call does nothing.
     */
    boolean firstLoad = true;
    x<GuestListState> stateLiveData = new x<>();

    public GuestListViewModel(ServiceLocator appContainer)
    {
        super(appContainer);
        state = new GuestListState();
        state.pending = true;
    }

    public void setSearchQuery(String searchQuery)
    {
        // Trimming turns a query of only spaces into an empty string, which load skips; a null
        // argument throws.
        state.searchQuery = searchQuery.trim();
    }

    public x<GuestListState> getStateLiveData()
    {
        return stateLiveData;
    }

    public void reset()
    {
        state.searchQuery = "";
        state.pending = true;
        state.guests = new ArrayList<>();
        state.empty = false;
        stateLiveData.b(state);
    }

    public void load()
    {
        if (firstLoad && (state.searchQuery != null) && !state.searchQuery.isEmpty())
        {
            firstLoad = false;
            getLoading().b(true);
            state.pending = false;
            stateLiveData.b(state);
            appContainer.getDbRepo().searchGuests(state.searchQuery, true, new EventListCallback(this));
        }
    }

    public class GuestListState
    {
        public List<Guest> guests = new ArrayList<>();
        public String searchQuery;
        public boolean pending;
        public boolean empty;
    }

    public class Guest
    {
        public String phone;
        public String displayName;
        public String email;
        public String note;
        public String avatarUrl;
        public Event event;
    }

}
