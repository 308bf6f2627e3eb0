/*
 * Collects four fingerprint templates, a photo and an identity or passport number, then uploads
 * them in one multipart request. Each finger button sets `finger` to a slot from 1 to 4 and queues
 * a FingerprintScannerTask. The task polls the scanner, extracts an ISO feature template, stores
 * it in fingerprintBytes at that slot and marks the button done on the UI thread. The photo and
 * the barcode come back through onActivityResult, and a scanned number is checked with the server
 * before it fills the field. enableEnrollButton unlocks enrolment once all inputs are present.
 * open and close pair device power, executor and algorithm setup around mStatus (0 closed, 3
 * opening, 1 open, 2 closing).
 */
package za.co.brireria.vac.device.pelnofen;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pelnofen.fp.Bione;
import cn.com.pelnofen.fp.FingerprintImage;
import cn.com.pelnofen.fp.FingerprintScanner;
import cn.com.pelnofen.util.Result;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.device.ScanWrapperActivity;
import za.co.brireria.vac.helper.DecodeIdentificationDocument;
import za.co.brireria.vac.views.CameraWrapperActivity;
import za.co.brireria.vac.views.ResultActivity;

public class EnrolFingerprints extends AbstractBaseActivity {

  /**
   * Set only from handleMessage, so background threads change the picture by posting
   * MSG_UPDATE_FINGERPRINT instead of touching the view.
   */
  private ImageView mFingerprintImage;
  private FingerprintScanner mFingerprintScanner;
  /**
   * Database path handed to Bione.initialize when the device is opened.
   */
  private static final String FP_DB_PATH = "/sdcard/fp.db";

  /**
   * Message codes posted through getHandler() by helper methods and dispatched in handleMessage.
   */
  private static final int MSG_UPDATE_FIRMWARE_VERSION = 100;
  private static final int MSG_UPDATE_SERIAL_NUMBER = 101;
  private static final int MSG_UPDATE_FINGERPRINT = 102;
  private static final int MSG_UPDATE_TIME_INFORMATION = 103;
  private static final int MSG_ENABLE_BUTTONS = 104;

  /**
   * Request codes passed to startActivityForResult and matched again in onActivityResult.
   */
  private final Integer TAKE_PHOTO = 1,
          SCAN_ID_DOCUMENT = 2;

  private TextView feedback;
  private EditText id_number;
  private Button btnLeftIndex, btnLeftThumb, btnRightIndex, btnRightThumb,
          takePhoto, enroll;

  private File photoFile;

  /**
   * fingerprintsCaptured counts successful extractions. finger is the slot the next task writes
   * to: 1 left thumb, 2 left index, 3 right thumb, 4 right index.
   */
  private Integer fingerprintsCaptured = 0, finger = 0;
  /**
   * Compared with fingerprintsCaptured in enableEnrollButton; enrolment needs exactly this many
   * captures.
   */
  private final Integer fingerprintsToCapture = 4;

  /**
   * Five entries so that finger numbers 1 to 4 index the list directly. Entry 0 is filled on the
   * first capture but doEnroll never reads it.
   */
  ArrayList<byte[]> fingerprintBytes = new ArrayList<>(fingerprintsToCapture + 1);

