/*
 * Presents one scan-type question and collects its answer as a single response string. onCreate
 * reads the question from the launching intent and wires the scan button, which picks a scanner
 * screen from questionOptions and AppConfig.deviceModel and starts it with its own request code.
 * onActivityResult matches that code, reshapes the returned text or bytes into response and swaps
 * the scan controls for the submit button. submitAnswer posts response, the device fields in
 * AppConfig and any saved card photo to api/answer.json; after the three-argument callback it
 * hands response back to the caller and finishes. response, barcodeData and photoFile carry state
 * between these steps.
 */
package za.co.brireria.vac;

import a.a.a.a.e_2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.c.a.a.a_2;
import com.c.a.a.c;
import com.c.a.a.o;
import com.microblink.activity.Pdf417ScanActivity;
import com.microblink.recognizers.BaseRecognitionResult;
import com.microblink.recognizers.blinkbarcode.bardecoder.BarDecoderRecognizerSettings;
import com.microblink.recognizers.blinkbarcode.pdf417.Pdf417RecognizerSettings;
import com.microblink.recognizers.blinkbarcode.pdf417.Pdf417ScanResult;
import com.microblink.recognizers.blinkbarcode.zxing.ZXingRecognizerSettings;
import com.microblink.recognizers.blinkbarcode.zxing.ZXingScanResult;
import com.microblink.recognizers.settings.RecognizerSettings;
import com.microblink.results.barcode.BarcodeDetailedData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import za.co.exid.exidlicense.ExIdLicense;
import za.co.exid.exidlicense.ExIdLicenseStartupActivity;
import za.co.exid.exidlicense.SADLCardInfo;

/**
 * Activity holding the state of one question across the scan-and-submit cycle; its fields are
 * filled in onCreate and by scan results, and read when the answer is sent.
 */
public class BarcodeQuestion extends Activity {
    private Button scanButton;
    private Button submitButton;
    /**
     * Set only by loadIdDocument; while it is null, submitAnswer sends no photo part and
     * deletePhotoFile does nothing.
     */
    private File photoFile;

    private TextView questionTextView;
    private TextView debugView;
    private ImageView driverPhotoView;
    /**
     * Mode read from the "question_options" extra; SINGLE, MULTIPLE, VEHICLE and ID_DOCUMENT each
     * select a scanner branch in the scan button handler, and any other value makes the button do
     * nothing.
     */
    private String questionOptions;
    private String questionId, containerId, containerType;
    /**
     * The answer text that gets posted and returned; each accepting scan branch overwrites it, so
     * the latest accepted scan wins.
     */
    private String response;
    /**
     * Starts empty so the multiple-barcode branches can append with += from the first scan; the
     * single-scan branches replace it outright.
     */
    private String barcodeData = "";
    /**
     * Count of barcodes appended in the multiple-scan branches and shown on the scan button;
     * nothing resets it while the activity lives.
     */
    private Integer barcodeCount = 0;
    /**
     * When true, the back button is refused so the question must be answered before leaving.
     */
    private Boolean required = false;
    /**
     * Raw binary payload from the last scan; an array of exactly 720 bytes is what routes a result
     * to loadIdDocument.
     */
    private byte[] barcodeBytes;


    /**
     * Turns barcodeData, which each caller sets just before, into a comma-joined response and
     * switches to the submit view, or shows the invalid disk message in red.
     */
    private void parseDiskData() {
        // Both tests are needed: the text must begin with a percent sign and split into more than
        // 14 parts so that index 14 exists. Because of the leading percent sign, split's first
        // element is the empty text before it, so "%a%b" gives "", "a", "b".
        if (barcodeData.startsWith("%") && barcodeData.split("%").length > 14) {
            String[] barcodeCols = barcodeData.split("%");
            // The response joins fields 11, 9, 10, 6 and 14 of the percent-split text, in that
            // order; a scan with fewer than 15 fields shows the invalid disk message instead.
            response = barcodeCols[11] + "," + barcodeCols[9] + "," + barcodeCols[10] + "," + barcodeCols[6] + "," + barcodeCols[14];
            debugView.setTextColor(Color.BLACK);
            debugView.setText(response);
            // Once a valid answer is shown, the scan button and question text are hidden so submit
            // is the only action left; the same three calls recur in each accepting branch of
            // onActivityResult.
            scanButton.setVisibility(View.GONE);
            questionTextView.setVisibility(View.GONE);
            submitButton.setVisibility(View.VISIBLE);
        } else {
            // Red marks the failure; the success path above sets black again, so a later valid
            // scan is not shown in red.
            debugView.setTextColor(Color.RED);
            debugView.setText(R.string.invalid_disk);
        }
    }

