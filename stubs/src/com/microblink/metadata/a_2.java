/*
 * Stand-in for the licence-keyed camera barcode SDK (com.microblink, outside code that no registry
 * serves; the tree holds only a few of its decompiled files). Only the members the app and those
 * files call. Its licence check always refuses (RecognizerView.setLicenseKey), so no camera scan
 * runs through it.
 */
package com.microblink.metadata;

import com.microblink.detectors.DetectorResult;

/** Metadata holding a detection. */
public class a_2 extends d_2 {
    private final DetectorResult result;

    public a_2(DetectorResult result) {
        this.result = result;
    }

    public DetectorResult a() {
        return result;
    }
}
