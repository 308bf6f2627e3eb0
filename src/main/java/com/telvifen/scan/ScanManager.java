/*
 * Runs a barcode scan engine over a serial port. A scan pulses a control file high for about 30
 * ms, then low, and then starts serial reading. Each chunk of data received is logged as hex and
 * passed to the registered callback. The expected order of calls is open, start, stop, close, and
 * data that arrives while no listener is set is dropped.
 */
package com.telvifen.scan;

import android.content.Context;
import android.serialport.SerialPortManager;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.Util;

public class ScanManager extends SerialPortManager {

    private static final String TAG = "ZstScanManager";
    private Context mContext;
    /**
     * Only startBarScan sets this, and nothing clears it, so a later start with a null listener
     * keeps the earlier one.
     */
    private ScanCallBackListen mZstBarListen = null;

    public ScanManager(Context context) {
        super(context);
        this.mContext = context;
    }

    /**
     * The gpio argument is ignored; the result is whatever openSerialPort returns for the other
     * settings.
     */
    public int openbardevice(File device, int baudrate, int flow_ctrl, int databits, int stopbits, int parity, int gpio) {

        return openSerialPort(device, baudrate, flow_ctrl, databits, stopbits, parity);
    }

    @Override
    protected void onDataReceived(byte[] data, int size) {
        // With no listener, received data is discarded rather than buffered.
        if (mZstBarListen != null) {
            Log.d(TAG, "barcodeHex: " + Util.ByteArrToHex(data));
            mZstBarListen.onBarReceived(data, size);
        }
    }


    public void startBarScan(ScanCallBackListen listener) {
        if (listener != null) {
            mZstBarListen = listener;
        }
        // The trigger goes to 1, waits 30 ms, then goes to 0 before reading starts; an interrupt
        // cuts the wait short, but the rest of the sequence still runs.
        mtSetGPIOValue("sys/dy_control/scan_engine_trig", true);

        try {
            Thread.sleep(30L);
        } catch (InterruptedException e) {
            Log.e(Config.TAG,"Exception occurred",e);
        }

        mtSetGPIOValue("sys/dy_control/scan_engine_trig", false);
        startReadSerialPort();
    }

    public void stopBarScan() {
        Log.e(TAG, "ldm----000-------------stopBarScan");
        // Leaves the trigger file at 1 instead of pulsing it.
        mtSetGPIOValue("sys/dy_control/scan_engine_trig", true);
        stopReadSerialPort();
    }

    public void closeBarDevice() {
        closeSerialPort();
    }

    /**
     * Opens the path anew on each call and writes a single character, 1 for true and 0 for false.
     * IO failures are logged and swallowed, so callers are never told whether the write worked.
     */
    public void mtSetGPIOValue(String file_path, boolean gpio_flag) {
        File mfile = null;
        FileWriter fw_speaker = null;
        if (gpio_flag) {
            try {
                mfile = new File(file_path);
                fw_speaker = new FileWriter(mfile);
                Log.e(TAG, "ldm----111-------------fw_speaker=" + file_path);
                fw_speaker.write("1");
                fw_speaker.close();
            } catch (IOException e) {
                Log.e(Config.TAG,"Exception occurred",e);
            }
        } else {
            try {
                mfile = new File(file_path);
                fw_speaker = new FileWriter(mfile);
                Log.e(TAG, "ldm-----222------------fw_speaker=" + file_path);
                fw_speaker.write("0");
                fw_speaker.close();
            } catch (IOException e) {
                Log.e(Config.TAG,"Exception occurred",e);
            }
        }
    }
}
