/*
 * Acts as one entry point for barcode scanning: onCreate picks a single scan screen and starts it
 * for a result, and onActivityResult turns that screen's reply into a "barcode" extra for this
 * activity's own caller before finishing. The request code links the two steps: 1 for a single
 * camera scan, 6 for a multi scan, one code per hardware model, and IntentIntegrator's own code
 * for its scan flow. A known hardware model takes precedence over multi_scan, which takes
 * precedence over the license and sadl checks. A cancelled IntentIntegrator scan comes back as
 * RESULT_OK with an empty barcode; every other cancelled or abandoned path reaches the caller as
 * RESULT_CANCELED, because finish runs without setResult.
 */
package za.co.brireria.vac.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.microblink.activity.Pdf417ScanActivity;
import com.microblink.recognizers.BaseRecognitionResult;
import com.microblink.recognizers.RecognitionResults;
import com.microblink.recognizers.blinkbarcode.bardecoder.BarDecoderRecognizerSettings;
import com.microblink.recognizers.blinkbarcode.pdf417.Pdf417RecognizerSettings;
import com.microblink.recognizers.blinkbarcode.pdf417.Pdf417ScanResult;
import com.microblink.recognizers.blinkbarcode.zxing.ZXingRecognizerSettings;
import com.microblink.recognizers.blinkbarcode.zxing.ZXingScanResult;
import com.microblink.recognizers.settings.RecognitionSettings;
import com.microblink.recognizers.settings.RecognizerSettings;
import com.microblink.results.barcode.BarcodeDetailedData;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.MultiScanActivity;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;

/**
 * Picks a scanner from the device model (a hardware scan engine) or, on any other device, from the
 * intent extras (camera), and returns what it reads to the caller under the "barcode" extra.
 */
public class ScanWrapperActivity extends Activity {

