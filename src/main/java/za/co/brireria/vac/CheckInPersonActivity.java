/*
 * Drives one visitor check-in screen, from collecting evidence to posting it to the server. On
 * create it fills the reason and destination spinners from the server and shows or hides inputs
 * according to the ApiConstants flags. Each camera, barcode or ID scan returns through
 * onActivityResult, which updates shared fields: photoIndex with its two file lists, the joined
 * barcodes text, and the visitor identity plus sadlPhotoFile. A successful ID scan calls
 * checkRegistration, and either that check or the Submit button can end the screen by opening
 * ResultActivity or AttachedQuestionsActivity. Submit posts everything gathered as multipart form
 * data to pac/new.
 */
package za.co.brireria.vac;

import a.a.a.a.e_2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.a.b.u;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.exid.exidlicense.ExIdLicense;
import za.co.exid.exidlicense.SADLCardInfo;

public class CheckInPersonActivity extends Activity {
    private Button          recordButton;
    private Button          stopButton;
    private Button          playButton;
    private Button          submitButton;

    private Button          photoButton;
    private Button          barcodeButton;
    private Button          scanIdButton;
    private Spinner         reasonSpinner;
    private Spinner         destinationSpinner;

    private TextView        debugText;
    private MediaRecorder   myAudioRecorder;
    private EditText        free_text;
    /**
     * Request codes that onActivityResult compares against to tell camera, multi-barcode and
     * ID-scan results apart; each launcher passes its own code to startActivityForResult.
     */
    private Integer         photoRequestCode = 0;
    private Integer         barcodeRequestCode = 1;
    private Integer         idRequestCode = 2;
    /**
     * Running total of barcodes reported by ScanWrapperActivity, summed from each result's
     * barcode_count rather than counting scans.
     */
    private Integer         barcodeCount = 0;
    /**
     * Fixed path for the single voice note; it is deleted in onCreate and on Exit so Submit never
     * finds a leftover recording from an earlier visitor.
     */
    private String          recordingPath = null;
    /**
     * JPEG written from the photo on a decoded licence card. checkRegistration and Submit both
     * test whether it exists to decide whether a photo is sent, so it stays null for plain
     * ID-number scans.
     */
    File                    sadlPhotoFile;
    /**
     * Raw bytes from the last ID scan; their length decides whether loadLicenseInfo decodes them
     * as a card.
     */
    private byte[]          barcodeBytes;
    /**
     * All scanned barcode strings joined by newlines; starts empty so the first result is stored
     * without a leading separator.
     */
    private String          barcodes = "";
    /**
     * Visitor identity filled from an ID or licence scan and sent both to the registration check
     * and with the final submission; they stay null if nothing was scanned.
     */
    private String          visitorIdNumber;
    private String          visitorName;

    /**
     * Camera output files, one per capture, indexed by photoIndex.
     */
    List<File>              photoFiles       = new ArrayList<File>();
    /**
     * Stamped and downscaled copies of photoFiles at the same index; only these are uploaded on
     * Submit.
     */
    List<File>              uploadPhotoFiles = new ArrayList<File>();
    /**
     * Index of the most recent photo slot; -1 means none yet. The photo button increments it
     * before launching the camera and a cancelled capture decrements it, so onActivityResult reads
     * the slot the camera just wrote.
     */
    Integer                 photoIndex       = -1;

