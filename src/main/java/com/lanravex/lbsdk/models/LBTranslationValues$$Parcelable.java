/*
 * Wraps LBTranslationValues for an Android Parcel. It writes a presence flag and then the en_US
 * and fr_FR strings in that order, and CREATOR and the Parcel constructor read them back in the
 * same order.
 */
package com.lanravex.lbsdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class LBTranslationValues$$Parcelable
        implements Parcelable, ParcelWrapper<LBTranslationValues> {
    private LBTranslationValues translationValues;
    @SuppressWarnings("UnusedDeclaration")
    public static final Parcelable.Creator<LBTranslationValues$$Parcelable> CREATOR = new Parcelable.Creator<LBTranslationValues$$Parcelable>() {
        public LBTranslationValues$$Parcelable createFromParcel(Parcel parcel) { return new LBTranslationValues$$Parcelable(parcel); }
        public LBTranslationValues$$Parcelable[] newArray(int size) { return new LBTranslationValues$$Parcelable[size]; }
    };

    public LBTranslationValues$$Parcelable(Parcel parcel) {
        // -1 gives a null wrapped value; otherwise both strings follow.
        translationValues = parcel.readInt() == -1 ? null : readValues(parcel);
    }

    public LBTranslationValues$$Parcelable(LBTranslationValues wrappedValues) { translationValues = wrappedValues; }

    public int describeContents() { return 0; }

    public void writeToParcel(Parcel parcel, int flags) {
        if (translationValues == null)
            parcel.writeInt(-1);
        else {
            parcel.writeInt(1);
            writeValues(translationValues, parcel, flags);
        }
    }

    private LBTranslationValues readValues(Parcel parcel) {
        LBTranslationValues values = new LBTranslationValues();
        // This order must match writeValues. Both fields are strings, so a swap on one side would
        // silently swap the two languages rather than fail.
        values.en_US = parcel.readString();
        values.fr_FR = parcel.readString();
        return values;
    }

    private void writeValues(LBTranslationValues values, Parcel parcel, int flags) {
        parcel.writeString(values.en_US);
        parcel.writeString(values.fr_FR);
    }

    public LBTranslationValues getParcel() { return translationValues; }
}
