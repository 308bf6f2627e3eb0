/*
 * onCreate caches the six input fields, themes the buttons and inputs, and wires each button to a
 * handler. The NFC and OCR scanners are started for a result under REQUEST_NFC and REQUEST_OCR,
 * and onActivityResult writes their data into the input fields. The shared calendar seeds the date
 * picker and holds the date it last returned. On submit, the fields are validated and blanks are
 * defaulted. The values are then returned as RESULT_OK extras before the activity finishes.
 */
package za.co.brireria.vac.module.access;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.MainActivity;
import za.co.brireria.vac.views.GetNfcActivity;
import za.co.brireria.vac.views.OCRCaptureActivity;

//
// ManualVehicleInputActivity
// Purpose: Collects vehicle registration, make, model, colour, VIN and expiry date, typed in,
// read from an NFC tag or captured by OCR, and returns them to the caller as the activity result.
//

public class ManualVehicleInputActivity extends Activity {
    /**
     * Both request codes are compared in onActivityResult to tell the NFC reply from the OCR
     * reply, so they must stay distinct.
     */
    public static int REQUEST_OCR = 2;
    public static int REQUEST_NFC = 1;
    private EditText expiryInput;
    private String registration;
    private String expiryDate;
    private String color;
    private EditText colorInput;
    private EditText modelInput;
    /**
     * Set from the dropdown pick, but submitVehicle re-reads the field text, so the text as
     * finally typed is what counts.
     */
    private String make = "";
    /**
     * Starts at the current date and changes only through onDateSet, so the picker reopens on the
     * last date chosen there.
     */
    final Calendar calendar = Calendar.getInstance();
    private String vin;
    private AutoCompleteTextView makeInput;
    private EditText vinInput;
    private EditText registrationInput;
    private String model;

    /**
     * The adapter is built from a String array, so the item at any position can be cast to String.
     */
    private void onMakeSelected(AdapterView parent, View view, int position, long id) {
        this.make = (String) parent.getItemAtPosition(position);
    }
    /**
     * DatePickerDialog reports months zero-based, matching Calendar.MONTH, so the value is stored
     * without adjustment.
     */
    private void onDateSet(DatePicker _datePicker, int year, int month, int day) {
        this.calendar.set(Calendar.YEAR, year);
        this.calendar.set(Calendar.MONTH, month);
        this.calendar.set(Calendar.DAY_OF_MONTH, day);
        this.updateExpiryDisplay();
    }

    /**
     * 1, 2 and 5 are the values of Calendar.YEAR, MONTH and DAY_OF_MONTH, so the picker opens on
     * the stored date.
     */
    private void showDatePicker(DatePickerDialog.OnDateSetListener callback, View view) {
        (new DatePickerDialog(this, callback, this.calendar.get(1), this.calendar.get(2), this.calendar.get(5))).show();
    }
    /**
     * No setResult is made here, so a caller waiting for a result receives RESULT_CANCELED.
     */
    private void openMainMenu(View view) {
        Intent i = new Intent(this, MainActivity.class);
        this.startActivity(i);
        this.finish();
    }

    private void scanNfc(View _v) {
        Intent ii = new Intent(this, GetNfcActivity.class);
        ii.putExtra("liveFetch", true);
        // The reply comes back through onActivityResult, keyed by REQUEST_NFC.
        this.startActivityForResult(ii, REQUEST_NFC);
    }

    private void scanPlate(View _v) {
        Intent ii = new Intent(this, OCRCaptureActivity.class);
        ii.putExtra("LicensePlateMode", true);
        this.startActivityForResult(ii, REQUEST_OCR);
    }

