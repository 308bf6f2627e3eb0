/*
 * Stand-in for the licence-keyed camera barcode SDK (com.microblink, outside code that no registry
 * serves; the tree holds only a few of its decompiled files). Only the members the app and those
 * files call. Its licence check always refuses (RecognizerView.setLicenseKey), so no camera scan
 * runs through it.
 */
package com.microblink.view.viewfinder;

import android.content.Context;
import android.view.View;

import com.microblink.detectors.points.PointsDetectorResult;

/** Viewfinder that marks detected points. */
public class b_2 extends View {
    private PointsDetectorResult points;

    public b_2(Context context, Object style, int orientation) {
        super(context);
    }

    public void setPointsDetectionResult(PointsDetectorResult result) {
        points = result;
        invalidate();
    }
}
