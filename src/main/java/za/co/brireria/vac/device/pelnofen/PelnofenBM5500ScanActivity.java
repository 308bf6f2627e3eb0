/*
 * Screen that reads a barcode either from the built-in hardware scanner or from a camera
 * recognizer, and returns it to the caller through setResult. open() and close() pair device power
 * and open state with a single-thread executor, and CodeScannerTask runs the blocking scan loop on
 * that executor. The executor field doubles as the stop signal: shutting it down ends the retry
 * loop, and a null field means no task is running. Both paths return the extras "barcode" and
 * "barcode_count", plus "barcode_type" or "barcodeBytes" when known.
 */
package za.co.brireria.vac.device.pelnofen;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.pelnofen.qrc.CodeScanner;
import cn.com.pelnofen.util.Result;

import com.microblink.activity.Pdf417ScanActivity;
import com.microblink.recognizers.BaseRecognitionResult;
import com.microblink.recognizers.RecognitionResults;
import com.microblink.recognizers.blinkbarcode.bardecoder.BarDecoderRecognizerSettings;
import com.microblink.recognizers.blinkbarcode.bardecoder.BarDecoderScanResult;
import com.microblink.recognizers.blinkbarcode.pdf417.Pdf417RecognizerSettings;
import com.microblink.recognizers.blinkbarcode.pdf417.Pdf417ScanResult;
import com.microblink.recognizers.blinkbarcode.zxing.ZXingRecognizerSettings;
import com.microblink.recognizers.blinkbarcode.zxing.ZXingScanResult;
import com.microblink.recognizers.settings.RecognitionSettings;
import com.microblink.recognizers.settings.RecognizerSettings;
import com.microblink.results.barcode.BarcodeDetailedData;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;

public class PelnofenBM5500ScanActivity extends Activity {

