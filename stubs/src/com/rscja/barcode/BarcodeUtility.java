/*
 * Stand-in for the Chainway handheld SDK's scan-service settings (vendor code, no registry serves it): the members
 * team/mtk/barcode/barcode2d/KeyboardEmulator2DDecoder_mtk calls. On the device they set up and trigger the scan
 * engine's service (another app), which sends each read as the broadcast the decoder listens for; no such service
 * is here, so the settings and triggers go nowhere and only a broadcast a test sends brings a read.
 */
package com.rscja.barcode;

import android.content.Context;

public class BarcodeUtility {

    public enum ModuleType {
        BARCODE_2D
    }

    private static final BarcodeUtility instance = new BarcodeUtility();

    public static BarcodeUtility getInstance() {
        return instance;
    }

    public void open(Context context, ModuleType type) {}

    public void close(Context context, ModuleType type) {}

    public void startScan(Context context, ModuleType type) {}

    public void stopScan(Context context, ModuleType type) {}

    public void setScanResultBroadcast(Context context, String action, String dataKey) {}

    public void setScanFailureBroadcast(Context context, boolean enabled) {}

    public void setReleaseScan(Context context, boolean enabled) {}

    public void enablePlaySuccessSound(Context context, boolean enabled) {}

    public void enablePlayFailureSound(Context context, boolean enabled) {}

    public void enableVibrate(Context context, boolean enabled) {}

    public void setOutputMode(Context context, int mode) {}

    public void enableEnter(Context context, boolean enabled) {}

    public void enableTAB(Context context, boolean enabled) {}

    public void setBarcodeEncodingFormat(Context context, int format) {}

    public void setPrefix(Context context, String prefix) {}

    public void setSuffix(Context context, String suffix) {}

    public void interceptTrimLeft(Context context, int count) {}

    public void interceptTrimRight(Context context, int count) {}

    public void filterCharacter(Context context, String characters) {}

    public void enableContinuousScan(Context context, boolean enabled) {}

    public void setParam_zebra(Context context, int paramNum, int paramVal) {}

    public void setScanOutTime(Context context, int timeout) {}
}
