/*
 * Stand-in for the Chainway handheld SDK's barcode decoder base (vendor code, no registry serves it), under its
 * readable name: what team/mtk/barcode/barcode2d/KeyboardEmulator2DDecoder_mtk overrides and calls (the app's
 * own scan screen uses the obfuscated copy, a_2).
 */
package com.rscja.barcode;

import android.content.Context;

import com.rscja.deviceapi.entity.BarcodeEntity;

public abstract class BarcodeDecoder {

    /** Gets each decoded barcode. */
    public interface DecodeCallback {
        void onDecodeComplete(BarcodeEntity entity);
    }

    private boolean open;

    public abstract boolean open(Context context);

    public abstract void close();

    public abstract void setDecodeCallback(DecodeCallback callback);

    public abstract boolean setParameter(int paramNum, int paramVal);

    public abstract void setTimeOut(int timeout);

    public abstract boolean startScan();

    public abstract void stopScan();

    protected void setOpen(boolean open) {
        this.open = open;
    }
}