    /**
     * Request code passed to startActivityForResult and checked again in onActivityResult.
     */
    private static final Integer MICRO_BLINK_CAPTURE = 1;
    private CodeScanner mCodeScanner;
    /**
     * Replaced on each open() and set to null after a full shutdown, so callers check it for null
     * before shutting it down.
     */
    private ThreadPoolExecutor mExecutor;
    private TextView debug;
    private Button scan;
    private Button btnCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hw_scan);

        mCodeScanner = CodeScanner.getInstance(PelnofenBM5500ScanActivity.this);
        scan = findViewById(R.id.scan);
        debug = findViewById(R.id.debug);
        btnCamera = findViewById(R.id.btnCamera);

        ImageView logo = findViewById(R.id.feedback);
        Config.THEME.setLogo(PelnofenBM5500ScanActivity.this, logo);

        // Powers up and opens the scanner straight away; the scan button stays hidden until the
        // delayed post below reveals it 800 ms later.
        open();

        new Handler().postDelayed(() -> {
            scan.setEnabled(true);
            scan.setVisibility(View.VISIBLE);
            btnCamera.setVisibility(View.VISIBLE);
        }, 800);

        // Each press reopens the device, which also creates a new executor, before queuing the
        // task, because a failed or empty scan closes the device and shuts the old executor down.
        scan.setOnClickListener(v -> {
            scan.setEnabled(false);
            open();
            getExecutor().execute(new CodeScannerTask("scan"));
        });

        // Stops any running hardware scan loop and waits for it to end, then waits 200 ms before
        // launching the camera recognizer with 1D, ZXing and PDF417 settings.
        btnCamera.setOnClickListener(v -> {
            btnCamera.setEnabled(false);
            scan.setEnabled(false);

            if (mExecutor != null) {
                shutdownExecutorAndAwaitTermination();
            }

            new Handler().postDelayed(() -> {
                btnCamera.setEnabled(true);
                scan.setEnabled(true);

                Intent intent = new Intent(PelnofenBM5500ScanActivity.this, Pdf417ScanActivity.class);
                intent.putExtra("EXTRAS_LICENSE_KEY", Config.MICROBLINK_KEY);
                intent.putExtra("EXTRAS_BEEP_RESOURCE", R.raw.beep);

                BarDecoderRecognizerSettings oneDimensionalRecognizerSettings = new BarDecoderRecognizerSettings();
                oneDimensionalRecognizerSettings.setScanCode39(true);
                oneDimensionalRecognizerSettings.setScanCode128(true);
                oneDimensionalRecognizerSettings.setTryHarder(true);

                ZXingRecognizerSettings single_zxing = new ZXingRecognizerSettings();
                single_zxing.setScanCode39(true); // scan barcodes that use CODE39
                single_zxing.setScanQRCode(true);
                single_zxing.setScanITFCode(true);
                single_zxing.setScanEAN13Code(true);
                single_zxing.setScanCode128(true);

                Pdf417RecognizerSettings single_pd417 = new Pdf417RecognizerSettings();
                single_pd417.setInverseScanning(false);
                single_pd417.setUncertainScanning(true);
                single_pd417.setNullQuietZoneAllowed(true);

                RecognitionSettings recognitionSettings = new RecognitionSettings();
                // All three recognizers run together; onActivityResult tells their results apart
                // by result class.
                recognitionSettings.setRecognizerSettingsArray(new RecognizerSettings[]{oneDimensionalRecognizerSettings, single_zxing, single_pd417});

                intent.putExtra("EXTRAS_RECOGNITION_SETTINGS", recognitionSettings);
                intent.putExtra("EXTRAS_SHOW_DIALOG_AFTER_SCAN", false);

                startActivityForResult(intent, MICRO_BLINK_CAPTURE);
            }, 200);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(Config.TAG, "onActivityResult");
        Log.d(Config.TAG, "resultCode = " + resultCode);

        // A cancelled camera scan shuts down any executor without waiting and shows the hardware
        // scan button again.
        if (resultCode == RESULT_CANCELED) {
            scan.setVisibility(View.VISIBLE);

            if (mExecutor != null) {
                mExecutor.shutdownNow();
                mExecutor = null;
            }

            scan.setEnabled(true);
        } else {

            if (requestCode == MICRO_BLINK_CAPTURE && resultCode == RESULT_OK) {
                RecognitionResults results = data.getParcelableExtra("EXTRAS_RECOGNITION_RESULTS");

                if (results == null) {
                    throw new AssertionError();
                }

                BaseRecognitionResult[] resultArray = results.getRecognitionResults();

                // Every matching entry calls setResult, so if several entries are present the
                // intent from the last one is the one returned.
                if (resultArray != null) {
                    for (BaseRecognitionResult res : resultArray) {
                        if (res instanceof Pdf417ScanResult) {
                            Pdf417ScanResult result = (Pdf417ScanResult) res;
                            BarcodeDetailedData barcodeBytes = result.getRawData();
                            String barcode = result.getStringData();
                            Log.d(Config.TAG, "Barcode Type: PDF417");

                            Intent intent = new Intent();
                            intent.putExtra("barcode_type", "PDF417");
                            intent.putExtra("barcode", barcode);
                            intent.putExtra("barcode_count", 1);

                            // The raw PDF417 bytes are added only when the recognizer supplied
                            // them; the decoded string is always sent.
                            if (barcodeBytes != null) {
                                intent.putExtra("barcodeBytes", barcodeBytes.getAllData());
                            }

                            setResult(RESULT_OK, intent);
                            finish();
                        }

                        if (res instanceof ZXingScanResult) {
                            ZXingScanResult result = (ZXingScanResult) res;
                            Log.d(Config.TAG, "Barcode Type: " + result.getBarcodeFormat());

                            Intent intent = new Intent();
                            intent.putExtra("barcode", result.getBarcodeData());
                            intent.putExtra("barcode_type", String.valueOf(result.getBarcodeFormat()));
                            intent.putExtra("barcode_count", 1);

                            setResult(RESULT_OK, intent);
                            finish();
                        }

                        // This branch sets no "barcode_type" extra, unlike the other two.
                        if (res instanceof BarDecoderScanResult) {
                            Intent intent = new Intent();
                            intent.putExtra("barcode", ((BarDecoderScanResult) res).p());
                            intent.putExtra("barcode_count", 1);

                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on the executor thread; the only task name it acts on is "scan", and any other name
     * does nothing.
     */
    private class CodeScannerTask implements Runnable {
        private final String mTask;

        CodeScannerTask(String task) {
            this.mTask = task;
        }

        @Override
        public void run() {
            if (this.mTask.equals("scan")) {
                Result res;
                // Blocks in the native scan and retries on each TIMEOUT until a different code
                // comes back or the executor is shut down, for example by the camera button or a
                // cancelled camera scan.
                do {
                    res = mCodeScanner.scan();
                }
                while (res.error == CodeScanner.TIMEOUT && !getExecutor().isShutdown());

                // A shutdown executor means another path took over, so the result is dropped
                // without touching the UI.
                if (!getExecutor().isShutdown()) {
                    if (res.error == CodeScanner.RESULT_OK) {
                        MediaPlayer mp = MediaPlayer.create(PelnofenBM5500ScanActivity.this, R.raw.beep);
                        mp.setVolume(1.0f, 1.0f);
                        mp.start();

                        // The text is decoded as UTF-8 and trimmed, while the raw bytes are passed
                        // on untrimmed.
                        String barcode = (new String((byte[]) res.data, StandardCharsets.UTF_8)).trim();
                        byte[] barcodeBytes = (byte[]) res.data;

                        Log.d(Config.TAG, "BARCODE: " + barcode);
                        Log.d(Config.TAG, "BARCODE HEX: " + Util.Bytes2HexString(barcodeBytes, barcodeBytes.length));
                        Log.d(Config.TAG, "BARCODE LENGTH: " + barcodeBytes.length);

                        // A payload made only of whitespace trims to an empty string and is
                        // handled like a failure: the device is reset and the user is asked to try
                        // again.
                        if (barcode.length() == 0) {
                            // Try Again
                            close();
                            open();

                            runOnUiThread(() -> {
                                debug.setText(getString(R.string.try_again));

                                scan.setEnabled(true);
                                scan.setVisibility(View.VISIBLE);
                            });
                            return;
                        }

                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("barcode", barcode);

                        // A 721-byte payload is cut to its first 720 bytes, so byte 720 is
                        // dropped; any other length is passed on whole.
                        if (barcodeBytes.length == 721) {
                            byte[] barcodeBytes2 = new byte[720];
                            System.arraycopy(barcodeBytes, 0, barcodeBytes2, 0, 720);

                            resultIntent.putExtra("barcodeBytes", barcodeBytes2);
                        } else
                            resultIntent.putExtra("barcodeBytes", barcodeBytes);

                        setResult(RESULT_OK, resultIntent);
                        finish();
                    } else {
                        Log.e(Config.TAG, "ERROR: " + res.error);

                        // Try Again
                        close();
                        open();

                        runOnUiThread(() -> {
                            debug.setText(getString(R.string.try_again));

                            scan.setEnabled(true);
                            scan.setVisibility(View.VISIBLE);
                        });
                    }
                }
            }
        }
    }

    protected final ThreadPoolExecutor getExecutor() {
        return mExecutor;
    }

    protected final void createNewExecutor() {
        // One core thread and an unbounded queue, so queued scan tasks run one at a time in order.
        mExecutor = new ThreadPoolExecutor(1, 1, 3L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    }

    /**
     * shutdownNow interrupts the running task; a native scan blocked in the driver may not notice,
     * so the wait is capped at 10 seconds before the field is cleared.
     */
    protected final void shutdownExecutorAndAwaitTermination() {
        mExecutor.shutdownNow();

        try {
            mExecutor.awaitTermination(10L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        mExecutor = null;
    }

    /**
     * Synchronized with close() so that power and open state change in one sequence at a time. If
     * open fails, the device is powered off again and the error goes no further than this method.
     */
    protected synchronized void open() {
        createNewExecutor();
        mCodeScanner.powerOn();

        int error = mCodeScanner.open();
        if (error == CodeScanner.RESULT_OK)
            Log.i(Config.TAG, "open success");
        else
            mCodeScanner.powerOff();
    }

    /**
     * Stops the scan loop before closing the device, so the native scan is not running while the
     * device is closed and powered off.
     */
    protected synchronized void close() {
        shutdownExecutorAndAwaitTermination();
        mCodeScanner.close();
        mCodeScanner.powerOff();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A null executor means the executor was already shut down, so only the scanner itself is
        // closed and powered off.
        if (mExecutor != null) {
            close();
        } else {
            mCodeScanner.close();
            mCodeScanner.powerOff();
        }
    }
}
