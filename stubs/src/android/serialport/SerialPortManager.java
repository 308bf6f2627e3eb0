/*
 * Stand-in for the serial-port library under the RuggboLite's scan-engine manager (vendor code in
 * package android.serialport, with a native part; no registry serves it). Only the members the app
 * calls. The port is the device file, opened for reading; line settings need the native part and
 * are only checked here. While reading, each chunk that arrives is handed to onDataReceived on
 * the main thread.
 */
package android.serialport;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class SerialPortManager {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private InputStream input;
    private Thread reader;

    public SerialPortManager(Context context) {
    }

    /** 0 when the port is open, -1 when it cannot be opened, -2 when a setting is invalid. */
    public synchronized int openSerialPort(File device, int baudrate, int flowControl, int databits, int stopbits,
                                           int parity) {
        if (baudrate <= 0 || databits < 5 || databits > 8 || (stopbits != 1 && stopbits != 2)
                || flowControl < 0 || flowControl > 2 || (parity != 'N' && parity != 'O' && parity != 'E')) {
            return -2;
        }
        closeSerialPort();
        try {
            input = new FileInputStream(device);
            return 0;
        } catch (IOException | SecurityException e) {
            return -1;
        }
    }

    public synchronized void startReadSerialPort() {
        if (input == null || reader != null) {
            return;
        }
        final InputStream in = input;
        reader = new Thread(() -> {
            byte[] buffer = new byte[1024];
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    int size = in.read(buffer);
                    if (size > 0) {
                        final byte[] data = Arrays.copyOf(buffer, size);
                        mainHandler.post(() -> onDataReceived(data, data.length));
                    } else {
                        Thread.sleep(20);
                    }
                } catch (IOException | InterruptedException e) {
                    return;
                }
            }
        });
        reader.start();
    }

    public synchronized void stopReadSerialPort() {
        if (reader != null) {
            reader.interrupt();
            reader = null;
        }
    }

    public synchronized void closeSerialPort() {
        stopReadSerialPort();
        if (input != null) {
            try {
                input.close();
            } catch (IOException ignored) {
            }
            input = null;
        }
    }

    protected void onDataReceived(byte[] data, int size) {
    }
}
