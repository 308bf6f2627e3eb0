/*
 * Stand-in for the licence-keyed camera barcode SDK (com.microblink, outside code that no registry
 * serves; the tree holds only a few of its decompiled files). Only the members the app and those
 * files call. Its licence check always refuses (RecognizerView.setLicenseKey), so no camera scan
 * runs through it.
 */
package com.microblink.recognizers.blinkbarcode.pdf417;

import com.microblink.recognizers.settings.RecognizerSettings;

/** PDF417 recogniser settings. */
public class Pdf417RecognizerSettings extends RecognizerSettings {
    boolean inverse, uncertain, nullQuietZone;

    public void setInverseScanning(boolean value) { inverse = value; }

    public void setUncertainScanning(boolean value) { uncertain = value; }

    public void setNullQuietZoneAllowed(boolean value) { nullQuietZone = value; }
}
