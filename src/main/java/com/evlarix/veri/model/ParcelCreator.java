/*
 * Rebuilds EventType objects from a Parcel through EventType's Parcel constructor, and makes
 * EventType arrays of a requested size.
 */
package com.evlarix.veri.model;

import android.os.Parcel;
import android.os.Parcelable;

final class ParcelCreator implements Parcelable.Creator<EventType>
{
    @Override
    public EventType createFromParcel(Parcel source)
    {
        return new EventType(source);
    }

    @Override
    public EventType[] newArray(int size)
    {
        return new EventType[size];
    }
}
