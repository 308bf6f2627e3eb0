/*
 * Runs a vehicle check-out at an access point. The guard can optionally scan a driver's licence,
 * scan barcodes, take an exit photo and enter a passenger count and notes. The vehicle
 * registration then comes from a licence-disk scan, manual entry, NFC or OCR, and everything is
 * uploaded to the server's checkout endpoint. Sub-screens are started with startActivityForResult,
 * and onActivityResult dispatches on the request code to fill the shared fields that doCheckout
 * later sends. After a successful response the flow goes through preSubmitPassengers, preFinishUp
 * (optional trailer screen) and finishUp (checklist or end screen). When no optional exit step is
 * configured, onCreate hides the form and presses checkout at once.
 */
package za.co.brireria.vac.module.access;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.device.FingerprintWrapperActivity;
import za.co.brireria.vac.device.PhotoMatchActivity;
import za.co.brireria.vac.device.ScanWrapperActivity;
import za.co.brireria.vac.helper.DecodeIdentificationDocument;
import za.co.brireria.vac.helper.Pdf417Barcode;
import za.co.brireria.vac.module.checklist.SinglePageChecklistActivity;
import za.co.brireria.vac.util.Dialog;
import za.co.brireria.vac.views.CameraWrapperActivity;
import za.co.brireria.vac.views.GetNfcActivity;
import za.co.brireria.vac.views.OCRCaptureActivity;
import za.co.brireria.vac.views.ResultActivity;

public class CheckOutVehicleActivity extends Activity {

    /**
     * Request codes for startActivityForResult. Each one selects a branch in onActivityResult, so
     * they must stay distinct from each other and from MATCH_ID_BIO and PHOTO_MATCH_VERIFY.
     */
    private static final int SCAN_BARCODE = 1;
    private static final int SCAN_LICENSE_CARD = 2;
    private static final int SCAN_LICENSE_DISK = 3;
    private static final int GET_OCR = 4;
    private static final int TAKE_PHOTO = 5;
    private static final int SCAN_NFC = 6;

    /**
     * These are boxed Integers, but onActivityResult compares an int requestCode against them with
     * ==, so Java unboxes them and compares by value.
     */
    private final Integer MATCH_ID_BIO = 7;
    private final Integer PHOTO_MATCH_VERIFY = 8;

    private Button take_photo;
	private Button exit;
	private Button checkout; 
	TextView debug;
	ImageView driver_photo;
	ImageView feedback;
	EditText notes;
	private Button scan_license;

	private Button scan_barcode;
	/**
	 * Running total across repeated SCAN_BARCODE returns. Each return adds its own barcode_count
	 * extra, which defaults to 1.
	 */
	private Integer barcode_count = 0;

	/**
	 * The licence fields start as empty strings. doCheckout sends them as multipart parameters on
	 * every request and tests license_id_number with isEmpty().
	 */
	private String license_id_number = "";
	private String log_id = "";
	private String license_name = "";
	private String license_number = "";
	private String license_gender = "";
	private String registration = "";
	private String barcode = "";
	/**
	 * Filled from the server's "passengers" value after checkout. finishUp compares it as text
	 * with the typed count and treats the literal text "null" as having no recorded count.
	 */
	private String passengersIn = "";
	private String visitor_reason = "";
	private String visitor_code = "";
	/**
	 * Exit checklist slug returned by the server. finishUp prefers it over
	 * Config.VAC_CO_CHECKLIST_SLUG unless it is empty or the text "null".
	 */
	private String overrideChecklistSlug = "";
	/**
	 * Set to 1 when the server reports the vehicle as registered. It selects passenger submission,
	 * the trailer screen and whether the checklist is skipped.
	 */
	private int registeredVehicle = 0;

	/**
	 * True only when onCreate found no optional exit step. In that case a cancelled disk scan
	 * closes the activity, because the form is hidden and nothing else can be done.
	 */
	private boolean checkoutOnly = false;

	private int staffId = 0;

	/**
	 * photoDL is a temp JPEG of the licence photo and checkoutPhoto is the camera's file. Both are
	 * uploaded by doCheckout and deleted after a successful response or a confirmed exit.
	 */
	private File photoDL;
	private File checkoutPhoto;

	TextView passengersLabel;
	EditText txtBoxPassengers;
	TextView notesLabel;


	/**
	 * Routes back presses through the exit button, so back gets the same confirmation dialog and
	 * temp-file cleanup.
	 */
	@Override
	public void onBackPressed() {
		exit.performClick();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkout);
		
		take_photo = (Button) findViewById(R.id.take_photo);
		exit = (Button) findViewById(R.id.exit);
		checkout = (Button) findViewById(R.id.check_out);
		debug = (TextView) findViewById(R.id.txtDebug);
		scan_license = (Button) findViewById(R.id.scan_license);
		scan_barcode = (Button) findViewById(R.id.scan_barcode);
		passengersLabel = (TextView) findViewById(R.id.num_passengers_label);
		txtBoxPassengers = (EditText) findViewById(R.id.num_passengers);
		feedback = findViewById(R.id.feedback);
		driver_photo = findViewById(R.id.driver_photo);
		notesLabel = findViewById(R.id.free_label);
		notes = findViewById(R.id.free_text);

		Config.THEME.setButtonStates(this, new View[]{checkout, take_photo, exit,
				scan_license, scan_barcode}, true);
		Config.THEME.setTextColours(this, new View[]{ txtBoxPassengers, notes});

		// Sets a process-wide static. Any other code that reads Config.CUSTOM_LABEL_HEADER sees
		// "vac" once this screen has opened.
		Config.CUSTOM_LABEL_HEADER = "vac";

		// All three extras are optional. When they are missing, the defaults 0 and "" are sent
		// unchanged in the checkout request.
		if (getIntent().hasExtra("staff_id")) {
			staffId = getIntent().getIntExtra("staff_id", 0);
		}

		if (getIntent().hasExtra("visitor_code")) {
			visitor_code = getIntent().getStringExtra("visitor_code");
		}

		if (getIntent().hasExtra("visitor_reason")) {
			visitor_reason = getIntent().getStringExtra("visitor_reason");
		}