    /**
     * Only the registration is trimmed and required; the other fields are kept exactly as typed.
     */
    private void submitVehicle(String[] vehicleMakes, View _v) {
        registration = registrationInput
                .getText()
                .toString().trim();
        if (registration.isEmpty()) {
            Util.toastie(this, getString(R.string.registrationRequired));
            return;
        }
        model = modelInput.getText().toString();
        color = colorInput.getText().toString();
        vin = vinInput.getText().toString();
        expiryDate = expiryInput.getText().toString();

        make = makeInput.getText().toString();

        // Validate make only if user typed something
        if (!make.isEmpty() && !Arrays.asList(vehicleMakes).contains(make)) {
            Util.toastie(this, getString(R.string.invalidVehicleMake));
            makeInput.setText(R.string.vehicleMakeReset);
            return;
        }

        // Blank optional fields become "N/A", and a blank expiry becomes "0000-00-00", so no
        // returned extra is empty.
        if (make.isEmpty()) make = "N/A";
        if (model.isEmpty()) model = "N/A";
        if (color.isEmpty()) color = "N/A";
        if (vin.isEmpty()) vin = "N/A";
        if (expiryDate.isEmpty()) expiryDate = "0000-00-00";


        // This Intent has no target; it only carries the result extras back to the caller.
        Intent intent = new Intent();
        intent.putExtra("registration", registration);
        intent.putExtra("Vehicle_make", make);
        intent.putExtra("Vehicle_model", model);
        intent.putExtra("Vehicle_color", color);
        intent.putExtra("Vehicle_vin", vin);
        intent.putExtra("expiry_date", expiryDate);
        setResult(RESULT_OK, intent);
        finish();
    }
    // Shows the chosen expiry date as yyyy-MM-dd
    private void updateExpiryDisplay() {

        String myFormat = "yyyy-MM-dd";
        // MM prints the month one-based, so a stored month of 2 is shown as "03".
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.getDefault());
        this.expiryInput.setText(sdf.format(this.calendar.getTime()));
    }

    @Override
    public void onActivityResult(int _requestCode, int _resultCode, Intent data) {
        if (_requestCode == REQUEST_NFC) {
            if (_resultCode == RESULT_OK) {
                // A missing data Intent gives an empty string; a missing extra gives null, and the
                // next step turns that into an empty string too.
                String carDetails = (data != null) ? data.getStringExtra("nfcNotes") : "";

                // Make sure carDetails is safe
                if (carDetails == null) {
                    carDetails = "";
                }

                // Default values
                String regNumber = "";
                String carMake = "";
                String carModel = "";
                String carColor = "";
                String vin = "";
                String expiryDate = "";

                if (carDetails.contains(",")) {
                    // Exactly six fields are required, in the order registration, make, model,
                    // colour, VIN and expiry. String.split drops trailing empty strings, so
                    // "A,B,C,D,E," yields five parts and is rejected, while "A,,C,D,E,F" yields
                    // six.
                    String[] detailsArray = carDetails.split(",");

                    if (detailsArray.length == 6) {
                        regNumber = detailsArray[0] != null ? detailsArray[0] : "";
                        carMake = detailsArray[1] != null ? detailsArray[1] : "";
                        carModel = detailsArray[2] != null ? detailsArray[2] : "";
                        carColor = detailsArray[3] != null ? detailsArray[3] : "";
                        vin = detailsArray[4] != null ? detailsArray[4] : "";
                        expiryDate = detailsArray[5] != null ? detailsArray[5] : "";
                    } else {
                        // Invalid format
                        Util.toastie(ManualVehicleInputActivity.this, getString(R.string.invalidNfcData));
                        return; // Stop here; do not fill fields
                    }
                } else {
                    // NFC returned garbage or no comma character
                    Util.toastie(ManualVehicleInputActivity.this, getString(R.string.invalidNfcData));
                    return; // Stop here
                }

                // Only safely fill UI if everything passed validation
                registrationInput.setText(regNumber);
                makeInput.setText(carMake);
                modelInput.setText(carModel);
                colorInput.setText(carColor);
                vinInput.setText(vin);
                expiryInput.setText(expiryDate);

            } else {
                // NFC scan was cancelled or failed
                Util.toastie(ManualVehicleInputActivity.this, getString(R.string.scanCancelled));
            }

        } else if (_requestCode == REQUEST_OCR) {
            if (_resultCode == RESULT_OK) {
                // A missing data Intent gives "", which is not null, so an empty registration is
                // written. Only a null extra shows the toast.
                String capturedText = (data != null) ? data.getStringExtra("capturedText") : "";
                String tag = Config.TAG;
                String ocrTag = Config.TAG;
                Objects.toString(this.registrationInput);

                if (capturedText != null) {
                    this.registration = capturedText;
                    this.registrationInput.setText(capturedText);
                    this.registrationInput.getText().toString();
                } else {
                    Util.toastie(this, this.getString(R.string.noTextCaptured));
                }
            } else {
                Util.toastie(this, this.getString(R.string.scanCancelled));
            }
        } else {
            // Any request code other than REQUEST_NFC or REQUEST_OCR only shows a toast.
            Util.toastie(this, this.getString(R.string.unknownRequest));
        }
        return;
    }

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        this.setContentView(R.layout.manual_vehicle_input);
        Button submitVehicleButton = (Button)findViewById(R.id.submitButton);
        // Despite the variable name, this button is wired to openMainMenu below.
        Button NFCLinkButton = (Button)findViewById(R.id.mainMenuButton);
        ImageButton NFCScanImage = (ImageButton)findViewById(R.id.nfcScanButton);
        Button registrationScanButton = (Button)findViewById(R.id.plateScanButton);

        // createFromAsset throws if the named font file is missing from the assets.
        Typeface iconFont = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        registrationScanButton.setTypeface(iconFont);


        "Africa".equals(Config.CUSTOM_MODULE);

        // 1) Cache views
        registrationInput = findViewById(R.id.registrationInput);
        makeInput = findViewById(R.id.vehicleMake);
        modelInput = findViewById(R.id.vehicleModel);
        colorInput = findViewById(R.id.vehicleColor);
        vinInput = findViewById(R.id.vehicleVin);
        expiryInput = findViewById(R.id.expiryDate);

