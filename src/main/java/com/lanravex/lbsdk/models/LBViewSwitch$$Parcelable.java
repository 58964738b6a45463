/*
 * Wraps an LBViewSwitch for an Android Parcel. After a presence flag come queueLength, defaultView
 * and timeleft in that order. Each LBSwitchTime has its own -1/1 flag, followed by pos, time and
 * the state name. Reading walks the same order, so both sides must change together.
 */
package com.lanravex.lbsdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class LBViewSwitch$$Parcelable
        implements Parcelable, ParcelWrapper<LBViewSwitch> {
    private LBViewSwitch lbvs;
    @SuppressWarnings("UnusedDeclaration")
    public static final Parcelable.Creator<LBViewSwitch$$Parcelable> CREATOR = new Parcelable.Creator<LBViewSwitch$$Parcelable>() {
        public LBViewSwitch$$Parcelable createFromParcel(Parcel parcel) { return new LBViewSwitch$$Parcelable(parcel); }
        public LBViewSwitch$$Parcelable[] newArray(int size) { return new LBViewSwitch$$Parcelable[size]; }
    };

    public LBViewSwitch$$Parcelable(Parcel parcel) {
        this.lbvs = parcel.readInt() == -1 ? null : readViewSwitch(parcel);
    }

    public LBViewSwitch$$Parcelable(LBViewSwitch wrappedSwitch) {
        this.lbvs = wrappedSwitch;
    }

    public int describeContents() { return 0; }

    public void writeToParcel(Parcel parcel, int flags) {
        if (this.lbvs == null)
            parcel.writeInt(-1);
        else {
            parcel.writeInt(1);
            writeViewSwitch(this.lbvs, parcel, flags);
        }
    }

    private LBViewSwitch readViewSwitch(Parcel parcel) {
        LBViewSwitch viewSwitch = new LBViewSwitch();
        // queueLength is read before defaultView and timeleft because writeViewSwitch writes it
        // first, even though the class declares timeleft first.
        viewSwitch.queueLength = parcel.readInt() == -1 ? null : readSwitchTime(parcel);
        viewSwitch.defaultView = parcel.readString();
        viewSwitch.timeleft = parcel.readInt() == -1 ? null : readSwitchTime(parcel);
        return viewSwitch;
    }

    private LBSwitchTime readSwitchTime(Parcel parcel) {
        Enum stateValue;
        LBSwitchTime lbst = new LBSwitchTime();
        lbst.pos = parcel.readInt();
        lbst.time = parcel.readDouble();
        {
            String stateName = parcel.readString();
            // The state is decoded with LBTicket.State. A null name restores null, and an unknown
            // name makes Enum.valueOf throw IllegalArgumentException.
            stateValue = (stateName == null) ? null : Enum.valueOf(
                    LBTicket.State.class, stateName);
        }
        lbst.state = (LBTicket.State) stateValue;
        return lbst;
    }

    private void writeViewSwitch(LBViewSwitch viewSwitch, Parcel parcel, int flags) {
        if (viewSwitch.queueLength == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            writeSwitchTime(viewSwitch.queueLength, parcel, flags);
        }
        parcel.writeString(viewSwitch.defaultView);
        if (viewSwitch.timeleft == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            writeSwitchTime(viewSwitch.timeleft, parcel, flags);
        }
    }

    private void writeSwitchTime(LBSwitchTime switchTime, Parcel parcel, int flags) {
        parcel.writeInt(switchTime.pos);
        parcel.writeDouble(switchTime.time);
        // Written by name, not ordinal, matching the valueOf lookup in readSwitchTime.
        parcel.writeString((switchTime.state == null) ? null : switchTime.state.name());
    }

    public LBViewSwitch getParcel() { return this.lbvs; }
}
