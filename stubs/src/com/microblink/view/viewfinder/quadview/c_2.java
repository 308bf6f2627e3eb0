/*
 * Stand-in for the licence-keyed camera barcode SDK (com.microblink, outside code that no registry
 * serves; the tree holds only a few of its decompiled files). Only the members the app and those
 * files call. Its licence check always refuses (RecognizerView.setLicenseKey), so no camera scan
 * runs through it.
 */
package com.microblink.view.viewfinder.quadview;

import com.microblink.view.recognition.RecognizerView;

/** Makes quadrangle viewfinders. */
public class c_2 {
    public static b_2 a(RecognizerView view, d_2 corners) {
        return new b_2();
    }
}
