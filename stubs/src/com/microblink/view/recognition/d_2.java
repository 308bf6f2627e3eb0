/*
 * Stand-in for the licence-keyed camera barcode SDK (com.microblink, outside code that no registry
 * serves; the tree holds only a few of its decompiled files). Only the members the app and those
 * files call. Its licence check always refuses (RecognizerView.setLicenseKey), so no camera scan
 * runs through it.
 */
package com.microblink.view.recognition;

import com.microblink.recognizers.b_2;

/** Told of each scan's results. */
public interface d_2 {
    void c(b_2 results);
}
