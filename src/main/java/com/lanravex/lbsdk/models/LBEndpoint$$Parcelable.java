/*
 * Lets an LBEndpoint travel in an Android Parcel. writeToParcel writes a presence int and then
 * writeEndpoint's fields, and the Parcel constructor reads them back through readEndpoint.
 * getParcel returns the wrapped object for Parceler's ParcelWrapper.
 */
package com.lanravex.lbsdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class LBEndpoint$$Parcelable
    implements Parcelable, ParcelWrapper<LBEndpoint>
{

  private LBEndpoint endpoint;
  /**
   * Android uses this CREATOR to rebuild a wrapper from a parcel or to allocate an array of them.
   */
  @SuppressWarnings("UnusedDeclaration")
  public static final Creator<LBEndpoint$$Parcelable> CREATOR = new Creator<LBEndpoint$$Parcelable>() {


    public LBEndpoint$$Parcelable createFromParcel(Parcel parcel) {
      return new LBEndpoint$$Parcelable(parcel);
    }

    public LBEndpoint$$Parcelable[] newArray(int size) {
      return new LBEndpoint$$Parcelable[size];
    }

  };

  public LBEndpoint$$Parcelable(LBEndpoint endpoint1) {
    endpoint = endpoint1;
  }

  public LBEndpoint$$Parcelable(Parcel parcel) {
    // a leading -1 marks a null endpoint
    endpoint = (parcel.readInt() == -1)?null:readEndpoint(parcel);
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel parcel, int flags) {
    if (endpoint == null) {
      parcel .writeInt(-1);
    } else {
      parcel .writeInt(1);
      writeEndpoint(endpoint, parcel, flags);
    }
  }

  /**
   * Reads three strings and then two doubles; the order must match writeEndpoint, or values land
   * in the wrong fields.
   */
  private LBEndpoint readEndpoint(Parcel parcel) {
    LBEndpoint lBEndpoint = new LBEndpoint();
    String text = parcel.readString();
    lBEndpoint.queueId = text;
    text = parcel.readString();
    lBEndpoint.endpointId = text;
    text = parcel.readString();
    lBEndpoint.name = text;
    double time = parcel.readDouble();
    lBEndpoint.startTime = time;
    time = parcel.readDouble();
    lBEndpoint.endTime = time;
    return lBEndpoint;
  }

  /**
   * Example: queueId "q", endpointId "e", name "n" and times 10.0 and 20.0 give "q", "e", "n",
   * 10.0, 20.0 after the leading 1.
   */
  private void writeEndpoint(LBEndpoint lBEndpoint, Parcel parcel, int flags) {
    String text = lBEndpoint.queueId;
    parcel.writeString(text);
    text = lBEndpoint.endpointId;
    parcel.writeString(text);
    text = lBEndpoint.name;
    parcel.writeString(text);
    double time = lBEndpoint.startTime;
    parcel.writeDouble(time);
    time = lBEndpoint.endTime;
    parcel.writeDouble(time);
  }

  public LBEndpoint getParcel() {
    return endpoint;
  }


}
