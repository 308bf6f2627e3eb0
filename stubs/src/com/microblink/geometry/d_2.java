/*
 * Stand-in for the licence-keyed camera barcode SDK (com.microblink, outside code that no registry
 * serves; the tree holds only a few of its decompiled files). Only the members the app and those
 * files call. Its licence check always refuses (RecognizerView.setLicenseKey), so no camera scan
 * runs through it.
 */
package com.microblink.geometry;

import android.os.Parcel;
import android.os.Parcelable;

/** A region of interest, in parts of the view (0..1). */
public class d_2 implements Parcelable {
    public final float x, y, width, height;

    public d_2(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(x);
        dest.writeFloat(y);
        dest.writeFloat(width);
        dest.writeFloat(height);
    }

    public static final Creator<d_2> CREATOR = new Creator<d_2>() {
        @Override
        public d_2 createFromParcel(Parcel in) {
            return new d_2(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
        }

        @Override
        public d_2[] newArray(int size) {
            return new d_2[size];
        }
    };
}
