/*
 * Stand-in for the licence-keyed camera barcode SDK (com.microblink, outside code that no registry
 * serves; the tree holds only a few of its decompiled files). Only the members the app and those
 * files call. Its licence check always refuses (RecognizerView.setLicenseKey), so no camera scan
 * runs through it.
 */
package com.microblink.recognizers.blinkbarcode.pdf417;

import com.microblink.recognizers.BaseRecognitionResult;
import com.microblink.results.barcode.BarcodeDetailedData;

/** A PDF417 result: its text and raw bytes. */
public class Pdf417ScanResult extends BaseRecognitionResult {
    public Pdf417ScanResult(long nativeContext, boolean resultValid, boolean resultUncertain) {
        super(nativeContext, resultValid, resultUncertain);
    }

    public String getStringData() {
        return getResultMap().getString("PDF417StringData");
    }

    public BarcodeDetailedData getRawData() {
        return (BarcodeDetailedData) getResultMap().getObject("PDF417RawData");
    }

    /** The text. */
    public String n() {
        return getStringData();
    }
}
