/*
 * Stand-in for the Chainway handheld SDK's barcode decoder (vendor code, no registry serves it),
 * under the obfuscated names the app calls. Only the members the app calls.
 * b_2 is the BarcodeFactory: getInstance().getBarcodeDecoder().
 */
package com.rscja.barcode;

public class b_2 {
    private static final b_2 instance = new b_2();

    /** getInstance */
    public static b_2 b() {
        return instance;
    }

    /** getBarcodeDecoder */
    public a_2 a() {
        return new a_2();
    }
}
