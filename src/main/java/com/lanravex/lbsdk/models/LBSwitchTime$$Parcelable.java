/*
 * Wraps an LBSwitchTime for Parcel transport. It writes a presence marker and then pos, time and
 * the ticket state, and the Parcel constructor, called by CREATOR, reads them back in that order.
 */
package com.lanravex.lbsdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class LBSwitchTime$$Parcelable
		implements Parcelable, ParcelWrapper<LBSwitchTime> {
	public static final LBSwitchTimeCreator CREATOR = new LBSwitchTimeCreator();
	private LBSwitchTime time;

	public LBSwitchTime$$Parcelable(Parcel parcel) {
		// A -1 marker restores a null wrapped time.
		time = parcel.readInt() == -1 ? null : readcom_lanravex_lbsdk_models_LBSwitchTime(parcel);
	}

	public LBSwitchTime$$Parcelable(LBSwitchTime lBSwitchTime) {
		time = lBSwitchTime;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		if (time == null) {
			parcel.writeInt(-1);
		} else {
			parcel.writeInt(1);
			writecom_lanravex_lbsdk_models_LBSwitchTime(time, parcel, flags);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public LBSwitchTime getParcel() {
		return time;
	}

	private LBSwitchTime readcom_lanravex_lbsdk_models_LBSwitchTime(Parcel parcel) {
		LBSwitchTime lBSwitchTime = new LBSwitchTime();
		lBSwitchTime.pos = parcel.readInt();
		lBSwitchTime.time = parcel.readDouble();
		// The state travels as its enum name; a null string restores a null state, while a name
		// matching no LBTicket.State constant makes Enum.valueOf throw IllegalArgumentException.
		String pos = parcel.readString();
		lBSwitchTime.state = pos == null ? null : Enum.valueOf(LBTicket.State.class, pos);
		return lBSwitchTime;
	}

	private void writecom_lanravex_lbsdk_models_LBSwitchTime(LBSwitchTime lBSwitchTime, Parcel parcel, int n) {
		parcel.writeInt(lBSwitchTime.pos);
		parcel.writeDouble(lBSwitchTime.time);
		LBTicket.State state = lBSwitchTime.state;
		// Storing name() rather than the ordinal keeps stored values valid even if the constants
		// are reordered.
		parcel.writeString(state == null ? null : state.name());
	}

	private static final class LBSwitchTimeCreator
			implements Parcelable.Creator<LBSwitchTime$$Parcelable> {
		@Override
		public LBSwitchTime$$Parcelable createFromParcel(Parcel parcel) {
			return new LBSwitchTime$$Parcelable(parcel);
		}

		@Override
		public LBSwitchTime$$Parcelable[] newArray(int n) {
			return new LBSwitchTime$$Parcelable[n];
		}
	}

}
