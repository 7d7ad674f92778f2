/*
 * Rebuilds Event objects from a Parcel through Event's protected Parcel constructor, which this
 * same-package class can reach.
 */
package com.evlarix.veri.model;

import android.os.Parcel;
import android.os.Parcelable;

final class EventCreator implements Parcelable.Creator<Event>
{
    @Override
    public Event createFromParcel(Parcel source)
    {
        return new Event(source);
    }

    @Override
    public Event[] newArray(int size)
    {
        return new Event[size];
    }
}
