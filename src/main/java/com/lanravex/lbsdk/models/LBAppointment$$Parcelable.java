/*
 * Writes an LBAppointment into an Android Parcel and reads it back. A leading int is -1 for a null
 * appointment or 1 otherwise, followed by startTime and endTime as doubles. The reading
 * constructor must take the fields in the same order the writer put them. Android rebuilds the
 * wrapper through the static CREATOR, and getParcel hands back the held appointment.
 */
package com.lanravex.lbsdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

@SuppressWarnings("unchecked")
public class LBAppointment$$Parcelable
    implements Parcelable, ParcelWrapper<LBAppointment> {

  public static final AppointmentCreator CREATOR = new AppointmentCreator();

  private LBAppointment appointment;

  public LBAppointment$$Parcelable(Parcel parcel) {
    // Any value other than -1 counts as present; an appointment from 10.0 to 20.0 is stored as 1,
    // 10.0, 20.0.
    LBAppointment temp = parcel.readInt() == -1 ?
        null : readAppointment(parcel);
    appointment = temp;
  }

  public LBAppointment$$Parcelable(LBAppointment appointment) {
    this.appointment = appointment;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    if (appointment == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      writeAppointment(appointment, parcel, flags);
    }
  }

  private LBAppointment readAppointment(Parcel parcel) {
    LBAppointment lBAppointment = new LBAppointment();
    
    lBAppointment.startTime = parcel.readDouble();
    
    lBAppointment.endTime = parcel.readDouble();
    return lBAppointment;
  }

  private void writeAppointment(LBAppointment lBAppointment, Parcel parcel, int flags) {
    parcel.writeDouble(lBAppointment.startTime);
    parcel.writeDouble(lBAppointment.endTime);
  }

  @Override
  public int describeContents() {
    // 0 declares that the written contents carry no file descriptors.
    return 0;
  }

  @Override
  public LBAppointment getParcel() {
    return appointment;
  }

  private static final class AppointmentCreator
      implements Parcelable.Creator<LBAppointment$$Parcelable> {
    @Override
    public LBAppointment$$Parcelable createFromParcel(Parcel parcel) {
      return new LBAppointment$$Parcelable(parcel);
    }

    @Override
    public LBAppointment$$Parcelable[] newArray(int size) {
      return new LBAppointment$$Parcelable[size];
    }
  }

}
