/*
 * Stand-in for the licence-keyed camera barcode SDK (com.microblink, outside code that no registry
 * serves; the tree holds only a few of its decompiled files). Only the members the app and those
 * files call. Its licence check always refuses (RecognizerView.setLicenseKey), so no camera scan
 * runs through it.
 */
package com.microblink.recognizers.blinkbarcode.bardecoder;

import com.microblink.recognizers.BaseRecognitionResult;

/** A 1D barcode result. */
public class BarDecoderScanResult extends BaseRecognitionResult {
    public BarDecoderScanResult(long nativeContext, boolean resultValid, boolean resultUncertain) {
        super(nativeContext, resultValid, resultUncertain);
    }

    /** The text. */
    public String p() {
        return getResultMap().getString("BarcodeData");
    }
}