    /**
     * Builds the answer from an ID card scan held in barcodeBytes. It runs only when
     * ExIdLicense.b().c() is true; otherwise the scan button text becomes the not licensed
     * message. When ExIdLicense.b().a returns null for the bytes, nothing on screen or in response
     * changes.
     */
    private void loadIdDocument() {
        if (ExIdLicense.b().c()) {
            SADLCardInfo cardInfo = ExIdLicense.b().a(barcodeBytes);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            if (cardInfo != null) {

                // The six values fill the Name, Lic#, Gender, Expiry and ID labels in order, the
                // first two sharing the Name line; lines are split with CRLF and the expiry value
                // goes through dateFormat as year-month-day with English locale.
                String cardDetails = String.format("Name:%s %s\r\nLic#:%s\r\nGender:%s\r\nExpiry:%s\r\nID: %s",
                        cardInfo.b(),
                        cardInfo.a(),
                        cardInfo.c(),
                        cardInfo.e(),
                        dateFormat.format(cardInfo.f()),
                        cardInfo.d()
                );
                debugView.setText(cardDetails);

                // The response keeps only the two values printed under Name and the ID value,
                // joined as "name, id", unlike the fuller text shown in debugView.
                String driverName = cardInfo.b() + " " + cardInfo.a();
                String idNumber = cardInfo.d();
                scanButton.setVisibility(View.GONE);
                questionTextView.setVisibility(View.GONE);

                // cardInfo.g() is decoded over its full length, and the same bitmap is both
                // displayed and reused below for the saved file.
                Bitmap bmp = BitmapFactory.decodeByteArray(cardInfo.g(), 0, cardInfo.g().length);
                driverPhotoView.setImageBitmap(bmp);
                driverPhotoView.setVisibility(View.VISIBLE);

                response = driverName + ", " + idNumber;
                submitButton.setVisibility(View.VISIBLE);

                try {
                    //store the driver photo from the SADL to a file to send
                    photoFile = GpsStarter.createPhotoFile(99);
                    FileOutputStream out = new FileOutputStream(photoFile);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            scanButton.setText(R.string.not_licensed);
        }
    }

    /**
     * Sends the current response with the question identifiers and device fields from AppConfig as
     * one request, then leaves the outcome to the handlers below. The button is disabled first so
     * repeated taps cannot post twice; only the four-argument handler re-enables it, relabelled as
     * retry.
     */
    public void submitAnswer() {
        submitButton.setEnabled(false);
        submitButton.setText(R.string.sending);

        a_2 client = new a_2();
        client.a(5, 7500);

        // The first five parameters come from shared AppConfig fields, so latitude and longitude
        // are whatever requestGpsLocation last stored, possibly values from before this screen
        // opened.
        o params = new o();
        params.a("imei", AppConfig.imei);
        params.a("batt_lvl", AppConfig.batteryLevel);
        params.a("gps_lat", AppConfig.gpsLatitude);
        params.a("gps_long", AppConfig.gpsLongitude);
        params.a("version", AppConfig.appVersion);

        params.a("container_type", containerType);
        params.a("container_id", containerId);
        params.a("question_id", questionId);
        params.a("response", response);

        // Only ID card answers can carry a driver_photo part, since no other path sets photoFile;
        // a FileNotFoundException drops the photo but the answer is still sent.
        if (photoFile != null) {
            try {
                params.a("driver_photo", photoFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        client.a(15000);
        // The URL is AppConfig.baseUrl followed directly by "api/answer.json", so baseUrl must end
        // with a slash.
        client.a(AppConfig.baseUrl + "api/answer.json", params, new c() {
            // Created in c() and used by the three other handlers, which therefore rely on c()
            // having run first; otherwise their dismiss or setProgress calls would hit null.
            private ProgressDialog progressDialog;

            // Handles a status code with an error body: logs both, shows GpsStarter.errorMessage
            // in red, and re-enables the button as retry so the same response can be resent.
            @Override
            public void a(int statusCode, e_2[] headers, byte[] errorResponse, Throwable e) {
                progressDialog.dismiss();
                Log.e(AppConfig.logTag, "ERROR CODE: " + statusCode + " " + (errorResponse != null ? new String(errorResponse) : ""));
                debugView.setTextColor(Color.RED);
                debugView.setText(GpsStarter.errorMessage(statusCode, errorResponse));
                submitButton.setText(R.string.retry);
                submitButton.setEnabled(true);
            }

            // Deletes the photo file first, then returns response to the caller under the
            // "response" extra with RESULT_OK before the activity finishes.
            @Override
            public void a(int statusCode, e_2[] headers, byte[] responseBody) {
                progressDialog.dismiss();
                deletePhotoFile();
                Intent returnIntent = new Intent();
                returnIntent.putExtra("response", response);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }

            // The percentage is computed in long arithmetic before the int cast, so large uploads
            // do not overflow; 512 bytes of 2048 gives 51200 / 2048 = 25.
            @Override
            public void a(long bytesWritten, long totalSize) {
                int progress = (int) ((bytesWritten * 100) / totalSize);
                progressDialog.setProgress(progress);
            }

            @Override
            public void c() {
                // Built with this activity as its context; the other three handlers dismiss or
                // update this same instance.
                progressDialog = new ProgressDialog(BarcodeQuestion.this);
                progressDialog.setMessage("Submitting data...");
                progressDialog.show();
            }
        });
    }

    /**
     * Starts a location request; when a fix arrives the callback writes it into AppConfig, where
     * submitAnswer reads it at send time.
     */
    public void requestGpsLocation(final Context context) {
        LocationHelper.LocationCallback callback = new LocationHelper.LocationCallback() {
            @Override
            public void onLocation(LocationHelper.LocationFix location) {
                AppConfig.gpsLatitude = location.latitude;
                AppConfig.gpsLongitude = location.longitude;
                Log.d(AppConfig.logTag, "GPS Lat:" + AppConfig.gpsLatitude + " long: " + AppConfig.gpsLongitude);
            }
        };

        LocationHelper.requestLocation(context, callback);
    }

    public void deletePhotoFile() {
        if(photoFile != null) {
            Log.d(AppConfig.logTag, "Deleting: photo from SADL " + photoFile.toString());
            try {
                // A false return from delete is simply not logged, and exceptions are logged
                // instead of thrown; photoFile keeps its reference afterwards.
                if (photoFile.delete()) {
                    Log.d(AppConfig.logTag, photoFile.toString() + " deleted");
                }
            }
            catch (Exception ex) {
                Log.e(AppConfig.logTag, "Error: " + ex);
            }
        }
    }

    /**
     * Routes each finished scanner screen by request code: 99991 and 99996 are single barcodes,
     * 99992 and 99997 multiple, 99993 and 99998 vehicle disks, 99994 and 99999 ID documents, the
     * first of each pair from the Microblink screens and the second from the device scanner
     * screens. Any result other than RESULT_OK is ignored and the screen stays as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(AppConfig.logTag, "BARCODE QUESTION Result Code: " + resultCode + " RequestCode: " + requestCode);

        if (requestCode == 99994 && resultCode == Activity.RESULT_OK) {
            // The Microblink result bundle arrives under "EXTRAS_RECOGNITION_RESULTS"; its a() is
            // read as the result array, and a null array skips all processing.
            com.microblink.recognizers.b mrResults = data.getParcelableExtra("EXTRAS_RECOGNITION_RESULTS");
            // get results
            BaseRecognitionResult[] results = mrResults.a();
            if (results != null) {
                // Every result is handled in turn, so when several match, the last one decides
                // response.
                for (BaseRecognitionResult result : results) {
                    if (result instanceof ZXingScanResult) {
                        ZXingScanResult scanResult = (ZXingScanResult) result;

                        response = scanResult.f();
                        Log.d(AppConfig.logTag, "Barcode Type: " + scanResult.e());
                        // A ZXing result counts as an ID number only at exactly 13 characters; any
                        // other length puts the invalid ID message on the scan button and hides
                        // submit.
                        if (response != null && response.length() == 13) {
                            debugView.setText(response);
                            scanButton.setVisibility(View.GONE);
                            questionTextView.setVisibility(View.GONE);
                            submitButton.setVisibility(View.VISIBLE);
                        } else {
                            scanButton.setText(R.string.invalid_id);
                            submitButton.setVisibility(View.INVISIBLE);
                        }
                    } else if (result instanceof Pdf417ScanResult) {
                        Pdf417ScanResult pdf417Result = (Pdf417ScanResult) result;
                        BarcodeDetailedData binData = pdf417Result.f();

                        Log.d(AppConfig.logTag, pdf417Result.e());
                        // The text form of the PDF417 result is kept even when the binary form
                        // decides the outcome, since it is the fallback for the pipe-separated
                        // format.
                        barcodeData = pdf417Result.e();

                        if (binData != null) {
                            barcodeBytes = binData.b();
                        }
                        else {
                            barcodeBytes = null;
                        }

                        // The binary check comes before the text check, so a 720-byte payload is
                        // always read as an ID card even if its text also contains pipes; a result
                        // matching neither leaves the screen unchanged.
                        if (barcodeBytes != null && barcodeBytes.length == 720) {  //length of binary data
                            loadIdDocument();
                        } else if (barcodeData != null && barcodeData.contains("|") && barcodeData.split("\\|").length > 4) {
                            String[] barcodeCols = barcodeData.split("\\|");
                            // Builds "field1 field0, field4" from the pipe-separated text, for
                            // example "A|B|C|D|E" gives "B A, E"; fewer than five fields change
                            // nothing on screen.
                            response = barcodeCols[1] + " " + barcodeCols[0] + ", " + barcodeCols[4];
                            debugView.setText(response);
                            scanButton.setVisibility(View.GONE);
                            questionTextView.setVisibility(View.GONE);
                            submitButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        } else if (requestCode == 99999 && resultCode == Activity.RESULT_OK) {
            // Device scanner screens return both the raw bytes and the text; the checks below run
            // in order and stop at the first match.
            barcodeBytes = data.getByteArrayExtra("barcodeBytes");
            barcodeData = data.getStringExtra("barcode");

            // On the N7000R a 20-character scan is split on spaces and only the first token kept,
            // so "1234567890123 ABCDEF" gives "1234567890123". This test precedes the 13-character
            // one, so on that device a 20-character text never reaches the later branches.
            if(AppConfig.deviceModel.equals("N7000R") && barcodeData.length() == 20) {
                Log.d(AppConfig.logTag, "N7000R: " + barcodeData);
                String[] dataFields = barcodeData.split(" ");
                response = dataFields[0];
                debugView.setText(response);
                scanButton.setVisibility(View.GONE);
                questionTextView.setVisibility(View.GONE);
                submitButton.setVisibility(View.VISIBLE);
            } else if (barcodeData.length() == 13) {
                // Any other 13-character text is taken whole as the answer.
                response = barcodeData;
                debugView.setText(response);
                scanButton.setVisibility(View.GONE);
                questionTextView.setVisibility(View.GONE);
                submitButton.setVisibility(View.VISIBLE);
            } else if (barcodeBytes != null && barcodeBytes.length == 720) {  //length of binary data
                loadIdDocument();
            } else if (barcodeData.contains("|") && barcodeData.split("\\|").length > 4) {
                // Same pipe-field layout and result as the Microblink ID branch above.
                String[] barcodeCols = barcodeData.split("\\|");
                response = barcodeCols[1] + " " + barcodeCols[0] + ", " + barcodeCols[4];
                debugView.setText(response);
                scanButton.setVisibility(View.GONE);
                questionTextView.setVisibility(View.GONE);
                submitButton.setVisibility(View.VISIBLE);
            }

        } else if (requestCode == 99998 && resultCode == Activity.RESULT_OK) {  //Disk
            // Device scanners return disk text directly; parseDiskData does the validation and
            // shows the invalid message itself.
            barcodeData = data.getStringExtra("barcode");
            parseDiskData();
        }else if (requestCode == 99993 && resultCode == Activity.RESULT_OK) {
            // Keeps the text of the last PDF417 result; if none is found, barcodeData keeps its
            // earlier value, which is the empty string when nothing was scanned yet, and that
            // shows the invalid disk message below.
            com.microblink.recognizers.b mrResults = data.getParcelableExtra("EXTRAS_RECOGNITION_RESULTS");
            // get results
            BaseRecognitionResult[] results = mrResults.a();
            if (results != null) {
                for (BaseRecognitionResult result : results) {
                    if (result instanceof Pdf417ScanResult) {
                        Pdf417ScanResult pdf417Result = (Pdf417ScanResult) result;
                        barcodeData = pdf417Result.e();
                    }
                }
            }
            if (barcodeData != null) {
                if (barcodeData.equals("")) {
                    debugView.setTextColor(Color.RED);
                    debugView.setText(R.string.invalid_disk);
                } else {
                    parseDiskData();
                }
            }
        } else if (requestCode == 99996 && resultCode == Activity.RESULT_OK) {  //Single Barcode
            // A single device scan is accepted as is, with no length or format check, unlike the
            // ID branches.
            response = data.getStringExtra("barcode");
            debugView.setText(response);
            scanButton.setVisibility(View.GONE);
            questionTextView.setVisibility(View.GONE);
            submitButton.setVisibility(View.VISIBLE);

        } else if (requestCode == 99991 && resultCode == Activity.RESULT_OK) {
            com.microblink.recognizers.b mrResults = data.getParcelableExtra("EXTRAS_RECOGNITION_RESULTS");
            // get results
            BaseRecognitionResult[] results = mrResults.a();
            if (results != null) {
                for (BaseRecognitionResult result : results) {
                    if (result instanceof ZXingScanResult) {
                        ZXingScanResult scanResult = (ZXingScanResult) result;
                        // Each ZXing result replaces response, so only the last one is submitted;
                        // there is no length check here.
                        response = scanResult.f();
                        Log.d(AppConfig.logTag, "Barcode Type: " + scanResult.e());
                        debugView.setText(response);
                        scanButton.setVisibility(View.GONE);
                        questionTextView.setVisibility(View.GONE);
                        submitButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else if (requestCode == 99997 && resultCode == Activity.RESULT_OK) {  //Multiple Barcodes
            // Each device scan returns one string, appended after a newline; since barcodeData
            // starts empty, scans "A" then "B" give a newline before A and another before B, with
            // a count of 2.
            barcodeData += "\n" + data.getStringExtra("barcode");
            barcodeCount++;
            // response is the whole accumulated text, so each further scan enlarges the answer
            // rather than replacing it, and submit stays visible after the first.
            response = barcodeData;
            // The barcodes_captured string is formatted with the running count, for example 3
            // after three scans.
            scanButton.setText(getApplicationContext().getString(R.string.barcodes_captured, barcodeCount));
            debugView.setText(barcodeData);
            submitButton.setVisibility(View.VISIBLE);
        } else if (requestCode == 99992 && resultCode == Activity.RESULT_OK) {
            // The multi-scan screen returns a list of plain strings; each is appended exactly as
            // in the device branch above, so both branches add to the same text and count.
            ArrayList<String> message = data.getStringArrayListExtra("EXTRAS_RECOGNITION_RESULTS");
            for (String barcode : message) {
                barcodeData += "\n" + barcode;
                barcodeCount++;
            }
            response = barcodeData;
            scanButton.setText(getApplicationContext().getString(R.string.barcodes_captured, barcodeCount));
            debugView.setText(barcodeData);
            submitButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blocks leaving a required question; the toast is placed at the top with offsets 20 and 400
     * and the activity stays open.
     */
    @Override
    public void onBackPressed() {
        if (required) {
            Toast toast = Toast.makeText(this, "This is a required question", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 20, 400);
            toast.show();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Reads the question from the intent, finds the views, starts a location request and, for ID
     * documents, sets up the card licence before wiring the two buttons. The views are found
     * before any listener is set, since every handler and scan result writes to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_barcode_question);

        // get data passed by the intent
        Intent intent = getIntent();
        String questionText = intent.getStringExtra("question_text");
        questionOptions = intent.getStringExtra("question_options");
        questionId = intent.getStringExtra("question_id");
        containerType = intent.getStringExtra("container_type");
        containerId = intent.getStringExtra("container_id");
        // required defaults to false, so a caller that omits the extra gets a question that can be
        // left with back.
        required = intent.getBooleanExtra("required", false);

        debugView = findViewById(R.id.debug);
        questionTextView = findViewById(R.id.question_text);
        submitButton = findViewById(R.id.submit);
        scanButton = findViewById(R.id.scan_barcode);
        driverPhotoView = findViewById(R.id.driver_photo);

        questionTextView.setText(questionText);

        // Requested early so a fix can land in AppConfig before the user submits.
        requestGpsLocation(this);

        //Load ID card reader
        if (questionOptions.equals("ID_DOCUMENT")) {
            // Only ID_DOCUMENT questions set up ExIdLicense; the three AppConfig values are copied
            // into its fields before the handler is registered and the startup activity opens, and
            // any exception is printed so the screen still opens.
            scanButton.setText(R.string.scan_id_document);
            try {
                ExIdLicense exIdLicense = ExIdLicense.b();
                exIdLicense.a = AppConfig.exIdAppId;
                exIdLicense.c = AppConfig.exIdLicenseKey;
                exIdLicense.b = AppConfig.exIdLicenseSalt;
                // The handler only logs one message or the other depending on exIdLicense.c();
                // loadIdDocument tests c() again at scan time before using the card data.
                exIdLicense.a(new ExIdLicense.b() {
                    @Override
                    public void a(ExIdLicense exIdLicense) {
                        if (exIdLicense.c()) {
                            Log.d(AppConfig.logTag, "Yay... we have a license");
                        } else {
                            Log.d(AppConfig.logTag, "!!! Invalid License !!!");
                        }
                    }
                });
                Intent i = new Intent(BarcodeQuestion.this, ExIdLicenseStartupActivity.class);
                startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // button handler for submit
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAnswer();
            }
        });

        // button listener for scan barcode
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The outer switch picks the scan mode and the inner one the device model; each
                // pairing has its own request code so onActivityResult can tell the result formats
                // apart. Named device models open their own scanner screens, while any other model
                // falls back to Microblink screens built with the licence key and recognizer
                // settings.
                Log.d(AppConfig.logTag, "BARCODE OPTIONS:" + questionOptions);
                switch (questionOptions) {
                    case "SINGLE":
                        switch (AppConfig.deviceModel) {
                            case "BH84":
                                Intent i = new Intent(BarcodeQuestion.this, BH84ScanActivity.class);
                                startActivityForResult(i, 99996);
                                break;
                            case "N7000R":
                                Intent j = new Intent(BarcodeQuestion.this, NewlandScanActivity.class);
                                startActivityForResult(j, 99996);
                                break;
                            case "eda50-111":
                                Intent k = new Intent(BarcodeQuestion.this, HoneywellScanActivity.class);
                                startActivityForResult(k, 99996);
                                break;
                            case "M9_LTE":
                                Intent l = new Intent(BarcodeQuestion.this, SerialScannerActivity.class);
                                startActivityForResult(l, 99996);
                                break;
                            default:
                                // The single-scan fallback bundles both BarDecoder and ZXing
                                // recognizers and returns under 99991, where only ZXing results
                                // are read.
                                Intent barcodeIntent = new Intent(BarcodeQuestion.this, Pdf417ScanActivity.class);
                                // set your licence key
                                barcodeIntent.putExtra("EXTRAS_LICENSE_KEY", AppConfig.microblinkLicenseKey);
                                // set beep resource if you want to play the beep on success
                                barcodeIntent.putExtra("EXTRAS_BEEP_RESOURCE", R.raw.beep);
                                // enable the barcode types to decode
                                BarDecoderRecognizerSettings sett = new BarDecoderRecognizerSettings();
                                sett.b(true);
                                sett.a(true);
                                sett.c(true);
                                ZXingRecognizerSettings zxsett = new ZXingRecognizerSettings();
                                zxsett.a(true);
                                zxsett.d(true);
                                zxsett.c(true);
                                zxsett.b(true);
                                // add this recognizer to recognizer bundle
                                com.microblink.recognizers.settings.a_2 recognizerBundle = new com.microblink.recognizers.settings.a_2();
                                recognizerBundle.a(new RecognizerSettings[]{sett, zxsett});
                                // add recognizer bundle to intent
                                barcodeIntent.putExtra("EXTRAS_RECOGNITION_SETTINGS", recognizerBundle);
                                // if you want to show the dialog after scan completes, set to true
                                barcodeIntent.putExtra("EXTRAS_SHOW_DIALOG_AFTER_SCAN", false);
                                // run activity
                                startActivityForResult(barcodeIntent, 99991);
                                break;
                        }
                        break;
                    // MULTIPLE has no N7000R case, so that device uses the MultiScanActivity
                    // fallback.
                    case "MULTIPLE":
                        switch (AppConfig.deviceModel) {
                            case "BH84":
                                Intent i = new Intent(BarcodeQuestion.this, BH84ScanActivity.class);
                                startActivityForResult(i, 99997);
                                break;
                            case "eda50-111":
                                Intent k = new Intent(BarcodeQuestion.this, HoneywellScanActivity.class);
                                startActivityForResult(k, 99997);
                                break;
                            case "M9_LTE":
                                Intent l = new Intent(BarcodeQuestion.this, SerialScannerActivity.class);
                                startActivityForResult(l, 99997);
                                break;
                            default:
                                Intent intent = new Intent(BarcodeQuestion.this, MultiScanActivity.class);
                                intent.putExtra("EXTRAS_LICENSE_KEY", AppConfig.microblinkLicenseKey);
                                intent.putExtra("EXTRAS_BEEP_RESOURCE", R.raw.beep);
                                BarDecoderRecognizerSettings sett = new BarDecoderRecognizerSettings();
                                sett.b(true);
                                sett.a(true);
                                sett.c(true);
                                ZXingRecognizerSettings zxsett = new ZXingRecognizerSettings();
                                zxsett.a(true);
                                zxsett.d(true);
                                // Same two recognizers as the single-scan fallback, but
                                // zxsett.c(true) is not called here.
                                zxsett.b(true);
                                com.microblink.recognizers.settings.a_2 recognizerBundle = new com.microblink.recognizers.settings.a_2();
                                recognizerBundle.a(new RecognizerSettings[]{sett, zxsett});
                                intent.putExtra("EXTRAS_RECOGNITION_SETTINGS", recognizerBundle);
                                intent.putExtra("EXTRAS_SHOW_DIALOG_AFTER_SCAN", false);
                                startActivityForResult(intent, 99992);
                                break;
                        }
                        break;
                    // The VEHICLE fallback bundles only a PDF417 recognizer, matching the 99993
                    // branch, which reads only PDF417 results.
                    case "VEHICLE":
                        switch (AppConfig.deviceModel) {
                            case "BH84":
                                Intent i = new Intent(BarcodeQuestion.this, BH84ScanActivity.class);
                                startActivityForResult(i, 99998);
                                break;
                            case "N7000R":
                                Intent j = new Intent(BarcodeQuestion.this, NewlandScanActivity.class);
                                startActivityForResult(j, 99998);
                                break;
                            case "eda50-111":
                                Intent k = new Intent(BarcodeQuestion.this, HoneywellScanActivity.class);
                                startActivityForResult(k, 99998);
                                break;
                            case "M9_LTE":
                                Intent l = new Intent(BarcodeQuestion.this, SerialScannerActivity.class);
                                startActivityForResult(l, 99998);
                                break;
                            default:
                                Intent intent = new Intent(BarcodeQuestion.this, Pdf417ScanActivity.class);
                                intent.putExtra("EXTRAS_LICENSE_KEY", AppConfig.microblinkLicenseKey);
                                Pdf417RecognizerSettings barcodeSettings = new Pdf417RecognizerSettings();
                                barcodeSettings.c(false);
                                barcodeSettings.a(false);
                                barcodeSettings.b(false);
                                com.microblink.recognizers.settings.a_2 recognizerBundle = new com.microblink.recognizers.settings.a_2();
                                recognizerBundle.a(new RecognizerSettings[]{barcodeSettings});
                                intent.putExtra("EXTRAS_BEEP_RESOURCE", R.raw.beep);
                                intent.putExtra("EXTRAS_RECOGNITION_SETTINGS", recognizerBundle);
                                intent.putExtra("EXTRAS_SHOW_DIALOG_AFTER_SCAN", false);
                                startActivityForResult(intent, 99993);
                                break;
                        }
                        break;
                    case "ID_DOCUMENT":
                        // ID_DOCUMENT screens return under 99999 or 99994; both paths apply the
                        // 720-byte check before the pipe format.
                        switch (AppConfig.deviceModel) {
                            case "N7000R":
                                Intent j = new Intent(BarcodeQuestion.this, NewlandScanActivity.class);
                                startActivityForResult(j, 99999);
                                break;
                            case "BH84":
                                Intent i = new Intent(BarcodeQuestion.this, BH84ScanActivity.class);
                                startActivityForResult(i, 99999);
                                break;
                            case "eda50-111":
                                Intent k = new Intent(BarcodeQuestion.this, HoneywellScanActivity.class);
                                startActivityForResult(k, 99999);
                                break;
                            case "M9_LTE":
                                Intent l = new Intent(BarcodeQuestion.this, SerialScannerActivity.class);
                                startActivityForResult(l, 99999);
                                break;
                            default:
                                Intent barcodeIntent = new Intent(BarcodeQuestion.this, Pdf417ScanActivity.class);
                                // set your licence key
                                barcodeIntent.putExtra("EXTRAS_LICENSE_KEY", AppConfig.microblinkLicenseKey);
                                Pdf417RecognizerSettings barcodeSettings = new Pdf417RecognizerSettings();
                                barcodeSettings.c(false);
                                barcodeSettings.a(false);
                                barcodeSettings.b(false);
                                // enable the barcode types to decode
                                BarDecoderRecognizerSettings bdrs = new BarDecoderRecognizerSettings();
                                bdrs.b(true);
                                bdrs.c(true);
                                ZXingRecognizerSettings zxrs = new ZXingRecognizerSettings();
                                zxrs.a(true);
                                com.microblink.recognizers.settings.a_2 recognizerBundle = new com.microblink.recognizers.settings.a_2();
                                // Three recognizers are bundled, so 99994 can receive either a
                                // PDF417 result or a ZXing one, each handled by its own branch.
                                recognizerBundle.a(new RecognizerSettings[]{barcodeSettings, bdrs, zxrs});
                                barcodeIntent.putExtra("EXTRAS_BEEP_RESOURCE", R.raw.beep);
                                barcodeIntent.putExtra("EXTRAS_RECOGNITION_SETTINGS", recognizerBundle);
                                barcodeIntent.putExtra("EXTRAS_SHOW_DIALOG_AFTER_SCAN", false);
                                // This default has no break, but as the last case of the inner
                                // switch it has nothing to fall into.
                                startActivityForResult(barcodeIntent, 99994);
                        }
                        break;
                }
            }
        });
    }
}
