/*
 * Stand-in for the licence-keyed camera barcode SDK (com.microblink, outside code that no registry
 * serves; the tree holds only a few of its decompiled files). Only the members the app and those
 * files call. Its licence check always refuses (RecognizerView.setLicenseKey), so no camera scan
 * runs through it.
 */
package com.microblink.recognizers;

/** The results of one scan, as the scan activities hand them on. */
public class b_2 extends RecognitionResults {
    public b_2(BaseRecognitionResult[] results) {
        super(results);
    }

    public BaseRecognitionResult[] a() {
        return getRecognitionResults();
    }
}
