/*
 * Runs a camera scanning screen that collects barcode values one after another until the user
 * finishes. onCreate configures recognizerView from intent extras (license key, recognition
 * settings, optional region of interest) and adds an overlay with close, done, undo and flash
 * buttons. Each result callback plays a sound, shows an ordinal toast, appends the supported
 * barcode strings to both scannedValues and the on-screen list, and schedules resumeScanning two
 * seconds later. Undo drops the last value and redraws the list. Done returns the list with
 * RESULT_OK, while back, close or dismissing the error dialog return RESULT_CANCELED.
 */
package za.co.brireria.vac;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.microblink.detectors.DetectorResult;
import com.microblink.detectors.points.PointsDetectorResult;
import com.microblink.detectors.quad.QuadDetectorResult;
import com.microblink.metadata.e_2;
import com.microblink.recognizers.BaseRecognitionResult;
import com.microblink.recognizers.blinkbarcode.bardecoder.BarDecoderScanResult;
import com.microblink.recognizers.blinkbarcode.pdf417.Pdf417ScanResult;
import com.microblink.recognizers.blinkbarcode.zxing.ZXingScanResult;
import com.microblink.view.recognition.RecognizerView;

import java.util.ArrayList;

/**
 * Activity for scanning several barcodes in a row.
 */
public class MultiScanActivity extends Activity implements com.microblink.view.recognition.d_2, com.microblink.view.d_2, e_2 {

    public static final String SCAN_TYPE_EXTRA = "scan_type";
    private RecognizerView recognizerView;
    private TextView outputText;
    private int scanCount = 0;
    /**
     * Built while the activity is constructed on the main thread, so the delayed resumeScanning
     * also runs on the main thread.
     */
    private Handler handler = new Handler();

    private com.microblink.view.viewfinder.b_2 viewfinder;
    com.microblink.view.viewfinder.quadview.b_2 quadViewfinder = null;

    private Button flashButton = null;
    /**
     * Holds the flash state the button label shows; it only changes when the flash callback
     * reports support, never directly on a click.
     */
    private boolean flashOn = false;

    private com.microblink.util.a_2 viewProvider;

    private MediaPlayer scanSound;
    private MediaPlayer emptySound;

    /**
     * Scanned strings in arrival order. Undo removes from the end and Done returns the whole list,
     * so this list and the text in outputText must stay in the same order.
     */
    private ArrayList<String> scannedValues  = new ArrayList<String>();
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set content view before accessing UI elements
        setContentView(R.layout.multi_scan_activity);
        // get RecognizerView instance
        recognizerView = findViewById(R.id.recognizerView);

        // get extras bundle and mark the intent as already created
        Bundle extras = getIntent().getExtras();
        // This marker lets the first onResume tell a freshly created instance apart from one being
        // resumed later.
        getIntent().setAction("Already created");

        if (extras != null) {
            // set license key
            try {
                recognizerView.setLicenseKey(extras.getString("EXTRAS_LICENSE_KEY"));
            } catch (com.microblink.recognition.b_2 e) {
                Log.e(Config.TAG, "Exception occurred", e);
                Toast.makeText(this, R.string.licenseKeyError, Toast.LENGTH_SHORT).show();
                finish();
            }

            // set recognition settings
            com.microblink.recognizers.settings.a_2 settings = extras.getParcelable("EXTRAS_RECOGNITION_SETTINGS");
            recognizerView.setRecognitionSettings(settings);
        }

        // set this activity as scan result listener
        recognizerView.setScanResultListener(this);
        recognizerView.setCameraEventsListener(this);
        // Returning true for every orientation lets the scanner follow any device rotation.
        recognizerView.setOrientationAllowedListener(orientation -> true);

        com.microblink.metadata.f_2 metadataSettings = new com.microblink.metadata.f_2();
        metadataSettings.h(true);
        recognizerView.N0(this, metadataSettings);

        // enables animated rotation
        recognizerView.setAnimateRotation(true);

        // set aspect mode
        recognizerView.setAspectMode(com.microblink.view.c_2.ASPECT_FILL);

        viewProvider = new com.microblink.util.a_2(this);
        View opp = viewProvider.b();

        if(opp != null) {
            ViewGroup mainLayout = findViewById(R.id.mainLayout);
            mainLayout.addView(opp);
        }

        recognizerView.j();

        quadViewfinder = com.microblink.view.viewfinder.quadview.c_2.a(recognizerView,
                com.microblink.view.viewfinder.quadview.d_2.DEFAULT_CORNERS_FROM_PDF417_SCAN_ACTIVITY);

        viewfinder = new com.microblink.view.viewfinder.b_2(this, null, recognizerView.getHostScreenOrientation());
        recognizerView.S(viewfinder, false);

        // inflate the scanning overlay view
        View overlayViewLayout = getLayoutInflater().inflate(R.layout.multi_scan_overlay, null);

        // get references to inflated views
        Button closeButton = overlayViewLayout.findViewById(R.id.closeButton);