  /**
   * The list starts empty, so the first successful capture fills every slot before set() is used;
   * set() on an empty list would throw IndexOutOfBoundsException.
   */
  private Boolean firstCapture = true;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_enrol);

    // Single scanner handle shared by open, close and every scan task.
    mFingerprintScanner = FingerprintScanner.getInstance(this);
    String documentType = getIntent().getStringExtra("DocumentType");
    takePhoto = findViewById(R.id.takePhoto);
    btnLeftThumb = findViewById(R.id.btnLeftThumb);
    btnLeftIndex = findViewById(R.id.btnLeftIndex);
    btnRightThumb = findViewById(R.id.btnRightThumb);
    btnRightIndex = findViewById(R.id.btnRightIndex);
    Button scanID = findViewById(R.id.scanID);
    enroll = findViewById(R.id.btnEnrol);
    id_number = findViewById(R.id.id_number);
    feedback = findViewById(R.id.txtFeedback);
    mFingerprintImage = findViewById(R.id.fingerprint);

    // An ID document disables typing, so the number comes only from a barcode scan. A passport is
    // typed by hand and the scan button is hidden. Any other value keeps the layout defaults.
    if ("ID".equals(documentType)) {
      id_number.setEnabled(false);
      id_number.setHint(R.string.id_number);
    } else if ("Passport".equals(documentType)) {
      id_number.setEnabled(true);
      id_number.setHint(R.string.passport_number);
      scanID.setVisibility(View.GONE);
    }

    // The slot is written before the task is queued, because the task reads `finger` when it
    // stores the template and when it marks a button.
    btnLeftThumb
            .setOnClickListener(
                    v -> {
                      Log.i(Config.TAG, "Scan fingerprint clicked");
                      finger = 1;
                      getExecutor().execute(new FingerprintScannerTask());
                    });

    btnLeftIndex
            .setOnClickListener(
                    v -> {
                      Log.i(Config.TAG, "Scan left index fingerprint clicked");
                      finger = 2;
                      getExecutor().execute(new FingerprintScannerTask());
                    });

    btnRightThumb
            .setOnClickListener(
                    v -> {
                      Log.i(Config.TAG, "Scan fingerprint clicked");
                      finger = 3;
                      getExecutor().execute(new FingerprintScannerTask());
                    });

    btnRightIndex
            .setOnClickListener(
                    v -> {
                      Log.i(Config.TAG, "Scan right fingerprint clicked");
                      finger = 4;
                      getExecutor().execute(new FingerprintScannerTask());
                    });

    scanID
            .setOnClickListener(
                    v -> {
                      Log.d(Config.TAG, "Scan ID clicked!");
                      Intent scanBarcode = new Intent(this, ScanWrapperActivity.class);
                      startActivityForResult(scanBarcode, SCAN_ID_DOCUMENT);
                    });

    takePhoto
            .setOnClickListener(
                    v -> {
                      Log.i(Config.TAG, "Take photo clicked");
                      Intent takePhoto = new Intent(this, CameraWrapperActivity.class);
                      startActivityForResult(takePhoto, TAKE_PHOTO);
                    });

    // An empty JWT makes this click do nothing.
    enroll
            .setOnClickListener(
                    v -> {
                      Log.i(Config.TAG, "Scan fingerprint clicked");
                      if (!Config.USER_JWT.equals("")) doEnroll();
                    });

    // Re-checks the enrol rule after every edit, so typing a passport number can unlock the
    // button.
    id_number.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
        enableEnrollButton();
      }
    });
  }

  @Override
  protected void handleMessage(Message msg) {
    // Dispatches on msg.what; codes not listed here go to the superclass handler.
    switch (msg.what) {
      case MSG_UPDATE_FIRMWARE_VERSION:
        Log.d(Config.TAG, "Firmware version: " + (String) msg.obj);
        break;
      case MSG_UPDATE_SERIAL_NUMBER:
        Log.d(Config.TAG, "Serial number: " + (String) msg.obj);
        break;
      case MSG_UPDATE_FINGERPRINT:
        mFingerprintImage.setImageBitmap((Bitmap) msg.obj);
        break;
      case MSG_UPDATE_TIME_INFORMATION:
        String[] texts = (String[]) msg.obj;
        Log.d(
                Config.TAG,
                "captureTime = "
                        + texts[0]
                        + "ms, extractTime = "
                        + texts[1]
                        + "ms, generalizeTime = "
                        + texts[2]
                        + "ms, verifyTime = "
                        + texts[3]
                        + "ms");
        break;
      // This case only logs the flag; no button state is changed here.
      case MSG_ENABLE_BUTTONS:
        Boolean enable = (Boolean) msg.obj;
        Log.d(Config.TAG, "enableButtons(" + enable + ")");
        break;
      default:
        super.handleMessage(msg);
        break;
    }
  }

  @Override
  protected synchronized void open() {
    // Runs only from the closed state (0). Setting 3 first makes a second call return early while
    // opening is in progress.
    if (mStatus.get() != 0) {
      return;
    }
    mStatus.set(3);
    showProgressDialog(getString(R.string.loading), "Opening device");
    // A fresh executor is created because close shuts the previous one down and scan tasks need
    // one to run on.
    createNewExecutor();

    // Power comes on before open. If open fails, power goes off and status returns to 0 so a later
    // open can try again.
    mFingerprintScanner.powerOn();
    int error = mFingerprintScanner.open();
    if (error == 0) {
      mStatus.set(1);
      showInformation("Open success", null);

      Result res = mFingerprintScanner.getFirmwareVersion();
      Log.d(Config.TAG, ((String) res.data));

      res = mFingerprintScanner.getSerial();
      Log.d(Config.TAG, ((String) res.data));

      int mLfdLevel = 0;
      mFingerprintScanner.setLfdLevel(mLfdLevel);

      enableButtons(true);

      // Bione algorithm used to extract and compare features from a fingerprint image that conform
      // to the ISO standard
      Log.i(Config.TAG, "Fingerprint algorithm version: " + Bione.getVersion());
      // A failed algorithm start only shows an error; the device stays open with status 1.
      if ((error = Bione.initialize(this, FP_DB_PATH)) != 0) {
        showError("Failed to initialize algorithm", PelnofenUtil.getErrorString(this, error));
      }
    } else {
      mFingerprintScanner.powerOff();
      mStatus.set(0);
      showError("Device open failed", PelnofenUtil.getErrorString(this, error));
    }
    dismissProgressDialog();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);

    // A taken photo locks the button and shows OK. photoFile is set only when the result carries a
    // path; otherwise it stays null and enrolment stays locked.
    if (requestCode == TAKE_PHOTO && resultCode == RESULT_OK) {

      takePhoto.setText(R.string.ok);
      takePhoto.setEnabled(false);

      if (intent.hasExtra("filePath")) photoFile = new File(Objects.requireNonNull(intent.getStringExtra("filePath")));

    } else if (requestCode == SCAN_ID_DOCUMENT && resultCode == RESULT_OK) {
      // Both the text and the raw bytes of the barcode go to the decoder.
      String bc = intent.getStringExtra("barcode");
      byte[] bcBytes = intent.getByteArrayExtra("barcodeBytes");

      DecodeIdentificationDocument id = new DecodeIdentificationDocument(bc, bcBytes);

      Log.d(Config.TAG, "ID: " + id);

      String idNumber = id.getIdNumber();

      // A missing number, one of two or fewer characters, or an "Invalid" type clears the field.
      // Otherwise the field is filled later, by the server check in checkRegisteredIDNumber.
      if (idNumber == null || idNumber.length() <= 2 || id.getIdType().equals("Invalid")) {
        id_number.setText("");
      } else {
        checkRegisteredIDNumber(idNumber);
      }
    }
    // Runs for every result, including cancelled ones, so the enrol button always reflects the
    // current inputs.
    enableEnrollButton();
  }

  @Override
  protected synchronized void close() {
    // Mirror of open: does nothing when already closed, and shows status 2 while closing.
    if (mStatus.get() == 0) {
      return;
    }
    mStatus.set(2);
    showProgressDialog(getString(R.string.loading), "Closing device");

    // The executor is shut down and awaited before Bione.exit and the scanner close. A polling
    // task sees isShutdown() and leaves its capture loop.
    enableButtons(false);
    shutdownExecutorAndAwaitTermination();

    // Free up the resources occupied by the algorithm
    Bione.exit();
    // Close the fingerprint scanner
    int error = mFingerprintScanner.close();
    if (error == 0) {
      showInformation("Close success", null);
    } else {
      showError("Close failed", PelnofenUtil.getErrorString(this, error));
    }
    mFingerprintScanner.powerOff();
    mStatus.set(0);
    dismissProgressDialog();
  }

  /**
   * One capture, extract and store cycle for the slot in `finger`. Every exit path reports
   * timings, re-enables buttons and dismisses the dialog.
   */
  private class FingerprintScannerTask implements Runnable {

    @Override
    public void run() {
      // -1 prints as "Not done". generalizeTime and verifyTime are never measured here, so they
      // always report that.
      long captureTime = -1, extractTime = -1, generalizeTime = -1, verifyTime = -1;
      long startTime;
      FingerprintImage fi;
      Result res;

      enableButtons(false);
      showDialogRemovedIconAndTitle(getText(R.string.place_finger_on_scanner));
      // prepare() and finish() bracket the whole polling loop, and finish() also runs when the
      // loop ends because of shutdown.
      mFingerprintScanner.prepare();
      do {
        // Capture and get a fingerprint image that will be used to extract and compare features
        startTime = System.currentTimeMillis();
        res = mFingerprintScanner.capture();
        captureTime = System.currentTimeMillis() - startTime;

        // Get fingerprint image object
        fi = (FingerprintImage) res.data;

        if (fi != null) {
          Log.i(Config.TAG, "Fingerprint image quality is " + Bione.getFingerprintQuality(fi));
        }
        // -2005: capture not finished yet, keep polling until the executor is shut down
      } while (res.error == -2005 && !getExecutor().isShutdown());
      mFingerprintScanner.finish();

      // When the executor was shut down during polling, the task leaves without storing or
      // counting anything.
      if (getExecutor().isShutdown()) {
        updateTimeInformation(captureTime, extractTime, generalizeTime, verifyTime);
        enableButtons(true);
        dismissProgressDialog();
        return;
      }

      if (fi != null) {
        // Update fingerprint image
        updateFingerprintImage(fi);
      }

      // -2009: fake finger detected
      if (res.error == -2009) {
        showError(getString(R.string.fake_finger_detected), null);
        updateTimeInformation(captureTime, extractTime, generalizeTime, verifyTime);
        enableButtons(true);
        dismissProgressDialog();
        return;
      }

      // Any other non-zero capture code ends the task without storing a template.
      if (res.error != 0) {
        showError(getString(R.string.capture_image_failed), PelnofenUtil.getErrorString(EnrolFingerprints.this, res.error));
        updateTimeInformation(captureTime, extractTime, generalizeTime, verifyTime);
        enableButtons(true);
        dismissProgressDialog();
        return;
      }

      // A zero error code with no image still counts as a failed capture.
      if (fi == null) {
        showError(getString(R.string.capture_image_failed), "Fingerprint image is null");
        updateTimeInformation(captureTime, extractTime, generalizeTime, verifyTime);
        enableButtons(true);
        dismissProgressDialog();
        return;
      }

      showProgressDialog(getString(R.string.loading), getString(R.string.enrol));
      // Extract fingerprint features in compliance with ISO standard
      startTime = System.currentTimeMillis();
      // The ISO template produced here is what gets stored and later uploaded as hex.
      res = Bione.extractIsoFeature(fi);
      extractTime = System.currentTimeMillis() - startTime;
      if (res.error != 0) {
        showError(getString(R.string.next_tags), PelnofenUtil.getErrorString(EnrolFingerprints.this, res.error));
        updateTimeInformation(captureTime, extractTime, generalizeTime, verifyTime);
        enableButtons(true);
        dismissProgressDialog();
        return;
      }

      byte[] fpFeat = (byte[]) res.data;

      Log.e("Northwind", "fpFeat.length = " + fpFeat.length);

      // Example: if the first capture is the right thumb (3), slots 0 to 4 all get that array,
      // then set(3, …) rewrites slot 3. Slots 1, 2 and 4 keep this template until their own
      // fingers are captured.
      if (firstCapture) {
        for (int y = 0; y < fingerprintsToCapture + 1; y++) {
          fingerprintBytes.add(y, fpFeat);
        }
        firstCapture = false;
      }

      fingerprintBytes.set(finger, fpFeat);

      Log.e(Config.TAG, "FINGER NUMBER:" + finger);
      Log.e(Config.TAG, "LENGTH" + fpFeat.length);

      // After this success the button for the finger is disabled on the UI thread, so that finger
      // cannot be started again from its button.
      fingerprintsCaptured++;

      runOnUiThread(() -> {
        // Runs on the UI thread because enableEnrollButton changes views. It fires on the fourth
        // successful capture.
        if (fingerprintsCaptured == 4) enableEnrollButton();

        switch (finger) {
          case 1:
            btnLeftThumb.setEnabled(false);
            btnLeftThumb.setText(R.string.ok);
            break;
          case 2:
            btnLeftIndex.setEnabled(false);
            btnLeftIndex.setText(R.string.ok);
            break;
          case 3:
            btnRightThumb.setEnabled(false);
            btnRightThumb.setText(R.string.ok);
            break;
          case 4:
            btnRightIndex.setEnabled(false);
            btnRightIndex.setText(R.string.ok);
            break;
        }
      });

      updateTimeInformation(captureTime, extractTime, generalizeTime, verifyTime);
      enableButtons(true);
      dismissProgressDialog();
    }
  }


  /**
   * Converts the image to BMP bytes and decodes them. If either step gives null, a drawable from
   * resources is shown instead. The bitmap is posted to the handler.
   */
  private void updateFingerprintImage(FingerprintImage fi) {
    Bitmap bitmap = null;
    byte[] fpBmp;
    if (fi != null) {
      fpBmp = fi.convert2Bmp();
      if (fpBmp != null) {
        bitmap = BitmapFactory.decodeByteArray(fpBmp, 0, fpBmp.length);
      }
    }
    if (bitmap == null)
      bitmap =
              BitmapFactory.decodeResource(
                      getResources(), R.drawable.ic_qrcode_foreground);
    getHandler().sendMessage(getHandler().obtainMessage(MSG_UPDATE_FINGERPRINT, bitmap));
  }

  /**
   * Formats each duration for the timing log. Example: -1 gives "Not done", 0 gives "< 1ms", 37
   * gives "37ms". The array order matches the indexes read in handleMessage.
   */
  private void updateTimeInformation(long captureTime, long extractTime, long generalizeTime, long verifyTime) {
    String[] texts = new String[4];
    if (captureTime < 0) {
      texts[0] = "Not done";
    } else if (captureTime < 1) {
      texts[0] = "< 1ms";
    } else {
      texts[0] = captureTime + "ms";
    }
    if (extractTime < 0) {
      texts[1] = "Not done";
    } else if (extractTime < 1) {
      texts[1] = "< 1ms";
    } else {
      texts[1] = extractTime + "ms";
    }
    if (generalizeTime < 0) {
      texts[2] = "Not done";
    } else if (generalizeTime < 1) {
      texts[2] = "< 1ms";
    } else {
      texts[2] = generalizeTime + "ms";
    }
    if (verifyTime < 0) {
      texts[3] = "Not done";
    } else if (verifyTime < 1) {
      texts[3] = "< 1ms";
    } else {
      texts[3] = verifyTime + "ms";
    }
    getHandler().sendMessage(getHandler().obtainMessage(MSG_UPDATE_TIME_INFORMATION, texts));
  }

  /**
   * Asks the server whether this number is already enrolled, authorised with the current JWT.
   */
  private void checkRegisteredIDNumber(final String visitor_id_number) {
    AndroidNetworking.post(Config.BASE_URL + "api/v2/biometric-user/check_id.json")
            .addBodyParameter("imei", Config.IMEI)
            .addBodyParameter("id_number", visitor_id_number)
            .addHeaders("Authorization", "Bearer " + Config.USER_JWT)
            .setTag("CheckRegisteredID")
            .setPriority(Priority.HIGH)
            .build().
            getAsJSONObject(new JSONObjectRequestListener() {
              @Override
              public void onResponse(JSONObject jsonObject) {
                Log.e(Config.TAG, "Biometric Enroll response : " + jsonObject);
                String id = "";
                String left_index = "";

                try {
                  id = jsonObject.getString("visitor_id");
                  left_index = jsonObject.getString("left_index");
                } catch (JSONException e1) {
                  e1.printStackTrace();
                }
                // An empty left_index means no stored prints, so the field gets the number. This
                // also happens when a JSON key is missing, because the exception leaves both
                // strings empty. With prints stored and a known visitor_id, the activity moves to
                // the result screen and finishes.
                if (left_index.equals("")) {
                  id_number.setText(visitor_id_number);
                } else {
                  if (!id.equals("unknown")) {
                    Intent resultActivity = new Intent(EnrolFingerprints.this, ResultActivity.class);
                    resultActivity.putExtra("state", "information");
                    resultActivity.putExtra("message", "User already enrolled.");
                    startActivity(resultActivity);
                    finish();
                  } else id_number.setText(visitor_id_number);
                }
              }

              @Override
              public void onError(ANError error) {
                // Failures are only logged. The field stays as it was, so for an ID document
                // enrolment stays locked.
                if (error.getErrorCode() != 0) {
                  Log.e(Config.TAG, "Biometric Enroll errorCode : " + error.getErrorCode());
                  Log.e(Config.TAG, "Biometric Enroll errorBody : " + error.getErrorBody());
                  Log.e(Config.TAG, "Biometric Enroll errorDetail : " + error.getErrorDetail());
                } else Log.e(Config.TAG, "Biometric Enroll errorDetail : " + error.getErrorDetail());
              }
            });
  }

  private void enableButtons(boolean enable) {
    getHandler().sendMessage(getHandler().obtainMessage(MSG_ENABLE_BUTTONS, enable));
  }

  /**
   * All three must hold: exactly four captures, a photo file, and more than two characters in the
   * number field. Example: four captures, a photo and "A12" enables it; "12" does not.
   * Objects.equals compares the boxed Integer values.
   */
  private void enableEnrollButton() {
    if (!Objects.equals(fingerprintsCaptured, fingerprintsToCapture)
            || photoFile == null
            || id_number.getText().toString().length() <= 2) enroll.setEnabled(false);
    else {
      enroll.setEnabled(true);
      enroll.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Sends name, upper-cased number, four hex-encoded templates, the JPEG photo, device IMEI and
   * GPS in one multipart upload.
   */
  void doEnroll() {
    EditText name = findViewById(R.id.name);
    feedback.setTextColor(Color.BLUE);

    feedback.setText(R.string.sending);

    AndroidNetworking.upload(Config.BASE_URL + "api/v2/biometric-user/")
            .addMultipartParameter("name", name.getText().toString())
            .addMultipartParameter("id_number", id_number.getText().toString().toUpperCase())
            .addMultipartParameter("left_thumb", Util.ByteArrToHex(fingerprintBytes.get(1)))
            .addMultipartParameter("left_index", Util.ByteArrToHex(fingerprintBytes.get(2)))
            .addMultipartParameter("right_thumb", Util.ByteArrToHex(fingerprintBytes.get(3)))
            .addMultipartParameter("right_index", Util.ByteArrToHex(fingerprintBytes.get(4)))
            .addMultipartFile("user_photo", photoFile, "image/jpeg")
            .addMultipartParameter("imei", Config.IMEI)
            .addMultipartParameter("gps_lat", Config.GPS_LAT.toString())
            .addMultipartParameter("gps_long", Config.GPS_LONG.toString())
            .addMultipartParameter("template_type", "iso_19794_2")
            .addHeaders("Authorization", "Bearer " + Config.USER_JWT)
            .setTag("BiometricEnrol")
            .setPriority(Priority.HIGH)
            .build().getAsJSONObject(new JSONObjectRequestListener() {
      @Override
      public void onResponse(JSONObject response) {
        // The returned id is only logged; a missing key logs an empty string.
        String log_id = "";
        try {
          log_id = response.getString("id");
        } catch (JSONException je) {
          je.printStackTrace();
        }
        Log.d(Config.TAG, "Biometric Enroll successful id: " + log_id);
        Toast toast = Toast.makeText(EnrolFingerprints.this, "Enrollment completed", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, 20, 400);
        toast.show();
        // The local photo is deleted only after a successful upload, then the activity closes.
        Util.deleteFile(photoFile);
        finish();
      }

      @Override
      public void onError(ANError error) {

        feedback.setTextColor(Color.RED);
        feedback.setText("");

        if (error.getErrorCode() != 0) {
          // received ANError from server
          // error.getErrorCode() - the ANError code from server
          // error.getErrorBody() - the ANError body from server
          // error.getErrorDetail() - just a ANError detail
          Log.e(Config.TAG, "Biometric Enroll errorCode : " + error.getErrorCode());
          Log.e(Config.TAG, "Biometric Enroll errorBody : " + error.getErrorBody());
          Log.e(Config.TAG, "Biometric Enroll errorDetail : " + error.getErrorDetail());

          // 401 and 403 clear the JWT and close the activity; with the token empty, later enrol
          // clicks do nothing. 409 shows the user-exists text in the feedback view, and other
          // codes show a toast.
          switch (error.getErrorCode()) {
            case 401:
              Toast.makeText(getBaseContext(), "ERROR: NOT AUTHORIZED!", Toast.LENGTH_LONG).show();
              Config.USER_JWT = "";
              finish();
              break;
            case 403:
              Toast.makeText(getBaseContext(), "ERROR: Forbidden, do you have the correct role?", Toast.LENGTH_LONG).show();
              Config.USER_JWT = "";
              finish();
              break;
            case 409:
              feedback.setText(R.string.user_exists);
              break;
            default:
              Toast.makeText(getBaseContext(), "ERROR: " + error.getErrorDetail(), Toast.LENGTH_LONG).show();
              break;
          }
        } else {
          // error.getErrorDetail() : connectionError, parseError, requestCancelledError
          Log.e(Config.TAG, "Biometric Enroll errorDetail : " + error.getErrorDetail());
          Toast.makeText(getBaseContext(), "ERROR: " + error.getErrorDetail(), Toast.LENGTH_LONG).show();
        }
        // Re-enabled after every error, so the user can retry when the activity is still open.
        enroll.setEnabled(true);
      }
    });
  }
}
