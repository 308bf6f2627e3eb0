/*
 * Stand-in for the licence-keyed camera barcode SDK (com.microblink, outside code that no registry
 * serves; the tree holds only a few of its decompiled files). Only the members the app and those
 * files call. Its licence check always refuses (RecognizerView.setLicenseKey), so no camera scan
 * runs through it.
 */
package com.microblink.recognizers.settings;

import android.os.Parcel;
import android.os.Parcelable;

/** The settings of one recogniser. */
public abstract class RecognizerSettings implements Parcelable {
    protected long nativeContext;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
