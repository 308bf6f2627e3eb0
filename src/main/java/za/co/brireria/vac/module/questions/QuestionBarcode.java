/*
 * Collects a barcode-based answer for one question and returns it to the caller as text. The
 * question_options extra picks the mode: SINGLE and MULTIPLE read plain barcodes, ID_DOCUMENT
 * decodes an identity document and may save its photo, VEHICLE decodes a vehicle disk. Each scan
 * runs in ScanWrapperActivity and comes back through onActivityResult, which fills responseText,
 * the shared answer state, and shows the done button. returnResult sends responseText, plus a
 * photo path if one was saved, with RESULT_OK. A confirmed exit deletes the photo and returns
 * 5000, and back returns "Not Answered" unless the question is required.
 */
package za.co.brireria.vac.module.questions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.device.ScanWrapperActivity;
import za.co.brireria.vac.helper.Pdf417Barcode;
import za.co.brireria.vac.helper.DecodeIdentificationDocument;
import za.co.brireria.vac.util.Html;

public class QuestionBarcode extends Activity {

    /**
     * Answer returned to the caller; empty until a scan succeeds, and in multi-scan mode it grows
     * by one line per barcode.
     */
    private String responseText = "";
    private Button scanButton;
    private Button doneButton;
    /**
     * Raw text of the last scan; in multi-scan mode it also collects every barcode read so far,
     * separated by newlines.
     */
    private String scannedBarcode = "";
    /**
     * Running total shown on the scan button in multi-scan mode.
     */
    private Integer scanCount = 0;
    private TextView answerText;
    private Boolean isRequired = false;
    private ImageView driverPhoto;
    /**
     * Temporary JPEG of the document photo; stays null unless an ID scan returned a photo, and
     * returnResult adds fileList only when it is set.
     */
    private File photoFile;
    private TextView hintView;
    private String scanMode;

