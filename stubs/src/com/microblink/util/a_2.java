/*
 * Stand-in for the licence-keyed camera barcode SDK (com.microblink, outside code that no registry
 * serves; the tree holds only a few of its decompiled files). Only the members the app and those
 * files call. Its licence check always refuses (RecognizerView.setLicenseKey), so no camera scan
 * runs through it.
 */
package com.microblink.util;

import android.app.Activity;
import android.view.View;

/** Gives the camera-permission view; none is needed here. */
public class a_2 {
    public a_2(Activity activity) {
    }

    public View b() {
        return null;
    }

    public void a() {
    }
}
