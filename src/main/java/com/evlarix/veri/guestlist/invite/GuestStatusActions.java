/*
 * Sends promote and demote requests for guests of one event through the data repository. Each call
 * returns its own LiveData, which holds an empty TaggedValue until the callback sets code 1 on
 * success or code 2 with the server's error text.
 */
package com.evlarix.veri.guestlist.invite;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.evlarix.veri.AppComponents;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.repository.TaggedValue;

public class GuestStatusActions {
    AppComponents container;
    long eventId;

    public GuestStatusActions(AppComponents container, long eventId) {
        this.container = container;
        this.eventId = eventId;
    }

    /**
     * The caller must observe the returned LiveData to learn the outcome. The LiveData is not kept
     * here, and a failed request is not repeated.
     */
    public LiveData<TaggedValue<Void>> promote(final long guestId) {
        final MutableLiveData<TaggedValue<Void>> res = new MutableLiveData<>();
        res.setValue(new TaggedValue<Void>());
        container.getDataRepo()
                .promoteGuest(eventId, guestId, new Callback<Void>() {
                    @Override
                    public void onSuccess(Void value, Object... args) {

                        res.setValue(new TaggedValue<Void>(1, null, null));
                    }

                    @Override
                    public void onError(String error) {
                        res.setValue(new TaggedValue<Void>(2, null, error));
                    }
                });
        return res;
    }

    /**
     * Same as promote except for the repository call, so both methods report their results in the
     * same shape and the same consumer can handle either.
     */
    public LiveData<TaggedValue<Void>> demote(final long guestId) {
        final MutableLiveData<TaggedValue<Void>> res = new MutableLiveData<>();
        res.setValue(new TaggedValue<Void>());
        container.getDataRepo()
                .demoteGuest(eventId, guestId, new Callback<Void>() {
                    @Override
                    public void onSuccess(Void value, Object... args) {

                        res.setValue(new TaggedValue<Void>(1, null, null));
                    }

                    @Override
                    public void onError(String error) {
                        res.setValue(new TaggedValue<Void>(2, null, error));
                    }
                });
        return res;
    }
}
