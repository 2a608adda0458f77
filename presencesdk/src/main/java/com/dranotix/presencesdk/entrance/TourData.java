/*
 * Holds one tour page's title and text, and can be put in a Bundle as a Parcelable so a TourView
 * can receive it.
 */
package com.dranotix.presencesdk.entrance;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One page of the entrance tour: a title and the text under it.
 */
class TourData implements Parcelable {

    final String mTitle;
    final String mText;

    TourData(String title, String text) {
        mTitle = title;
        mText = text;
    }

    /**
     * Reads in the same order writeToParcel writes, title then text. Changing either order mixes
     * up the two fields.
     */
    private TourData(Parcel in) {
        mTitle = in.readString();
        mText = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTitle);
        dest.writeString(mText);
    }

    @Override
    public int describeContents() {
        // 0 because the object holds no file descriptors.
        return 0;
    }

    /**
     * getParcelable needs this to rebuild TourData on the receiving side.
     */
    public static final Creator<TourData> CREATOR = new Creator<TourData>() {
        @Override
        public TourData createFromParcel(Parcel in) {
            return new TourData(in);
        }

        @Override
        public TourData[] newArray(int size) {
            return new TourData[size];
        }
    };
}
