// Stand-in for Google Play Services' vision Barcode (com.google.android.gms:play-services-vision, which no registry
// the build reaches serves): the two fields co/za/fenvinor/pdf417/DarwinBarcodeScanner reads from a read barcode.
package com.google.android.gms.vision.barcode;

public class Barcode {
    /** The barcode's content as it was encoded. */
    public String rawValue;
    /** The barcode's content as it is shown to a reader. */
    public String displayValue;
}