    @Override
    public void onBackPressed() {
        // No setResult is called here, so the caller gets RESULT_CANCELED and no data.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_wrapper);
        // These two codes must equal the copies declared in onActivityResult, or camera results
        // fall into the hardware branch there.
        final int MICRO_BLINK_CAPTURE = 1;
        final int MICRO_BLINK_MULTI = 6;
        Intent passed_intent = getIntent();
        boolean multi_scan = passed_intent.getBooleanExtra("multi_scan", false);
        boolean pdf417_only = passed_intent.getBooleanExtra("pdf417_only", false);
        boolean sadl = passed_intent.getBooleanExtra("sadl", false);

        // Model names must match exactly; each hardware scanner gets its own request code so
        // onActivityResult can tell it from the camera codes 1 and 6. The device screens are
        // named, not linked, as only the one of this model's maker runs on a device.
        String hardwareScanner = null;
        int hardwareRequestCode = 0;
        // Any Config.DEVICE value not listed leaves hardwareScanner null, which sends control to
        // the camera branches below.
        switch (Config.DEVICE) {
            case "NLS-MT90":
                hardwareScanner = "za.co.brireria.vac.device.mt90.MT90ScanActivity";
                hardwareRequestCode = 7;
                break;
            case "BH84":
                hardwareScanner = "za.co.brireria.vac.device.bh84.BH84ScanActivity";
                hardwareRequestCode = 2;
                break;
            case "M9_LTE":
                hardwareScanner = "za.co.brireria.vac.SerialScannerActivity";
                hardwareRequestCode = 3;
                break;
            case "eda50-111":
                hardwareScanner = "za.co.brireria.vac.device.honeywell.HoneywellScanActivity";
                hardwareRequestCode = 4;
                break;
            case "c71":
                hardwareScanner = "za.co.brireria.vac.device.c71.C71ScanActivity";
                hardwareRequestCode = 8;
                break;
        }

        // A matched model ignores multi_scan, pdf417_only and sadl entirely; only dataType is
        // passed on.
        if (hardwareScanner != null) {
            // The scan engine shows the kind of data asked for ("barcode", "idDocument", "vehicleDisk").
            Intent intent = new Intent().setClassName(this, hardwareScanner);
            // If the caller set no dataType, null is forwarded as the extra.
            intent.putExtra("dataType", passed_intent.getStringExtra("dataType"));
            startActivityForResult(intent, hardwareRequestCode);

        } else if (multi_scan) {

            Intent intent = new Intent(this, MultiScanActivity.class);

            intent.putExtra("EXTRAS_LICENSE_KEY", Config.MICROBLINK_KEY);
            intent.putExtra("EXTRAS_BEEP_RESOURCE", R.raw.beep);

            // Both recognizers run together on every frame. The bar decoder covers Code 39 and
            // Code 128 with tryHarder on, and ZXing adds Code 39, QR and EAN-13.
            BarDecoderRecognizerSettings oneDimensionalRecognizerSettings = new BarDecoderRecognizerSettings();
            oneDimensionalRecognizerSettings.setScanCode39(true);
            oneDimensionalRecognizerSettings.setScanCode128(true);
            oneDimensionalRecognizerSettings.setTryHarder(true);
            ZXingRecognizerSettings zXingRecognizerSettings = new ZXingRecognizerSettings();
            zXingRecognizerSettings.setScanCode39(true);
            zXingRecognizerSettings.setScanQRCode(true);
            zXingRecognizerSettings.setScanEAN13Code(true);
            RecognitionSettings recognitionSettings = new RecognitionSettings();
            recognitionSettings.setRecognizerSettingsArray(new RecognizerSettings[]{oneDimensionalRecognizerSettings, zXingRecognizerSettings});
            intent.putExtra("EXTRAS_RECOGNITION_SETTINGS", recognitionSettings);
            // With the dialog off, recognized codes go straight back in the result intent without
            // asking the user to confirm.
            intent.putExtra("EXTRAS_SHOW_DIALOG_AFTER_SCAN", false);
            startActivityForResult(intent, MICRO_BLINK_MULTI);

        } else {

            // Without the license a sadl scan cannot be served, so the user is told why and the
            // activity ends with no result.
            if(sadl && !Config.ACCESS_LICENSE) {
                Util.toastie(this,getString(R.string.access_license_required_sadl));
                finish();
                return;
            }
            // This branch runs only when the license is off and sadl is false; a license always
            // leads to the else branch, whatever sadl is.
            if(!sadl && !Config.ACCESS_LICENSE) {

                Collection<String> list = new LinkedList<String>();
                // add accepted barcode formats
                list.add("PDF_417");
                // With pdf417_only set the list holds just "PDF_417"; otherwise six formats are
                // accepted.
                if(!pdf417_only) {
                    list.add("QR_CODE");
                    list.add("CODE_39");
                    list.add("CODE_128");
                    list.add("DATA_MATRIX");
                    list.add("EAN_13");
                }

                IntentIntegrator integrator = new IntentIntegrator(this);
                integrator.setDesiredBarcodeFormats(list);
                integrator.setPrompt(getString(R.string.scan_barcode));
                integrator.setCameraId(0);
                integrator.setOrientationLocked(false);
                integrator.setBeepEnabled(false);
                // The reply comes back through onActivityResult, where
                // IntentIntegrator.parseActivityResult recognises it by the library's request
                // code.
                integrator.initiateScan();

            } else {

                Intent intent = new Intent(this, Pdf417ScanActivity.class);

                intent.putExtra("EXTRAS_LICENSE_KEY", Config.MICROBLINK_KEY);
                intent.putExtra("EXTRAS_BEEP_RESOURCE", R.raw.beep);

                // Only this one model gets the legacy camera API flag; every other device uses the
                // scanner's default camera path.
                if(Config.DEVICE.equals("RG725")) {
                    Log.d(Config.TAG, "Trying legacy scanning for 725");
                    intent.putExtra("EXTRAS_USE_LEGACY_CAMERA_API", true);
                }

                RecognitionSettings recognitionSettings = new RecognitionSettings();

                // A PDF417-only scan uses a lenient recognizer that allows uncertain decodes and a
                // missing quiet zone. The mixed scan keeps PDF417 strict and adds ZXing for Code
                // 39, QR, ITF, EAN-13 and Code 128.
                if(pdf417_only) {
                    Pdf417RecognizerSettings single_pd417 = new Pdf417RecognizerSettings();
                    single_pd417.setInverseScanning(false);
                    single_pd417.setUncertainScanning(true);
                    single_pd417.setNullQuietZoneAllowed(true);
                    recognitionSettings.setRecognizerSettingsArray(new RecognizerSettings[]{single_pd417});
                } else {
                    ZXingRecognizerSettings single_zxing = new ZXingRecognizerSettings();
                    single_zxing.setScanCode39(true);
                    single_zxing.setScanQRCode(true);
                    single_zxing.setScanITFCode(true);
                    single_zxing.setScanEAN13Code(true);
                    single_zxing.setScanCode128(true);
                    Pdf417RecognizerSettings single_pd417 = new Pdf417RecognizerSettings();
                    single_pd417.setInverseScanning(false);
                    single_pd417.setUncertainScanning(false);
                    single_pd417.setNullQuietZoneAllowed(false);
                    recognitionSettings.setRecognizerSettingsArray(new RecognizerSettings[]{single_zxing,single_pd417});
                }

                intent.putExtra("EXTRAS_RECOGNITION_SETTINGS", recognitionSettings);
                intent.putExtra("EXTRAS_SHOW_DIALOG_AFTER_SCAN", false);

                startActivityForResult(intent, MICRO_BLINK_CAPTURE);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        final int MICRO_BLINK_CAPTURE = 1;
        final int MICRO_BLINK_MULTI = 6;
        // This returns null for any request code other than the one initiateScan used, so only the
        // IntentIntegrator flow enters the block below.
        IntentResult res1 = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if(res1 != null) {
            Intent intent = new Intent();
            if(resultCode == Activity.RESULT_OK) {
                intent.putExtra("barcode", res1.getContents());
            } else {
                intent.putExtra("barcode", "");
            }
            setResult(Activity.RESULT_OK, intent);
            finish();
            return;
        }

        if (requestCode == MICRO_BLINK_CAPTURE && resultCode == Activity.RESULT_OK) {
            // Each PDF417 result is returned with barcode_type "PDF417" plus its raw bytes; each
            // ZXing result is returned with its format's string form as barcode_type.
            RecognitionResults results = data.getParcelableExtra("EXTRAS_RECOGNITION_RESULTS");
            BaseRecognitionResult[] resultArray = results.getRecognitionResults();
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
                        // The raw bytes extra is set only when the recognizer supplied raw data;
                        // callers reading "barcodeBytes" must allow for its absence.
                        if (barcodeBytes != null) {
                            intent.putExtra("barcodeBytes", barcodeBytes.getAllData());
                        }
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }

                    if (res instanceof ZXingScanResult) {
                        ZXingScanResult result = (ZXingScanResult) res;
                        Log.d(Config.TAG, "Barcode Type: " + result.getBarcodeFormat());
                        Intent intent = new Intent();
                        intent.putExtra("barcode", result.getBarcodeData());
                        intent.putExtra("barcode_type", String.valueOf(result.getBarcodeFormat()));
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }
            }

        } else if (requestCode == MICRO_BLINK_MULTI && resultCode == Activity.RESULT_OK) {

            // Each code is prefixed with a newline, so codes "A" and "B" give barcode "\nA\nB" and
            // barcode_count 2, and an empty list gives "" and 0.
            Integer barcode_count = 0;
            String barcode = "";
            List<String> bar_codes = data.getStringArrayListExtra("EXTRAS_RECOGNITION_RESULTS");
            StringBuilder sb = new StringBuilder();
            for (String this_barcode : bar_codes) {
                String s = "\n" + this_barcode;
                sb.append(s);
                barcode_count++;
            }
            barcode = barcode + sb;
            // The scan screen's own intent is returned, so its extras, including the raw list
            // under EXTRAS_RECOGNITION_RESULTS, reach the caller next to the joined string.
            data.putExtra("barcode",barcode);
            data.putExtra("barcode_count", barcode_count);
            setResult(Activity.RESULT_OK, data);
            finish();

        } else {
            // Hardware request codes always land here, as do camera codes 1 and 6 whenever their
            // result is not RESULT_OK. For a hardware scan, the hardware screen's barcode and
            // barcodeBytes extras are copied across unchanged.
            if(resultCode == Activity.RESULT_OK) {
                Intent intent = new Intent();
                intent.putExtra("barcode", data.getStringExtra("barcode"));
                intent.putExtra("barcodeBytes", data.getByteArrayExtra("barcodeBytes"));
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else {
                finish();
            }
        }

    }

}
