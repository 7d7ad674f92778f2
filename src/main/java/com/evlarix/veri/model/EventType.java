/*
 * The category is read by Gson and can also be passed between Android components as a Parcelable.
 */
package com.evlarix.veri.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * An event category from GET /v1/event_types, the values of its "event_types" map.
 * cohostMode: 1 = cohost required, 2 = cohost optional, 3 = no cohost.
 */
public class EventType implements Parcelable
{
    /**
     * Parcels are turned back into EventType objects through this creator.
     */
    public static final Creator<EventType> CREATOR = new ParcelCreator();
    @SerializedName("name")
    public String name;
    @SerializedName("title")
    public String title;
    @SerializedName("position")
    public int position;
    @SerializedName("cohost_mode")
    public int cohostMode;

    public EventType()
    {
    }

    /**
     * Reads fields in the order writeToParcel writes them (name, title, position, cohostMode);
     * changing one order without the other would mix up the fields.
     */
    protected EventType(Parcel in)
    {
        name = in.readString();
        title = in.readString();
        position = in.readInt();
        cohostMode = in.readInt();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(name);
        dest.writeString(title);
        dest.writeInt(position);
        dest.writeInt(cohostMode);
    }
}
