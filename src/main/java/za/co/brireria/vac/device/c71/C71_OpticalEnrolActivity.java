/*
 * Collects an enrolment of ID number, name, photo and four fingerprint templates, then uploads it
 * as one multipart request. onCreate wires the buttons to listener objects, gets the fingerprint
 * device through d_2.f() and starts ReaderInitTask. That task waits two seconds, calls g() in the
 * background and shows the outcome in feedbackText. The photo path and scanned ID barcodes both
 * come back through onActivityResult, which reads the ID from a 720-byte card buffer or from
 * several text layouts. showEnrolButton reveals the enrol button once all four templates are
 * non-empty; submitEnrol validates and posts, and onDestroy calls d() on the device and deletes
 * the photo.
 */
package za.co.brireria.vac.device.c71;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;

import java.io.File;

import za.co.exid.exidlicense.ExIdLicense;
import za.co.exid.exidlicense.SADLCardInfo;
import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;

public class C71_OpticalEnrolActivity extends Activity {
   

    private EditText idNumberField;
    /**
     * Stays null when d_2.f() throws in onCreate, which is why releaseScanner checks it.
     */
    private com.rscja.deviceapi.d_2 scanner;
    Button leftThumbButton, leftIndexButton, rightThumbButton, rightIndexButton;
    private Button takePhotoButton;
    Button enrolButton;
    TextView feedbackText;
    
    File photoFile;
    /**
     * The two request codes must differ, because onActivityResult tells the photo result from the
     * scan result only by this value.
     */
    Integer takePhotoRequestCode = 1;
    Integer scanRequestCode = 2;

    /**
     * An empty string marks a template as not yet captured; showEnrolButton tests for exactly
     * that.
     */
    String templateLabel = "", selectedTemplate = "";
    String leftThumbTemplate = "", rightThumbTemplate = "";
    String leftIndexTemplate = "", rightIndexTemplate = "";

    private void displayCardInfo(byte [] cardBuffer) {
        // The card is decoded only while the licence reports authenticated. A null decode result,
        // or no authentication, falls through and clears the ID field.
        if (ExIdLicense.getInstance().isAuthenticated()){
            SADLCardInfo cardInfo = ExIdLicense.getInstance().decodeCard(cardBuffer);
            if (cardInfo != null){
                // immediate populate user interface
                idNumberField.setText(cardInfo.getIdNumber());
                Log.d(Config.TAG, cardInfo.getIdNumber());
                return;
            }
        }
        // failed
        idNumberField.setText("");
    }

    public void showEnrolButton(){
        // The button is only ever made visible here, never hidden; if any template is still empty,
        // its visibility is left unchanged.
        if (!leftIndexTemplate.equals("") && !leftThumbTemplate.equals("")
                && !rightIndexTemplate.equals("") && !rightThumbTemplate.equals(""))
            enrolButton.setVisibility(View.VISIBLE);
    }

    public void captureTemplate(String label){
        Log.d(Config.TAG, "Click for template of " + label + "!");
        // Replaces any earlier selection. The four template fields are not changed here.
        selectedTemplate = label;
        scanner.c(false);
    }

    // Validates the personal details and uploads the enrolment
    void submitEnrol(){

        EditText nameField = (EditText) findViewById(R.id.name);

        // Clears any earlier message and sets red as the default colour for the error cases; only
        // the upload path switches to blue.
        feedbackText.setText("");
        feedbackText.setTextColor(Color.RED);

        // The checks run in order and only the first failure is shown. For example, a 12-character
        // ID reports id_required even if the name is also blank.
        if (idNumberField.getText().length() != 13){
            feedbackText.setText(R.string.id_required);
        }else if (nameField.getText().length() < 5){
            feedbackText.setText(R.string.name_required);
        }else if (photoFile != null){
            feedbackText.setTextColor(Color.BLUE);
            feedbackText.setText(R.string.sending);
            // The four template fields are sent as they stand, since this method does not check
            // them. The response goes to a BiometricUploadCallback holding this activity.
            AndroidNetworking.upload(Config.BASE_URL + "api/v2/biometric-user/")
                    .addMultipartParameter("name", nameField.getText().toString())
                    .addMultipartParameter("id_number", idNumberField.getText().toString())
                    .addMultipartParameter("left_thumb", leftThumbTemplate)
                    .addMultipartParameter("left_index", leftIndexTemplate)
                    .addMultipartParameter("right_thumb", rightThumbTemplate)
                    .addMultipartParameter("right_index", rightIndexTemplate)
                    .addMultipartFile("user_photo", photoFile, "image/jpeg")
                    .addMultipartParameter("imei", Config.IMEI)
                    .addMultipartParameter("gps_lat", Config.GPS_LAT.toString())
                    .addMultipartParameter("gps_long", Config.GPS_LONG.toString())
                    .addMultipartParameter("template_type", "iso_19794_2")
                    .addHeaders("Authorization", "Bearer " + Config.USER_JWT)
                    .setTag("BiometricEnrol")
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONObject(new BiometricUploadCallback(this));
            // Returning here skips the re-enable below, so on the upload path the button's enabled
            // state is not changed by this method.
            return;
        }else{
            feedbackText.setText(R.string.photo_required);
        }

        // Reached only when one of the three checks failed, so the user can correct the input and
        // submit again.
        enrolButton.setEnabled(true);

    }

