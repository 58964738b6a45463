/*
 * Converts an LBQueue, and every object it holds, into a flat sequence of Parcel values and back,
 * for Android Parcelable transport through the Parceler ParcelWrapper interface. The objects it
 * holds are an occupancy with appointment, endpoint and quota-rule lists, and a place.
 * writeToParcel descends depth first through the write helpers, and the Parcel constructor,
 * reached via CREATOR, walks the read helpers in the same order. The two sides therefore share one
 * implicit layout with no field names or type tags. Each nullable object is preceded by an int
 * marker, -1 for null and 1 for present, and each list or array by its length, or -1 for null.
 * Adding, removing or reordering any field needs the same change on both the read and write side.
 */
package com.lanravex.lbsdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.parceler.ParcelWrapper;

public class LBQueue$$Parcelable
		implements Parcelable, ParcelWrapper<LBQueue> {
	/**
	 * Android looks up this static field by the name CREATOR to rebuild the wrapper from a Parcel.
	 */
	public static final LBQueueCreator CREATOR = new LBQueueCreator();
	private LBQueue queue;

	public LBQueue$$Parcelable(Parcel parcel) {
		// A leading -1 means a null queue was written; any other marker value is treated as
		// present and the fields follow.
		queue = parcel.readInt() == -1 ? null : readcom_lanravex_lbsdk_models_LBQueue(parcel);
	}

	public LBQueue$$Parcelable(LBQueue lBQueue) {
		queue = lBQueue;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The marker is written even for a null queue so the constructor's first readInt always
		// has a value to consume.
		if (queue == null) {
			parcel.writeInt(-1);
		} else {
			parcel.writeInt(1);
			writecom_lanravex_lbsdk_models_LBQueue(queue, parcel, flags);
		}
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so the content flags are 0.
		return 0;
	}

	@Override
	public LBQueue getParcel() {
		return queue;
	}

	/**
	 * Builds a fresh LBQueue and fills its public fields straight from the Parcel, recursing into
	 * occupancy and place only when their markers are not -1.
	 */
	private LBQueue readcom_lanravex_lbsdk_models_LBQueue(Parcel parcel) {
		LBQueue lBQueue = new LBQueue();
		lBQueue.queueId = parcel.readString();
		lBQueue.createdAt = parcel.readLong();
		lBQueue.companyId = parcel.readString();
		lBQueue.placeTicketsDelay = parcel.readLong();
		lBQueue.occupancy = parcel.readInt() == -1 ? null : readcom_lanravex_lbsdk_models_LBOccupancy(parcel);
		lBQueue.name = parcel.readString();
		lBQueue.placeId = parcel.readString();

		// The LBQueue constructor already sets place to a new LBPlace, but a -1 marker replaces it
		// here with null, so a queue written with a null place comes back with a null place.
		lBQueue.place = parcel.readInt() != -1
				? readcom_lanravex_lbsdk_models_LBPlace(parcel)
				: null;
		lBQueue.order = parcel.readInt();
		return lBQueue;
	}

	private LBOccupancy readcom_lanravex_lbsdk_models_LBOccupancy(Parcel parcel) {
		LBOccupancy lBOccupancy = new LBOccupancy();
		lBOccupancy.queueId = parcel.readString();
		// i1 is the list length; a negative value restores a null list while 0 yields an empty
		// one, so null and empty stay distinct across the round trip.
		int i1 = parcel.readInt();
		ArrayList<LBAppointment> arrayList1;
		int i2;
		if (i1 < 0) {
			arrayList1 = null;
		} else {
			arrayList1 = new ArrayList<LBAppointment>();
			for (i2 = 0; i2 < i1; i2++) {
				// Each element carries its own marker, so a list such as [a, null] is read back as
				// two entries, the second one null.
				arrayList1.add(parcel.readInt() == -1 ? null : readcom_lanravex_lbsdk_models_LBAppointment(parcel));
			}
		}
		lBOccupancy.appointments = arrayList1;
		i1 = parcel.readInt();
		ArrayList<LBEndpoint> arrayList2;
		if (i1 < 0) {
			arrayList2 = null;
		} else {
			arrayList2 = new ArrayList<LBEndpoint>();
			for (i2 = 0; i2 < i1; i2++) {
				arrayList2.add(parcel.readInt() == -1 ? null : readcom_lanravex_lbsdk_models_LBEndpoint(parcel));
			}
		}
		lBOccupancy.endpoints = arrayList2;
		i1 = parcel.readInt();
		ArrayList<LBQuotaRule> arrayList = null;
		if (i1 >= 0) {
			arrayList = new ArrayList<LBQuotaRule>();
			i2 = 0;
			while (i2 < i1) {
				arrayList.add(parcel.readInt() == -1 ? null : readcom_lanravex_lbsdk_models_LBQuotaRule(parcel));
				i2++;
			}
		}
		lBOccupancy.quotaRules = arrayList;
		return lBOccupancy;
	}

	private LBAppointment readcom_lanravex_lbsdk_models_LBAppointment(Parcel parcel) {
		LBAppointment lBAppointment = new LBAppointment();
		lBAppointment.startTime = parcel.readDouble();
		lBAppointment.endTime = parcel.readDouble();
		return lBAppointment;
	}

	private LBEndpoint readcom_lanravex_lbsdk_models_LBEndpoint(Parcel parcel) {
		LBEndpoint lBEndpoint = new LBEndpoint();
		lBEndpoint.queueId = parcel.readString();
		lBEndpoint.endpointId = parcel.readString();
		lBEndpoint.name = parcel.readString();
		lBEndpoint.startTime = parcel.readDouble();
		lBEndpoint.endTime = parcel.readDouble();
		return lBEndpoint;
	}

	private LBQuotaRule readcom_lanravex_lbsdk_models_LBQuotaRule(Parcel parcel) {
		LBQuotaRule lBQuotaRule = new LBQuotaRule();
		lBQuotaRule.queueId = parcel.readString();
		lBQuotaRule.rule = parcel.readInt() == -1 ? null : readcom_lanravex_lbsdk_models_LBRule(parcel);
		lBQuotaRule.startTime = parcel.readDouble();
		lBQuotaRule.endTime = parcel.readDouble();
		return lBQuotaRule;
	}

	private LBRule readcom_lanravex_lbsdk_models_LBRule(Parcel parcel) {
		LBRule lBRule = new LBRule();
		lBRule.timeBefore = parcel.readLong();
		lBRule.quota = parcel.readDouble();
		lBRule.timeAfter = parcel.readLong();
		return lBRule;
	}

	private LBPlace readcom_lanravex_lbsdk_models_LBPlace(Parcel parcel) {
		LBPlace lBPlace = new LBPlace();
		lBPlace.zip = parcel.readString();
		lBPlace.country = parcel.readString();
		lBPlace.companyId = parcel.readString();
		lBPlace.address = parcel.readString();
		lBPlace.city = parcel.readString();
		lBPlace.phone = parcel.readString();
		// The group array stores its length but no per-element marker, since Parcel strings can
		// themselves be null; for a length of -1 the array stays null and the loop runs zero times
		// because 0 < -1 is false.
		int i = parcel.readInt();
		String[] arrstring = i < 0 ? null : new String[i];
		int i2 = 0;
		while (i2 < i) {
			arrstring[i2] = parcel.readString();
			++i2;
		}
		lBPlace.authorizedGroups = arrstring;
		// The boolean travels as an int, and only exactly 1 reads back as true.
		lBPlace.visibilityWithoutGps = parcel.readInt() == 1;
		lBPlace.placeId = parcel.readString();
		lBPlace.name = parcel.readString();
		lBPlace.distancePosToPlace = parcel.readString();
		lBPlace.language = parcel.readString();
		return lBPlace;
	}

	/**
	 * The write order here must mirror readcom_lanravex_lbsdk_models_LBQueue field for field.
	 */
	private void writecom_lanravex_lbsdk_models_LBQueue(LBQueue lBQueue, Parcel parcel, int n) {
		parcel.writeString(lBQueue.queueId);
		parcel.writeLong(lBQueue.createdAt);
		parcel.writeString(lBQueue.companyId);
		parcel.writeLong(lBQueue.placeTicketsDelay);
		if (lBQueue.occupancy == null) {
			parcel.writeInt(-1);
		} else {
			parcel.writeInt(1);
			this.writecom_lanravex_lbsdk_models_LBOccupancy(lBQueue.occupancy, parcel, n);
		}
		parcel.writeString(lBQueue.name);
		parcel.writeString(lBQueue.placeId);

		if (lBQueue.place == null) {
			parcel.writeInt(-1);
		} else {
			parcel.writeInt(1);
			this.writecom_lanravex_lbsdk_models_LBPlace(lBQueue.place, parcel, n);
		}
		parcel.writeInt(lBQueue.order);
	}

	/**
	 * Writes the appointment, endpoint and quota-rule lists in that fixed order; a null list
	 * writes -1 and nothing more, otherwise the size and then a marker per element. Example:
	 * appointments [a, null] writes 2, 1, a.startTime, a.endTime, -1.
	 */
	private void writecom_lanravex_lbsdk_models_LBOccupancy(LBOccupancy lBOccupancy, Parcel parcel, int n) {
		parcel.writeString(lBOccupancy.queueId);
		if (lBOccupancy.appointments == null) {
			parcel.writeInt(-1);
		} else {
			parcel.writeInt(lBOccupancy.appointments.size());
			for (LBAppointment lBAppointment : lBOccupancy.appointments) {
				if (lBAppointment == null) {
					parcel.writeInt(-1);
					continue;
				}
				parcel.writeInt(1);
				this.writecom_lanravex_lbsdk_models_LBAppointment(lBAppointment, parcel, n);
			}
		}
		if (lBOccupancy.endpoints == null) {
			parcel.writeInt(-1);
		} else {
			parcel.writeInt(lBOccupancy.endpoints.size());
			for (LBEndpoint lBEndpoint : lBOccupancy.endpoints) {
				if (lBEndpoint == null) {
					parcel.writeInt(-1);
					continue;
				}
				parcel.writeInt(1);
				this.writecom_lanravex_lbsdk_models_LBEndpoint(lBEndpoint, parcel, n);
			}
		}
		if (lBOccupancy.quotaRules == null) {
			parcel.writeInt(-1);
		} else {
			parcel.writeInt(lBOccupancy.quotaRules.size());
			for (LBQuotaRule lBQuotaRule : lBOccupancy.quotaRules) {
				if (lBQuotaRule == null) {
					parcel.writeInt(-1);
					continue;
				}
				parcel.writeInt(1);
				this.writecom_lanravex_lbsdk_models_LBQuotaRule(lBQuotaRule, parcel, n);
			}
		}
	}

	private void writecom_lanravex_lbsdk_models_LBAppointment(LBAppointment lBAppointment, Parcel parcel, int n) {
		parcel.writeDouble(lBAppointment.startTime);
		parcel.writeDouble(lBAppointment.endTime);
	}

	private void writecom_lanravex_lbsdk_models_LBEndpoint(LBEndpoint lBEndpoint, Parcel parcel, int n) {
		parcel.writeString(lBEndpoint.queueId);
		parcel.writeString(lBEndpoint.endpointId);
		parcel.writeString(lBEndpoint.name);
		parcel.writeDouble(lBEndpoint.startTime);
		parcel.writeDouble(lBEndpoint.endTime);
	}

	/**
	 * The nested LBRule is optional and gets its own -1/1 marker before its three fields.
	 */
	private void writecom_lanravex_lbsdk_models_LBQuotaRule(LBQuotaRule lBQuotaRule, Parcel parcel, int n) {
		parcel.writeString(lBQuotaRule.queueId);
		if (lBQuotaRule.rule == null) {
			parcel.writeInt(-1);
		} else {
			parcel.writeInt(1);
			this.writecom_lanravex_lbsdk_models_LBRule(lBQuotaRule.rule, parcel, n);
		}
		parcel.writeDouble(lBQuotaRule.startTime);
		parcel.writeDouble(lBQuotaRule.endTime);
	}

	private void writecom_lanravex_lbsdk_models_LBRule(LBRule lBRule, Parcel parcel, int n) {
		parcel.writeLong(lBRule.timeBefore);
		parcel.writeDouble(lBRule.quota);
		parcel.writeLong(lBRule.timeAfter);
	}

	private void writecom_lanravex_lbsdk_models_LBPlace(LBPlace lBPlace, Parcel parcel, int n) {
		parcel.writeString(lBPlace.zip);
		parcel.writeString(lBPlace.country);
		parcel.writeString(lBPlace.companyId);
		parcel.writeString(lBPlace.address);
		parcel.writeString(lBPlace.city);
		parcel.writeString(lBPlace.phone);
		// A null array writes -1 instead of a length; an empty array writes 0 and no strings.
		if (lBPlace.authorizedGroups == null) {
			parcel.writeInt(-1);
		} else {
			parcel.writeInt(lBPlace.authorizedGroups.length);
			for (String string : lBPlace.authorizedGroups) {
				parcel.writeString(string);
			}
		}
		// Encoded as 1 or 0 to match the read side's == 1 test.
		parcel.writeInt(lBPlace.visibilityWithoutGps ? 1 : 0);
		parcel.writeString(lBPlace.placeId);
		parcel.writeString(lBPlace.name);
		parcel.writeString(lBPlace.distancePosToPlace);
		parcel.writeString(lBPlace.language);
	}

	/**
	 * Android calls createFromParcel, which delegates to the Parcel constructor; newArray only
	 * allocates an array whose slots are all null.
	 */
	private static final class LBQueueCreator
			implements Parcelable.Creator<LBQueue$$Parcelable> {
		@Override
		public LBQueue$$Parcelable createFromParcel(Parcel parcel) {
			return new LBQueue$$Parcelable(parcel);
		}

		@Override
		public LBQueue$$Parcelable[] newArray(int n) {
			return new LBQueue$$Parcelable[n];
		}
	}

}
