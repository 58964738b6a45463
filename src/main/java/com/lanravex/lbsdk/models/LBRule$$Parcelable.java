/*
 * Wraps an LBRule for Parcel transport as a -1 or 1 presence marker followed by timeBefore, quota
 * and timeAfter as long, double and long. The Parcel constructor, called by CREATOR, reads them
 * back in that order.
 */
package com.lanravex.lbsdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class LBRule$$Parcelable
		implements Parcelable, ParcelWrapper<LBRule> {
	public static final LBRuleCreator CREATOR = new LBRuleCreator();
	private LBRule rule;

	public LBRule$$Parcelable(Parcel parcel) {
		// Only -1 means null here; any other marker leads to reading the three fields.
		rule = parcel.readInt() == -1 ? null : readcom_lanravex_lbsdk_models_LBRule(parcel);
	}

	public LBRule$$Parcelable(LBRule lBRule) {
		rule = lBRule;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Writing the marker even for a null rule keeps the reader's first readInt in step.
		if (rule == null) {
			parcel.writeInt(-1);
		} else {
			parcel.writeInt(1);
			writecom_lanravex_lbsdk_models_LBRule(rule, parcel, flags);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public LBRule getParcel() {
		return rule;
	}

	private LBRule readcom_lanravex_lbsdk_models_LBRule(Parcel parcel) {
		LBRule lBRule = new LBRule();
		// The read order and types must match writecom_lanravex_lbsdk_models_LBRule exactly:
		// long, double, long.
		lBRule.timeBefore = parcel.readLong();
		lBRule.quota = parcel.readDouble();
		lBRule.timeAfter = parcel.readLong();
		return lBRule;
	}

	private void writecom_lanravex_lbsdk_models_LBRule(LBRule lBRule, Parcel parcel, int n) {
		parcel.writeLong(lBRule.timeBefore);
		parcel.writeDouble(lBRule.quota);
		parcel.writeLong(lBRule.timeAfter);
	}

	/**
	 * Rebuilds wrappers from a Parcel for Android; the wrapped LBRule is then obtained with
	 * getParcel.
	 */
	private static final class LBRuleCreator
			implements Parcelable.Creator<LBRule$$Parcelable> {
		@Override
		public LBRule$$Parcelable createFromParcel(Parcel parcel) {
			return new LBRule$$Parcelable(parcel);
		}

		@Override
		public LBRule$$Parcelable[] newArray(int n) {
			return new LBRule$$Parcelable[n];
		}
	}

}