        // you can localize this string
        closeButton.setText(getString(R.string.closeLabel));

        outputText = overlayViewLayout.findViewById(R.id.outputText);

        outputText.setMovementMethod(new ScrollingMovementMethod());
        outputText.setVerticalScrollBarEnabled(true);
        outputText.setScrollbarFadingEnabled(false);

        // Close goes through onBackPressed, so it discards the scanned list and returns
        // RESULT_CANCELED.
        closeButton.setOnClickListener(v -> onBackClicked(v));

        Button doneButton = overlayViewLayout.findViewById(R.id.doneButton);
        doneButton.setOnClickListener(v -> onDoneClicked(v));

        // create sounds
        scanSound = MediaPlayer.create(this, R.raw.scan_sound);
        emptySound = MediaPlayer.create(this, R.raw.empty_sound);

        Button undoButton = overlayViewLayout.findViewById(R.id.undoButton);
        undoButton.setOnClickListener(v -> onUndoClicked(v));

        // Note: the flash button is only shown once the camera preview has started and flash is supported
        flashButton = overlayViewLayout.findViewById(R.id.flashButton);
        // It stays hidden and has no click listener until l() shows it and attaches toggleFlash,
        // so no flash clicks can arrive before then.
        flashButton.setVisibility(View.GONE);

        // add views to scanning overlay
        recognizerView.S(overlayViewLayout, true);

