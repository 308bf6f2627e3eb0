/*
 * Captures photos for one question, shrinks each capture into a smaller JPEG, sends that JPEG to
 * the Google Cloud Vision text-detection endpoint and stores the answer with the paths of the
 * shrunken photos. onCreate reads the question and container identifiers from the intent and binds
 * the take-photo and submit listeners. A capture result must come back with request code 1, and
 * photoIndex selects the matching entries in photoFiles and scaledPhotoFiles. submitAnswer saves
 * whatever answer holds, returns it to the caller and deletes the full-size originals. The back
 * key is refused for required questions and otherwise stores "Not Answered".
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OCRQuestion extends Activity
{
    TextView debugView;
    Button submitButton;

    /**
     * Saved and returned exactly as held; no method in this class assigns it, so it stays null
     * until set from outside.
     */
    String answer;

    /**
     * photoFiles.get(i) is the full-size capture and scaledPhotoFiles.get(i) its shrunken copy;
     * photoIndex starts at -1, meaning no photo yet, and must point at a valid pair before a
     * capture result arrives.
     */
    List<File> photoFiles = new ArrayList<File>();
    List<File> scaledPhotoFiles = new ArrayList<File>();
    Integer photoIndex = -1;

    private String questionId;
    private String containerType;
    private String containerId;
    private String localId;
    private Boolean required;

    public void submitAnswer(){
        // The originals are deleted before saving, so only the shrunken copies are referenced by
        // the stored row.
        BiometricHelper.deleteFiles(photoFiles);

        StringBuilder sb = new StringBuilder();
        // Joins the paths with commas and none before the first, e.g. "/a.jpg,/b.jpg"; with no
        // photos the result is an empty string.
        for (int i = 0; i < scaledPhotoFiles.size(); i++)
        {
            Log.d(AppConfig.TAG,"Putting photo: " + i);
            if (i != 0)
            {
                sb.append(",");
            }
            sb.append(scaledPhotoFiles.get(i).getAbsolutePath());
        }
        String photoPaths = sb.toString();
        String savedAt = DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString();
        ChecklistDatabase db = new ChecklistDatabase(this);
        db.saveAnswer(savedAt, AppConfig.deviceId.toString(), AppConfig.userId.toString(),
                containerType, localId, containerId, "text", questionId, answer, photoPaths, "");
        db.close();
        Intent returnIntent = new Intent();
        returnIntent.putExtra("response",answer);
        setResult(Activity.RESULT_OK,returnIntent);
        finish();
    }

    public void detectText(String encodedImage)
    {
        // The base64 text is inserted without escaping, which works because the base64 alphabet
        // contains no quote or backslash.
        String jsonData = "{\"requests\":[{\"image\":{\"content\":\"" + encodedImage + "\"},\"features\": [ {\"type\": \"TEXT_DETECTION\"}]}]}";

        try {
            // If parsing fails, the exception is only logged and no request or progress dialog is
            // created.
            JSONObject visionRequest = new JSONObject(jsonData);

            final ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage("Getting text...");
            pd.show();

            RequestQueue visionRequestQueue = Volley.newRequestQueue(this);

            Response.Listener<JSONObject> responseListener = new TextDetectionResponseListener(this, pd);
            Response.ErrorListener errorListener = new TextDetectionErrorListener(this, pd);

            String key = AppConfig.environment.equals("PRODUCTION") ? AppConfig.visionApiKey : AppConfig.visionApiKeyDebug;

            // Because a JSON body is supplied, Volley sends this request as a POST.
            JsonObjectRequest imageRequest =
                new JsonObjectRequest("https://vision.googleapis.com/v1/images:annotate?key=" + key, visionRequest,
                responseListener, errorListener);

            // Initial timeout 0 ms, at most one retry and a backoff multiplier of 1.0.
            imageRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(0, 1, 1.0f));

            visionRequestQueue.add(imageRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code, or a cancelled capture, leaves both files untouched and sends
        // nothing.
        if (requestCode == 1 && resultCode == RESULT_OK) {

            try {
                // The output stream opens before decoding, so the scaled file is created or
                // truncated even when every decode attempt below fails.
                FileOutputStream out = new FileOutputStream(scaledPhotoFiles.get(photoIndex));
                Bitmap bm = BitmapFactory.decodeFile(photoFiles.get(photoIndex).getAbsolutePath());
                if (bm != null) {
                    //check image resolution
                    int scale = 25;

                    // Larger photos get a smaller percentage: 9000x6000 at 10% gives 900x600,
                    // 6000x4000 at 15% gives 900x600, 4000x3000 at 20% gives 800x600, and
                    // 1600x1200 keeps 25% to give 400x300. Integer division truncates any
                    // fraction.
                    if (bm.getHeight() > 8000 || bm.getWidth() > 8000) {
                        scale = 10;
                    } else if (bm.getHeight() > 5000 || bm.getWidth() > 5000) {
                        scale = 15;
                    } else if (bm.getHeight() > 2000 || bm.getWidth() > 2000) {
                        scale = 20;
                    }

                    // The false filter flag selects the faster unfiltered scaling.
                    Bitmap scaledBm = Bitmap.createScaledBitmap(bm, bm.getWidth() * scale / 100, bm.getHeight() * scale / 100, false);
                    scaledBm.compress(Bitmap.CompressFormat.JPEG, AppConfig.jpegQuality, out);
                    out.flush();

                } else {
                    //bm is null
                    Log.d(AppConfig.TAG, "Trying inSample 2");
                    // When a full decode returns null, decoding retries at half width and height
                    // (inSampleSize 2, a quarter of the pixels).
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;
                    Bitmap sampledBm = BitmapFactory.decodeFile(photoFiles.get(photoIndex).getAbsolutePath(), options);
                    if (sampledBm == null) {
                        Log.d(AppConfig.TAG, "Trying inSample 4");
                        BitmapFactory.Options options2 = new BitmapFactory.Options();
                        options2.inSampleSize = 4;
                        // If the quarter-size decode also returns null, nothing is written to the
                        // output file.
                        sampledBm = BitmapFactory.decodeFile(photoFiles.get(photoIndex).getAbsolutePath(), options2);
                    } else {
                        //first inSample worked, so sample the inSampled
                        sampledBm = Bitmap.createScaledBitmap(sampledBm, sampledBm.getWidth() * 70 / 100, sampledBm.getHeight() * 70 / 100, false);
                    }
                    if (sampledBm != null) {
                        sampledBm.compress(Bitmap.CompressFormat.JPEG, AppConfig.jpegQuality, out);
                        out.flush();
                    }
                }

                out.close();

                //attempt to delete file from the system if the device was polluting Dcim directory
                if (AppConfig.pollutesDcim) {
                    Log.d(AppConfig.TAG, "This device is polluting DCIM");
                    String imagePath = BiometricHelper.getDcimFilePath();
                    File imageFile = new File(imagePath);
                    if (imageFile.delete()) {
                        Log.d(AppConfig.TAG, imageFile.getAbsolutePath() + " DELETED");
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.fromFile(imageFile)));
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            //get base64 for google vision api
            try {
                // Decodes the shrunken file rather than the original so Vision receives the
                // smaller image; this runs even if scaling failed, and a NullPointerException here
                // is only logged, so no request is sent.
                Bitmap forBase64 = BitmapFactory.decodeFile(scaledPhotoFiles.get(photoIndex).getAbsolutePath());
                detectText(BiometricHelper.encodeBitmap(forBase64));
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called: required questions only show a message, while
        // optional ones save "Not Answered" with no photo paths and finish.
        if (required)
        {
            Toast toast = Toast.makeText(this, "This is a required question", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 20,400 ); // you can define position and set offset
            toast.show();
        } else {
            String savedAt = DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString();
            ChecklistDatabase db = new ChecklistDatabase(this);
            db.saveAnswer(savedAt, AppConfig.deviceId.toString(), AppConfig.userId.toString(),
                    containerType, localId, containerId, "text", questionId, "Not Answered", "", "");
            db.close();
            Intent returnIntent = new Intent();
            returnIntent.putExtra("response", "Not Answered");
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocrquestion);
        //Get the intent and grab the question text
        Intent intent = getIntent();
        String questionText = intent.getStringExtra("question_text");
        questionId = intent.getStringExtra("question_id");
        this.containerType = intent.getStringExtra("container_type");
        this.containerId = intent.getStringExtra("container_id");
        this.localId = intent.getStringExtra("local_id");
        // Defaults to false when the extra is absent, which makes the back key save "Not
        // Answered".
        this.required = intent.getBooleanExtra("required", false);

        //bind the views for event listeners
        debugView = (TextView) findViewById(R.id.debug);
        TextView questionTextView = (TextView) findViewById(R.id.question_text);
        submitButton = (Button) findViewById(R.id.submit);

        Button takePhoto = (Button) findViewById(R.id.take_photo);

        //set the question text
        questionTextView.setText(questionText);

        //bind the actions
        submitButton.setOnClickListener(new SubmitAnswerListener(this));
        takePhoto.setOnClickListener(new TakePhotoListener(this));
    }
}
