/*
 * Stand-in for the licence-keyed camera barcode SDK (com.microblink, outside code that no registry
 * serves; the tree holds only a few of its decompiled files). Only the members the app and those
 * files call. Its licence check always refuses (RecognizerView.setLicenseKey), so no camera scan
 * runs through it.
 */
package com.microblink.view.viewfinder.quadview;

import com.microblink.detectors.quad.QuadDetectorResult;

/** Viewfinder that marks a detected quadrangle. */
public class b_2 {
    private QuadDetectorResult quad;
    private long delay;

    /** Back to the default corners. */
    public void b() {
        quad = null;
    }

    public void c(QuadDetectorResult result) {
        quad = result;
    }

    /** Delay before the quadrangle moves, in ms. */
    public void f(long delayMs) {
        delay = delayMs;
    }
}
