/*
 * Serializes an LBOccupancy and its appointment, endpoint and quota-rule lists to an Android
 * Parcel and rebuilds it, as a Parceler ParcelWrapper whose getParcel returns the wrapped object.
 * writeToParcel calls writeOccupancy, which hands each list item to writeAppointment,
 * writeEndpoint or writeQuotaRule, and writeQuotaRule in turn calls writeRule. The Parcel
 * constructor mirrors this path through readOccupancy and the matching read methods. Each write
 * method and its read twin must handle the same fields in the same order, because the parcel
 * carries no field names.
 */
package com.lanravex.lbsdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.parceler.ParcelWrapper;

public class LBOccupancy$$Parcelable
    implements Parcelable, ParcelWrapper<LBOccupancy>
{

  private LBOccupancy occupancy;
  /**
   * Android uses this CREATOR to rebuild wrappers from a parcel and to allocate arrays of them.
   */
  @SuppressWarnings("UnusedDeclaration")
  public static final Creator<LBOccupancy$$Parcelable> CREATOR = new Creator<LBOccupancy$$Parcelable>() {


    public LBOccupancy$$Parcelable createFromParcel(Parcel parcel) {
      return new LBOccupancy$$Parcelable(parcel);
    }

    public LBOccupancy$$Parcelable[] newArray(int size) {
      return new LBOccupancy$$Parcelable[size];
    }

  };

  public LBOccupancy$$Parcelable(LBOccupancy occupancy1) {
    occupancy = occupancy1;
  }

  public LBOccupancy$$Parcelable(Parcel parcel) {
    // a leading -1 marks a null occupancy
    occupancy = (parcel.readInt() == -1)?null:readOccupancy(parcel);
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel parcel, int flags) {
    if (occupancy == null) {
      parcel .writeInt(-1);
    } else {
      parcel .writeInt(1);
      writeOccupancy(occupancy, parcel, flags);
    }
  }

  /**
   * Reads queueId and then the three lists in the order appointments, endpoints, quotaRules. A
   * negative size yields a null list, and each item has its own marker, where -1 gives a null
   * entry. add(i, ...) simply appends, since i always equals the list's current size.
   */
  private LBOccupancy readOccupancy(Parcel parcel) {
    LBOccupancy lBOccupancy = new LBOccupancy();
    String text = parcel.readString();
    lBOccupancy.queueId = text;
    // each list is written as its size (-1 for null) followed by its items
    List<LBAppointment> appointments;
    int size = parcel.readInt();
    if (size < 0) {
      appointments = null;
    } else {
      appointments = new ArrayList<LBAppointment>();
      for (int i = 0; i < size; i++) {
        LBAppointment lBAppointment = ((parcel .readInt() == -1)?null:readAppointment(parcel));
        appointments .add(i, lBAppointment);
      }
    }
    lBOccupancy.appointments = appointments;
    List<LBEndpoint> endpoints;
    size = parcel.readInt();
    if (size < 0) {
      endpoints = null;
    } else {
      endpoints = new ArrayList<LBEndpoint>();
      for (int i = 0; i < size; i++) {
        LBEndpoint lBEndpoint = ((parcel .readInt() == -1)?null:readEndpoint(parcel));
        endpoints .add(i, lBEndpoint);
      }
    }
    lBOccupancy.endpoints = endpoints;
    List<LBQuotaRule> quotaRules;
    size = parcel.readInt();
    if (size < 0) {
      quotaRules = null;
    } else {
      quotaRules = new ArrayList<LBQuotaRule>();
      for (int i = 0; i < size; i++) {
        LBQuotaRule lBQuotaRule = ((parcel .readInt() == -1)?null:readQuotaRule(parcel));
        quotaRules .add(i, lBQuotaRule);
      }
    }
    lBOccupancy.quotaRules = quotaRules;
    return lBOccupancy;
  }

  /**
   * Builds a plain LBAppointment from two doubles, so an endpoint stored in the appointments list
   * comes back holding only its times, as an LBAppointment.
   */
  private LBAppointment readAppointment(Parcel parcel) {
    LBAppointment lBAppointment = new LBAppointment();
    double time = parcel.readDouble();
    lBAppointment.startTime = time;
    time = parcel.readDouble();
    lBAppointment.endTime = time;
    return lBAppointment;
  }

  /**
   * Uses the same field order that LBEndpoint$$Parcelable uses for an endpoint, without its
   * leading marker, which here comes from the list loop.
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
   * Reads queueId, then a marker for the nested rule, then the rule's fields if it is present,
   * then startTime and endTime, matching writeQuotaRule.
   */
  private LBQuotaRule readQuotaRule(Parcel parcel) {
    LBQuotaRule lBQuotaRule = new LBQuotaRule();
    String text = parcel.readString();
    lBQuotaRule.queueId = text;
    LBRule lBRule = ((parcel .readInt() == -1)?null:readRule(parcel));
    lBQuotaRule.rule = lBRule;
    double time = parcel.readDouble();
    lBQuotaRule.startTime = time;
    time = parcel.readDouble();
    lBQuotaRule.endTime = time;
    return lBQuotaRule;
  }

  /**
   * Reads timeBefore as a long, quota as a double and timeAfter as a long; swapping readLong and
   * readDouble would misalign everything after it.
   */
  private LBRule readRule(Parcel parcel) {
    LBRule lBRule = new LBRule();
    long duration = parcel.readLong();
    lBRule.timeBefore = duration;
    double quota = parcel.readDouble();
    lBRule.quota = quota;
    duration = parcel.readLong();
    lBRule.timeAfter = duration;
    return lBRule;
  }

  /**
   * Example: queueId "q", appointments holding one item at 10.0 to 20.0 plus a null item,
   * endpoints null and quotaRules empty give "q", 2, 1, 10.0, 20.0, -1, -1, 0.
   */
  private void writeOccupancy(LBOccupancy lBOccupancy, Parcel parcel, int flags) {
    String text = lBOccupancy.queueId;
    parcel.writeString(text);
    if (lBOccupancy.appointments == null) {
      parcel .writeInt(-1);
    } else {
      parcel .writeInt(lBOccupancy.appointments.size());
      for (LBAppointment appointment : lBOccupancy.appointments) {
        if (appointment == null) {
          parcel .writeInt(-1);
        } else {
          parcel .writeInt(1);
          writeAppointment(appointment, parcel, flags);
        }
      }
    }
    if (lBOccupancy.endpoints == null) {
      parcel .writeInt(-1);
    } else {
      parcel .writeInt(lBOccupancy.endpoints.size());
      for (LBEndpoint endpoint : lBOccupancy.endpoints) {
        if (endpoint == null) {
          parcel .writeInt(-1);
        } else {
          parcel .writeInt(1);
          writeEndpoint(endpoint, parcel, flags);
        }
      }
    }
    if (lBOccupancy.quotaRules == null) {
      parcel .writeInt(-1);
    } else {
      parcel .writeInt(lBOccupancy.quotaRules.size());
      for (LBQuotaRule quotaRule : lBOccupancy.quotaRules) {
        if (quotaRule == null) {
          parcel .writeInt(-1);
        } else {
          parcel .writeInt(1);
          writeQuotaRule(quotaRule, parcel, flags);
        }
      }
    }
  }

  /**
   * Only the two times are written, whatever LBAppointment subclass the item is.
   */
  private void writeAppointment(LBAppointment lBAppointment, Parcel parcel, int flags) {
    double time = lBAppointment.startTime;
    parcel.writeDouble(time);
    time = lBAppointment.endTime;
    parcel.writeDouble(time);
  }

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

  /**
   * The rule gets a presence int of -1 or 1 before its fields, so a quota rule without a rule
   * still keeps its times in the expected place.
   */
  private void writeQuotaRule(LBQuotaRule lBQuotaRule, Parcel parcel, int flags) {
    String text = lBQuotaRule.queueId;
    parcel.writeString(text);
    if (lBQuotaRule.rule == null) {
      parcel .writeInt(-1);
    } else {
      parcel .writeInt(1);
      writeRule(lBQuotaRule.rule, parcel, flags);
    }
    double time = lBQuotaRule.startTime;
    parcel.writeDouble(time);
    time = lBQuotaRule.endTime;
    parcel.writeDouble(time);
  }

  private void writeRule(LBRule lBRule, Parcel parcel, int flags) {
    long duration = lBRule.timeBefore;
    parcel.writeLong(duration);
    double quota = lBRule.quota;
    parcel.writeDouble(quota);
    duration = lBRule.timeAfter;
    parcel.writeLong(duration);
  }

  public LBOccupancy getParcel() {
    return occupancy;
  }


}
