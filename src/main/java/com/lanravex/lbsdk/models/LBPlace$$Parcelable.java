/*
 * Converts an LBPlace to and from an Android Parcel for Parceler's ParcelWrapper. writeToParcel
 * writes a presence int and then writePlace's field sequence, and the Parcel constructor reads it
 * back through readPlace. The order is zip, country, companyId, address, city, phone,
 * authorizedGroups, visibilityWithoutGps, placeId, name, distancePosToPlace, language. That order
 * differs from the declaration order in LBPlace, so readPlace and writePlace must change together.
 */
package com.lanravex.lbsdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class LBPlace$$Parcelable
    implements Parcelable, ParcelWrapper<LBPlace>
{

  private LBPlace place;
  /**
   * Android calls this CREATOR to rebuild wrappers from a parcel and to create arrays of them.
   */
  @SuppressWarnings("UnusedDeclaration")
  public static final Creator<LBPlace$$Parcelable> CREATOR = new Creator<LBPlace$$Parcelable>() {


    public LBPlace$$Parcelable createFromParcel(Parcel parcel) {
      return new LBPlace$$Parcelable(parcel);
    }

    public LBPlace$$Parcelable[] newArray(int size) {
      return new LBPlace$$Parcelable[size];
    }

  };

  public LBPlace$$Parcelable(LBPlace place1) {
    place = place1;
  }

  public LBPlace$$Parcelable(Parcel parcel) {
    // a leading -1 marks a null place
    place = (parcel.readInt() == -1)?null:readPlace(parcel);
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel parcel, int flags) {
    if (place == null) {
      parcel .writeInt(-1);
    } else {
      parcel .writeInt(1);
      writePlace(place, parcel, flags);
    }
  }

  private LBPlace readPlace(Parcel parcel) {
    LBPlace lBPlace = new LBPlace();
    String text = parcel.readString();
    lBPlace.zip = text;
    text = parcel.readString();
    lBPlace.country = text;
    text = parcel.readString();
    lBPlace.companyId = text;
    text = parcel.readString();
    lBPlace.address = text;
    text = parcel.readString();
    lBPlace.city = text;
    text = parcel.readString();
    lBPlace.phone = text;
    // the array is written as its length (-1 for null) followed by its items
    String[] groups;
    // Unlike the lists in LBOccupancy$$Parcelable, the items here carry no presence marker; null
    // strings are left to readString and writeString.
    int size = parcel.readInt();
    if (size < 0) {
      groups = null;
    } else {
      groups = new String[size];
      for (int i = 0; i < size; i++) {
        text = parcel.readString();
        groups [i] = text;
      }
    }
    lBPlace.authorizedGroups = groups;
    // The boolean travels as an int written as 1 or 0, and only 1 reads back as true.
    boolean visible = (parcel.readInt() == 1);
    lBPlace.visibilityWithoutGps = visible;
    text = parcel.readString();
    lBPlace.placeId = text;
    text = parcel.readString();
    lBPlace.name = text;
    text = parcel.readString();
    lBPlace.distancePosToPlace = text;
    text = parcel.readString();
    lBPlace.language = text;
    return lBPlace;
  }

  /**
   * For a place whose authorizedGroups is {"a", "b"} the groups part is 2, "a", "b"; a null array
   * gives just -1 and an empty one gives 0.
   */
  private void writePlace(LBPlace lBPlace, Parcel parcel, int flags) {
    String text = lBPlace.zip;
    parcel.writeString(text);
    text = lBPlace.country;
    parcel.writeString(text);
    text = lBPlace.companyId;
    parcel.writeString(text);
    text = lBPlace.address;
    parcel.writeString(text);
    text = lBPlace.city;
    parcel.writeString(text);
    text = lBPlace.phone;
    parcel.writeString(text);
    if (lBPlace.authorizedGroups == null) {
      parcel .writeInt(-1);
    } else {
      parcel .writeInt(lBPlace.authorizedGroups.length);
      for (String group : lBPlace.authorizedGroups) {
        parcel.writeString(group);
      }
    }
    int visible = (lBPlace.visibilityWithoutGps)?1:0;
    parcel.writeInt(visible);
    text = lBPlace.placeId;
    parcel.writeString(text);
    text = lBPlace.name;
    parcel.writeString(text);
    text = lBPlace.distancePosToPlace;
    parcel.writeString(text);
    text = lBPlace.language;
    parcel.writeString(text);
  }

  public LBPlace getParcel() {
    return place;
  }


}