        // The region of interest is applied only when extras exist and EXTRAS_ROI is present; a
        // missing EXTRAS_ROTATE_ROI reads as false.
        if (extras != null) {

            // Some settings for the ROI
            boolean rotateROI = extras.getBoolean("EXTRAS_ROTATE_ROI");

            com.microblink.geometry.d_2 roi = extras.getParcelable("EXTRAS_ROI");
            if(roi != null) {
                recognizerView.O0(roi, rotateROI);

                // Inflate the ROI view
                View roiOverlayLayout = getLayoutInflater().inflate(R.layout.roi_overlay, null);
                recognizerView.S(roiOverlayLayout, rotateROI);
            }
        }
    }

    private void onBackClicked(View v) {
        this.onBackPressed();
    }

    private void onDoneClicked(View v) {
        Intent intent = new Intent();
        // The ArrayList goes in as a Serializable extra; if nothing was scanned, the caller gets
        // an empty list rather than no extra.
        intent.putExtra("EXTRAS_RECOGNITION_RESULTS", scannedValues);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void onUndoClicked(View v) {
        if(scannedValues.size() > 0) {
            // Removes the newest value and lowers scanCount by one, so the next toast's number
            // counts down with it.
            scannedValues.remove(scannedValues.size() - 1);
            scanCount--;
            
            // Redraw the barcode list using the remaining entries in the 'scannedValues' array
            outputText.setText("");
            // The list is rebuilt through appendBarcode so that each line also schedules the
            // scroll to the end.
            for(String barcodeValue : scannedValues) {
                appendBarcode(barcodeValue);
            }
            
        } else {
            // Undo with nothing to remove only plays the empty sound and changes no state.
            emptySound.start();
        }
    }

    private void onErrorDismissed(DialogInterface dialog, int id) {
        if (dialog != null) {
            dialog.dismiss();
        }
        // The error dialog cannot be cancelled, so its OK button always ends the screen with
        // RESULT_CANCELED and drops any scanned values.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    // resume scanning after 2 seconds
    private void resumeScanning() {
        recognizerView.L0(true);
    }

    // display barcode string on screen
    private void appendBarcode(String barcode) {
        outputText.append(barcode + "\n");
        // The scroll is posted instead of run at once so that it sees the text layout after the
        // new line is added.
        outputText.post(this::scrollOutputToEnd);
    }

    private void scrollOutputToEnd() {
        // Before the first layout pass there is no Layout to measure, so the scroll is skipped.
        if (outputText.getLayout() == null) {
            return;
        }

        // The top of the line after the last one is the bottom of the text. For example, 600 px of
        // text in a 400 px view gives 200, so the view scrolls down 200 px. If the text fits, the
        // value is negative and clamps to 0.
        final int scrollAmount = outputText.getLayout().getLineTop(outputText.getLineCount()) - outputText.getHeight();

        // if there is no need to scroll, scrollAmount will be <=0
        outputText.scrollTo(0, Math.max(scrollAmount, 0));
    }


    private void updateFlashButton(boolean flashSupported) {
        if (flashSupported) {
            // Flips the state only when the callback reports flash support, so an unsupported
            // request leaves both the label and flashOn unchanged.
            flashOn = !flashOn;
            if(flashOn) {
                flashButton.setText(R.string.flashOnLabel);
            } else {
                flashButton.setText(R.string.flashOffLabel);
            }


        }
    }

    private void postFlashButtonUpdate(final boolean flashSupported) {
        // The flash callback may arrive off the UI thread, so the label change is moved onto it
        // because it touches a view.
        runOnUiThread(() -> updateFlashButton(flashSupported));
    }

    private void toggleFlash(View view) {
        // Asks for the opposite of the current state; flashOn itself is updated later by
        // updateFlashButton.
        recognizerView.O(!flashOn, this::postFlashButtonUpdate);
    }


    @Override
    public void c(com.microblink.recognizers.b_2 b2) {
        scanSound.start();
        // Counts calls to this callback, not barcodes, so one call with several results still adds
        // one to the count.
        scanCount++;
        String message = "";
        message += "Scanned ";
        message += scanCount;
        // Only counts 1, 2 and 3 get their own suffixes; every other count, e.g. 4, becomes "4th".
        switch (scanCount) {
            case 1:
                message += "st";
                break;
            case 2:
                message += "nd";
                break;
            case 3:
                message += "rd";
                break;
            default:
                message += "th";
                break;
        }
        message += " barcode!";
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        recognizerView.I0();
        BaseRecognitionResult[] resArray = b2.a();
        if (resArray != null) {
            // Only the three listed result types add a value, each into both scannedValues and the
            // text; results of any other type are skipped.
            for (BaseRecognitionResult res : resArray) {
                if (res instanceof ZXingScanResult) {
                    ZXingScanResult zxingRes = (ZXingScanResult) res;
                    scannedValues.add(zxingRes.getBarcodeData());
                    appendBarcode(zxingRes.getBarcodeData());
                } else if (res instanceof Pdf417ScanResult) {
                    Pdf417ScanResult pdf417Res = (Pdf417ScanResult) res;
                    scannedValues.add(pdf417Res.n());
                    appendBarcode(pdf417Res.n());
                } else if (res instanceof BarDecoderScanResult) {
                    BarDecoderScanResult barDecoderRes = (BarDecoderScanResult) res;
                    scannedValues.add(barDecoderRes.p());
                    appendBarcode(barDecoderRes.p());
                }
            }
        }
        // Runs after every result, even when no value was added, so scanning always resumes two
        // seconds later.
        handler.postDelayed(this::resumeScanning, 2000);
    }


    @Override
    public void l() {
        if(recognizerView.r()) {
            flashButton.setVisibility(View.VISIBLE);
            flashButton.setOnClickListener(this::toggleFlash);
        }
    }

    @Override
    public void onError(Throwable throwable) {
        com.microblink.util.c_2.d(this, throwable, "Error");
        new AlertDialog.Builder(this)
                .setMessage(throwable.getMessage())
                .setTitle(getString(R.string.errorTitle))
                .setCancelable(false)
                .setNeutralButton(R.string.okLabel,
                        (dialog, id) -> onErrorDismissed(dialog, id)).create().show();
    }

    @Override
    public void b(Rect[] rects) {

    }

    @Override
    public void d(Rect[] rects) {

    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void j() {
        viewProvider.a();
    }

    @Override
    public void h() {

    }

    @Override
    public void a() {

    }

    @Override
    public void e(com.microblink.metadata.d_2 metadata) {
        // A null detection clears both viewfinders. A points result goes to viewfinder, and a quad
        // result goes to quadViewfinder while clearing the points display, so only one kind shows
        // at a time.
        if (metadata instanceof com.microblink.metadata.a_2) {
            DetectorResult result = ((com.microblink.metadata.a_2) metadata).a();

            if (result == null) {
                if (viewfinder != null) {
                    viewfinder.setPointsDetectionResult(null);
                }
                if (quadViewfinder != null) {
                    quadViewfinder.b();
                }
            } else if (result instanceof PointsDetectorResult) {
                viewfinder.setPointsDetectionResult((PointsDetectorResult) result);
            } else if (result instanceof QuadDetectorResult) {
                quadViewfinder.c((QuadDetectorResult) result);
                if (viewfinder != null) {
                    viewfinder.setPointsDetectionResult(null);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back discards scannedValues; only Done hands them to the caller.
        setResult(Activity.RESULT_CANCELED, null);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (recognizerView != null) {
            recognizerView.Q();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (recognizerView != null) {
            recognizerView.R();
        }
    }

    @Override
    protected void onResume() {
        // Each lifecycle callback forwards to recognizerView; the null checks cover a callback
        // arriving before onCreate assigned it.
        if (recognizerView != null) {
            recognizerView.M();
        }

        // Only the first resume after onCreate keeps this instance;
        // any later resume recreates the activity.
        Intent intent = getIntent();
        String action = intent.getAction();
        if (action != null && action.equals("Already created")) {
            // Remove that weird string as action for the future
            intent.setAction(null);
        } else {
            // recreate builds a new instance, and scannedValues and scanCount are not saved, so
            // values scanned before the activity left the foreground are lost.
            recreate();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (recognizerView != null) {
            recognizerView.J();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (recognizerView != null) {
            recognizerView.m();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (recognizerView != null) {
            recognizerView.h(newConfig);
        }
    }

}