		// On the RG360 device setting, the licence button always goes to manual ID entry.
		// Elsewhere it offers a manual/scan choice when manual input is allowed, or otherwise
		// opens the PDF417 scanner directly with scan_type 2. Scan results come back under
		// SCAN_LICENSE_CARD.
		scan_license.setOnClickListener(view -> {
			updateFocus();
			Log.d(Config.TAG, "Scan Driver's License clicked!");
			if (Config.DEVICE.equals("RG360")) {
				getIDNumber();
			} else {
				if (Config.VAC_MANUAL_ID_INPUT) {
					LayoutInflater layoutInflater = LayoutInflater.from(this);
					View promptView = layoutInflater.inflate(R.layout.activity_input_choice,
							new LinearLayout(this), false);

					AlertDialog alertD = new AlertDialog.Builder(this).create();

					Button manual = promptView.findViewById(R.id.manual);
					Button scan = promptView.findViewById(R.id.scan);

					Config.THEME.setButtonStates(this, new View[]{manual, scan}, true);

					manual.setOnClickListener(manualView -> {
						alertD.dismiss();
						getIDNumber();
					});

					scan.setOnClickListener(scanView -> {
						alertD.dismiss();
						Intent scanBarcodeIntent = new Intent(this,
								ScanWrapperActivity.class);
						scanBarcodeIntent.putExtra("pdf417_only", true);
						scanBarcodeIntent.putExtra("scan_type", 2);
						startActivityForResult(scanBarcodeIntent, SCAN_LICENSE_CARD);
					});

					// Cancelling the choice dialog with back or an outside tap finishes the whole
					// activity, not just the dialog.
					alertD.setOnCancelListener(dialog -> finish());

					alertD.setView(promptView);

					alertD.show();
				} else {
					Intent scanBarcode = new Intent(this,
							ScanWrapperActivity.class);
					scanBarcode.putExtra("pdf417_only", true);
					scanBarcode.putExtra("scan_type", 2);
					startActivityForResult(scanBarcode, SCAN_LICENSE_CARD);
				}
			}
		});
		
		// Opens the scanner in multi-scan mode. The button can be pressed again, and
		// onActivityResult appends each result to the earlier ones.
		scan_barcode.setOnClickListener(view -> {
            updateFocus();
            Log.d(Config.TAG, "Scan BARCODE clicked!");
            Intent scanBarcode = new Intent(this,
                    ScanWrapperActivity.class);
            scanBarcode.putExtra("multi_scan", true);
            scanBarcode.putExtra("scan_type", 1);
            startActivityForResult(scanBarcode, SCAN_BARCODE);
        });
		
		// Passengers and notes are validated before any registration is asked for. With mandatory
		// notes, text shorter than five characters is refused: "gate" (4) fails and "gate1"
		// passes.
		checkout.setOnClickListener(view -> {
			updateFocus();

			// isValidNumberOfPassengers checks PASSENGER_OUT_MODULE itself, so this outer test
			// only skips the call.
			if (Config.PASSENGER_OUT_MODULE && !isValidNumberOfPassengers()) {
				return;
			}

			if (Config.VAC_NOTES_OUT_MODULE) {

				String note = notes.getText().toString();

				if (Config.VAC_TEXT_NOTE_MANDATORY && note.length() < 5) {
					Util.toastie(this, getString(R.string.notes_is_a_required_field));
					return;
				}
			}

			Log.d(Config.TAG, "Scan CHECKOUT clicked!");
			// Picks the registration source. Devices that cannot scan, or the "Africa" custom
			// module, go straight to the manual dialog. Manual-input or non-South-Africa configs
			// get a manual/scan choice. All others open the disk scanner with scan_type 3 under
			// SCAN_LICENSE_DISK.
			if (Config.THIS_DEVICE.cantScanVehicle() || "Africa".equals(Config.CUSTOM_MODULE)) {
				getRegistration();
			} else {
				if (Config.VAC_MANUAL_VEHICLE_INPUT || Config.notInSouthAfrica()) {
					LayoutInflater layoutInflater = LayoutInflater.from(this);
					View promptView = layoutInflater.inflate(R.layout.activity_input_choice,
							new LinearLayout(this), false);

					AlertDialog alertD = new AlertDialog.Builder(this).create();

					Button manual = promptView.findViewById(R.id.manual);
					Button scan = promptView.findViewById(R.id.scan);

					Config.THEME.setButtonStates(this, new View[]{manual, scan}, true);

					manual.setOnClickListener(manualView -> {
						alertD.dismiss();
						getRegistration();
					});

					scan.setOnClickListener(scanView -> {
						alertD.dismiss();
						Intent scanBarcodeIntent = new Intent(this,
								ScanWrapperActivity.class);
						scanBarcodeIntent.putExtra("pdf417_only", true);
						scanBarcodeIntent.putExtra("scan_type", 3);
						startActivityForResult(scanBarcodeIntent, SCAN_LICENSE_DISK);
					});

					alertD.setOnCancelListener(dialog -> finish());

					alertD.setView(promptView);

					alertD.show();
				} else {
					Intent scanBarcode = new Intent(this,
							ScanWrapperActivity.class);
					scanBarcode.putExtra("pdf417_only", true);
					scanBarcode.putExtra("scan_type", 3);
					startActivityForResult(scanBarcode, SCAN_LICENSE_DISK);
				}
			}
        });
		
		// Disables the button while the camera is open. onActivityResult re-enables it, then
		// disables it again with "maximum reached" once a photo path returns, so only one exit
		// photo is kept.
		take_photo.setOnClickListener(view -> {
            Config.THEME.setButtonState(this, take_photo, false);
			Intent takePhoto = new Intent(this, CameraWrapperActivity.class);
			startActivityForResult(takePhoto, TAKE_PHOTO);
        });
		
		// A confirmed exit deletes both temp photos and resets the shared static gate-command
		// array before finishing.
		exit.setOnClickListener(view -> Dialog.confirmDialog(
				(Activity) this,
				getString(R.string.cancel_transaction),
				getString(R.string.really_want_to_exit),
				confirmed -> {
					if (confirmed) {
						Util.deleteFile(photoDL);
						Util.deleteFile(checkoutPhoto);
						Config.VAC_GALILEO_GATE_COMMANDS = new JSONArray();
						finish();
					}
				}
		));

