/*
 * Sets up the terminal's native device layer, switches peripheral power through it, and can copy
 * this process's log output to a file. Loading the class loads three native libraries. Settings
 * bytes, from a stream, a file or the app's terminal.xml asset, are handed to a native parser.
 * initialize runs its body at most once per process: it loads the asset unless settings are marked
 * loaded, then, if saveLogs is set, starts a Logger thread writing to logsDir or /sdcard/bmlog.
 * Each public power method calls controlDevicePower with a fixed device code, index 0, an on/off
 * string and a delay.
 */
package cn.com.pelnofen.dev;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Terminal {
    /**
     * Device codes match the first argument each power method passes to controlDevicePower, e.g.
     * powerOnPrinter passes 5, the value of PRINTER.
     */
    private static final int BARCODE = 4;
    private static final int CAMERA = 10;
    private static final int ETHERNET = 6;
    private static final int FINGERPRINT = 1;
    private static final int FINGER_VEIN = 8;
    private static final int ICCARD = 3;
    private static final int IDCARD = 2;
    private static final int PRINTER = 5;
    private static final int RELAY = 7;
    private static final int THERMOMETER = 9;
    private static final int USB_PORT = 0;
    private static Logger logger;
    private static String logsDir;
    private static boolean saveLogs;
    private static boolean settingsLoaded;
    /**
     * Atomic so that concurrent initialize calls agree on a single winner: getAndSet returns false
     * to exactly one caller.
     */
    private static AtomicBoolean initialized = new AtomicBoolean(false);

    private static native int controlDevicePower(int device, int index, String state, long delayMillis);

    public static synchronized native void loadSettings(byte[] data);

    public static native String getSdkVersion();

    static {
        System.loadLibrary("xml2");
        System.loadLibrary("usb-1.0");
        System.loadLibrary("AraBMApiDev");
    }

    /**
     * Sizes the buffer from available() and passes those bytes to the native byte[] overload,
     * which is synchronized so two loads never run in the native parser at once.
     */
    public static void loadSettings(InputStream inputStream) throws IOException {
        byte[] bytes = new byte[inputStream.available()];
        inputStream.read(bytes);
        loadSettings(bytes);
    }

    /**
     * try-with-resources closes the file whether parsing succeeds or throws.
     */
    public static void loadSettingsFromFile(File file) throws IOException {
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            loadSettings(fileInputStream);
        }
    }

    public static void initialize(Context context) {
        // The flag is set before any work is done, so a second call returns at once even if the
        // first is still loading settings or failed to read the asset.
        if (initialized.getAndSet(true)) {
            return;
        }
        if (context != null && !settingsLoaded) {
            AssetManager assets = context.getAssets();
            // A missing or unreadable terminal.xml is printed and skipped, and initialization
            // still goes on to the logging step.
            try (InputStream inputStream = assets.open("terminal.xml")) {
                loadSettings(inputStream);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Destroying the earlier Logger's process ends that thread's read loop, so it closes its
        // file.
        if (logger != null) {
            logger.kill();
        }
        if (saveLogs) {
            // A null or empty logsDir falls back to /sdcard/bmlog.
            logger = new Logger(TextUtils.isEmpty(logsDir) ? "/sdcard/bmlog" : logsDir);
            logger.start();
        }
    }

    public static int powerOnFingerprintScanner() {
        // Power-on calls pass longer delays than the 500 ms used by every power-off, from 1000 ms
        // for printer, thermometer and camera up to 3000 ms for the ID card reader; the relay pair
        // passes 0.
        return controlDevicePower(1, 0, "on", 2500L);
    }

    public static int powerOffFingerprintScanner() {
        return controlDevicePower(1, 0, "off", 500L);
    }

    public static int powerOnIDCardReader() {
        return controlDevicePower(2, 0, "on", 3000L);
    }

    public static int powerOffIDCardReader() {
        return controlDevicePower(2, 0, "off", 500L);
    }

    public static int powerOnICCardReader() {
        return controlDevicePower(3, 0, "on", 1500L);
    }

    public static int powerOffICCardReader() {
        return controlDevicePower(3, 0, "off", 500L);
    }

    public static int powerOnBarcodeScanner() {
        return controlDevicePower(4, 0, "on", 1500L);
    }

    public static int powerOffBarcodeScanner() {
        return controlDevicePower(4, 0, "off", 500L);
    }

    public static int powerOnPrinter() {
        return controlDevicePower(5, 0, "on", 1000L);
    }

    public static int powerOffPrinter() {
        return controlDevicePower(5, 0, "off", 500L);
    }

    public static int powerOnThermometer() {
        return controlDevicePower(9, 0, "on", 1000L);
    }

    public static int powerOffThermometer() {
        return controlDevicePower(9, 0, "off", 500L);
    }

    public static int powerOnCamera() {
        return controlDevicePower(10, 0, "on", 1000L);
    }

    public static int powerOffCamera() {
        return controlDevicePower(10, 0, "off", 500L);
    }

    public static int relayOn() {
        return controlDevicePower(7, 0, "on", 0L);
    }

    public static int relayOff() {
        return controlDevicePower(7, 0, "off", 0L);
    }

    /**
     * Mirrors this process's logcat lines into a file named yyyy-MM-dd.log from the local date at
     * construction, so a Logger running past midnight keeps writing to the day it started.
     */
    private static class Logger extends Thread {
        private Process mProcess;
        private String mLogPath;
        /**
         * Captured at construction; the grep pattern in run matches this pid inside the
         * parentheses that logcat's time format prints.
         */
        private int mPid = android.os.Process.myPid();

        public Logger(String dir) {
            String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
            File logDir = new File(dir);
            File logFile = new File(dir, date + ".log");
            this.mLogPath = logFile.getAbsolutePath();
            try {
                if (!logDir.exists()) {
                    logDir.mkdirs();
                }
                // Creation failures are printed rather than thrown; run still opens the path in
                // append mode, which creates the file if it can.
                if (!logFile.exists() && !logFile.createNewFile()) {
                    throw new IOException("Can not create new file: " + logFile.getAbsolutePath());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Only destroys the logcat process; run then reaches the end of the stream, and its
         * finally block closes the reader and the file.
         */
        public void kill() {
            if (this.mProcess != null) {
                this.mProcess.destroy();
                this.mProcess = null;
            }
        }

        @Override
        public void run() {
            BufferedReader reader = null;
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(this.mLogPath, true);
                // The pipe to grep needs a shell to be interpreted
                this.mProcess = Runtime.getRuntime().exec(new String[]{"sh", "-c",
                        "logcat -b main -v time | grep -e \"( *" + this.mPid + ")\""});
                reader = new BufferedReader(new InputStreamReader(this.mProcess.getInputStream()), 1024);
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.length() > 0) {
                        // Empty lines are dropped, and each kept line gets one newline; the bytes
                        // use the platform default charset.
                        fos.write((line + "\n").getBytes());
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Cleanup runs whether the stream ended, kill was called or an IOException stopped
                // the loop.
                if (this.mProcess != null) {
                    this.mProcess.destroy();
                    this.mProcess = null;
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
