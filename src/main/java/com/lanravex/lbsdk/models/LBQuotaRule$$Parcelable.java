/*
 * Wraps one LBQuotaRule so it can travel in an Android Parcel through the Parceler ParcelWrapper
 * interface. writeToParcel writes a presence marker and then the fields, and the Parcel
 * constructor, reached via CREATOR, reads them back in the same order. The nested LBRule has its
 * own marker, so a null rule survives the round trip.
 */
package com.lanravex.lbsdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class LBQuotaRule$$Parcelable
		implements Parcelable, ParcelWrapper<LBQuotaRule> {
	public static final LBQuotaRuleCreator CREATOR = new LBQuotaRuleCreator();
	private LBQuotaRule rule;

	public LBQuotaRule$$Parcelable(Parcel parcel) {
		// A -1 marker restores a null wrapped rule; any other value means the fields follow.
		rule = parcel.readInt() == -1 ? null : readcom_lanravex_lbsdk_models_LBQuotaRule(parcel);
	}

	public LBQuotaRule$$Parcelable(LBQuotaRule lBQuotaRule) {
		rule = lBQuotaRule;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		if (rule == null) {
			parcel.writeInt(-1);
		} else {
			parcel.writeInt(1);
			writecom_lanravex_lbsdk_models_LBQuotaRule(rule, parcel, flags);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public LBQuotaRule getParcel() {
		return rule;
	}

	private LBQuotaRule readcom_lanravex_lbsdk_models_LBQuotaRule(Parcel parcel) {
		LBQuotaRule lBQuotaRule = new LBQuotaRule();
		lBQuotaRule.queueId = parcel.readString();
		// When this marker is -1 no LBRule fields were written, so the next read is already
		// startTime.
		lBQuotaRule.rule = parcel.readInt() == -1 ? null : readcom_lanravex_lbsdk_models_LBRule(parcel);
		lBQuotaRule.startTime = parcel.readDouble();
		lBQuotaRule.endTime = parcel.readDouble();
		return lBQuotaRule;
	}

	/**
	 * Reads the long, double, long layout, the same one LBRule$$Parcelable uses.
	 */
	private LBRule readcom_lanravex_lbsdk_models_LBRule(Parcel parcel) {
		LBRule lBRule = new LBRule();
		lBRule.timeBefore = parcel.readLong();
		lBRule.quota = parcel.readDouble();
		lBRule.timeAfter = parcel.readLong();
		return lBRule;
	}

	/**
	 * The field order must stay identical to readcom_lanravex_lbsdk_models_LBQuotaRule, or every
	 * later value is misread.
	 */
	private void writecom_lanravex_lbsdk_models_LBQuotaRule(LBQuotaRule lBQuotaRule, Parcel parcel, int n) {
		parcel.writeString(lBQuotaRule.queueId);
		if (lBQuotaRule.rule == null) {
			parcel.writeInt(-1);
		} else {
			parcel.writeInt(1);
			writecom_lanravex_lbsdk_models_LBRule(lBQuotaRule.rule, parcel, n);
		}
		parcel.writeDouble(lBQuotaRule.startTime);
		parcel.writeDouble(lBQuotaRule.endTime);
	}

	private void writecom_lanravex_lbsdk_models_LBRule(LBRule lBRule, Parcel parcel, int n) {
		parcel.writeLong(lBRule.timeBefore);
		parcel.writeDouble(lBRule.quota);
		parcel.writeLong(lBRule.timeAfter);
	}

	/**
	 * Android locates this through the static CREATOR field; newArray returns an array of null
	 * slots.
	 */
	private static final class LBQuotaRuleCreator
			implements Parcelable.Creator<LBQuotaRule$$Parcelable> {
		@Override
		public LBQuotaRule$$Parcelable createFromParcel(Parcel parcel) {
			return new LBQuotaRule$$Parcelable(parcel);
		}

		@Override
		public LBQuotaRule$$Parcelable[] newArray(int n) {
			return new LBQuotaRule$$Parcelable[n];
		}
	}

}
