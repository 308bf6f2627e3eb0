/*
 * Stand-in for the licence-keyed camera barcode SDK (com.microblink, outside code that no registry
 * serves; the tree holds only a few of its decompiled files). Only the members the app and those
 * files call. Its licence check always refuses (RecognizerView.setLicenseKey), so no camera scan
 * runs through it.
 */
package com.microblink.recognizers.blinkbarcode.zxing;

import com.microblink.recognizers.settings.RecognizerSettings;

/** ZXing recogniser settings. */
public class ZXingRecognizerSettings extends RecognizerSettings {
    boolean code39, qrCode, ean13, itf, code128;

    public void setScanCode39(boolean value) { code39 = value; }

    public void setScanQRCode(boolean value) { qrCode = value; }

    public void setScanEAN13Code(boolean value) { ean13 = value; }

    public void setScanITFCode(boolean value) { itf = value; }

    public void setScanCode128(boolean value) { code128 = value; }
}
