/*
 * Stand-in for the Chainway handheld SDK's barcode result (vendor code, no registry serves it), under its readable
 * name: the members team/mtk/barcode/barcode2d/KeyboardEmulator2DDecoder_mtk sets and reads (the app's own scan
 * screen uses the obfuscated copy, d_2).
 */
package com.rscja.deviceapi.entity;

public class BarcodeEntity {
    private byte[] barcodeBytesData;
    private int barcodeSymbology;
    private String barcodeData;
    private String barcodeName;
    private int decodeTime;
    private int resultCode;

    public byte[] getBarcodeBytesData() {
        return barcodeBytesData;
    }

    public void setBarcodeBytesData(byte[] barcodeBytesData) {
        this.barcodeBytesData = barcodeBytesData;
    }

    public int getBarcodeSymbology() {
        return barcodeSymbology;
    }

    public void setBarcodeSymbology(int barcodeSymbology) {
        this.barcodeSymbology = barcodeSymbology;
    }

    public String getBarcodeData() {
        return barcodeData;
    }

    public void setBarcodeData(String barcodeData) {
        this.barcodeData = barcodeData;
    }

    public String getBarcodeName() {
        return barcodeName;
    }

    public void setBarcodeName(String barcodeName) {
        this.barcodeName = barcodeName;
    }

    public int getDecodeTime() {
        return decodeTime;
    }

    public void setDecodeTime(int decodeTime) {
        this.decodeTime = decodeTime;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }
}
