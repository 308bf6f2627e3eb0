/*
 * Shows one checklist question that is answered by scanning, turns the scan result into a response
 * string and stores it. onActivityResult receives each result by its request code and either
 * parses the text itself or hands it to handleDriverLicense or handleDiskBarcode. Those paths fill
 * the response field, put it on screen, hide the scan controls and show the submit button.
 * submitResponse then writes response into ChecklistDatabase, with the question and container ids
 * read in onCreate, and returns it to the caller. Pressing Back writes "Not Answered" instead,
 * unless the question is required.
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import za.co.exid.exidlicense.ExIdLicense;
import za.co.exid.exidlicense.ExIdLicenseStartupActivity;
import za.co.exid.exidlicense.SADLCardInfo;

public class QuestionBarcode extends Activity {
    private Button scanButton;
    private Button showLicenseInfo;
    private TextView debugText;
    private TextView questionText;
    private String response;
    private String questionId;
    private String containerType;
    private String containerId;
    String questionOptions;
    private String localId;
    private byte[] barcodeBytes;
    /**
     * Starts empty so that the multi-scan branches, which append "\n" plus each new code, build on
     * "" rather than on null.
     */
    private String barcodeData = "";
    /**
     * Counts the codes appended by the multi-scan request codes. The count is shown on the scan
     * button through R.string.barcodes_captured.
     */
    private Integer scanCount = 0;
    private Boolean required = false;
    private ImageView driverPhoto;
    /**
     * Set only when the card photo was written to a file. submitResponse uses it to record the
     * photo's path.
     */
    private File imageFile;

    /**
     * Reorders a pipe-separated record, so "A|B|C|D|E" gives "B A, E". It reads index 4, so it
     * needs at least five fields, which the caller checks before calling.
     */
    private String str2S(String rawData) {
        String[] card = rawData.split("\\|");
        String summary = "";
        summary = card[1] + " " + card[0] + ", " + card[4];

        return summary;
    }

    private void handleDiskBarcode() {
        // A leading "%" makes card[0] empty, so the data fields start at index 1. More than 14
        // parts means every index read below, up to 14, exists. split drops trailing empty fields,
        // so those do not count toward the length.
        if (barcodeData.startsWith("%") && barcodeData.split("%").length > 14) {
            String[] card = barcodeData.split("%");
            // The response is fields 11, 9, 10, 6, 14 and 12, joined by commas with no spaces.
            response = card[11] + "," + card[9] + "," + card[10] + "," + card[6] + "," + card[14] + "," + card[12];
            debugText.setTextColor(Color.BLACK);
            debugText.setText(response);
            scanButton.setVisibility(View.GONE);
            questionText.setVisibility(View.GONE);
            showLicenseInfo.setVisibility(View.VISIBLE);
        } else {
            // Rejected data leaves the scan button visible, so the user can scan again.
            debugText.setTextColor(Color.RED);
            debugText.setText(R.string.invalid_disk);
        }
    }

    private void handleDriverLicense() {
        // Everything below runs only when ExIdLicense.e().a() is true. Otherwise the scan button
        // text becomes R.string.not_licensed and nothing else changes.
        if (ExIdLicense.e().a()) {
            SADLCardInfo cardInfo = ExIdLicense.e().a(barcodeBytes);
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

            // A null result is ignored silently: the screen stays as it was and response keeps its
            // previous value.
            if (cardInfo != null) {
                // The fifth value passes through sdf, so it is shown as yyyy-MM-dd.
                String debugString = String.format("Name:%s %s\r\nLic#:%s\r\nGender:%s\r\nExpiry:%s\r\nID: %s", cardInfo.d(), cardInfo.e(), cardInfo.f(), cardInfo.b(), sdf.format(cardInfo.g()), cardInfo.c());
                debugText.setText(debugString);
                String name = cardInfo.d() + " " + cardInfo.e();
                String id = cardInfo.c();
                scanButton.setVisibility(View.GONE);
                questionText.setVisibility(View.GONE);
                final Bitmap bitmap = BitmapFactory.decodeByteArray(cardInfo.a(), 0, cardInfo.a().length);
                driverPhoto.setImageBitmap(bitmap);
                driverPhoto.setVisibility(View.VISIBLE);
                // The stored response is the two values shown after Name, then a comma and the
                // value shown after ID.
                response = name + ", " + id;
                showLicenseInfo.setVisibility(View.VISIBLE);

                // Writing the photo is best-effort: any failure is printed and ignored, and the
                // on-screen result and response are already set.
                try {
                    imageFile = BiometricHelper.createImageFile(99);
                    FileOutputStream out = new FileOutputStream(imageFile);
                    // Quality 100 is the highest JPEG setting, which keeps the saved photo as
                    // close to the decoded bitmap as JPEG allows.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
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

    public void submitResponse() {
        // Insert to database and finish()
        debugText.setText("");
        String currentDateTimeString = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
        ChecklistDatabase cdb = new ChecklistDatabase(this);
        String imagePath;
        // Only ID_DOCUMENT questions with a saved photo record the photo's path, prefixed
        // "image:driver_photo:". It goes in the column that otherwise holds "text". Every other
        // argument is the same in both branches.
        if(questionOptions.equals("ID_DOCUMENT") && imageFile != null) {
            imagePath = "image:driver_photo:" + imageFile.getAbsolutePath();
            cdb.insertResponse(currentDateTimeString, AppConfig.checklistId.toString(), AppConfig.userId.toString(), containerType, localId, containerId, imagePath, questionId, response, "", "");
        } else {
            imagePath = "text";
            cdb.insertResponse(currentDateTimeString, AppConfig.checklistId.toString(), AppConfig.userId.toString(), containerType, localId, containerId, imagePath, questionId, response, "", "");
        }
        cdb.close();

        // The caller gets the response twice: as a database row and as the "response" extra with
        // RESULT_OK.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("response", response);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_question);

        Intent intent = getIntent();

        String questionTextString = intent.getStringExtra("question_text");
        // Kept in a field because both onCreate and submitResponse branch on it being equal to
        // ID_DOCUMENT.
        questionOptions = intent.getStringExtra("question_options");
        questionId = intent.getStringExtra("question_id");
        containerType = intent.getStringExtra("container_type");
        containerId = intent.getStringExtra("container_id");
        localId = intent.getStringExtra("local_id");
        required = intent.getBooleanExtra("required", false);

        debugText = (TextView) findViewById(R.id.debug);
        questionText = (TextView) findViewById(R.id.question_text);
        showLicenseInfo = (Button) findViewById(R.id.submit);
        scanButton = (Button) findViewById(R.id.scan_barcode);
        driverPhoto = (ImageView)findViewById(R.id.driver_photo);

        questionText.setText(questionTextString);

        // For ID_DOCUMENT, the license object gets AppConfig's account id, key and secret, and a
        // LicenseCallback for this activity is registered. ExIdLicenseStartupActivity is then
        // started on top. Any exception is printed, and the question still opens with the
        // relabelled scan button.
        if(questionOptions.equals("ID_DOCUMENT")) {
            scanButton.setText(R.string.scan_id_document);
            try {
                ExIdLicense license = ExIdLicense.e();
                license.e = AppConfig.exIdAccountId;
                license.g = AppConfig.exIdAccountKey;
                license.f = AppConfig.exIdAccountSecret;
                license.a(new LicenseCallback(this));
                startActivity(new Intent(this, ExIdLicenseStartupActivity.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        showLicenseInfo.setOnClickListener(new SubmitClickListener(this));

        scanButton.setOnClickListener(new ScanClickListener(this));

    }

    @Override
    public void onBackPressed() {
        // A required question cannot be left with Back: a toast appears near the top and the
        // activity stays open.
        if (required) {
            Toast toast = Toast.makeText(this, "This is a required question", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 20, 400);
            toast.show();
        } else {
            // Leaving an optional question still stores a row, with "Not Answered" as the
            // response. It returns RESULT_OK, so the caller receives it like any other answer.
            String currentDateTimeString = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
            ChecklistDatabase cdb = new ChecklistDatabase(this);
            cdb.insertResponse(currentDateTimeString, AppConfig.checklistId.toString(), AppConfig.userId.toString(), containerType, localId, containerId, "text", questionId, "Not Answered", "", "");
            cdb.close();

            Intent returnIntent = new Intent();
            returnIntent.putExtra("response", "Not Answered");
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(AppConfig.logTag, "BARCODE QUESTION Result Code: " + resultCode + " RequestCode: " + requestCode);
        // Each request code selects a parsing path. Results other than RESULT_OK are ignored and
        // leave the screen unchanged.
        if (requestCode == 99994) {
            if (resultCode == RESULT_OK) {
                barcodeBytes = intent.getByteArrayExtra("barcodeBytes");
                barcodeData = intent.getStringExtra("barcode");
                // A byte payload of exactly 720 bytes is treated as a driver's licence. Otherwise
                // the text is tried as pipe-delimited (five fields or more), then "%TDL", then a
                // 13-character value. Any other text returns without updating the screen.
                if (barcodeBytes != null && barcodeBytes.length == 720) {
                    handleDriverLicense();
                } else if(barcodeData != null) {
                    // For example, "A|B|C|D|E|F" has six parts and becomes "B A, E" through str2S.
                    if (barcodeData.contains("|") && barcodeData.split("\\|").length > 4) {
                        response = str2S(barcodeData);
                    } else if (barcodeData.startsWith("%TDL")) {
                        // Splitting "%TDL%..." gives an empty card[0] and "TDL" in card[1]. The
                        // response is field 8, a comma and a space, then field 7.
                        String[] card = barcodeData.split("%");
                        response = card[8] + ", " + card[7];
                    } else if (barcodeData.length() == 13) {
                        // A value of exactly 13 characters is stored as scanned.
                        response = barcodeData;
                    } else {
                        return;
                    }
                    debugText.setText(response);
                    scanButton.setVisibility(View.GONE);
                    questionText.setVisibility(View.GONE);
                    showLicenseInfo.setVisibility(View.VISIBLE);
                }
            }
        } else if (requestCode == 99993) {
            if (resultCode == RESULT_OK) {
                barcodeData = intent.getStringExtra("barcode");
                handleDiskBarcode();
            }
        } else if (requestCode == 99992) {
            if (resultCode == RESULT_OK) {
                // Each returned result is appended on its own line and counted. Starting from ""
                // with results ["A", "B"], barcodeData becomes "\nA\nB" and scanCount becomes 2.
                // Later returns keep appending, and the scan button stays visible so more codes
                // can be added.
                ArrayList<String> results = intent.getStringArrayListExtra("EXTRAS_RECOGNITION_RESULTS");
                for(String result: results) {
                    barcodeData = barcodeData + "\n" + result;
                    scanCount = scanCount + 1;
                }
                response = barcodeData;
                scanButton.setText(getApplicationContext().getString(R.string.barcodes_captured, scanCount));
                debugText.setText(barcodeData);
                showLicenseInfo.setVisibility(View.VISIBLE);
            }
        } else if (requestCode == 99991) {
            if (resultCode == RESULT_OK) {
                // Taken exactly as scanned, with no parsing.
                response = intent.getStringExtra("barcode");
                debugText.setText(response);
                scanButton.setVisibility(View.GONE);
                questionText.setVisibility(View.GONE);
                showLicenseInfo.setVisibility(View.VISIBLE);
            }
        } else if (requestCode == 99997) {
            if (resultCode == RESULT_OK) {
                // Accumulates like the 99992 branch, but with one code per result. response always
                // mirrors the whole accumulated text.
                barcodeData = barcodeData + "\n" + intent.getStringExtra("barcode");
                scanCount = scanCount + 1;
                response = barcodeData;
                scanButton.setText(getApplicationContext().getString(R.string.barcodes_captured, scanCount));
                debugText.setText(barcodeData);
                showLicenseInfo.setVisibility(View.VISIBLE);
            }
        }
    }
}
