/*
 * Stand-in for the licence-keyed camera barcode SDK (com.microblink, outside code that no registry
 * serves; the tree holds only a few of its decompiled files). Only the members the app and those
 * files call. Its licence check always refuses (RecognizerView.setLicenseKey), so no camera scan
 * runs through it.
 */
package com.microblink.recognizers.settings;

import android.os.Parcel;
import android.os.Parcelable;

/** Recognition settings: the recognisers to run. */
public class a_2 implements Parcelable {
    protected RecognizerSettings[] recognizerSettings = new RecognizerSettings[0];

    /** The kind of scan: 0 none, 1 one recogniser, 2 several. */
    public int c() {
        return recognizerSettings.length > 1 ? 2 : recognizerSettings.length;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(recognizerSettings.length);
    }

    public static final Creator<a_2> CREATOR = new Creator<a_2>() {
        @Override
        public a_2 createFromParcel(Parcel in) {
            in.readInt();
            return new a_2();
        }

        @Override
        public a_2[] newArray(int size) {
            return new a_2[size];
        }
    };
}
