/*
 * Fills a registration field, an ID field and, on some devices, a drivers field from barcode
 * scans. onCreate binds the views, sets which rows are visible from Config.DEVICE and
 * licenseStatus, configures ExIdLicense and starts ExIdLicenseStartupActivity, then hands this
 * activity to each button's click listener. onActivityResult routes each reply by the three
 * request code fields. The disc reply fills the registration field, the ID reply fills the ID
 * field, and the drivers reply is decoded through ExIdLicense before filling the drivers field. On
 * BH84 the replies carry a plain "barcode" string or "barcodeBytes"; on other devices they carry a
 * Microblink recognition-results parcel.
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.microblink.recognizers.BaseRecognitionResult;
import com.microblink.recognizers.blinkbarcode.pdf417.Pdf417ScanResult;
import com.microblink.recognizers.blinkbarcode.zxing.ZXingScanResult;

import za.co.exid.exidlicense.ExIdLicense;
import za.co.exid.exidlicense.ExIdLicenseStartupActivity;
import za.co.exid.exidlicense.SADLCardInfo;

public class TrafficActivity extends Activity {
    ImageView logoImage;
    TextView registrationLabel;
    TextView idLabel;
    TextView driversLabel;
    TextView customerNameLabel;
    TextView resultsText;
    EditText idNumberInput;
    EditText registrationInput;
    EditText driversInput;
    Button scanDiskButton;
    Button scanIdButton;
    Button scanDriversButton;
    Button lookupButton;
    Button exitButton;
    String licenseDisc;



    /**
     * These are compared with onActivityResult's int argument, so each Integer is unboxed and
     * compared by value; the three must stay distinct for routing to work.
     */
    Integer diskRequestCode = 1;
    Integer idRequestCode = 2;
    Integer driversRequestCode = 3;

    /**
     * Only the value "disabled" hides the drivers row and skips license setup; with the initial
     * "enabled", onCreate takes the license path.
     */
    String licenseStatus = "enabled";

    /**
     * Holds the last value written into the ID or drivers field, and each successful ID or drivers
     * scan overwrites it.
     */
    String scannedValue = null;
    /**
     * Raw bytes from the drivers scan, set just before they are passed to decodeCard.
     */
    private byte[] barcodeBytes;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == diskRequestCode) {

            if (resultCode == Activity.RESULT_OK) {

                // The device check decides which extra holds the scan: BH84 replies put a plain
                // string under "barcode", while other devices return a recognition-results parcel.
                if(!Config.DEVICE.equals("BH84")) {

                        // load the data into all scan result
                        com.microblink.recognizers.RecognitionResults results = intent.getParcelableExtra("EXTRAS_RECOGNITION_RESULTS");

                        // get array of recognition results
                        BaseRecognitionResult[] dataArray = results.getRecognitionResults();

                        // If several PDF417 results arrive, each accepted one overwrites
                        // licenseDisc and the field, so the last one wins.
                        for (BaseRecognitionResult baseResult : dataArray) {
                            if (baseResult instanceof Pdf417ScanResult) {

                                Pdf417ScanResult result = (Pdf417ScanResult) baseResult;

                                String resultString = result.getStringData();

                                // Only strings starting with "%" are accepted. For example,
                                // splitting "%a%b%c%d%e%REG" on "%" gives an empty first element,
                                // so index 6 is "REG", the sixth %-separated field.
                                if (resultString.startsWith("%")) {
                                    String disc = resultString;
                                    String[] discData = disc.split("%");
                                    licenseDisc = discData[6];
                                    registrationInput.setText(licenseDisc);

                                } else {
                                    Toast message = Toast.makeText(this, "Invalid License Disc", Toast.LENGTH_LONG);
                                    message.setGravity(Gravity.TOP, 25, 400);
                                    message.show();
                                }
                            }
                        }

                }else{
                    Intent returnedIntent = intent;
                    String data = returnedIntent.getStringExtra("barcode");
                    // Uses the same index 6 as the Microblink path above, so the same field layout
                    // is assumed.
                    String[] discData = data.split("%");
                    licenseDisc = discData[6];
                    registrationInput.setText(licenseDisc);
                }
            }
            // The toast is placed at the top of the screen, shifted 25 px across and 400 px down.
            if (resultCode == Activity.RESULT_CANCELED) {
                Toast message = Toast.makeText(this, "Scan was Cancelled!", Toast.LENGTH_LONG);
                message.setGravity(Gravity.TOP, 25, 400);
                message.show();
            }

        } else if (requestCode == idRequestCode) {

            if (resultCode == Activity.RESULT_OK) {
                if(!Config.DEVICE.equals("BH84")) {

                        // load the data into all scan result

                        com.microblink.recognizers.RecognitionResults results = intent.getParcelableExtra("EXTRAS_RECOGNITION_RESULTS");

                        // get array of recognition results
                        BaseRecognitionResult[] dataArray = results.getRecognitionResults();

                        StringBuilder stringBuilder = new StringBuilder();
                        Log.i("Push to Access", "hello");
                        // Only ZXing results are used; if several are present, the last one ends
                        // up in scannedValue and the field.
                        for (BaseRecognitionResult baseResult : dataArray) {
                            if (baseResult instanceof ZXingScanResult) {
                                ZXingScanResult result = (ZXingScanResult) baseResult;
                                String barcodeType = String.valueOf(result.getBarcodeFormat());
                                scannedValue = result.getBarcodeData();
                                Log.i("Push to Access", "TYPE: " + barcodeType + "  VALUE: " + scannedValue);
                                idNumberInput.setText(scannedValue);
                            } else {
                                Log.i("Push to Access", "TYPE PROBLEM: ");
                            }
                        }

                }else{
                    Intent returnedIntent = intent;
                    scannedValue = returnedIntent.getStringExtra("barcode");
                    idNumberInput.setText(scannedValue);
                }
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                Toast message = Toast.makeText(this, "Scan was Cancelled!", Toast.LENGTH_LONG);
                message.setGravity(Gravity.TOP, 25, 400);
                message.show();
            }
            // Only the ID branch logs result codes other than OK and CANCELED; the disc and
            // drivers branches leave them unhandled.
            if(!(resultCode == Activity.RESULT_OK) && !(resultCode == Activity.RESULT_CANCELED)) {
                Log.i(Config.TAG, "result PROBLEM: ");
            }

        } else if (requestCode == driversRequestCode) {

            if (resultCode == Activity.RESULT_OK) {

                // BH84 returns the raw bytes directly, while other devices take them from the raw
                // data of a PDF417 result.
                if(Config.DEVICE.equals("BH84")) {
                    barcodeBytes = intent.getByteArrayExtra("barcodeBytes");
                }else{
                    // load the data into all scan result
                    com.microblink.recognizers.RecognitionResults results = intent.getParcelableExtra("EXTRAS_RECOGNITION_RESULTS");

                    // get array of recognition results
                    BaseRecognitionResult[] dataArray = results.getRecognitionResults();

                    for (BaseRecognitionResult baseResult : dataArray) {
                        if (baseResult instanceof Pdf417ScanResult) {
                            Pdf417ScanResult result = (Pdf417ScanResult) baseResult;
                            barcodeBytes = result.getRawData().getAllData();
                        }
                    }
                }



                // Decoding needs an authenticated ExIdLicense. Without authentication, or when
                // decodeCard returns null, the method returns without changing the field or
                // showing any message.
                if(!ExIdLicense.getInstance().isAuthenticated()) return;
                SADLCardInfo cardInformation = ExIdLicense.getInstance().decodeCard(barcodeBytes);
                if (cardInformation == null) {
                    return;
                }

                scannedValue = cardInformation.getIdNumber();
                driversInput.setText(scannedValue);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traffic);

        logoImage = (ImageView)findViewById(R.id.logo);
        resultsText = (TextView)findViewById(R.id.results);
        customerNameLabel = (TextView)findViewById(R.id.customer_name);
        registrationLabel = (TextView)findViewById(R.id.registration_label);
        idLabel = (TextView)findViewById(R.id.id_label);
        driversLabel = (TextView)findViewById(R.id.drivers_label);
        registrationInput = (EditText)findViewById(R.id.registration);
        idNumberInput = (EditText)findViewById(R.id.idnumber);
        driversInput = (EditText)findViewById(R.id.drivers);
        scanDiskButton = (Button)findViewById(R.id.scan_disk);
        scanIdButton = (Button)findViewById(R.id.scan_id);
        scanDriversButton = (Button)findViewById(R.id.scan_drivers);
        lookupButton = (Button)findViewById(R.id.lookup);
        exitButton = (Button)findViewById(R.id.exit);

        // The device checks run before the license check, so a "disabled" status hides the drivers
        // row again even on BH84 or RG500.
        if(Config.DEVICE.equals("RG310") || Config.DEVICE.equals("RG500")){
            customerNameLabel.setVisibility(View.GONE);
        }

        if(Config.DEVICE.equals("BH84") || Config.DEVICE.equals("RG500")){
            driversLabel.setVisibility(View.VISIBLE);
            driversInput.setVisibility(View.VISIBLE);
            scanDriversButton.setVisibility(View.VISIBLE);
        }

        if(licenseStatus.equals("disabled")){
            driversLabel.setVisibility(View.GONE);
            driversInput.setVisibility(View.GONE);
            scanDriversButton.setVisibility(View.GONE);
        }else{
            // Any exception during license setup is printed and swallowed, so the button listeners
            // below are still attached.
            try {
                ExIdLicense license = ExIdLicense.getInstance();
                license.accountHint = Config.ACCOUNT_HINT;
                license.passwordHint = Config.PASSWORD_HINT;
                license.emailHint = Config.EMAIL_HINT;
                // The hints and the listener are set on the instance before
                // ExIdLicenseStartupActivity is launched.
                license.setListener(new LicenseEventHandler(this));
                startActivity(new Intent(this, ExIdLicenseStartupActivity.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        scanDiskButton.setOnClickListener(new ScanDiskClickListener(this));

        scanIdButton.setOnClickListener(new ScanIdClickListener(this));

        scanDriversButton.setOnClickListener(new ScanDriversClickListener(this));

        exitButton.setOnClickListener(new TrafficExitListener(this));

        lookupButton.setOnClickListener(new LookupClickListener(this));
    }
}
