/*
 * Stand-in for the licence-keyed camera barcode SDK (com.microblink, outside code that no registry
 * serves; the tree holds only a few of its decompiled files). Only the members the app and those
 * files call. Its licence check always refuses (RecognizerView.setLicenseKey), so no camera scan
 * runs through it.
 */
package com.microblink.recognizers.blinkbarcode.bardecoder;

import com.microblink.recognizers.settings.RecognizerSettings;

/** 1D barcode recogniser settings. */
public class BarDecoderRecognizerSettings extends RecognizerSettings {
    boolean code39, code128, tryHarder;

    public void setScanCode39(boolean value) { code39 = value; }

    public void setScanCode128(boolean value) { code128 = value; }

    public void setTryHarder(boolean value) { tryHarder = value; }
}
