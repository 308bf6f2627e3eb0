/*
 * Stand-in for the licence-keyed camera barcode SDK (com.microblink, outside code that no registry
 * serves; the tree holds only a few of its decompiled files). Only the members the app and those
 * files call. Its licence check always refuses (RecognizerView.setLicenseKey), so no camera scan
 * runs through it.
 */
package com.microblink.metadata;

/** Which metadata to report. */
public class f_2 {
    boolean detections;

    public void h(boolean value) {
        detections = value;
    }
}