// 2) Theme buttons and inputs
        Config.THEME.setButtonStates(
                this,
                new View[]{
                        submitVehicleButton,
                        NFCLinkButton,
                        NFCScanImage,
                        registrationScanButton
                },
                true
        );
        Config.THEME.setTextColours(this,
                new View[]{
                        makeInput,
                        registrationInput,
                        modelInput,
                        colorInput,
                        vinInput,
                        expiryInput
                }
        );


// 3) Registration filter only
        registrationInput.setFilters(new InputFilter[]{
                new CheckOutVehicleActivity.AlphanumericInputFilter()
        });

        //prepare the make selector
        // Load vehicle makes array
        String[] vehicleMakes = getResources().getStringArray(R.array.vehicleMakes);

        // The dropdown only suggests makes; submitVehicle still requires the typed text to match
        // an entry exactly.
        ArrayAdapter<String> makeAdapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_dropdown_item_1line,
                vehicleMakes
        );

        makeInput.setAdapter(makeAdapter);
        makeInput.setOnItemClickListener(this::onMakeSelected);



        // Expiry date picker
        DatePickerDialog.OnDateSetListener listener = this::onDateSet;

        expiryInput.setOnClickListener(view -> showDatePicker(listener, view));


        View.OnClickListener onMainMenuClick = this::openMainMenu;
        NFCLinkButton.setOnClickListener(onMainMenuClick);

        View.OnClickListener onNfcScanClick = this::scanNfc;
        NFCScanImage.setOnClickListener(onNfcScanClick);

        View.OnClickListener onRegistrationOcrClick = this::scanPlate;
        registrationScanButton.setOnClickListener(onRegistrationOcrClick);

        // The lambda captures the same array the dropdown shows, so validation and suggestions
        // always agree.
        View.OnClickListener onSubmitClick = view -> submitVehicle(vehicleMakes, view);
        submitVehicleButton.setOnClickListener(onSubmitClick);

    }
}
