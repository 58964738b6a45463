/*
 * Wraps an LBTranslation for an Android Parcel. After a presence flag, the translations map is
 * written as a count followed by alternating key and value strings, and then name. Reading mirrors
 * this order exactly, through CREATOR and the Parcel constructor.
 */
package com.lanravex.lbsdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import org.parceler.ParcelWrapper;

public class LBTranslation$$Parcelable
        implements Parcelable, ParcelWrapper<LBTranslation> {
    private LBTranslation translation;
    @SuppressWarnings("UnusedDeclaration")
    public static final Parcelable.Creator<LBTranslation$$Parcelable> CREATOR = new Parcelable.Creator<LBTranslation$$Parcelable>() {
        public LBTranslation$$Parcelable createFromParcel(Parcel parcel) { return new LBTranslation$$Parcelable(parcel); }
        public LBTranslation$$Parcelable[] newArray(int size) { return new LBTranslation$$Parcelable[size]; }
    };

    public LBTranslation$$Parcelable(Parcel parcel) {
        // -1 gives a null wrapped translation; otherwise the map and name follow.
        translation = parcel.readInt() == -1 ? null : readTranslation(parcel);
    }

    public LBTranslation$$Parcelable(LBTranslation wrappedTranslation) { translation = wrappedTranslation; }

    public int describeContents() { return 0; }

    public void writeToParcel(Parcel parcel, int flags) {
        if (translation == null)
            parcel.writeInt(-1);
        else {
            parcel.writeInt(1);
            writeTranslation(translation, parcel, flags);
        }
    }

    private LBTranslation readTranslation(Parcel parcel) {
        LBTranslation readTranslation = new LBTranslation();
        HashMap<String, String> map;
        {
            // A negative count restores a null map, while a count of 0 gives an empty map, so null
            // and empty stay distinct. For example, a count of 2 means four strings follow: key,
            // value, key, value.
            int count = parcel.readInt();
            if (count < 0)
                map = null;
            else {
                map = new HashMap<String, String>();
                for (int i = 0; i < count; i++) {
                    String key = parcel.readString();
                    String value = parcel.readString();
                    map.put(key, value);
                }
            }
        }
        readTranslation.translations = map;
        readTranslation.name = parcel.readString();
        return readTranslation;
    }

    private void writeTranslation(LBTranslation source, Parcel parcel, int flags) {
        HashMap<String, String> map = source.translations;
        if (map == null)
            parcel.writeInt(-1);
        else {
            // The size goes first so the reader knows how many pairs to read. Pairs follow HashMap
            // iteration order, which carries no meaning.
            parcel.writeInt(map.size());
            for (Map.Entry<String, String> entry : map.entrySet()) {
                parcel.writeString(entry.getKey());
                parcel.writeString(entry.getValue());
            }
        }
        // Name is written after the map, so it is read only once every pair has been consumed.
        parcel.writeString(source.name);
    }

    public LBTranslation getParcel() { return translation; }
}
