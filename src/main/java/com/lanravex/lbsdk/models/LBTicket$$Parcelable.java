/*
 * Wraps an LBTicket so it can travel in an Android Parcel. writeToParcel writes a presence flag
 * and then every ticket field in a fixed order. The Parcel constructor, reached through CREATOR,
 * reads the flag and then the same fields back in that same order. A nested LBEndpoint gets its
 * own flag and field block, and both State values travel as their enum names. Reading and writing
 * must stay in lockstep: adding, removing or reordering a field on one side only shifts every
 * later value in the stream.
 */
package com.lanravex.lbsdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class LBTicket$$Parcelable
        implements Parcelable, ParcelWrapper<LBTicket> {
    /**
     * The wrapped ticket, possibly null; getParcel hands it back as it is.
     */
    private LBTicket ticket;
    @SuppressWarnings("UnusedDeclaration")
    public static final Parcelable.Creator<LBTicket$$Parcelable> CREATOR = new Parcelable.Creator<LBTicket$$Parcelable>() {
        public LBTicket$$Parcelable createFromParcel(Parcel parcel) { return new LBTicket$$Parcelable(parcel); }
        public LBTicket$$Parcelable[] newArray(int size) { return new LBTicket$$Parcelable[size]; }
    };

    public LBTicket$$Parcelable(Parcel parcel) {
        // A -1 flag marks a null ticket; any other value (writeToParcel writes 1) means the ticket
        // fields follow.
        ticket = parcel.readInt() == -1 ? null : readTicket(parcel);
    }

    public LBTicket$$Parcelable(LBTicket wrappedTicket) { ticket = wrappedTicket; }

    public int describeContents() { return 0; }

    public void writeToParcel(Parcel parcel, int flags) {
        if (ticket == null)
            parcel.writeInt(-1);
        else {
            parcel.writeInt(1);
            writeTicket(ticket, parcel, flags);
        }
    }

    private LBTicket readTicket(Parcel parcel) {
        // One holder serves both enum decodes and is cast back to LBTicket.State after each.
        Enum stateValue;
        LBTicket readTicket = new LBTicket();
        readTicket.queueId = parcel.readString();
        readTicket.appointmentType = parcel.readString();
        readTicket.posTime = parcel.readDouble();
        readTicket.clientId = parcel.readString();
        {
            String oldStateName = parcel.readString();
            // A null name restores null. Enum.valueOf throws IllegalArgumentException if the name
            // matches no State constant, for example after a constant is renamed between the write
            // and the read.
            stateValue = (oldStateName == null) ? null : Enum.valueOf(
                    LBTicket.State.class, oldStateName);
        }
        readTicket.oldState = (LBTicket.State) stateValue;
        readTicket.placeId = parcel.readString();
        readTicket.label = parcel.readString();
        readTicket.estimatedDelay = parcel.readDouble();
        readTicket.error = parcel.readString();
        readTicket.duration = parcel.readDouble();
        // Uses the same flag scheme as the outer ticket: -1 means no endpoint, otherwise the five
        // endpoint fields follow at this point in the stream.
        readTicket.endpoint = parcel.readInt() == -1 ? null : readEndpoint(parcel);
        readTicket.pos = parcel.readInt();
        readTicket.posUpdatedAt = parcel.readDouble();
        readTicket.estimatedFor = parcel.readDouble();
        readTicket.groupSize = parcel.readInt();
        readTicket.time = parcel.readDouble();
        {
            String stateName = parcel.readString();
            stateValue = (stateName == null) ? null : Enum.valueOf(
                    LBTicket.State.class, stateName);
        }
        readTicket.state = (LBTicket.State) stateValue;
        readTicket.bookedFor = parcel.readDouble();
        readTicket.estimatedUntil = parcel.readDouble();
        readTicket.ticketId = parcel.readString();
        readTicket.bookedUntil = parcel.readDouble();
        readTicket.bookedAt = parcel.readDouble();
        readTicket.updatedAt = parcel.readDouble();
        return readTicket;
    }

    /**
     * Reads the five endpoint fields in the order writeEndpoint writes them.
     */
    private LBEndpoint readEndpoint(Parcel parcel) {
        LBEndpoint endpoint = new LBEndpoint();
        endpoint.queueId = parcel.readString();
        endpoint.endpointId = parcel.readString();
        endpoint.name = parcel.readString();
        endpoint.startTime = parcel.readDouble();
        endpoint.endTime = parcel.readDouble();
        return endpoint;
    }

    /**
     * The field order here is the read order in readTicket. Each double must pair with readDouble
     * and each int with readInt, or the stream misaligns.
     */
    private void writeTicket(LBTicket source, Parcel parcel, int flags) {
        parcel.writeString(source.queueId);
        parcel.writeString(source.appointmentType);
        parcel.writeDouble(source.posTime);
        parcel.writeString(source.clientId);
        // Enums are written by name, so the value read back depends on the constant names, not
        // their ordinals.
        parcel.writeString((source.oldState == null) ? null : source.oldState.name());
        parcel.writeString(source.placeId);
        parcel.writeString(source.label);
        parcel.writeDouble(source.estimatedDelay);
        parcel.writeString(source.error);
        parcel.writeDouble(source.duration);
        if (source.endpoint == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            writeEndpoint(source.endpoint, parcel, flags);
        }
        parcel.writeInt(source.pos);
        parcel.writeDouble(source.posUpdatedAt);
        parcel.writeDouble(source.estimatedFor);
        parcel.writeInt(source.groupSize);
        parcel.writeDouble(source.time);
        parcel.writeString((source.state == null) ? null : source.state.name());
        parcel.writeDouble(source.bookedFor);
        parcel.writeDouble(source.estimatedUntil);
        parcel.writeString(source.ticketId);
        parcel.writeDouble(source.bookedUntil);
        parcel.writeDouble(source.bookedAt);
        parcel.writeDouble(source.updatedAt);
    }

    private void writeEndpoint(LBEndpoint endpoint, Parcel parcel, int flags) {
        parcel.writeString(endpoint.queueId);
        parcel.writeString(endpoint.endpointId);
        parcel.writeString(endpoint.name);
        parcel.writeDouble(endpoint.startTime);
        parcel.writeDouble(endpoint.endTime);
    }

    public LBTicket getParcel() { return ticket; }
}
