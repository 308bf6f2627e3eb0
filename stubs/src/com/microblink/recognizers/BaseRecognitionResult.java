/*
 * Stand-in for the licence-keyed camera barcode SDK (com.microblink, outside code that no registry
 * serves; the tree holds only a few of its decompiled files). Only the members the app and those
 * files call. Its licence check always refuses (RecognizerView.setLicenseKey), so no camera scan
 * runs through it.
 */
package com.microblink.recognizers;

import android.os.Parcel;
import android.os.Parcelable;

/** One recognition result: its values are in the result map; its text values travel in a Parcel. */
public abstract class BaseRecognitionResult implements Parcelable {
    private final ResultMap resultMap = new ResultMap();
    private final boolean valid;

    public BaseRecognitionResult(long nativeContext, boolean resultValid, boolean resultUncertain) {
        this.valid = resultValid;
        resultMap.put("uncertain", resultUncertain);
    }

    protected BaseRecognitionResult(Parcel parcel) {
        valid = parcel.readInt() == 1;
        int count = parcel.readInt();
        for (int i = 0; i < count; i++) {
            resultMap.put(parcel.readString(), parcel.readString());
        }
    }

    public ResultMap getResultMap() {
        return resultMap;
    }

    public boolean isValid() {
        return valid;
    }

    public String getTitle() {
        return "";
    }

    /** The title. */
    public String h() {
        return getTitle();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(valid ? 1 : 0);
        int count = 0;
        for (String key : resultMap.keySet()) {
            if (resultMap.getString(key) != null) count++;
        }
        dest.writeInt(count);
        for (String key : resultMap.keySet()) {
            if (resultMap.getString(key) != null) {
                dest.writeString(key);
                dest.writeString(resultMap.getString(key));
            }
        }
    }
}
