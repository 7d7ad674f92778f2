/*
 * Recreates EventDraft objects from a Parcel for EventDraft.CREATOR through the protected
 * constructor, and allocates typed EventDraft arrays of the requested size.
 */
package com.evlarix.veri.createevent.viewmodel;

import android.os.Parcel;
import android.os.Parcelable;

final class EventDraftCreator implements Parcelable.Creator<CreateEventViewModel2.EventDraft> {
    @Override
    public CreateEventViewModel2.EventDraft createFromParcel(Parcel in) {
        return new CreateEventViewModel2.EventDraft(in);
    }

    @Override
    public CreateEventViewModel2.EventDraft[] newArray(int size) {
        return new CreateEventViewModel2.EventDraft[size];
    }
}
