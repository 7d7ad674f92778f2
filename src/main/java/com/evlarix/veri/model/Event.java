/*
 * Event record that Gson fills from JSON and that Android can pass between components as a
 * Parcelable. writeToParcel and the Parcel constructor move the same fields in the same order, and
 * EventCreator, exposed as CREATOR, rebuilds an Event through that constructor. Helper methods
 * read host names by position and combine the host and admin flags into isManager.
 */
package com.evlarix.veri.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Event implements Parcelable
{
    /**
     * Parcelable requires this public static CREATOR field; unparceling goes through EventCreator
     * to the protected constructor.
     */
    public static final Creator<Event> CREATOR = new EventCreator();
    @SerializedName("id")
    public long id;
    @SerializedName("name")
    public String name;
    @SerializedName("user_id")
    public long userId;
    @SerializedName("start_time")
    public long startTime;
    @SerializedName("end_time")
    public long endTime;
    @SerializedName("type")
    public String type;
    @SerializedName("hash")
    public String hash;
    @SerializedName("time_zone")
    public String timeZone;
    @SerializedName("accepted")
    public int accepted;
    @SerializedName("guest_count")
    public int guestCount;
    @SerializedName("guest_token")
    public String guestToken;
    @SerializedName("is_admin")
    public boolean isAdmin;
    @SerializedName("is_host")
    public boolean isHost;
    @SerializedName("asset_count")
    public int assetCount;
    @SerializedName("acceptedat")
    public long acceptedAt;
    @SerializedName("expected_guests")
    public int expectedGuests;
    @SerializedName("updated_at")
    public long updatedAt;
    @SerializedName("host_names")
    public List<String> hostNames;

    public Event()
    {
        // the default constructor.
    }

    /**
     * Must read exactly the sequence writeToParcel writes, type by type; adding or moving a field
     * in only one of the two shifts every later read. The order is not declaration order, so
     * follow writeToParcel, not the field list.
     */
    protected Event(Parcel in)
    {
        id = in.readLong();
        startTime = in.readLong();
        endTime = in.readLong();
        type = in.readString();
        hash = in.readString();
        timeZone = in.readString();
        accepted = in.readInt();
        guestCount = in.readInt();
        // Each boolean travels as one byte, written as 1 or 0; any nonzero byte reads as true.
        isAdmin = in.readByte() != 0;
        isHost = in.readByte() != 0;
        assetCount = in.readInt();
        acceptedAt = in.readLong();
        expectedGuests = in.readInt();
        updatedAt = in.readLong();
        guestToken = in.readString();
        name = in.readString();
        userId = in.readLong();
        hostNames = in.createStringArrayList();
    }

    public String getCohostName()
    {
        // Index 1 is taken as the cohost; a one-name list such as ["A"] gives an empty string here
        // while getHostName gives "A".
        if (hostNames != null && hostNames.size() > 1)
            return hostNames.get(1);
        return "";
    }

    public String getHostName()
    {
        if (hostNames != null && !hostNames.isEmpty())
            return hostNames.get(0);
        return "";
    }

    @Override
    public int describeContents()
    {
        // 0 means no flattened object holds a file descriptor.
        return 0;
    }

    public boolean isManager()
    {
        // True for hosts as well as admins, and this is what AdminCheckCallback tests.
        return isHost || isAdmin;
    }

    @Override
    public String toString()
    {
        return "Event: " + id + ", name: " + name + ", is_admin: " + isManager() +
                ", is_host: " + isHost + ", start_time: " + startTime + ", end_time: " + endTime + ", hash: " + hash + ", obj: " + super.toString();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(id);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeString(type);
        dest.writeString(hash);
        dest.writeString(timeZone);
        dest.writeInt(accepted);
        dest.writeInt(guestCount);
        dest.writeByte((byte) (isAdmin ? 1 : 0));
        dest.writeByte((byte) (isHost ? 1 : 0));
        dest.writeInt(assetCount);
        dest.writeLong(acceptedAt);
        dest.writeInt(expectedGuests);
        dest.writeLong(updatedAt);
        dest.writeString(guestToken);
        dest.writeString(name);
        dest.writeLong(userId);
        dest.writeStringList(hostNames);
    }
}