    /**
     * Decodes barcodeBytes through ExIdLicense only when the library reports a licence. On success
     * it fills the visitor fields, saves the card photo to sadlPhotoFile and starts the
     * registration check. A null decode result changes nothing.
     */
    private void loadLicenseInfo() {
        if (ExIdLicense.getInstance().isLicensed()) {
            SADLCardInfo sadlCardInfo;
            sadlCardInfo = ExIdLicense.getInstance().decodeCard(barcodeBytes);
            if (sadlCardInfo != null) {
                visitorIdNumber = sadlCardInfo.getIdNumber();
                visitorName = sadlCardInfo.getFirstNames() + " " + sadlCardInfo.getSurname();
                scanIdButton.setText(visitorIdNumber);
                // The card photo arrives as encoded image bytes, so it is decoded to a Bitmap
                // before being re-encoded as JPEG at quality 100.
                Bitmap photoBmp = BitmapFactory.decodeByteArray(sadlCardInfo.getPhoto(), 0, sadlCardInfo.getPhoto().length);
                try {
                    // Writing the file before checkRegistration matters, because that method sends
                    // the multipart request with the photo only if sadlPhotoFile exists. A failed
                    // write is logged and the check then takes the text-only path.
                    sadlPhotoFile    = Hasher.createImageFile(99);
                    FileOutputStream fos = new FileOutputStream(sadlPhotoFile);
                    photoBmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Runs only after a successful decode, so an undecodable card does not trigger a
                // check.
                checkRegistration();
            }
        } else {
            // Without a licence the card cannot be decoded, so the message is shown on
            // barcodeButton and no registration check happens.
            barcodeButton.setText(R.string.not_licensed);
        }
    }

    /**
     * Asks the server whether the scanned visitor is registered, showing a progress dialog until a
     * response or error arrives. Success leaves this screen for a result or question screen. An
     * error only dismisses the dialog, so the user stays here and can still submit normally.
     */
    void checkRegistration() {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("Checking Registration...");
        progress.show();
        String checkRegisteredURL = ApiConstants.baseUrl + "pac/check-registered.json";
        // With a saved card photo the request is multipart, carrying the same form fields plus the
        // photo. Otherwise a plain form post with only the fields is sent.
        if(sadlPhotoFile != null && sadlPhotoFile.exists()) {
            com.a.b.p.b_2<com.a.b.k> proxyErrorListener = new com.a.b.p.b_2<com.a.b.k>() {
                @Override
                public void a(com.a.b.k response) {
                    progress.dismiss();
                    // The question flow needs all three flags. If any is off, the response is read
                    // for contact details and shown as an access-granted result instead.
                    if(ApiConstants.attachedQuestionsEnabled && ApiConstants.pacQuestionsEnabled && ApiConstants.checkRegisteredQuestionsEnabled){
                        Intent intent;
                        Boolean showPAQuestions = false;
                        try {
                            JSONObject result = new JSONObject(new String(response.b));
                            String logId = result.getString("log_id");
                            // paOdds is uniform over 1..1000, so with randomizeQuestions on,
                            // values 1..499 skip the questions (499 in 1000) and 500..1000 show
                            // them. With randomizeQuestions off, questions are always shown.
                            int paOdds = new Random().nextInt(1000)+1;
                            Log.d(ApiConstants.logTag, "Random number: "+paOdds+" and "+ApiConstants.randomizeQuestions.toString());
                            if (!(ApiConstants.randomizeQuestions && (paOdds < 500))) {
                                showPAQuestions = true;
                            }

                            if (showPAQuestions) { // 50% chance of showing PA
                                intent = new Intent(CheckInPersonActivity.this, AttachedQuestionsActivity.class);
                                intent.putExtra("container", "PACin");
                                intent.putExtra("instance_id", logId);
                                intent.putExtra("slug", ApiConstants.questionsSlug);
                            } else {
                                intent = new Intent(CheckInPersonActivity.this, ResultActivity.class);
                                intent.putExtra("state", "success");
                                intent.putExtra("message", "Check in successful");
                            }
                            startActivity(intent);
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Stays as plain "Access Granted" if the body lacks contact_name or
                        // contact_phone or is not JSON, so a success response always reaches
                        // ResultActivity.
                        String message = "Access Granted";
                        Log.d(ApiConstants.logTag, new String(response.b));
                        try {
                            String contactPerson, contactPhone;
                            JSONObject result = new JSONObject(new String(response.b));
                            contactPerson = result.getString("contact_name");
                            contactPhone  = result.getString("contact_phone");
                            message = "Access Granted\nContact: " + contactPerson + " (" + contactPhone + ")";
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Intent intent = new Intent(CheckInPersonActivity.this, ResultActivity.class);
                        intent.putExtra("state", "success");
                        intent.putExtra("message", message);
                        startActivity(intent);
                        finish();
                    }
                }
            };

            // On a failed check the dialog is closed and no screen is opened, leaving the visitor
            // free to continue the normal check-in.
            com.a.b.p.a_2 proxyErrorListener1 = new com.a.b.p.a_2() {
                @Override
                public void a(u error) {
                    progress.dismiss();
                }
            };
            // Multipart Post request
            MultipartRequest mrpr = new MultipartRequest(1, checkRegisteredURL, proxyErrorListener, proxyErrorListener1) {
                @Override
                protected Map<String, String> l()
                {
                    // Device telemetry and the visitor ID sent with the multipart check; the
                    // plain-post path below builds an identical map, so a new field must be added
                    // to both.
                    Map<String, String> params = new HashMap<>();
                    params.put("imei", ApiConstants.imei);
                    params.put("batt_lvl", ApiConstants.batteryLevel.toString());
                    params.put("version", ApiConstants.appVersion);
                    params.put("device", ApiConstants.deviceModel);
                    params.put("gps_lat", ApiConstants.gpsLat.toString());
                    params.put("gps_long", ApiConstants.gpsLong.toString());
                    params.put("sim_serial", ApiConstants.simSerial);
                    params.put("visitor_id_number", visitorIdNumber);

                    return params;
                }

                @Override
                protected Map<String, MultipartRequest.DataPart> getByteData() {
                    Map<String, MultipartRequest.DataPart> params = new HashMap<>();

                    // The card photo is read from disk when the request builds its body, so
                    // sadlPhotoFile must still exist at that point; Exit deletes it.
                    params.put("driver_photo", new MultipartRequest.DataPart("driver_photo.jpg", Hasher.readFileBytes(sadlPhotoFile.getAbsolutePath()), "image/jpeg"));

                    return params;
                }

            };
            RequestQueueSingleton.getInstance(this).addToRequestQueue(mrpr);
        } else {
            // Text-only registration check used when no card photo was saved, such as after a
            // 13-digit ID or a pipe- or %TDL-formatted scan. It never offers the question flow.
            com.a.b.a.p.a(this).a(new com.a.b.a.o(1, checkRegisteredURL, new com.a.b.p.b_2<String>() {
                @Override
                public void a(String response) {
                    progress.dismiss();
                    // Defaults to "Access Granted" so a body without contact details still yields
                    // a success result.
                    String contactPerson, contactPhone, message = "Access Granted";
                    try {
                        JSONObject result = new JSONObject(response);
                        contactPerson = result.getString("contact_name");
                        contactPhone  = result.getString("contact_phone");
                        message = "Access Granted\nContact: " + contactPerson + " (" + contactPhone + ")";
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Intent intent = new Intent(CheckInPersonActivity.this, ResultActivity.class);
                    intent.putExtra("state", "success");
                    intent.putExtra("message", message);
                    startActivity(intent);
                    finish();
                }
            }, new com.a.b.p.a_2() {
                @Override
                public void a(u error) {
                    progress.dismiss();
                }
            }
            ) {
                @Override
                protected Map<String, String> l()
                {
                    Map<String, String> params = new HashMap<>();
                    params.put("imei", ApiConstants.imei);
                    params.put("batt_lvl", ApiConstants.batteryLevel.toString());
                    params.put("version", ApiConstants.appVersion);
                    params.put("device", ApiConstants.deviceModel);
                    params.put("gps_lat", ApiConstants.gpsLat.toString());
                    params.put("gps_long", ApiConstants.gpsLong.toString());
                    params.put("sim_serial", ApiConstants.simSerial);
                    params.put("visitor_id_number", visitorIdNumber);

                    return params;
                }

            });
        }
    }

    /**
     * Fetches the reason list for this device's IMEI and fills the reason spinner in the order
     * returned. An empty or unparsable list leaves the spinner without a selection, which Submit
     * then rejects.
     */
    public void loadReasons(){
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("Getting reasons for entry...");
        progress.show();

        com.a.b.o queue = com.a.b.a.p.a(this);
        String getReasonsUrl = ApiConstants.baseUrl + "pac/reasons.json?imei="+ApiConstants.imei;
        com.a.b.a.l postRequest = new com.a.b.a.l(0, getReasonsUrl, null,
                new com.a.b.p.b_2<JSONObject>() {
                    @Override
                    public void a(JSONObject response) {
                        progress.dismiss();
                        try {
                            // Expects a top-level "reasons" array whose entries each carry a
                            // "reason" string; one missing key stops the whole list from loading.
                            JSONArray reasonsJson = response.getJSONArray("reasons");
                            String[] reasons = new String[reasonsJson.length()];

                            for (int i = 0; i < reasonsJson.length(); i++) {
                                JSONObject r = reasonsJson.getJSONObject(i);
                                reasons[i] = r.getString("reason");
                            }

                            // Looked up again here rather than through reasonSpinner, but both
                            // refer to the same view, so Submit reads whatever adapter is set
                            // here.
                            Spinner spinner = (Spinner) findViewById(R.id.reason);
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(CheckInPersonActivity.this, android.R.layout.simple_spinner_item, reasons);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinner.setAdapter(adapter);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new com.a.b.p.a_2() {
            @Override
            public void a(u error) {
                progress.dismiss();
                // A failed load is reported in debugText in red; the spinner stays empty and
                // Submit will refuse to proceed.
                debugText.setTextColor(Color.RED);
                debugText.setText(R.string.no_configuration_access_v);
            }
        }
        ) ;

        queue.a(postRequest);
    }

    /**
     * Mirrors loadReasons for the "destinations" array and its "destination" strings, filling the
     * destination spinner. Both requests start together in onCreate and each closes its own
     * progress dialog.
     */
    public void loadDestinations(){
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("Getting destinations for entry...");
        progress.show();

        com.a.b.o queue = com.a.b.a.p.a(this);
        String getDestinationsUrl = ApiConstants.baseUrl + "pac/destinations.json?imei="+ApiConstants.imei;
        com.a.b.a.l postRequest = new com.a.b.a.l(0, getDestinationsUrl, null,
                new com.a.b.p.b_2<JSONObject>() {
                    @Override
                    public void a(JSONObject response) {
                        progress.dismiss();
                        try {
                            JSONArray destinationsJson = response.getJSONArray("destinations");
                            String[] destinations = new String[destinationsJson.length()];

                            for (int i = 0; i < destinationsJson.length(); i++) {
                                JSONObject r = destinationsJson.getJSONObject(i);
                                destinations[i] = r.getString("destination");
                            }

                            Spinner spinner = (Spinner) findViewById(R.id.destination);
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(CheckInPersonActivity.this, android.R.layout.simple_spinner_item, destinations);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinner.setAdapter(adapter);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new com.a.b.p.a_2() {
            @Override
            public void a(u error) {
                progress.dismiss();
                debugText.setTextColor(Color.RED);
                debugText.setText(R.string.no_configuration_access_v);
            }
        }
        ) ;

        queue.a(postRequest);
    }

    /**
     * Dispatches on the request code set by the three launch buttons. Camera results produce a
     * stamped, downscaled upload copy. Barcode results add to the barcode list. ID results fill
     * the visitor identity and run the registration check.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(ApiConstants.logTag, "Result Code: " + resultCode + " RequestCode: " + requestCode);

        if (requestCode == photoRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // The label shows the count captured out of maxPhotoIndex + 1. For example, with
                // maxPhotoIndex 2, index 0 reads 1 of 3. At index 2 the cap is reached, so the
                // button is disabled instead.
                Integer expected = photoIndex + 1;
                if (photoIndex < ApiConstants.maxPhotoIndex) {
                    photoButton.setText(getApplicationContext().getString(R.string.photos_captured, expected, ApiConstants.maxPhotoIndex + 1));
                } else {
                    photoButton.setText(R.string.maximum_reached);
                    photoButton.setEnabled(false);
                }

                try {
                    // The stamped result goes to the upload copy at the same index, leaving the
                    // camera's original in photoFiles untouched.
                    OutputStream fOut = new FileOutputStream(uploadPhotoFiles.get(photoIndex));
                    Bitmap theImage   = BitmapFactory.decodeFile(photoFiles.get(photoIndex).getAbsolutePath());
                    // Decoded bitmaps are immutable, so a mutable ARGB_8888 copy is needed before
                    // a Canvas can draw on it. A null decode, for example an image too large to
                    // load, falls through to the sampled branch below.
                    Bitmap bmp        = theImage != null ? theImage.copy(Bitmap.Config.ARGB_8888, true) : null;
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    Calendar nowTime  = Calendar.getInstance();
                    String timeDetail = sdf.format(nowTime.getTime());

                    if(bmp != null) {
                        Canvas canvas = new Canvas(bmp);
                        Paint paint = new Paint();
                        paint.setTextSize(100);
                        paint.setColor(Color.YELLOW);
                        paint.setStyle(Paint.Style.FILL);
                        // The width of "yY" at text size 100 serves as an offset, so the timestamp
                        // baseline sits about one text height plus 20 px from the top and the text
                        // is not clipped.
                        Float width = paint.measureText("yY");

                        canvas.drawBitmap(theImage, 0, 0, null);
                        canvas.drawText(timeDetail, 20, width+20, paint);
                        // Percent of the original size kept. The default is 20, dimensions above
                        // 8000 give 10, height above 5000 gives 15, and height at most 2000 gives
                        // 25, so very large and small photos end up nearer a common size.
                        int scale = 20;

                        if(theImage.getHeight() > 8000 || theImage.getWidth() > 8000){
                            scale = 10;
                        }else if(theImage.getHeight() > 5000 || theImage.getHeight() > 5000){
                            scale = 15;
                        }else if(theImage.getHeight() <= 2000 && theImage.getHeight() <= 2000){
                            scale = 25;
                        }
                        // For example, a 4000x3000 photo keeps scale 20 and is saved as 800x600. A
                        // 1600x1200 photo gets 25 and becomes 400x300.
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bmp, theImage.getWidth()*scale/100, theImage.getHeight()*scale/100, false);
                        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, ApiConstants.jpegQuality, fOut);
                        fOut.flush();
                    }else{
                        // Fallback when full-size decoding returned null: decode at half size per
                        // side, then scale to 70%, so 4000x3000 becomes 2000x1500 and then
                        // 1400x1050.
                        Log.d(ApiConstants.logTag, "Trying inSample 2");
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 2;
                        Bitmap ghostbitmap = BitmapFactory.decodeFile(photoFiles.get(photoIndex).getAbsolutePath(), options);
                        Bitmap scaledBitmap;
                        if (ghostbitmap == null) {
                            Log.d(ApiConstants.logTag, "Trying inSample 4");
                            // Try to reduce better
                            options = new BitmapFactory.Options();
                            // If half size still fails, a quarter-size decode is used without
                            // further scaling, so 4000x3000 becomes 1000x750.
                            options.inSampleSize = 4;
                            ghostbitmap = BitmapFactory.decodeFile(photoFiles.get(photoIndex).getAbsolutePath(), options);
                            scaledBitmap = ghostbitmap;
                        } else {
                            scaledBitmap = Bitmap.createScaledBitmap(ghostbitmap, ghostbitmap.getWidth()*70/100, ghostbitmap.getHeight()*70/100, false);
                        }
                        Bitmap bmp2 = scaledBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        Canvas canvas = new Canvas(bmp2);
                        Paint paint = new Paint();
                        paint.setTextSize(100);
                        paint.setColor(Color.YELLOW);
                        paint.setStyle(Paint.Style.FILL);
                        Float width = paint.measureText("yY");

                        canvas.drawBitmap(scaledBitmap, 0, 0, null);
                        canvas.drawText(timeDetail, 20, width+20, paint);

                        bmp2.compress(Bitmap.CompressFormat.JPEG, ApiConstants.jpegQuality, fOut);
                        fOut.flush();
                    }

                    fOut.close();
                    // On devices flagged as also saving camera shots to DCIM, the newest DCIM
                    // image is deleted after the copy is written. The media scan broadcast then
                    // drops it from the gallery.
                    if(ApiConstants.pollutesDcim){
                        Log.d(ApiConstants.logTag, "This device is polluting DCIM");
                        String path = Hasher.getLastDcimImagePath();
                        File currentFile = new File(path);
                        boolean deleted = currentFile.delete();
                        if(deleted) { //remove from gallery
                            Log.d(ApiConstants.logTag, currentFile.getAbsolutePath() + " DELETED");
                            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            Uri contentUri = Uri.fromFile(currentFile);
                            mediaScanIntent.setData(contentUri);
                            this.sendBroadcast(mediaScanIntent);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // A cancelled or failed capture gives back the slot so the next press reuses the
                // same index.
                photoIndex -= 1;
                Log.e(ApiConstants.logTag, "Photo index: "+photoIndex);
                // The same DCIM cleanup is applied to cancelled captures, but only for this one
                // device model string.
                if(ApiConstants.deviceModel.equals("P809V50")){
                    Log.d(ApiConstants.logTag, "This is a P809V50 (KORESERV) device and it's polluting DCIM");
                    String path = Hasher.getLastDcimImagePath();
                    File currentFile = new File(path);
                    boolean deleted = currentFile.delete();
                    if(deleted) { //remove from gallery
                        Log.d(ApiConstants.logTag, currentFile.getAbsolutePath() + " DELETED");
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri contentUri = Uri.fromFile(currentFile);
                        mediaScanIntent.setData(contentUri);
                        this.sendBroadcast(mediaScanIntent);
                    }
                }
            }
        } else if (requestCode == barcodeRequestCode) {
            if(resultCode == Activity.RESULT_OK){
                byte[] licenseBytes = data.getByteArrayExtra("barcodeBytes");
                // An ID-card payload of this length is turned away here so a licence is not
                // recorded as an ordinary barcode.
                if(licenseBytes != null && licenseBytes.length == 720) {
                    Toast toast = Toast.makeText(this, "Please don't scan driver's license", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 20, 400);
                    toast.show();
                } else {
                    String result = data.getStringExtra("barcode");
                    Integer bcodeCount = data.getIntExtra("barcode_count", 1);
                    // For example, a first scan "X" with barcode_count 1 gives "X" and a count of
                    // 1. A next scan "Y" reporting 2 gives "X\nY" and a count of 3.
                    barcodes = (!barcodes.equals(""))
                            ? barcodes + "\n" + result
                            : result;
                    barcodeCount += bcodeCount;
                    barcodeButton.setText(getApplicationContext().getString(R.string.barcodes_captured, barcodeCount));
                }
            }
        } else if (requestCode == idRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getStringExtra("barcode");
                // Kept in the field so loadLicenseInfo can decode it without parameters.
                barcodeBytes  = data.getByteArrayExtra("barcodeBytes");

                // Submit is enabled here on any returned scan and disabled again below if the text
                // matches no known format.
                scanIdButton.setTextColor(Color.BLACK);
                submitButton.setEnabled(true);

                // A 720-byte payload is an encoded driver's license
                if(barcodeBytes != null && barcodeBytes.length == 720) {
                    loadLicenseInfo();
                } else {
                    // A 13-character result is taken whole as the ID number, and no name is set.
                    if(result.length() == 13) {
                        //likely South African ID No, not best way to handle
                        visitorIdNumber = result;
                    } else if( result.contains("|") && result.split("\\|").length > 4 ) {
                        // Pipe-separated scans need at least five fields, with the name built as
                        // field 1 then field 0 and the ID from field 4. For example, "A|B|C|D|E"
                        // gives the name "B A" and the ID "E".
                        String[] info = result.split("\\|");
                        visitorName = info[1] + " " + info[0];
                        visitorIdNumber = info[4];
                    } else if(result.startsWith("%TDL")) {
                        // Split on "%", where index 7 holds the ID and index 8 the name; a shorter
                        // payload will fail here.
                        String[] barcodeBits = result.split("%");
                        visitorName     = barcodeBits[8];
                        visitorIdNumber = barcodeBits[7];
                    } else {
                        // Unrecognised formats leave submission disabled and return before the
                        // registration check, marking the scan button red.
                        submitButton.setEnabled(false);
                        scanIdButton.setText(R.string.scan_error);
                        scanIdButton.setTextColor(Color.RED);
                        return;
                    }
                }

                // The button shows the scanned ID as confirmation before the server check starts.
                scanIdButton.setText(visitorIdNumber);
                checkRegistration();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Wires the form and sets the initial button states. Reasons and destinations are
        // requested first, then ApiConstants flags and the device model decide which inputs stay
        // visible.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_in_person);

        debugText = (TextView) findViewById(R.id.debug);
        //Elements
        free_text = (EditText) findViewById(R.id.free_text);
        EditText visitorPhone = (EditText) findViewById(R.id.visitor_phone);
        // This local EditText hides the visitorName field inside onCreate. Submit sends the
        // scanned field as visitor_name and this typed value as visitor_name_m.
        EditText visitorName  = (EditText) findViewById(R.id.visitor_name);
        TextView instruction  = (TextView) findViewById(R.id.instruction_text);
        TextView phoneLabel   = (TextView) findViewById(R.id.phone_label);
        TextView freeLabel    = (TextView) findViewById(R.id.free_label);

        photoButton     = (Button) findViewById(R.id.photo_button);
        barcodeButton   = (Button) findViewById(R.id.barcode_button);
        scanIdButton    = (Button) findViewById(R.id.scan_id_license);
        playButton      = (Button) findViewById(R.id.play);
        stopButton      = (Button) findViewById(R.id.stop);
        recordButton    = (Button) findViewById(R.id.record);
        Button exit     = (Button) findViewById(R.id.exit);
        submitButton    = (Button) findViewById(R.id.submit);
        reasonSpinner   = (Spinner) findViewById(R.id.reason);
        destinationSpinner = (Spinner) findViewById(R.id.destination);
        recordingPath   = Environment.getExternalStorageDirectory().getAbsolutePath() + "/recording.3gp";
        // Removes any recording left at the fixed path, since Submit attaches whatever file it
        // finds there.
        Hasher.deletePath(recordingPath);

        // Both requests run at once and each shows its own progress dialog; the spinners stay
        // empty until their response arrives.
        loadReasons();
        loadDestinations();

        // On these two device models the manual visitor fields and help text are hidden and notes
        // shrink to one line.
        if(ApiConstants.deviceModel.equals("RG310") || ApiConstants.deviceModel.equals("RG500")) {
            free_text.setLines(1);
            debugText.setVisibility(View.GONE);
            instruction.setVisibility(View.GONE);
            phoneLabel.setVisibility(View.GONE);
            visitorName.setVisibility(View.GONE);
            visitorPhone.setVisibility(View.GONE);
        }

        if(!ApiConstants.scanIdEnabled) {
            scanIdButton.setVisibility(View.GONE);
        } else {
            // ID scanning is set up only when enabled; otherwise the button is hidden and
            // idRequestCode results never arrive.
            Hasher.setupIdScanning(CheckInPersonActivity.this);
        }

        if(!ApiConstants.voiceNotesEnabled) {
            playButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.GONE);
            recordButton.setVisibility(View.GONE);
        } else {
            // Stop and Play start disabled, so the only order is Record, then Stop, then Play.
            stopButton.setEnabled(false);
            playButton.setEnabled(false);
        }

        if(!ApiConstants.freeTextEnabled) {
            freeLabel.setVisibility(View.GONE);
            free_text.setVisibility(View.GONE);
            instruction.setVisibility(View.GONE);
            phoneLabel.setVisibility(View.GONE);
            visitorName.setVisibility(View.GONE);
            visitorPhone.setVisibility(View.GONE);
        }

        if(!ApiConstants.barcodeScanEnabled) {
            barcodeButton.setVisibility(View.GONE);
        }

        //Record stuff
        myAudioRecorder = new MediaRecorder();
        // The recorder is configured once here with the fixed output path; the Record handler only
        // prepares and starts it.
        myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        myAudioRecorder.setOutputFile(recordingPath);

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // If prepare fails, the handler returns before toggling buttons, so Record
                    // stays enabled and Stop stays disabled.
                    myAudioRecorder.prepare();
                    myAudioRecorder.start();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                recordButton.setEnabled(false);
                stopButton.setEnabled(true);
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping finalises the file at recordingPath, which Play and Submit then read.
                // The recorder is released and cleared, and Record stays disabled after this.
                myAudioRecorder.stop();
                myAudioRecorder.release();
                myAudioRecorder = null;

                stopButton.setEnabled(false);
                playButton.setEnabled(true);
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new player is created for each press and reads the finished recording; Play
                // disables itself so the note plays once.
                MediaPlayer m = new MediaPlayer();
                playButton.setEnabled(false);

                try {
                    m.setDataSource(recordingPath);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    m.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                m.start();
            }
        });

        barcodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(ApiConstants.logTag, "Scan BARCODE clicked!");
                Intent intent = new Intent(CheckInPersonActivity.this, ScanWrapperActivity.class);
                // multi_scan asks the scanner for several codes at once, and the count it returns
                // is added to barcodeCount.
                intent.putExtra("multi_scan", true);
                startActivityForResult(intent, barcodeRequestCode);
            }
        });

        scanIdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(ApiConstants.logTag, "Scan ID clicked!");
                Intent intent = new Intent(CheckInPersonActivity.this, ScanWrapperActivity.class);
                startActivityForResult(intent, idRequestCode);
            }
        });

        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The index is advanced before the files are created, so both lists gain an entry
                // at this new slot.
                photoIndex++;
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Ensure that there's a camera activity to handle the intent
                if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                    // Create the File where the photo should go
                    try {
                        // The camera file and its upload copy are created together at the same
                        // index. Offsetting the upload argument by 100 keeps the two from sharing
                        // a name argument.
                        photoFiles.add(photoIndex, Hasher.createImageFile(photoIndex));
                        uploadPhotoFiles.add(photoIndex, Hasher.createImageFile(photoIndex + 100));
                    } catch (IOException e) {
                        // Error occurred while creating the File
                        Log.e("Create Image", "bla bla", e);
                        // If file creation fails, the index is rolled back so the next press tries
                        // the same slot.
                        photoIndex--;
                        return;
                    }
                    // Continue only if the File was successfully created
                    if (photoFiles.get(photoIndex) != null) {
                        // The camera writes straight into the pre-created file, which is why
                        // onActivityResult decodes from photoFiles rather than from the returned
                        // Intent.
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFiles.get(photoIndex)));
                        startActivityForResult(cameraIntent, photoRequestCode);
                    }
                }
            }
        });

        //Exit
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Exit removes every file this screen created, including photos, upload copies,
                // the voice note and the card photo, before closing without sending anything.
                Hasher.deleteFiles(photoFiles, uploadPhotoFiles);
                Hasher.deletePath(recordingPath);
                Hasher.deleteFile(sadlPhotoFile);

                finish();
                return;
            }
        });

        //Submit
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both spinners must have a selection; an empty list from a failed load blocks
                // submission here.
                if (reasonSpinner == null || reasonSpinner.getSelectedItem() == null) {
                    Toast toast = Toast.makeText(CheckInPersonActivity.this, "Please select a reason for entry", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }

                if (destinationSpinner == null || destinationSpinner.getSelectedItem() == null) {
                    Toast toast = Toast.makeText(CheckInPersonActivity.this, "Please select a destination", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }

                // Disabling the button at once stops repeated taps from sending duplicate
                // check-ins while the upload runs.
                submitButton.setEnabled(false);
                submitButton.setText(R.string.sending);

                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Africa/Johannesburg"));
                //Month starts on zero
                int month = calendar.get(Calendar.MONTH);
                int day   = calendar.get(Calendar.DAY_OF_MONTH);
                // Uses Johannesburg local time with the zero-based month incremented. For example,
                // month index 2 and day 5 give the month and day parts "03" and "05".
                String dateKey = calendar.get(Calendar.YEAR) + "-" + String.format(Locale.ENGLISH, "%02d", month + 1) + "-" + String.format(Locale.ENGLISH, "%02d", day);

                // A random number from 1 to 1000 goes into the hash and is also sent as the number
                // field, so the hash and its inputs travel together.
                int randomKey    = new Random().nextInt(1000) + 1;
                String source    = "androidapp";
                String toHash    = "SECRET_SALT_PLACEHOLDER " + source + " " + Integer.toString(randomKey) + " " + dateKey;
                // passed_key is the Hasher.hash of a fixed prefix, the source, the random number
                // and the date key, each separated by a space.
                final String passedKey = Hasher.hash(toHash);

                com.e.a.a.a_2 client = new com.e.a.a.a_2();
                com.e.a.a.o params = new com.e.a.a.o();
                params.a("imei", ApiConstants.imei);
                params.a("mobile", ApiConstants.mobileNumber);
                params.a("gps_long", ApiConstants.gpsLong);
                params.a("gps_lat", ApiConstants.gpsLat);
                params.a("sim_serial", ApiConstants.simSerial);
                params.a("passed_key", passedKey);
                params.a("source", "androidapp");
                params.a("access_granted", 1);
                params.a("number", randomKey);
                params.a("notes", free_text.getText().toString());
                params.a("reason", reasonSpinner.getSelectedItem().toString());
                params.a("destination", destinationSpinner.getSelectedItem().toString());
                // visitor_name holds the name from the ID or licence scan, and visitor_name_m
                // below holds what was typed; either may be empty.
                params.a("visitor_name", CheckInPersonActivity.this.visitorName);
                params.a("visitor_name_m", visitorName.getText());
                params.a("visitor_phone", visitorPhone.getText());
                params.a("visitor_id_num", visitorIdNumber);
                params.a("barcode", barcodes);
                params.a("version", ApiConstants.appVersion);
                params.a("batt_lvl", ApiConstants.batteryLevel.toString());

                // Upload photos
                for (int i = 0; i < uploadPhotoFiles.size(); i++) {
                    try {
                        Log.d(ApiConstants.logTag, "Putting photo: " + i);
                        // Each upload copy is sent under its own index as photo[0], photo[1] and
                        // so on. A missing file is logged and skipped without stopping the others.
                        params.a("photo[" + i + "]", uploadPhotoFiles.get(i));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                // Upload sadl photo
                if(sadlPhotoFile != null && sadlPhotoFile.exists()) {
                    try {
                        // The card photo is attached only if loadLicenseInfo managed to write it.
                        params.a("sadl_photo", sadlPhotoFile);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                // Upload voice note
                File voiceFile = new File(recordingPath);
                // The voice note is attached only if a recording exists at the fixed path, which
                // onCreate cleared at start.
                if (voiceFile.exists()) {
                    try {
                        params.a("voice_note", voiceFile);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                client.a(15000);
                // Posts the form to pac/new. The handler below opens the progress dialog, tracks
                // upload progress, then routes to a result or question screen on success or
                // failure.
                client.a(ApiConstants.baseUrl + "pac/new", params, new com.e.a.a.c_2() {
                    private ProgressDialog uploadProgress;
                    @Override
                    public void a(int statusCode, e_2[] headers, byte[] responseBody) {
                        // The dialog was created in the start handler at the bottom of this block,
                        // which the success, failure and progress handlers all rely on.
                        uploadProgress.dismiss();
                        Intent intent;

                        // Same question routing as checkRegistration, but the check-registered
                        // flag is not required here; with questions off, a plain success result is
                        // shown.
                        if(ApiConstants.attachedQuestionsEnabled && ApiConstants.pacQuestionsEnabled) {
                            Boolean showPAQuestions = false;
                            try {
                                JSONObject result = new JSONObject(new String(responseBody));
                                String logId = result.getString("log_id");
                                int paOdds = new Random().nextInt(1000)+1;
                                Log.d(ApiConstants.logTag, "Random number: "+paOdds+" and "+ApiConstants.randomizeQuestions.toString());
                                if (!(ApiConstants.randomizeQuestions && (paOdds < 500))) {
                                    showPAQuestions = true;
                                }

                                if (showPAQuestions) { // 50% chance of showing PA
                                    intent = new Intent(CheckInPersonActivity.this, AttachedQuestionsActivity.class);
                                    intent.putExtra("container", "PACin");
                                    intent.putExtra("instance_id", logId);
                                    intent.putExtra("slug", ApiConstants.questionsSlug);
                                } else {
                                    intent = new Intent(CheckInPersonActivity.this, ResultActivity.class);
                                    intent.putExtra("state", "success");
                                    intent.putExtra("message", "Check in successful");
                                }
                                startActivity(intent);
                                finish();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            intent = new Intent(CheckInPersonActivity.this, ResultActivity.class);
                            intent.putExtra("state", "success");
                            intent.putExtra("message", "Check in Successful");
                            startActivity(intent);
                            finish();
                        }

                    }

                    @Override
                    public void a(int statusCode, e_2[] headers, byte[] responseBody, Throwable error) {
                        // Turns the HTTP status into a user message, using the server's "error"
                        // text when the body carries one. All paths then open ResultActivity in
                        // the failure state.
                        uploadProgress.dismiss();
                        Log.e(ApiConstants.logTag, "Received error code:" + statusCode);
                        debugText.setTextColor(Color.RED);

                        String message = null;
                        if(responseBody != null) {
                            String errorRes = new String(responseBody);
                            try {
                                JSONObject result = new JSONObject(errorRes);
                                message = result.getString("error");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // 401 prefixes the server text with a ban notice and 400 uses the server
                        // text or a default. 403 and 422 have fixed messages, and every other
                        // status, including none at all, is reported as a connection timeout.
                        if(statusCode == 401) {
                            message = "Person Banned!\n" + message;
                        } else if (statusCode == 403) {
                            message = "Device not licensed?";
                        } else if (statusCode == 422) {
                            message = "Person not registered on this site!";
                        } else if (statusCode == 400) {
                            message =  message == null
                                    ? "Unable to create VAC log entry\nIs you device registered?"
                                    : message;
                        } else {
                            message = "ERROR: Connection Timeout" + "\n" + "Please check your network settings";
                        }

                        Intent intent = new Intent(CheckInPersonActivity.this, ResultActivity.class);
                        intent.putExtra("state", "failure");
                        intent.putExtra("message", message);
                        startActivity(intent);
                        finish();

                    }

                    @Override
                    public void a(long bytesWritten, long totalSize) {
                        // Integer percent of bytes sent; for example, 512 of 2048 bytes gives 25.
                        int progress = (int) ((bytesWritten * 100) / totalSize);
                        uploadProgress.setProgress(progress);
                    }

                    @Override
                    public void c() {
                        // Created when the upload starts, so the later handlers find a dialog to
                        // update and dismiss.
                        uploadProgress = new ProgressDialog(CheckInPersonActivity.this);
                        uploadProgress.setMessage("Uploading...");
                        uploadProgress.show();
                    }
                });
        }
        });
    }

}
