/*
 * Writes an LBConfig, with its nested appointment types, view switch and translations, into an
 * Android Parcel and reads it back. writeConfig puts fields in one fixed order and readConfig
 * takes them in exactly that order, so the two must change together. Nullable objects get an int
 * marker, -1 for null and 1 for present. Lists and maps get a count, -1 for null. Booleans travel
 * as ints, and the State enum travels by name. Android rebuilds the wrapper through the static
 * CREATOR, and getParcel returns the held config.
 */
package com.lanravex.lbsdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

import org.parceler.ParcelWrapper;

@SuppressWarnings("unchecked")
public class LBConfig$$Parcelable
    implements Parcelable, ParcelWrapper<LBConfig> {

  public static final ConfigCreator CREATOR = new ConfigCreator();

  private LBConfig config;

  public LBConfig$$Parcelable(Parcel parcel) {
    // Only a leading -1 yields a null config; any other value starts reading fields.
    LBConfig temp = parcel.readInt() == -1 ?
        null : readConfig(parcel);
    config = temp;
  }

  public LBConfig$$Parcelable(LBConfig config) {
    this.config = config;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    if (config == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      writeConfig(config, parcel, flags);
    }
  }

  private LBConfig readConfig(Parcel parcel) {
    LBConfig lBConfig = new LBConfig();
    lBConfig.queueId = parcel.readString();
    // Booleans are written as 1 or 0, and only 1 reads back as true.
    lBConfig.showPopupOnFullQueue = parcel.readInt() == 1;
    lBConfig.reloadInterval = parcel.readInt();
    lBConfig.viewPickerDelay = parcel.readLong();
    lBConfig.cancelEnabled = parcel.readInt() == 1;
    lBConfig.phoneRequired = parcel.readInt() == 1;
    
    int count = parcel.readInt();
    // A count of -1 restores a null list, 0 an empty one; for a count of 2 the loop reads two
    // marker-plus-item records.
    java.util.ArrayList list = count < 0 ? null : new java.util.ArrayList();
    for (int i = 0; i < count; i++) {
      // Each element has its own marker, so null entries inside the list survive the round trip.
      LBAppointmentType item = 
              parcel.readInt() == -1 ?
              null : readAppointmentType(parcel);
      list.add(item);
    }
    lBConfig.appointmentTypes = list;
    lBConfig.maxBookingDelay = parcel.readLong();
    // viewSwitch, like the list elements, is preceded by a -1 or 1 marker.
    lBConfig.viewSwitch = parcel.readInt() == -1 ?
        null : readViewSwitch(parcel);
    lBConfig.reportEnabled = parcel.readInt() == 1;
    lBConfig.securityMargin = parcel.readLong();
    lBConfig.bookDelay = parcel.readLong();
    lBConfig.allowAppointments = parcel.readInt() == 1;
    
    int count1 = parcel.readInt();
    // Translations use the same count-then-marked-items layout as appointmentTypes.
    java.util.ArrayList list1 = count1 < 0 ? null : new java.util.ArrayList();
    for (int i1 = 0; i1 < count1; i1++) {
      LBTranslation item1 = 
              parcel.readInt() == -1 ?
              null : readTranslation(parcel);
      list1.add(item1);
    }
    lBConfig.translations = list1;
    lBConfig.viewType = parcel.readString();
    lBConfig.mShowConfirmButtonInToConfirmState = parcel.readInt() == 1;
    lBConfig.groupLimit = parcel.readInt();
    return lBConfig;
  }

  /**
   * Reads the same field order LBAppointmentType$$Parcelable uses, so a nested type and a
   * standalone one share a layout after the marker.
   */
  private LBAppointmentType readAppointmentType(Parcel parcel) {
    LBAppointmentType lBAppointmentType = new LBAppointmentType();
    
    lBAppointmentType.duration = parcel.readLong();
    
    lBAppointmentType.translationId = parcel.readString();
    
    lBAppointmentType.durationPerPerson = parcel.readLong();
    return lBAppointmentType;
  }

  /**
   * defaultView sits between the two optional switch times, each of which carries its own null
   * marker.
   */
  private LBViewSwitch readViewSwitch(Parcel parcel) {
    LBViewSwitch lBViewSwitch = new LBViewSwitch();
    
    lBViewSwitch.queueLength = parcel.readInt() == -1 ?
        null : readSwitchTime(parcel);
    lBViewSwitch.defaultView = parcel.readString();
    lBViewSwitch.timeleft = parcel.readInt() == -1 ?
        null : readSwitchTime(parcel);
    return lBViewSwitch;
  }

  private LBSwitchTime readSwitchTime(Parcel parcel) {
    LBSwitchTime lBSwitchTime = new LBSwitchTime();
    
    lBSwitchTime.pos = parcel.readInt();
    
    lBSwitchTime.time = parcel.readDouble();
    
    String state = parcel.readString();
    
    // A null name restores a null state; a name that matches no constant makes Enum.valueOf throw
    // IllegalArgumentException.
    lBSwitchTime.state = state == null ? null : (LBTicket.State)Enum.valueOf(LBTicket.State.class, state);
    return lBSwitchTime;
  }

  private LBTranslation readTranslation(Parcel parcel) {
    LBTranslation lBTranslation = new LBTranslation();
    
    int count = parcel.readInt();
    // A count of -1 restores a null map; otherwise count key/value string pairs follow.
    java.util.HashMap map = count < 0 ? null : new java.util.HashMap();
    for (int i = 0; i < count; i++) {
      String key = parcel.readString();
      String value = parcel.readString();
      map.put(key, value);
    }
    lBTranslation.translations = map;
    lBTranslation.name = parcel.readString();
    return lBTranslation;
  }

  private void writeConfig(LBConfig lBConfig, Parcel parcel, int flags) {
    parcel.writeString(lBConfig.queueId);
    parcel.writeInt(lBConfig.showPopupOnFullQueue ? 1 : 0);
    parcel.writeInt(lBConfig.reloadInterval);
    parcel.writeLong(lBConfig.viewPickerDelay);
    parcel.writeInt(lBConfig.cancelEnabled ? 1 : 0);
    parcel.writeInt(lBConfig.phoneRequired ? 1 : 0);
    // A null list writes only -1; two types with the second null write 2, then 1 with the first
    // type's three fields, then -1.
    if (lBConfig.appointmentTypes == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(lBConfig.appointmentTypes.size());
      for (LBAppointmentType item : lBConfig.appointmentTypes) {
        if (item == null) {
          parcel.writeInt(-1);
        } else {
          parcel.writeInt(1);
          writeAppointmentType(item, parcel, flags);
        }
      }
    }
    parcel.writeLong(lBConfig.maxBookingDelay);
    if (lBConfig.viewSwitch == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      writeViewSwitch(lBConfig.viewSwitch, parcel, flags);
    }
    parcel.writeInt(lBConfig.reportEnabled ? 1 : 0);
    parcel.writeLong(lBConfig.securityMargin);
    parcel.writeLong(lBConfig.bookDelay);
    parcel.writeInt(lBConfig.allowAppointments ? 1 : 0);
    if (lBConfig.translations == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(lBConfig.translations.size());
      for (LBTranslation item1 : lBConfig.translations) {
        if (item1 == null) {
          parcel.writeInt(-1);
        } else {
          parcel.writeInt(1);
          writeTranslation(item1, parcel, flags);
        }
      }
    }
    parcel.writeString(lBConfig.viewType);
    parcel.writeInt(lBConfig.mShowConfirmButtonInToConfirmState ? 1 : 0);
    parcel.writeInt(lBConfig.groupLimit);
  }

  private void writeAppointmentType(LBAppointmentType lBAppointmentType, Parcel parcel, int flags) {
    parcel.writeLong(lBAppointmentType.duration);
    parcel.writeString(lBAppointmentType.translationId);
    parcel.writeLong(lBAppointmentType.durationPerPerson);
  }

  private void writeViewSwitch(LBViewSwitch lBViewSwitch, Parcel parcel, int flags) {
    if (lBViewSwitch.queueLength == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      writeSwitchTime(lBViewSwitch.queueLength, parcel, flags);
    }
    parcel.writeString(lBViewSwitch.defaultView);
    if (lBViewSwitch.timeleft == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      writeSwitchTime(lBViewSwitch.timeleft, parcel, flags);
    }
  }

  private void writeSwitchTime(LBSwitchTime lBSwitchTime, Parcel parcel, int flags) {
    parcel.writeInt(lBSwitchTime.pos);
    parcel.writeDouble(lBSwitchTime.time);
    // Writing name() pairs with Enum.valueOf on the read side, so renaming a State constant makes
    // earlier written names unreadable.
    parcel.writeString(lBSwitchTime.state == null ? null : lBSwitchTime.state.name());
  }

  private void writeTranslation(LBTranslation lBTranslation, Parcel parcel, int flags) {
    if (lBTranslation.translations == null) {
      parcel.writeInt(-1);
    } else {
      // Pairs follow HashMap iteration order; reading them into a new HashMap restores the same
      // entries whatever that order was.
      parcel.writeInt(lBTranslation.translations.size());
      for (Map.Entry<String, String> entry : lBTranslation.translations.entrySet()) {
        parcel.writeString(entry.getKey());
        parcel.writeString(entry.getValue());
      }
    }
    parcel.writeString(lBTranslation.name);
  }

  @Override
  public int describeContents() {
    // 0 declares that the written contents carry no file descriptors.
    return 0;
  }

  @Override
  public LBConfig getParcel() {
    return config;
  }

  private static final class ConfigCreator
      implements Parcelable.Creator<LBConfig$$Parcelable> {
    @Override
    public LBConfig$$Parcelable createFromParcel(Parcel parcel) {
      return new LBConfig$$Parcelable(parcel);
    }

    @Override
    public LBConfig$$Parcelable[] newArray(int size) {
      return new LBConfig$$Parcelable[size];
    }
  }
}