		// If all eight optional exit flags are off there is nothing to fill in. Every control is
		// hidden and checkout is clicked at once, which opens the registration step straight away.
		if (!Config.EXIT_PHOTO_MODULE && !Config.PASSENGER_OUT_MODULE
				&& !Config.SADL_OUT_MODULE && !Config.VAC_BARCODE_OUT_MODULE
				&& !Config.VAC_NOTES_OUT_MODULE && !Config.VAC_REQUIRES_REG_DRIVER
				&& !Config.VAC_REGISTERED_REQUIRES_TRAILER_EXIT_SCAN
				&& !Config.VAC_TRAILER_OUT_MODULE) {
			checkoutOnly = true;
			hideControls();
			checkout.performClick();
		} else {
			if (!Config.PASSENGER_OUT_MODULE) {
				passengersLabel.setVisibility(View.GONE);
				txtBoxPassengers.setVisibility(View.GONE);
			}
			if (!Config.EXIT_PHOTO_MODULE) {
				take_photo.setVisibility(View.GONE);
			}
			// The licence button is hidden unless one of four flags is on. The next block shows it
			// again for three of them, so VAC_REQUIRE_DRIVERS_LICENSE_OUT alone keeps it visible
			// only by not hiding it.
			if (!Config.SADL_OUT_MODULE && !Config.VAC_REQUIRE_DRIVERS_LICENSE_OUT
					&& !Config.VAC_REQUIRES_REG_DRIVER && !Config.VAC_MANUAL_ID_INPUT) {
				scan_license.setVisibility(View.GONE);
			}
			if (Config.SADL_OUT_MODULE || Config.VAC_REQUIRES_REG_DRIVER
					|| Config.VAC_MANUAL_ID_INPUT) {
				scan_license.setVisibility(View.VISIBLE);
			}
			if (!Config.VAC_BARCODE_OUT_MODULE) {
				scan_barcode.setVisibility(View.GONE);
			}
			if (!Config.VAC_NOTES_OUT_MODULE) {
				notesLabel.setVisibility(View.GONE);
				notes.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Moves focus off the passenger box onto the root content view before another step starts.
	 */
	private void updateFocus() {
		txtBoxPassengers.clearFocus();
		findViewById(android.R.id.content).requestFocus();
	}

	/**
	 * Hides every button and input. It is used for checkout-only mode and again once the upload
	 * starts, which stops a second press while the request is running.
	 */
	private void hideControls() {
		checkout.setVisibility(View.GONE);
		exit.setVisibility(View.GONE);
		passengersLabel.setVisibility(View.GONE);
		txtBoxPassengers.setVisibility(View.GONE);
		take_photo.setVisibility(View.GONE);
		scan_license.setVisibility(View.GONE);
		scan_barcode.setVisibility(View.GONE);
		notesLabel.setVisibility(View.GONE);
		notes.setVisibility(View.GONE);
	}

	/**
	 * Shows a non-cancellable registration dialog and retries by calling itself. OK needs at least
	 * three characters after trimming: "AB" reopens the dialog and "ABC123" proceeds. With no
	 * network it only shows a toast and does not reopen the dialog.
	 */
	private void getRegistration() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);

		View dialogView = inflater.inflate(R.layout.dialog_neutral_confirm, null);

		TextView txtTitle = dialogView.findViewById(R.id.txtTitle);
		final EditText input = dialogView.findViewById(R.id.txtMessage);
		Button btnOk = dialogView.findViewById(R.id.btnOk);
		Button btnExit = dialogView.findViewById(R.id.btnExit);
		final Button btnOptions = dialogView.findViewById(R.id.btnOptions);

		builder.setView(dialogView);
		builder.setCancelable(false);

		final AlertDialog dialog = builder.create();

		Config.THEME.setTextColour(this, txtTitle, Config.THEME.getSecondary());
		Config.THEME.setTextColour(this, input);
		Config.THEME.setButtonStates(this, new View[]{btnOk, btnExit, btnOptions}, true);

		btnOk.setOnClickListener(v -> {
			dialog.dismiss();

			// Stored in the field before it is validated, because doCheckout reads the field
			// rather than taking a parameter.
			registration = input.getText().toString().trim();

			if (registration.isEmpty() || registration.length() < 3) {
				getRegistration();
			} else {
				if (Util.isNetworkAvailable(CheckOutVehicleActivity.this)) {
					doCheckout();
				} else {
					Util.toastie(CheckOutVehicleActivity.this, getString(R.string.no_network_connection));
				}
			}

		});

		// When exit is confirmed, the activity finishes only if none of these six modules is on.
		// Otherwise the dialog closes and the form stays open. This list differs from the eight
		// flags checked in onCreate. Declining the confirmation reopens the registration dialog.
		btnExit.setOnClickListener(v -> Dialog.confirmDialog(
				(Activity)CheckOutVehicleActivity.this,
				getString(R.string.cancel_transaction),
				getString(R.string.really_want_to_exit),
				confirmed -> {
					dialog.dismiss();
					if (confirmed) {
						if (!(Config.SADL_OUT_MODULE || Config.EXIT_PHOTO_MODULE
								|| Config.VAC_BARCODE_OUT_MODULE
								|| Config.VAC_NOTES_OUT_MODULE
								|| Config.PASSENGER_OUT_MODULE
								|| Config.VAC_TRAILER_OUT_MODULE)) {
							finish();
						}
					} else {
						getRegistration();
					}
				}
		));

		dialog.show();

		// The options menu offers NFC or OCR. Each choice dismisses the dialog, and the result
		// returns under SCAN_NFC or GET_OCR, where some failures reopen this dialog.
		btnOptions.setOnClickListener(view -> {
			PopupMenu popup = new PopupMenu(CheckOutVehicleActivity.this, view);

			popup.getMenu().add(getString(R.string.nfc));
			popup.getMenu().add(getString(R.string.ocr));

			popup.setOnMenuItemClickListener(item -> {
				// The menu items are added without ids, so they are matched by their localized
				// title text.
				String title = Objects.requireNonNull(item.getTitle()).toString();

				if (title.equals(getString(R.string.nfc))) {
					dialog.dismiss();
					Intent i = new Intent(CheckOutVehicleActivity.this, GetNfcActivity.class);
					i.putExtra("liveFetch", true);
					startActivityForResult(i, SCAN_NFC);

					return true;
				}

				if (title.equals(getString(R.string.ocr))) {
					dialog.dismiss();
					Intent i = new Intent(CheckOutVehicleActivity.this, OCRCaptureActivity.class);
					i.putExtra("LicensePlateMode", true);

					startActivityForResult(i, GET_OCR);
					return true;
				}

				return false;
			});

			popup.show();
		});
	}
    
