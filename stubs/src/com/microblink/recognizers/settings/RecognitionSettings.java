/*
 * Stand-in for the licence-keyed camera barcode SDK (com.microblink, outside code that no registry
 * serves; the tree holds only a few of its decompiled files). Only the members the app and those
 * files call. Its licence check always refuses (RecognizerView.setLicenseKey), so no camera scan
 * runs through it.
 */
package com.microblink.recognizers.settings;

/** Recognition settings as the app builds them. */
public class RecognitionSettings extends a_2 {
    public void setRecognizerSettingsArray(RecognizerSettings[] settings) {
        recognizerSettings = settings;
    }

    public RecognizerSettings[] getRecognizerSettingsArray() {
        return recognizerSettings;
    }
}