    public void releaseScanner(){
        if (scanner != null)
            scanner.d();
    }
    
    public void initScanner(){
        new ReaderInitTask().execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == takePhotoRequestCode && resultCode == RESULT_OK) {
            // The path comes from the filePath extra. Disabling the button allows one photo per
            // instance of this screen.
            photoFile = new File(data.getStringExtra("filePath"));
            takePhotoButton.setText(R.string.ok);
            takePhotoButton.setEnabled(false);
        } else if (requestCode == scanRequestCode && resultCode == RESULT_OK) {
            String barcode = data.getStringExtra("barcode");
            byte [] barcodeBuffer = data.getByteArrayExtra("barcodeBytes");

            // A byte buffer of exactly 720 bytes takes priority; anything else falls back to the
            // text value.
            if ((barcodeBuffer != null ) && (barcodeBuffer.length == 720)){
                displayCardInfo(barcodeBuffer);
            }else{
                // A 13-character text is used as the ID directly, matching the length submitEnrol
                // requires. This test comes first, so such a text is never parsed by the branches
                // below.
                if (barcode.length() == 13){
                    idNumberField.setText(barcode);
                }else if (barcode.contains("|")){
                    // Pipe separated text takes its fifth field as the ID; fewer than five fields
                    // clears the field.
                    String [] barcodeParts = barcode.split("\\|");
                    idNumberField.setText(barcodeParts.length > 4 ? barcodeParts[4] : "");
                }else if (barcode.startsWith("%TDL")){
                    // The text starts with '%', so element 0 is empty and element 1 is "TDL". For
                    // "%TDL%f1%f2%f3%f4%f5%f6", element 7 is f6. A text that also contains '|'
                    // takes the pipe branch instead.
                    String [] barcodeParts = barcode.split("%");
                    idNumberField.setText(barcodeParts[7]);
                }else
                    idNumberField.setText("");
                        
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enrol);

        takePhotoButton = (Button) findViewById(R.id.takePhoto);
        leftThumbButton = (Button) findViewById(R.id.btnLeftThumb);
        leftIndexButton = (Button) findViewById(R.id.btnLeftIndex);
        rightThumbButton = (Button) findViewById(R.id.btnRightThumb);
        rightIndexButton = (Button) findViewById(R.id.btnRightIndex);
        Button scanIdButton = (Button) findViewById(R.id.scanID);
        enrolButton = (Button) findViewById(R.id.btnEnrol);
        idNumberField = (EditText) findViewById(R.id.id_number);
        feedbackText = (TextView) findViewById(R.id.txtFeedback);

        Util.checkPermissions(this);

        scanIdButton.setOnClickListener(new ScanButtonClickListener(this));
        
        // The scan ID listener is already set, but if f() throws, onCreate returns before the
        // photo, finger and enrol buttons get listeners, so they do nothing.
        try {

            this.scanner = com.rscja.deviceapi.d_2.f();
        } catch (Exception ex) {
            feedbackText.setText(ex.getMessage());
            return;
        }

        // The task starts first and sleeps two seconds before calling g(), while the listener is
        // registered right away on the UI thread.
        initScanner();
        this.scanner.a(new ScannerInitListener(this));
        takePhotoButton.setOnClickListener(new TakePhotoClickListener(this));
        leftThumbButton.setOnClickListener(new LeftThumbClickListener(this));
        rightThumbButton.setOnClickListener(new RightThumbClickListener(this));
        leftIndexButton.setOnClickListener(new LeftIndexClickListener(this));
        rightIndexButton.setOnClickListener(new RightIndexClickListener(this));
        enrolButton.setOnClickListener(new EnrolClickListener(this));
        
    }
    
    @Override
    protected void onDestroy() {
        releaseScanner();
        // The captured photo is removed whenever this screen is destroyed, whether or not an
        // enrolment was sent.
        Util.deleteFile(photoFile);
        super.onDestroy();
    }

    /**
     * Initialises the fingerprint reader in the background.
     */
    public class ReaderInitTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * Created and shown in onPreExecute on the UI thread, and cancelled in onPostExecute.
         */
        ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // Fixed delay before g() is called. An interruption is only logged, and g() still
                // runs.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return C71_OpticalEnrolActivity.this.scanner.g();
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            progressDialog = new ProgressDialog(C71_OpticalEnrolActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("init...");
            // Touches outside the dialog do not dismiss the spinner while initialisation runs.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

        }

        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);

            progressDialog.cancel();
            // The outcome is shown twice: as a brief toast and as lasting on/off text in
            // feedbackText.
            if (!result) {
                Toast.makeText(C71_OpticalEnrolActivity.this, "init fail", Toast.LENGTH_SHORT).show();
                feedbackText.setTextColor(Color.RED);
                feedbackText.setText(R.string.off);
            } else {
                Toast.makeText(C71_OpticalEnrolActivity.this, "init success", Toast.LENGTH_SHORT).show();
                feedbackText.setTextColor(Color.BLUE);
                feedbackText.setText(R.string.on);
            }
            
        }

    }

}