    /**
     * Request codes passed to startActivityForResult; onActivityResult matches them to decide how
     * to read the returned intent.
     */
    private static final int REQUEST_SINGLE_SCAN = 99991;
    private static final int REQUEST_MULTI_SCAN = 99992;
    private static final int REQUEST_VEHICLE_SCAN = 99993;
    private static final int REQUEST_ID_DOCUMENT_SCAN = 99994;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_layout);

        Intent intent = getIntent();

        String questionLabel = intent.getStringExtra("questionText");
        scanMode = intent.getStringExtra("question_options");
        String containerType = intent.getStringExtra("container_type");
        isRequired = intent.getBooleanExtra("required", false);
        boolean attached = intent.getBooleanExtra("attached", false);

        answerText = (TextView) findViewById(R.id.responseView);
        // Enable scrolling for the TextView
        answerText.setMovementMethod(new ScrollingMovementMethod());

        hintView = (TextView) findViewById(R.id.hintTextView);

        doneButton = (Button) findViewById(R.id.confirmButton);

        ImageButton cancelButton = (ImageButton) findViewById(R.id.backButton);
        
        scanButton = (Button) findViewById(R.id.scanButton);

        driverPhoto = (ImageView) findViewById(R.id.photoView);

        // Format label
        hintView.setText(Html.decode(Objects.requireNonNull(questionLabel)));

        Config.THEME.setButtonStates(this, new View[]{doneButton, scanButton, cancelButton}, true);
        Config.THEME.setTextColours(this, new TextView[]{hintView, answerText});

        cancelButton.setVisibility(View.GONE);
        // Checklists get the exit button only when saving is allowed and attached is false;
        // incidents need only the incident saving flag. Otherwise the button stays hidden.
        if (containerType != null && containerType.equals("Checklist") && Config.CHECKLIST_ALLOW_SAVING && !attached) {
            cancelButton.setVisibility(View.VISIBLE);
        } else if (containerType != null && containerType.equals("Incident") && Config.INCIDENT_ALLOW_SAVING) {
            cancelButton.setVisibility(View.VISIBLE);
        }

        // Only ID mode relabels the button; scanMode must be present, since equals is called on it
        // directly.
        if (scanMode.equals("ID_DOCUMENT")) {
            scanButton.setText(R.string.idDocumentButtonLabel);
        }

        doneButton.setOnClickListener(this::onDoneClicked);
        cancelButton.setOnClickListener(this::onBackClicked);
        scanButton.setOnClickListener(this::onScanClicked);

    }

    /**
     * Both document modes depend on Config.ACCESS_LICENSE; without it no scanner starts and only a
     * toast is shown. The dataType extra and the request code differ by mode.
     */
    private void startScan(boolean isVehicle) {
        Intent intent = new Intent(this, ScanWrapperActivity.class);
        if (Config.ACCESS_LICENSE) {
            if (isVehicle) {
                intent.putExtra("dataType", "vehicleDisk");
                startActivityForResult(intent, REQUEST_VEHICLE_SCAN);
            } else {
                intent.putExtra("dataType", "idDocument");
                intent.putExtra("SADL".toLowerCase(), true);
                startActivityForResult(intent, REQUEST_ID_DOCUMENT_SCAN);
            }
        } else {
            Util.toastie(this, getString(R.string.idScanUnavailable));
        }
    }

    /**
     * Expects scannedBarcode to be set already by the vehicle branch of onActivityResult. A valid
     * disk gives six comma-separated fields in the order colour, make, model, registration,
     * expiry, VIN; an invalid one shows an error and leaves the scan button visible for another
     * try.
     */
    private void showVehicleDisk() {
        // decode barcode data
        Pdf417Barcode disk = new Pdf417Barcode(scannedBarcode);
        if(disk.isValid()) {
            responseText = disk.getColour()+","+disk.getMake()+","+disk.getModel()+","+
                    disk.getRegistration()+","+disk.getExpiry()+","+disk.getVin();
            answerText.setTextColor(Config.THEME.getSuccess());
            answerText.setText(responseText);
            scanButton.setVisibility(View.GONE);
            hintView.setVisibility(View.GONE);
            doneButton.setVisibility(View.VISIBLE);
        } else {
            answerText.setTextColor(Config.THEME.getError());
            answerText.setText(R.string.barcodeNotRecognised);
        }
    }

    /**
     * Called back by decodeAsync. When the result, id number or name is missing, responseText
     * holds the error text but the screen is left unchanged. Documents of type "Barcode" answer
     * with the id number alone; others give the name, a comma and line break, then the number.
     */
    private void handleScanResult(DecodeIdentificationDocument rawResult) {
        if(rawResult == null || rawResult.getIdNumber() == null || rawResult.getName() == null) {
            responseText = getString(R.string.barcodeProcessingError);
        } else {
            if("Barcode".equals(rawResult.getIdType())) {
                responseText = rawResult.getIdNumber();
            } else {
                responseText = rawResult.getName()+",\n "+rawResult.getIdNumber();
            }
            Bitmap driverBitmap = rawResult.getPhoto();
            if (driverBitmap != null) {
                driverPhoto.setImageBitmap(driverBitmap);
                driverPhoto.setVisibility(View.VISIBLE);
                // The photo is written as a JPEG at quality 100 into a temp file; an I/O failure
                // or interrupt is only logged, and the answer text is still shown.
                try {
                    photoFile = Util.createTempImageFile(this);
                    TimeUnit.SECONDS.sleep(1);
                    FileOutputStream fos = new FileOutputStream(photoFile);
                    driverBitmap.compress( Bitmap.CompressFormat.JPEG, 100, fos );
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    Log.e(Config.TAG, "Error saving driver photo: "+e.getMessage());
                } catch (InterruptedException e) {
                    Log.e(Config.TAG, "Error saving driver photo: "+e.getMessage());
                }
            }
            answerText.setText(responseText);
            scanButton.setVisibility(View.GONE);
            hintView.setVisibility(View.GONE);
            doneButton.setVisibility(View.VISIBLE);
        }
    }

    private void onScanClicked(View v) {
        // An unrecognised mode does nothing when the button is pressed.
        switch (scanMode) {
            case "SINGLE": {
                Intent intent = new Intent(this, ScanWrapperActivity.class);
                intent.putExtra("dataType", "barcode");
                startActivityForResult(intent, REQUEST_SINGLE_SCAN);
                break;
            }
            case "ID_DOCUMENT":
                startScan(false);
                break;
            case "VEHICLE":
                startScan(true);
                break;
            case "MULTIPLE": {
                Intent intent = new Intent(this, ScanWrapperActivity.class);
                // multi_scan asks the scanner for several barcodes; results come back in either of
                // the two forms handled under REQUEST_MULTI_SCAN.
                intent.putExtra("multi_scan", true);
                intent.putExtra("dataType", "barcode");
                startActivityForResult(intent, REQUEST_MULTI_SCAN);
                break;
            }
            default:
                break;
        }
    }

    private void onBackClicked(View v) {
        showExitConfirmation();
    }

    private void onDoneClicked(View v) {
        returnResult();
    }

    /**
     * Yes discards the saved photo and closes with 5000, still passing the current responseText;
     * no keeps the screen open.
     */
    private void onExitConfirmed(DialogInterface dialog, int which) {
        switch (which){
            case DialogInterface.BUTTON_POSITIVE:
                Util.deleteFile(this.photoFile);
                Intent responseIntent = new Intent();
                responseIntent.putExtra("response", responseText);
                setResult(5000, responseIntent);
                finish();
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                //No button clicked
                break;
        }
    }

    public void showExitConfirmation() {
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> onExitConfirmed(dialog, which);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.exitConfirmMessage)
                .setPositiveButton(R.string.yesButton, dialogClickListener)
                .setNegativeButton(R.string.noButton, dialogClickListener).show();
    }

    /**
     * fileList is attached whenever a photo exists, but the intent is sent only if the answer
     * check passes. A whitespace-only answer counts as empty, so a required question answered with
     * spaces shows a toast and stays open.
     */
    public void returnResult() {
        // Create a result Intent
        Intent resultIntent = new Intent();
        if (photoFile != null) {
            resultIntent.putExtra("fileList", "attached_images:" + photoFile.getAbsolutePath());
        }
        if (responseText.trim().isEmpty() && isRequired) {
            Util.toastie(this, getString(R.string.requiredAnswerMessage));
        } else {
            resultIntent.putExtra("response", responseText);
            // Set the result and finish the activity
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled or failed scans are ignored and the current answer is kept.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_ID_DOCUMENT_SCAN) {
                byte[] byteArray = intent.getByteArrayExtra("barcodeBytes");
                scannedBarcode = intent.getStringExtra("barcode");
                if (scannedBarcode != null) {
                    // Barcodes starting with "%MVL" or "%LC" are refused in ID mode; any other
                    // code is decoded asynchronously from both its text and raw bytes.
                    if(scannedBarcode.startsWith("%MVL") || scannedBarcode.startsWith("%LC")) {
                        Util.toastie(this, getString(R.string.invalidBarcodeMessage));
                    } else {
                        DecodeIdentificationDocument.decodeAsync(this, scannedBarcode, byteArray, scanResult -> handleScanResult(scanResult));
                    }
                } else {
                    Util.toastie(this, getString(R.string.noBarcodeMessage));
                }
            } else if (requestCode == REQUEST_VEHICLE_SCAN) {
                scannedBarcode = intent.getStringExtra("barcode");
                scannedBarcode = intent.getStringExtra("barcode");
                // Only barcodes starting with "%" are passed to the disk decoder.
                if (scannedBarcode != null && scannedBarcode.startsWith("%")) {
                    showVehicleDisk();
                } else {
                    Util.toastie(this, getString(R.string.barcodeNotRecognised));
                }
            } else if (requestCode == REQUEST_SINGLE_SCAN) {
                byte[] byteArray = intent.getByteArrayExtra("barcodeBytes");
                scannedBarcode = intent.getStringExtra("barcode");
                // A scan whose raw bytes are exactly 720 long is refused with the too-long
                // message; any other result, including one without bytes, becomes the answer.
                if (byteArray != null && byteArray.length == 720) {
                    Util.toastie(this, getString(R.string.barcodeTooLongMessage));
                } else {
                    responseText = scannedBarcode;
                    answerText.setText(responseText);
                    scanButton.setVisibility(View.GONE);
                    hintView.setVisibility(View.GONE);
                    doneButton.setVisibility(View.VISIBLE);
                }
            } else if (requestCode == REQUEST_MULTI_SCAN) {
                // Every returned extra is logged before the result is read.
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    Set<String> keys = bundle.keySet();
                    for (String key : keys) {
                        Log.e(Config.TAG, key + " : " + (bundle.get(key) != null ? bundle.get(key) : "NULL"));
                    }
                }

                // Results arrive either as a list under EXTRAS_RECOGNITION_RESULTS or as a single
                // barcode string. For the list, responseText "A" and list ["B","C"] give "A\nB\nC"
                // and raise scanCount by 2.
                if (intent.hasExtra("EXTRAS_RECOGNITION_RESULTS")) {
                    ArrayList<String> scanData = intent.getStringArrayListExtra("EXTRAS_RECOGNITION_RESULTS");
                    StringBuilder barcodeData = new StringBuilder();
                    if (scanData ==null || scanData.isEmpty()) {
                        Util.toastie(this, getString(R.string.noRecognitionResults));
                    } else {
                        for (String label : scanData) {
                            if (barcodeData.length() != 0) {
                                barcodeData.append("\n");
                            }
                            barcodeData.append(label);
                            scanCount += 1;
                        }
                        if (responseText != null && !responseText.isEmpty()) {
                            responseText = responseText + "\n" + barcodeData;
                        } else {
                            responseText = barcodeData.toString();
                        }
                        scanButton.setText(getApplicationContext().getString(R.string.scannedCountFormat, scanCount));
                        answerText.setText(responseText);
                        doneButton.setVisibility(View.VISIBLE);
                    }
                } else if (intent.hasExtra("barcode")) {
                    // barcode_count, when present, adds that many to the count; otherwise the scan
                    // counts as one.
                    if (intent.hasExtra("barcode_count")) {
                        int count = intent.getIntExtra("barcode_count", 0);
                        scanCount += count;
                    } else {
                        scanCount += 1;
                    }
                    if (scannedBarcode.isEmpty()) {
                        scannedBarcode = intent.getStringExtra("barcode");
                    } else {
                        String barcode = intent.getStringExtra("barcode");
                        // A barcode that already begins with a newline is appended as is, so "A"
                        // plus "\nB" and "A" plus "B" both give "A\nB".
                        if(barcode != null && barcode.startsWith("\n")) {
                            scannedBarcode = scannedBarcode + barcode;
                        } else {
                            scannedBarcode = scannedBarcode + "\n" + barcode;
                        }
                    }
                    Log.e(Config.TAG, "barcode"+scannedBarcode);
                    responseText = scannedBarcode;
                    scanButton.setText(getApplicationContext().getString(R.string.scannedCountFormat, scanCount));
                    answerText.setText(responseText);
                    doneButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A required question cannot be skipped with back; otherwise back answers "Not Answered"
        // with RESULT_OK, the same code a normal submit uses.
        if (isRequired) {
            Util.toastie(this, getString(R.string.requiredAnswerMessage));
        } else {
            // Create a result Intent
            Intent resultIntent = new Intent();
            resultIntent.putExtra("response", "Not Answered");

            // Set the result and finish the activity
            setResult(RESULT_OK, resultIntent);

            finish();
        }
    }
}
