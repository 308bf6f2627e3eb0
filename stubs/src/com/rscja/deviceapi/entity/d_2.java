/*
 * Stand-in for the Chainway handheld SDK's barcode decoder (vendor code, no registry serves it),
 * under the obfuscated names the app calls. Only the members the app calls.
 * d_2 is the BarcodeEntity: result code (1 = read), raw bytes, text.
 */
package com.rscja.deviceapi.entity;

public class d_2 {
    private final int resultCode;
    private final byte[] bytes;
    private final String text;

    public d_2(int resultCode, byte[] bytes, String text) {
        this.resultCode = resultCode;
        this.bytes = bytes;
        this.text = text;
    }

    /** getResultCode */
    public int i() {
        return resultCode;
    }

    /** getBarcodeBytesData */
    public byte[] b() {
        return bytes;
    }

    /** getBarcodeData */
    public String c() {
        return text;
    }
}
