/*
 * Writes an LBAppointmentType into an Android Parcel and reads it back. A leading int of -1 marks
 * a null type, 1 a present one, followed by duration as a long, translationId as a string and
 * durationPerPerson as a long. Android rebuilds the wrapper through the static CREATOR, and
 * getParcel returns the held type.
 */
package com.lanravex.lbsdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

@SuppressWarnings("unchecked")
public class LBAppointmentType$$Parcelable
    implements Parcelable, ParcelWrapper<LBAppointmentType> {

  public static final AppointmentTypeCreator CREATOR = new AppointmentTypeCreator();

  private LBAppointmentType type;

  public LBAppointmentType$$Parcelable(Parcel parcel) {
    // A type with duration 600, translationId "t1" and durationPerPerson 60 is stored as 1, 600,
    // "t1", 60; only -1 reads as null.
    LBAppointmentType temp = parcel.readInt() == -1 ?
        null : readAppointmentType(parcel);
    type = temp;
  }

  public LBAppointmentType$$Parcelable(LBAppointmentType type) {
    this.type = type;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    if (type == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      writeAppointmentType(type, parcel, flags);
    }
  }

  private LBAppointmentType readAppointmentType(Parcel parcel) {
    LBAppointmentType lBAppointmentType = new LBAppointmentType();
    
    // The read order mirrors writeAppointmentType; changing one without the other shifts every
    // later read onto the wrong field.
    lBAppointmentType.duration = parcel.readLong();
    
    lBAppointmentType.translationId = parcel.readString();
    
    lBAppointmentType.durationPerPerson = parcel.readLong();
    return lBAppointmentType;
  }

  private void writeAppointmentType(LBAppointmentType lBAppointmentType, Parcel parcel, int flags) {
    parcel.writeLong(lBAppointmentType.duration);
    // A null translationId is written as a null string and reads back as null.
    parcel.writeString(lBAppointmentType.translationId);
    parcel.writeLong(lBAppointmentType.durationPerPerson);
  }

  @Override
  public int describeContents() {
    // 0 declares that the written contents carry no file descriptors.
    return 0;
  }

  @Override
  public LBAppointmentType getParcel() {
    return type;
  }

  private static final class AppointmentTypeCreator
      implements Parcelable.Creator<LBAppointmentType$$Parcelable> {
    @Override
    public LBAppointmentType$$Parcelable createFromParcel(Parcel parcel) {
      return new LBAppointmentType$$Parcelable(parcel);
    }

    @Override
    public LBAppointmentType$$Parcelable[] newArray(int size) {
      return new LBAppointmentType$$Parcelable[size];
    }
  }
}
