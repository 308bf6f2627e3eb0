/*
 * Stand-in for the face SDK's video encoder (outside code, not here): an Encoder whose codec part
 * (onAddFrame, onStart, onStop) is the SDK's own and is left to a subclass; VideoRecordingActivity
 * calls Encoder's members and setPhoneHorizontal.
 */
package com.ralnevio.common.video;

import android.content.Context;

public abstract class VideoEncoder extends Encoder {
    protected boolean isPhoneHorizontal;

    public VideoEncoder(Context context, boolean isFixedVideoSize, String encDir) {
        super(context, isFixedVideoSize, encDir);
    }

    public void setPhoneHorizontal(boolean isPhoneHorizontal) {
        this.isPhoneHorizontal = isPhoneHorizontal;
    }
}