    /**
     * Branches are tested in order, and some also depend on resultCode. A cancelled SCAN_NFC is
     * caught before the general SCAN_NFC branch, and a cancelled SCAN_LICENSE_DISK before both
     * disk branches. Any unmatched pair, such as a cancelled SCAN_BARCODE, falls through to the
     * unknown-error toast.
     */
    @Override
    protected void onActivityResult(int requestCode, 
    		int resultCode, Intent data) {    	
    	 
    	 if (requestCode == TAKE_PHOTO) {
             Config.THEME.setButtonState(this, take_photo, true);
             // A successful camera result with a file path locks the button under "maximum
             // reached" and keeps the file for the checkout_photo upload.
             if (resultCode == RESULT_OK && data.hasExtra("filePath")) {
                 take_photo.setText(R.string.maximum_reached);
                 Config.THEME.setButtonState(this, take_photo, false);
                 checkoutPhoto = new File(Objects.requireNonNull(data.getStringExtra("filePath")));
             }
         } else if (requestCode == SCAN_NFC && resultCode != RESULT_OK) {
             getRegistration();
        	 Util.toastie(this, getString(R.string.scan_cancelled));
         } else if (requestCode == GET_OCR) {
             // Non-empty OCR text becomes the registration and goes to doCheckout directly,
             // without the three-character or network checks of the manual path. Empty text shows
             // a toast and reopens the registration dialog.
             String capturedText = "";
             if (resultCode == RESULT_OK) {
                 if (data != null) {
                     capturedText = data.getStringExtra("capturedText");
                 }

                 if (capturedText == null) {
                     throw new AssertionError();
                 }
                 if (capturedText.isEmpty()) {
                     Util.toastie(this, getString(R.string.ocr_capture_failed));
                     getRegistration();
                 } else {
                     registration = capturedText;
                     doCheckout();
                 }
             } else {
                 Util.toastie(this, getString( R.string.scan_cancelled));
                 getRegistration();
             }
         } else if (requestCode == SCAN_NFC) {
             String nfcNotes = "";
             if (data != null) {
                 nfcNotes = data.getStringExtra("nfcNotes");
             }

             if (nfcNotes == null || !nfcNotes.contains(",")) {
                 Util.toastie(this, getString(R.string.nfc_does_not_contain_vehicle_details));
             } else {
                 String[] vehicleDetails = nfcNotes.split(",");

                 if(vehicleDetails.length != 6){
                     Util.toastie(this, getString(R.string.nfc_does_not_contain_vehicle_details));
                 }  else {
                     if (Util.isNetworkAvailable(CheckOutVehicleActivity.this)) {
                         registration = vehicleDetails[0];
                         doCheckout();
                     } else {
                         Util.toastie(CheckOutVehicleActivity.this, getString(R.string.no_network_connection));
                     }
                 }
             }

         } else if (requestCode == SCAN_LICENSE_DISK && resultCode != RESULT_OK) {
        	 //If user cancelled scan and this activity is only for checkout
        	 if (checkoutOnly){ 
        		 finish();
        	 }        	
         } else if (requestCode == SCAN_LICENSE_DISK && Config.COUNTRY.equals("Eswatini")) {
			 // For Eswatini, the network is checked first. A value starting with "%" is parsed as
			 // a PDF417 disk, and any other value is used verbatim as the registration.
			 String barcode = data.getStringExtra("barcode");
			 if (Util.isNetworkAvailable(this)) {
				 if (barcode != null && barcode.startsWith("%")) {
					 Pdf417Barcode disk = new Pdf417Barcode(barcode);
					 registration = disk.getRegistration();
					 doCheckout();
				 } else {
					 registration = data.getStringExtra("barcode");
					 doCheckout();
				 }
			 } else {
				 Util.toastie(this, getString(R.string.no_network_connection));
			 }
		} else if (requestCode == SCAN_LICENSE_DISK) {

	         // A barcodeBytes payload of exactly 720 bytes is rejected as an invalid disk and the
	         // activity ends.
	         byte[] barcodeBytes = data.getByteArrayExtra("barcodeBytes");

	         try {
	        	 if (barcodeBytes != null && barcodeBytes.length == 720) {

	        		 Util.toastie(this, getString(R.string.invalid_disk));
	        		 finish();
	        	 } else { 
	        		 String barcode = data.getStringExtra("barcode");  
	 				
	        		 // Only text starting with "%" is parsed as a disk. Anything else shows
	        		 // "invalid disk" in red, leaves the registration unset and makes the exit
	        		 // button visible.
	        		 if (barcode != null && barcode.startsWith("%")) {	        			 
	        			 Pdf417Barcode disk = new Pdf417Barcode(barcode);
	        			 registration = disk.getRegistration();
	        			 if (Util.isNetworkAvailable(CheckOutVehicleActivity.this)){
	 	        			doCheckout();
	 	        		 } else {
	 	        			Util.toastie(CheckOutVehicleActivity.this, getString(R.string.no_network_connection));
	 	        		 }
	        		 } else {
		 					debug.setTextColor(Color.RED);
		 					debug.setText(R.string.invalid_disk);
		 					exit.setVisibility(View.VISIBLE);
	        		 } 
	 				}
	 		
	 		} catch (Exception e) {	        	 
	 			// Any exception in the disk branch switches the user to a licence-card scan
	 			// (scan_type 2, SCAN_LICENSE_CARD) rather than retrying the disk.
	 			Intent scanBarcode = new Intent(this, 
	                     ScanWrapperActivity.class);
	            scanBarcode.putExtra("pdf417_only", true);
	            scanBarcode.putExtra("scan_type", 2);
	            startActivityForResult(scanBarcode, SCAN_LICENSE_CARD);
	 		}

         } else if (requestCode == SCAN_LICENSE_CARD && resultCode == RESULT_OK) {	
         	
			 // Decoding runs asynchronously, and the callback fills the licence fields later. A
			 // missing result, ID number or name disables checkout and marks the licence button as
			 // a scan error.
			 String bc = data.getStringExtra("barcode");
			 byte[] bcBytes = data.getByteArrayExtra("barcodeBytes");

			 DecodeIdentificationDocument.decodeAsync(this, bc, bcBytes, id -> {
				  if (id == null || id.getIdNumber() == null || id.getName() == null) {
					  Config.THEME.setButtonState(CheckOutVehicleActivity.this, checkout, false);

					  scan_license.setText(R.string.scan_error);
					  scan_license.setTextColor(Color.RED);
				  } else {
					  Log.d(Config.TAG, "ID: " + String.valueOf(id));
					  license_id_number = id.getIdNumber();
					  license_name = id.getName();
					  license_gender = id.getGender();
					  license_number = id.getDocumentNumber();

					  String driver_info;

					  // For Eswatini only the ID is shown. Elsewhere the name, gender and ID are
					  // shown on CRLF-separated lines.
					  if (Config.COUNTRY.equals("Eswatini")) {
						  driver_info = String.format("ID: %s\r\n",
								  license_id_number);
					  } else {
						  driver_info = String.format("Name:%s\r\nGender:%s\r\nID: %s\r\n",
								  license_name, license_gender, license_id_number);
					  }

					  debug.setText(driver_info);
					  // INVISIBLE keeps the button's layout space, unlike GONE.
					  scan_license.setVisibility(Button.INVISIBLE);

					  // The licence photo is written as a quality-100 JPEG into a new temp file
					  // and kept in photoDL for upload as sadl_photo. If a write error occurs it
					  // is only logged.
					  Bitmap bmp = id.getPhoto();

					  if (bmp != null) {
						  driver_photo.setImageBitmap(bmp);
						  driver_photo.setVisibility(View.VISIBLE);

						  try {
							  photoDL = Util.createTempImageFile(CheckOutVehicleActivity.this);

							  TimeUnit.SECONDS.sleep(1);

							  FileOutputStream out = new FileOutputStream(photoDL);
							  bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);

							  out.flush();
							  out.close();

						  } catch (IOException | InterruptedException e) {
							  Log.e(Config.TAG, "Error writing DL photo to temp file: " +
									  e.getMessage());
						  }
					  }

					  // Checkout is enabled before checkBiometrics runs, and that step can disable
					  // it again until verification succeeds.
					  Config.THEME.setButtonState(CheckOutVehicleActivity.this, checkout, true);

					  checkBiometrics();
				  }
			 });

         } else if (resultCode == RESULT_OK && requestCode == SCAN_BARCODE) {	        
        	 
			// Results are joined with newlines and counts are summed. A first return of "A1" with
			// count 1 and a second of "B2" with count 2 gives barcode "A1\nB2" and a total of 3.
			String new_bar_code = data.getStringExtra("barcode");
			 Integer count = data.getIntExtra("barcode_count", 1);
			 
			if (barcode.isEmpty()) {	
				 barcode = new_bar_code;
			} else {
				barcode += "\n"+new_bar_code;
			}
			
			barcode_count += count;

            scan_barcode.setText(getApplicationContext().getString(R.string.barcodes_captured, barcode_count));
			
         }else if(requestCode == PHOTO_MATCH_VERIFY){
             // A match counts only when the result is OK, data is present and photo_matched is
             // true. A failure disables checkout, hides the photo, clears the details and deletes
             // the licence photo file.
             boolean photo_matched = resultCode == RESULT_OK && data != null && data.getBooleanExtra("photo_matched", false);

             if(photo_matched){
                 scan_license.setText(license_id_number);
                 Config.THEME.setButtonState(this, checkout, true);
             } else {
                 //reset
                 Config.THEME.setButtonState(this, checkout, false);
                 scan_license.setVisibility(View.VISIBLE);
                 scan_license.setText(R.string.scan_error);
                 scan_license.setTextColor(Color.RED);
                 driver_photo.setVisibility(View.GONE);
                 debug.setText("");
                 Util.deleteFile(photoDL);
             }
         } else if (requestCode == MATCH_ID_BIO) {
             // A fingerprint failure disables checkout and marks the button, but leaves the
             // licence photo and details on screen.
             boolean verified = resultCode == RESULT_OK && data != null && data.getBooleanExtra("verified", false);

             if (verified) {
                 scan_license.setText(license_id_number);
                 Config.THEME.setButtonState(this, checkout, true);
             } else {
                 //reset
                 Config.THEME.setButtonState(this, checkout, false);
                 scan_license.setText(R.string.scan_error);
                 scan_license.setTextColor(Color.RED);
             }
         } else if (requestCode == SCAN_LICENSE_CARD && resultCode != RESULT_OK) {
             // A cancelled card scan only shows a toast, and the checkout button keeps its current
             // state.
             Util.toastie(this, getString(R.string.scan_cancelled));
         } else {
             Util.toastie(this, getString(R.string.unknown_error));
         }
     }
 	
 	private void doCheckout() {
 		// When a licence is required, this returns before the controls are hidden, so the form
 		// stays usable for scanning one.
 		if (Config.VAC_REQUIRE_DRIVERS_LICENSE_OUT && license_id_number.isEmpty()) {
 			Dialog.infoDialog(this, getString(R.string.license_required), getString(R.string.please_scan_a_valid_license_before_proceeding));
 			return;
        }
        

		debug.setText(R.string.sending);
		checkout.setVisibility(View.GONE);
        hideControls();
          
        // The timestamp uses the device's default time zone, while the key date below uses
        // Config.TIMEZONE.
        CharSequence timestamp = DateFormat.format("yyyy-MM-dd kk:mm:ss",
                new Date());
	
		
		//Calculate approval key sent with the checkout
  		String date_str = String.valueOf(
				Calendar.getInstance(TimeZone.getTimeZone(Config.TIMEZONE))
  						.get(Calendar.YEAR))+'-';
  		  // Calendar months are zero-based, so 1 is added and the value is padded to two digits.
  		  // March (2) becomes "03", giving a yyyy-MM-dd date string.
  		  String mnth = String.format(Locale.ENGLISH,
                  "%02d", Calendar.getInstance(TimeZone.getTimeZone(
						  Config.TIMEZONE)).get(Calendar.MONTH) + 1)+'-';
  		  String dte = String.format(Locale.ENGLISH,
                  "%02d", Calendar.getInstance(TimeZone.getTimeZone(
                          Config.TIMEZONE)).get(Calendar.DATE));
  		  date_str += mnth + dte;
  		// roll is between 1 and 1000. The fixed prefix, roll and date are joined with spaces and
  		// hashed with MD5 into passed_key, and roll is also sent as "number".
  		int roll = new Random().nextInt(1000) + 1;
  		String secret_key = "SECRET_SALT_PLACEHOLDER "+ roll + " " + date_str; 
        
  		String passed_key = Util.md5(secret_key);
  	
  		// The file lists stay empty when no licence photo or exit photo was captured.
  		ArrayList<File> drivers_license_photo = new ArrayList<>();
  		if (photoDL != null ) {
  			drivers_license_photo.add(photoDL);
  		}

		ArrayList<File> checkout_photo_list = new ArrayList<>();
	    if (checkoutPhoto != null) {
			checkout_photo_list.add(checkoutPhoto);
		}

		// The passenger count is sent only when the exit passenger module is on, and is an empty
		// string otherwise.
		String passengers = "";
  		if (Config.PASSENGER_OUT_MODULE) {
  			if (!isValidNumberOfPassengers()) {
  				return;
  			}
  			passengers = txtBoxPassengers.getText().toString();
  		}
  		
  		// A multipart upload authorised with the device JWT. Every field is sent even when empty,
  		// together with both photo lists.
  		AndroidNetworking.upload(Config.BASE_URL+"vac/checkout")
  						.addHeaders("Authorization", "Bearer "+Config.DEVICE_JWT)
  				        .addMultipartParameter("timezone",
                                TimeZone.getDefault().getID())
                        .addMultipartParameter("timestamp", 
  				        		  timestamp.toString())
  				        .addMultipartParameter("gps_long",
                                Config.GPS_LONG.toString())
  				         .addMultipartParameter("gps_lat", 
                                Config.GPS_LAT.toString())
  				         .addMultipartParameter("sim_card_id",
                                Config.SIM_ID)
  				         .addMultipartParameter("version", 
                                 Config.APP_VERSION)
  				         .addMultipartParameter("imei",
                                 String.valueOf(Config.IMEI))
  				         .addMultipartParameter("reg",
                                 registration)
                        .addMultipartParameter("passed_key",
                                 passed_key)
                        .addMultipartParameter("source",
                                 "androidapp")
  				        .addMultipartParameter("passengers", passengers)
  				        .addMultipartParameter("barcodes", barcode)
						.addMultipartParameter("notes", notes.getText().toString())
                        .addMultipartParameter("number",
                                 String.valueOf(roll))
                        .addMultipartParameter("id_number",
                                 license_id_number)
                        .addMultipartParameter("license_number",
                                 license_number)
                        .addMultipartParameter("name_dl",
                                 license_name)
                        .addMultipartParameter("gender_dl",
                                 license_gender)
						.addMultipartParameter("staff_id", String.valueOf(staffId))
						.addMultipartParameter("visitor_code", visitor_code)
						.addMultipartParameter("visitor_reason", visitor_reason)
						.addMultipartParameter("language_code",
								Config.LANGUAGE_CODE)
                        .addMultipartFileList("sadl_photo",
                                 drivers_license_photo, "image/jpeg")
						.addMultipartFileList("checkout_photo",
								checkout_photo_list, "image/jpeg")
                        .setPriority(Priority.HIGH)
                        .build()
				        .getAsJSONObject(new JSONObjectRequestListener() {
  						
						  @Override
						  public void onResponse(JSONObject response) {

							    // The temp photos are deleted as soon as any response arrives,
							    // before the JSON is parsed.
							    Log.d(Config.TAG, "RESPONSE checkout: " + response.toString());
								
							    // Uploaded images deletion if any
								   Util.deleteFile(photoDL);
								   Util.deleteFile(checkoutPhoto);
							    
								hideControls();
								
								try {	
									// registered, passengers, id_c and exit_checklist_override
									// must all be present. If any is missing, a JSONException
									// opens the error result screen.
									registeredVehicle = response.getInt("registered");
									passengersIn = response.getString("passengers");
									log_id = response.getString("id_c");
									overrideChecklistSlug = response.getString("exit_checklist_override");

									// getString returns any JSON value as text, so "[]" counts as
									// non-empty and is then parsed as an array. When commands are
									// present, the log id and "VACout" direction are stored in
									// Config statics alongside them.
									if (response.has("commands")) {
										String commands = response.getString("commands");
										Config.VAC_GALILEO_GATE_COMMANDS = !commands.isEmpty()
												? response.getJSONArray("commands")
												: new JSONArray();
										Config.VAC_LOG_ID = log_id;
										Config.VAC_DIRECTION = "VACout";
									} else Config.VAC_GALILEO_GATE_COMMANDS = new JSONArray();
									// Registered vehicles that need passengers go through
									// passenger submission first. All other vehicles go straight
									// to preFinishUp.
									if (registeredVehicle == 1
											&& (Config.VAC_REGISTERED_REQUIRES_PASSENGERS ||
											Config.PASSENGER_OUT_MODULE)) {
										preSubmitPassengers();
									} else {
										preFinishUp();
									}
								} catch (JSONException je) {
									Log.e(Config.TAG, "Error decoding JSON: " + je.getMessage());
									Intent resultActivity = new Intent(CheckOutVehicleActivity.this, ResultActivity.class);

									resultActivity.putExtra("state", "error");
									resultActivity.putExtra("message", "Invalid response from server");
									startActivity(resultActivity);

									finish();
								}		  				        
 						  }
 						
  						@Override
                        public void onError(ANError error) {
                            // Uses the "error" field of a JSON error body when there is one, and
                            // otherwise a generic message. Either way it opens the error result
                            // screen and finishes.
                            String errorMsg = getString(R.string.could_not_determine_error_message);
                            try {
                                if (error.getErrorBody() != null) {
                                    JSONObject errorObject = new JSONObject(error.getErrorBody());
                                    errorMsg = errorObject.getString("error");
                                }
                            } catch (JSONException je) {
                                Log.e(Config.TAG, "Error decoding JSON: " + je.getMessage());
                            }
                            Intent resultActivity = new Intent(CheckOutVehicleActivity.this, ResultActivity.class);

                            resultActivity.putExtra("state", "error");
                            resultActivity.putExtra("message", errorMsg);
                            startActivity(resultActivity);

                            finish();
 						} 						
  					});	  		
 	}

 	private void finishUp() {

 		String message = getApplicationContext().getString(R.string.checkout_success);
 		boolean passengerNumberDoNotMatch = false;
 						
 		// A mismatch is a text comparison between the server's count and the box. For example,
 		// server "3" with box "2" plays the error sound and builds the mismatch message, and "03"
 		// against "3" also counts as a mismatch.
 		if (((Config.PASSENGER_OUT_MODULE && Config.PASSENGER_IN_MODULE ) 
 				|| Config.VAC_REGISTERED_REQUIRES_PASSENGERS)
 				&& !passengersIn.equals(txtBoxPassengers.getText().toString()) 
 				&& !passengersIn.equals("null")) {
 			MediaPlayer mp = MediaPlayer.create(CheckOutVehicleActivity.this,
                     R.raw.error);
            mp.start();
            passengerNumberDoNotMatch = true;

            message = getApplicationContext().getString(R.string.passenger_mismatch,
                    passengersIn,
                    txtBoxPassengers.getText().toString());

 		}
 		
 		if (Config.CHECKLIST_LICENSE) {

			String slug;

			// The server's override slug wins unless it is empty or "null". Registered vehicles
			// then drop the slug entirely unless VAC_REGISTERED_CHECKLIST is on.
			if (!"".equals(overrideChecklistSlug) && !"null".equals(overrideChecklistSlug)) {
				slug = overrideChecklistSlug;
			} else {
				slug = Config.VAC_CO_CHECKLIST_SLUG;
			}

			if (registeredVehicle == 1 && !Config.VAC_REGISTERED_CHECKLIST) {
				slug = null;
			}

			if (slug != null && !slug.isEmpty()) {
				Intent questions = new Intent(CheckOutVehicleActivity.this,
						SinglePageChecklistActivity.class);
				questions.putExtra("container", "VACout");
				// log_id must be numeric here, because Long.parseLong throws on any other id_c
				// value.
				questions.putExtra("instanceId", Long.parseLong(log_id));
				questions.putExtra("slug", slug);
				questions.putExtra("attached", true);
				questions.putExtra("resumed", false);

				// The slug is recorded against this log before the checklist screen opens.
				Util.accessUpdateChecklistSlug("vac", log_id, "out", slug);

				startActivity(questions);
				finish();
			} else if (passengerNumberDoNotMatch) {
				Util.accessEndActivity(this, "vac", "information", message, printObject);
			} else {
				// In the checklist branch the success message is a fixed English string, while the
				// non-checklist branch uses the localized resource.
				message = "Vehicle checked out successfully";
				Util.accessEndActivity(this, "vac", "success", message, printObject);
			}
 		} else {
 			if (passengerNumberDoNotMatch) {
				Util.accessEndActivity(this, "vac", "information", message, printObject);
			} else {
				Util.accessEndActivity(this, "vac", "success", message, printObject);
			}
		}
 	}

	private void preFinishUp() {
		// The trailer screen opens for registered vehicles when a trailer exit scan is required,
		// or for unregistered ones when the trailer module is on. It receives the log id, slug and
		// both passenger counts so it can continue the exit. Any other case goes to finishUp.
		if (registeredVehicle == 1 && Config.VAC_REGISTERED_REQUIRES_TRAILER_EXIT_SCAN) {
			Intent input = new Intent(this, CheckOutTrailerActivity.class);
			input.putExtra("log_id", log_id);
			input.putExtra("registered_vehicle", registeredVehicle);
			input.putExtra("override_checklist_slug", overrideChecklistSlug);
			input.putExtra("registered_vehicle", registeredVehicle);
			input.putExtra("passengerIn", passengersIn);
			input.putExtra("passengerOut", txtBoxPassengers.getText().toString());
			startActivity(input);
			finish();
		} else if (registeredVehicle == 0 && Config.VAC_TRAILER_OUT_MODULE) {
			Intent input = new Intent(this, CheckOutTrailerActivity.class);
			input.putExtra("log_id", log_id);
			input.putExtra("registered_vehicle", registeredVehicle);
			input.putExtra("override_checklist_slug", overrideChecklistSlug);
			input.putExtra("registered_vehicle", registeredVehicle);
			input.putExtra("passengerIn", passengersIn);
			input.putExtra("passengerOut", txtBoxPassengers.getText().toString());
			startActivity(input);
			finish();
		} else {
			finishUp();
		}
	}

	private void preSubmitPassengers() {

		// Blank or non-numeric text stays at -1, so it is treated like any count below 1 and
		// triggers the prompt.
		String passengers = txtBoxPassengers.getText().toString();
		int passengerInt = -1;

		try {
			passengerInt = Integer.parseInt(passengers);
		} catch (Exception e) {
			Log.i(Config.TAG, "Error parsing passengers: " + e.getMessage());
		}

		if (passengerInt < 1) {
			Dialog.getText(
					CheckOutVehicleActivity.this,
					getString(R.string.num_passengers),
					getString(R.string.number_of_passengers),
					"number",
					"",
					answer -> {
						// Any digit string, including "0", is accepted. Anything else shows a
						// toast and prompts again recursively.
						if (answer.matches("[0-9]+")) {
							txtBoxPassengers.setText(answer);
							submitPassengers();
						} else {
							Util.toastie(CheckOutVehicleActivity.this, getString(R.string.num_passengers_required));
							preSubmitPassengers();
						}
					});
		} else {
			submitPassengers();
		}
	}

	private void submitPassengers() {
		// Posts the exit passenger count for this log. Success and failure both continue to
		// preFinishUp, and a failure is only written to the log file.
		AndroidNetworking.post(Config.BASE_URL + "vac/update-registered-passengers")
				.addBodyParameter("imei", Config.IMEI)
				.addBodyParameter("log_id", log_id)
				.addBodyParameter("direction", "out")
				.addBodyParameter("passengers", txtBoxPassengers.getText().toString())
				.addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
				.setPriority(Priority.HIGH)
				.build()
				.getAsJSONObject(new JSONObjectRequestListener() {
					@Override
					public void onResponse(JSONObject object) {
						Log.d(Config.TAG,
								"Success updating vac log out: " + log_id +
										" with passengers " + txtBoxPassengers.getText().toString());
						preFinishUp();
					}

					@Override
					public void onError(ANError error) {
						Util.logToFile(Config.TAG,
								"Error updating vac log out: " + log_id +
										" with passengers " + txtBoxPassengers.getText().toString());
						preFinishUp();
					}
				});
	}

	/**
	 * Not populated anywhere in this class, so an empty object is passed to every end screen.
	 */
	private final JSONObject printObject = new JSONObject();

	/**
	 * Accepts an inserted chunk only if every character is a letter or digit, and returns null to
	 * keep it. Otherwise the whole chunk is dropped, so pasting "ab-1" inserts nothing. A deletion
	 * has an empty source, which returns "", the same empty replacement.
	 */
	public static class AlphanumericInputFilter implements InputFilter {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int
				dStart, int dEnd) {

			String myInput = source.toString();

			// Check if the input matches the alphanumeric pattern
			if (myInput.matches("[a-zA-Z0-9]+")) {
				return null; // Accept the input
			} else {
				return ""; // Reject the input
			}
		}
	}

	/**
	 * Returns true whenever the exit passenger module is off. When it is on, blank or non-numeric
	 * text and negative numbers fail with a toast, while zero passes, unlike preSubmitPassengers,
	 * which prompts below 1.
	 */
	public Boolean isValidNumberOfPassengers(){
		if (Config.PASSENGER_OUT_MODULE) {
			int passengersOutInt;

			try {
				String passengers = txtBoxPassengers.getText().toString();
				passengersOutInt = Integer.parseInt(passengers);
			} catch (Exception e) {
				Util.toastie(CheckOutVehicleActivity.this, getString(R.string.num_passengers_required));
				return false;
			}

			if (passengersOutInt < 0) {
				Util.toastie(CheckOutVehicleActivity.this, getString(R.string.num_passengers_required));
				return false;
			}
		}

		return true;
	}

	private void getIDNumber() {
		// license_id_number takes the entered value even when it is empty. Only a non-empty number
		// updates the button text and runs biometrics.
		Dialog.getIdNumber(CheckOutVehicleActivity.this, idData -> {
			license_id_number = idData.idNumber;

			if (!license_id_number.isEmpty()) {
				scan_license.setText(license_id_number);
				checkBiometrics();
			}
		});
	}

	public void checkBiometrics(){
		// With biometrics off this does nothing, and the checkout button keeps whatever state the
		// caller set. A fingerprint reader takes priority over facial recognition.
		if(Config.VAC_USE_BIOMETRICS){
			if(Config.HAS_FINGERPRINT_READER){
				useFingerprint();
			}else{
				useFacialRecognition();
			}
		}
	}

	private void useFacialRecognition(){
		// Checkout waits for the photo lookup; a driver with no photo on record may still check out
		Config.THEME.setButtonState(this, checkout, false);
		// The ID is uppercased in the query. A non-empty data.thumbnail opens photo matching under
		// PHOTO_MATCH_VERIFY. An empty thumbnail, a missing key or a request error re-enables
		// checkout.
		AndroidNetworking.get(Config.BASE_URL + "api/v2/biometric-user/" +
				"?id-number=" + license_id_number.toUpperCase())
				.setPriority(Priority.MEDIUM)
				.addHeaders("Authorization", "Bearer "+Config.DEVICE_JWT)
				.build().getAsJSONObject(new JSONObjectRequestListener() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					String photo_url = response.getJSONObject("data").getString("thumbnail");

					if(!photo_url.isEmpty()) {
						Intent photo_match = new Intent(CheckOutVehicleActivity.this,
								PhotoMatchActivity.class);

						photo_match.putExtra("photoUrl", photo_url);

						startActivityForResult(photo_match, PHOTO_MATCH_VERIFY);
					} else {
						Config.THEME.setButtonState(CheckOutVehicleActivity.this, checkout, true);
					}
				} catch (JSONException e) {
					Log.e(Config.TAG, "USER DOESN'T HAVE PHOTO" + e.getMessage());
					Config.THEME.setButtonState(CheckOutVehicleActivity.this, checkout, true);
				}
			}

			@Override
			public void onError(ANError error) {
				Log.e(Config.TAG, "USER DOESN'T HAVE PHOTO");
				Config.THEME.setButtonState(CheckOutVehicleActivity.this, checkout, true);
			}
		});
	}

	private void useFingerprint(){
		// Unlike the facial path, checkout is not disabled here, and the result is handled by the
		// MATCH_ID_BIO branch.
		Intent verify_id = new Intent(this,
				FingerprintWrapperActivity.class);

		verify_id.putExtra("id_number", license_id_number);
		startActivityForResult(verify_id, MATCH_ID_BIO);
	}
}
