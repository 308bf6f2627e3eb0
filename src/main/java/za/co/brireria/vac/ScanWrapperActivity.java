/*
 * Chooses a barcode scanner for the current device, starts it for a result and passes the reply
 * back to whichever activity started this one. onCreate maps AppConfig.deviceModel to a hardware
 * scan activity. For any other model it builds a Microblink scan intent whose recognizers depend
 * on the multi_scan and pdf417_only extras, and each target gets its own request code.
 * onActivityResult uses that request code to decide how to read the reply. It then repackages the
 * reply under the "barcode", "barcode_type", "barcodeBytes" or "barcode_count" extras and
 * finishes.
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.microblink.activity.Pdf417ScanActivity;
import com.microblink.recognizers.BaseRecognitionResult;
import com.microblink.recognizers.blinkbarcode.bardecoder.BarDecoderRecognizerSettings;
import com.microblink.recognizers.blinkbarcode.pdf417.Pdf417RecognizerSettings;
import com.microblink.recognizers.blinkbarcode.pdf417.Pdf417ScanResult;
import com.microblink.recognizers.blinkbarcode.zxing.ZXingRecognizerSettings;
import com.microblink.recognizers.blinkbarcode.zxing.ZXingScanResult;
import com.microblink.recognizers.settings.RecognizerSettings;
import com.microblink.results.barcode.BarcodeDetailedData;

import java.util.Iterator;
import java.util.List;

import za.co.brireria.vac.device.c71.C71ScanActivity;

public class ScanWrapperActivity extends Activity {


    /**
     * Finishing without setResult leaves the default RESULT_CANCELED for the caller, which is the
     * same outcome as a cancelled scan.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Request code 1 is the single Microblink scan, 6 is the Microblink multi scan, and every
     * other code is one of the device scanners started in onCreate. A reply to code 1 that is not
     * RESULT_OK falls into the else branch, where it finishes without setting a result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {



        // used for mb code
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {

                // load the data into all scan result
                com.microblink.recognizers.d_2 results = data.getParcelableExtra("EXTRAS_RECOGNITION_RESULTS");
                // get array of recognition results
                BaseRecognitionResult[] dataArray = results.a();
                if (dataArray != null) {
                    // Results of any other recognizer type are skipped; each PDF417 or ZXing
                    // result sets the reply and calls finish.
                    for (BaseRecognitionResult baseResult : dataArray) {

                        // PDF417 replies carry the fixed type "PDF417" and put the value of f()
                        // under "barcode", the same key the ZXing branch uses, so callers read one
                        // key either way.
                        if (baseResult instanceof Pdf417ScanResult) {
                            Pdf417ScanResult result = (Pdf417ScanResult) baseResult;
                            Log.d(AppConfig.logTag, "Barcode Type: PDF417");
                            BarcodeDetailedData bdd = result.e();
                            String resultString = result.f();
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("barcode_type", "PDF417");
                            returnIntent.putExtra("barcode", resultString);
                            // "barcodeBytes" is left out rather than sent as null when e() gave no
                            // detailed data, so callers must cope with a missing extra.
                            if (bdd != null) {
                                returnIntent.putExtra("barcodeBytes", bdd.a());
                            }
                            setResult(Activity.RESULT_OK, returnIntent);
                            finish();
                        }

                        // ZXing replies report e() as "barcode_type" and never add "barcodeBytes".
                        if (baseResult instanceof ZXingScanResult) {
                            ZXingScanResult result = (ZXingScanResult) baseResult;
                            Log.d(AppConfig.logTag, "Barcode Type: " + result.e());
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("barcode", result.f());
                            returnIntent.putExtra("barcode_type", result.e());
                            setResult(Activity.RESULT_OK, returnIntent);
                            finish();
                        }

                    }
                }

        } else {
            // used for the multi scan
            if (requestCode == 6 && resultCode == Activity.RESULT_OK) {
                Integer count=0;

                List<String> results = data.getStringArrayListExtra("EXTRAS_RECOGNITION_RESULTS");

                // Each scanned string is prefixed with a newline. For example, ["A", "B"] becomes
                // "\nA\nB" with barcode_count 2, so a non-empty joined text always starts with a
                // newline, and an empty list gives "" with count 0.
                StringBuilder stringBuilder = new StringBuilder();
                Iterator<String> iter = results.iterator();
                while (iter.hasNext()) {
                    String r = iter.next();
                    stringBuilder.append("\n" + r);
                    count++;
                }
                String finalResult = ""+stringBuilder.toString();
                Intent returnIntent = new Intent();
                returnIntent.putExtra("barcode", finalResult);
                returnIntent.putExtra("barcode_count", count);
                setResult(Activity.RESULT_OK, returnIntent);

            } else if (resultCode == Activity.RESULT_OK) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("barcode", data.getStringExtra("barcode"));
                returnIntent.putExtra("barcodeBytes", data.getByteArrayExtra("barcodeBytes"));
                setResult(Activity.RESULT_OK, returnIntent);
            }
            // Runs for every request code other than 1 and for a non-OK reply to code 1. When no
            // setResult ran first, the caller sees RESULT_CANCELED.
            finish();
        }
    }

    /**
     * Both flags are read up front but only affect the Microblink paths; the device scanner
     * intents get no extras.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_wrapper);

        Intent sender = getIntent();
        boolean multiScan = sender.getBooleanExtra("multi_scan", false);
        boolean pdf417Only = sender.getBooleanExtra("pdf417_only", false);

        int requestCode = 0;
        Intent scanIntent = null;
        int scannerType = -1;
        // The switch compares with equals, so model strings must match exactly, case included
        // ("c71" but not "C71"), and deviceModel must not be null. Any unlisted model keeps
        // scannerType -1 and falls to the Microblink default below.
        switch(AppConfig.deviceModel){
            case "NLS-MT90":
                scannerType = 0;
                break;
            case "M9_LTE":
                scannerType = 2;
                break;
            case "eda50-111":
                scannerType = 3;
                break;
            case "BH84":
                scannerType = 1;
                break;
            case "c71":
                scannerType = 4;
                break;
        }

        // Each scanner gets a distinct request code: 7, 2, 3, 4 and 8 for the devices, and 6 and 1
        // for Microblink multi and single scan. This is what lets onActivityResult route replies;
        // giving a device 1 or 6 would send its reply into the Microblink parsing.
        switch (scannerType){
            case 0:
                scanIntent = new Intent(this, MT90ScanActivity.class);
                requestCode = 7;
                break;
            case 1:
                scanIntent = new Intent(this, BH84ScanActivity.class);
                requestCode = 2;
                break;
            case 2:
                scanIntent = new Intent(this, SerialScannerActivity.class);
                requestCode = 3;
                break;
            case 3:
                scanIntent = new Intent(this, HoneywellScanActivity.class);
                requestCode = 4;
                break;
            case 4:
                scanIntent = new Intent(this, C71ScanActivity.class);
                requestCode = 8;
                break;
            default:
                // Multi scan registers a BarDecoder and a ZXing recognizer and uses
                // MultiScanActivity, whose reply is read as a string list under
                // "EXTRAS_RECOGNITION_RESULTS" rather than as a results parcel.
                if (multiScan) {
                    scanIntent = new Intent(this, MultiScanActivity.class);
                    // The license key and beep sound are passed on both Microblink paths; the
                    // device paths get neither.
                    scanIntent.putExtra("EXTRAS_LICENSE_KEY", AppConfig.licenseKey);
                    scanIntent.putExtra("EXTRAS_BEEP_RESOURCE", R.raw.beep);

                    BarDecoderRecognizerSettings barCodeSettings = new BarDecoderRecognizerSettings();
                    barCodeSettings.b(true);
                    barCodeSettings.a(true);
                    barCodeSettings.c(true);

                    ZXingRecognizerSettings zxingSettings = new ZXingRecognizerSettings();
                    zxingSettings.b(true);
                    zxingSettings.e(true);
                    zxingSettings.c(true);

                    // Pass the settings object(s) into the scanning Intent

                    com.microblink.recognizers.settings.b_2 recognitionSettings = new com.microblink.recognizers.settings.b_2();
                    recognitionSettings.a(new RecognizerSettings[]{barCodeSettings, zxingSettings});

                    scanIntent.putExtra("EXTRAS_RECOGNITION_SETTINGS", recognitionSettings);
                    scanIntent.putExtra("EXTRAS_SHOW_DIALOG_AFTER_SCAN", false);
                    requestCode = 6;
                } else {
                    scanIntent = new Intent(this, Pdf417ScanActivity.class);
                    scanIntent.putExtra("EXTRAS_LICENSE_KEY", AppConfig.licenseKey);
                    scanIntent.putExtra("EXTRAS_BEEP_RESOURCE", R.raw.beep);

                    com.microblink.recognizers.settings.b_2 recognitionSettings = new com.microblink.recognizers.settings.b_2();

                    // With pdf417_only, the recognizer array holds just the PDF417 settings, with
                    // a(false), c(true) and b(true). Otherwise it holds the ZXing settings
                    // followed by PDF417 settings with a, b and c all false.
                    if (pdf417Only) {
                        // setup pdf417 settings
                        Pdf417RecognizerSettings pdf417Settings = new Pdf417RecognizerSettings();
                        pdf417Settings.a(false);
                        pdf417Settings.c(true);
                        pdf417Settings.b(true);
                        recognitionSettings.a(new RecognizerSettings[]{pdf417Settings});
                    } else {
                        // ZXing settings
                        ZXingRecognizerSettings zxingSettings = new ZXingRecognizerSettings();
                        zxingSettings.b(true);
                        zxingSettings.e(true);
                        zxingSettings.d(true);
                        zxingSettings.c(true);
                        zxingSettings.a(true);

                        // Pdf417 settings
                        Pdf417RecognizerSettings pdf417Settings = new Pdf417RecognizerSettings();
                        pdf417Settings.a(false);
                        pdf417Settings.c(false);
                        pdf417Settings.b(false);
                        recognitionSettings.a(new RecognizerSettings[]{zxingSettings, pdf417Settings});
                    }

                    scanIntent.putExtra("EXTRAS_RECOGNITION_SETTINGS", recognitionSettings);
                    scanIntent.putExtra("EXTRAS_SHOW_DIALOG_AFTER_SCAN", false);
                    requestCode = 1;
                }
                break;
        }

    // Every device case and both default paths assign scanIntent and requestCode, so neither
    // reaches this call with its initial value.
    startActivityForResult(scanIntent, requestCode);
    }
}
