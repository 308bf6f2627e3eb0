/*
 * Stand-in for the licence-keyed camera barcode SDK (com.microblink, outside code that no registry
 * serves; the tree holds only a few of its decompiled files). Only the members the app and those
 * files call. Its licence check always refuses (RecognizerView.setLicenseKey), so no camera scan
 * runs through it.
 */
package barcode;

/** Barcode kinds the ZXing recogniser names. */
public enum BarcodeFormat {
    CODE128, CODE39, AZTEC, DATA_MATRIX, EAN13, EAN8, ITF, QR, UPCA, UPCE
}
