package za.co.brireria.vac.device.blovedream;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidnetworking.common.Priority;
import com.za.finger.ZAZAPI;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import network.HttpRequestBuilder;
import networkerror.ApiError;
import networklistener.ResponseListener;

import za.co.brireria.vac.AppConfig;
import za.co.brireria.vac.AppResources;
import za.co.brireria.vac.AppUtils;
import za.co.brireria.vac.module.biometrics.BiometricDatabase;
import za.co.brireria.vac.util.ByteStringUtils;

public class U9000VerifyFPActivity extends androidx.appcompat.app.AppCompatActivity {

    private ImageView fingerprintImage;
    private ImageView userPhotoView;
    private TextView statusText;
    private EditText idInput;
    private Button verifyButton;
    private Button confirmButton;
    private Button secondaryButton;
    private Context context;

    private ZAZAPI reader;
    private String devicePath;
    private String lastStatus;

    private String idNumber;
    private String templateType;
    private BiometricDatabase biometricDb;
    private String userPhotoPath;

    HashMap<Integer, String> errorMessages;

    public U9000VerifyFPActivity() {
        errorMessages = new HashMap<>();

        this.idNumber = "";
        this.reader = new ZAZAPI();
        this.devicePath = "/dev/ttyS3";
        this.lastStatus = "";
        this.templateType = "iso_19794_2";
        this.userPhotoPath = "";
    }

    private void sleepMs(int times) {
        try {
            Thread.sleep(times);
        }
        catch (InterruptedException ex) {
            Object[] args = { ex.getMessage() };
            Log.e(AppConfig.logTag, String.format("Sleep Exception: %s", args));
        }
    }

    private void identifyFinger() {
        int FPId = 0;
        String consoleTag = AppConfig.logTag;

        userPhotoView.setImageResource(AppResources.DrawableIds.placeholderImage);
        fingerprintImage.setImageResource(AppResources.DrawableIds.placeholderImage);
        statusText.setText(getString(AppResources.StringIds.scanPrompt));

        // Poll the reader until one template is generated, giving up after about 500 attempts
        int ret = 0;
        int i = 0;
        while (FPId < 1) {
            ret = reader.GetImage();
            Log.e(AppConfig.logTag, "GetImage ret = "+ret );
            errorMessage(ret);
            Log.e(AppConfig.logTag, " time:"+(i) );
            if (ret == 0) {
                ret = reader.GenChar(FPId);
                Log.e(AppConfig.logTag, "GENCHAR "+checkResult(ret) );
                if (ret == 0) {
                    FPId++;
                }
            }
            sleepMs(10);
            i++;
            if(i>500){
                Log.e(AppConfig.logTag, " TIME:"+(i) );
                return;
            }
            if (ret ==0 || ret==40 || ret==48){
                continue;
            }else{
                Log.e(AppConfig.logTag, " NOT SURE "+checkResult(ret) );
                return;
            }
        }

        // At this point template must be available
        Cursor user = biometricDb.findUser(idNumber);
        if ((null != user) && (user.getCount() == 1)) {
            user.moveToFirst();
            String name = user.getString(1);
            userPhotoPath = user.getString(10);
            byte[] enrolledTemplateData = AppUtils.hexToBytes(user.getString(6).toLowerCase());
            int[] pnPageID = new int[1];
            int[] pScore = new int[1];
            int Ref = reader.SearchChar(0, pnPageID, pScore);
            errorMessage(Ref);

            if (Ref == 0) {
                Log.e(consoleTag,  errorMessage(Ref) + "  ID:" + pnPageID[0] + " score" + pScore[0]);
                String msg = name + " OK!\n";
                statusText.setText(msg);
                confirmButton.setVisibility(View.VISIBLE);
                statusText.setTextColor(Color.BLUE);
            } else  {
                Log.e(consoleTag, "  SEARCH FAILED:" + errorMessage(Ref));
                String msg = name + " NOT OK!\n";
                statusText.setText(msg);
                statusText.setTextColor(Color.RED);
            }
        }
        verifyButton.setEnabled(true);
    }

    private void fetchBiometricData() {
        HttpRequestBuilder
                .get(AppConfig.baseUrl + "api/v2/biometric-user/?id-number=" + Uri.encode(idNumber.toUpperCase()))
                .setPriority(Priority.MEDIUM)
                .addHeaders("Authorization", "Bearer " + AppConfig.accessToken)
                .build()
                .getAsJSONObject(new ResponseListener() {

                    // Loads the downloaded template into the reader so a scan can be searched against it
                    private void enrollFingerprint(final String isoLeftIndex) {

                        int[] paranum = new int[1];
                        int ret = reader.DelChar(1, 1000, paranum);
                        if (ret == 0) {
                            Log.e(AppConfig.logTag, "DelChar " + checkResult(ret) + "  Deleted:" + paranum[0]);
                        }
                        else {
                            Log.e(AppConfig.logTag, "DelChar " + checkResult(ret));
                        }
                        ret = reader.DownChar(0, AppUtils.hexToBytes(isoLeftIndex.toLowerCase()));
                        if (ret == 0) {
                            Log.e(AppConfig.logTag, "DownChar " + checkResult(ret));
                        }
                        else {
                            Log.e(AppConfig.logTag, "DownChar " + checkResult(ret));
                        }
                        sleepMs(10);
                        ret = reader.Merge(0, 1);


                        errorMessage(ret);


                        int[] emptyId = new int[1];
                        reader.GetEmptyID(1, 1000, emptyId);
                        int[] storeResult = new int[1];
                        ret = reader.StoreChar(1, 0, storeResult);
                        if (ret == 0) {
                            Log.e(AppConfig.logTag, "StoreChar " + checkResult(ret) + "  DuplicateNo:" + storeResult[0]);
                        }else if(ret == 24){
                            Log.e(AppConfig.logTag, "24" + " DuplicateNo:" + storeResult[0]);
                        }
                        else{
                            Log.e(AppConfig.logTag, "StoreChar Err " + checkResult(ret));
                        }
                    }

                    @Override
                    public void onError(ApiError apiError) {
                        Log.e(AppConfig.logTag, "ERROR FETCHING BIO DATA");
                        if (apiError.getErrorCode() != 0) {
                            apiError.getErrorCode();
                            apiError.getErrorBody();
                            apiError.getErrorDetail();

                            if (apiError.getErrorCode() == 404) {
                                statusText.setText(AppResources.StringIds.notFoundMessage);
                            }
                            else {
                                statusText.setText(String.valueOf(apiError.getErrorCode()));
                            }
                        }
                        else {
                            apiError.getErrorDetail();
                            statusText.setText(apiError.getErrorDetail());
                        }
                        statusText.setTextColor(Color.RED);
                        idInput.setEnabled(true);
                    }

                    @Override
                    public void onResponse(JSONObject jsonResult) {
                        try {
                            JSONObject jsonData = jsonResult.getJSONObject("data");
                            String name = jsonData.getString("name");
                            String norlezoLeftThumb = jsonData.getString("norlezo_left_thumb");
                            String norlezoRightThumb = jsonData.getString("norlezo_right_thumb");
                            String norlezoLeftIndex = jsonData.getString("norlezo_left_index");
                            String norlezoRightIndex = jsonData.getString("norlezo_right_index");
                            final String isoLeftThumb = jsonData.getString("iso_19794_2_left_thumb");
                            String isoRightThumb = jsonData.getString("iso_19794_2_right_thumb");
                            final String isoLeftIndex = jsonData.getString("iso_19794_2_left_index");
                            String isoRightIndex = jsonData.getString("iso_19794_2_right_index");
                            String thumbnail = jsonData.getString("thumbnail");

                            Thread thread = new Thread(() -> enrollFingerprint(isoLeftIndex));
                            thread.start();

                            if (isoLeftIndex.equals("") && !norlezoLeftIndex.equals("")) {
                                templateType = "norlezo";
                            }

                            biometricDb.saveUser(idNumber, name, norlezoLeftThumb, norlezoLeftIndex, norlezoRightThumb, norlezoRightIndex,
                                    isoLeftThumb, isoLeftIndex, isoRightThumb, isoRightIndex, thumbnail);

                            statusText.setText(AppResources.StringIds.verifiedMessage);
                            if (templateType.equals("norlezo")) {
                                statusText.append("\nPlease re-enroll as soon as possible");
                            }
                            verifyButton.setVisibility(View.VISIBLE);
                            verifyButton.setEnabled(true);
                        }
                        catch (JSONException ex) {
                            Log.e(AppConfig.logTag, "JSON ERROR FETCHING BIO DATA: " + ex.getMessage());
                        }
                    }
                });
    }

    private void onScanClick(View view) {
        String consoleTag = AppConfig.logTag;
        idInput.setEnabled(false);
        statusText.setText(AppResources.StringIds.scanPrompt);
        verifyButton.setEnabled(false);
        identifyFinger();
    }

    private void onConfirmClick(View view) {
        String consoleTag = AppConfig.logTag;
        Intent data = new Intent();
        data.putExtra("verified", true);
        data.putExtra("id_number", idNumber);
        data.putExtra("user_photo", userPhotoPath);
        setResult(RESULT_OK, data);
        finish();
    }

    private void initReader() {
        String consoleTag = AppConfig.logTag;

        byte[] port = devicePath.getBytes();
        int ret = reader.OpenDevice(port, 115200);
        Log.e(AppConfig.logTag, "OpenDevice ret = "+ret );
        checkResult(ret);
        if (ret == 0) {
            ret = reader.TestConection();
            Log.e(AppConfig.logTag, "TestConnection ret = "+ret );
            checkResult(ret);
        }
    }

    public String errorMessage(int ret) {
        byte[] errorCode = new byte[1024];
        reader.EorrorCode(0, ret, errorCode);
        String codestr = ByteStringUtils.bytesToString(errorCode);
        Log.e(AppConfig.logTag, "ErrorCode codestr = "+codestr );
        return codestr;
    }

    public String checkResult(int ret) {
        byte[] errorCode = new byte[1024];

        reader.EorrorCode(0, ret, errorCode);
        String codestr = ByteStringUtils.bytesToString(errorCode);
        if (codestr.equals("OK")){
            Log.e(AppConfig.logTag, "U9000 fingerprint reader response = " + codestr);
        }else{
            Log.e(AppConfig.logTag, "U9000 fingerprint reader ERROR = " + codestr);
        }

        lastStatus = codestr;
        return codestr;
    }

    public void exitButton(View view) {
        Intent data = new Intent();
        data.putExtra("verified", false);
        data.putExtra("id_number", idNumber);
        data.putExtra("user_photo", "");
        setResult(RESULT_OK, data);
        finish();
    }

    public void storeTemplate(byte[] pTemplate) {
        Log.e(AppConfig.logTag,  "storeFP: " + pTemplate.length + " " + AppUtils.bytesToHex(pTemplate, pTemplate.length));
        int ret = 0;
        int ModelID[] = new int[1];
        ModelID[0] = 1;
        int TemplateNo[] = new int[1];
        int serial = 1;
        ret = reader.DownChar(ModelID[0], pTemplate);
        if (ret == 0) {
            Log.e(AppConfig.logTag, "DownChar " + checkResult(ret));
        }
        else {
            Log.e(AppConfig.logTag, "DownChar " + checkResult(ret));
            return;
        }
        sleepMs(500);
        ret = reader.StoreChar(ModelID[0], serial, TemplateNo);
        if (ret == 0) {
            Log.e(AppConfig.logTag, "StoreChar " + checkResult(ret ) + "  response:" + TemplateNo[0]);
        }
        else {
            Log.e(AppConfig.logTag, "StoreChar " + checkResult(ret));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutIds.fingerprintLayout);

        ZAZAPI.a("1");

        context = this;
        Thread thread = new Thread(() -> initReader());
        thread.start();
        this.fingerprintImage = (ImageView) findViewById(AppResources.ViewIds.fingerprintImageView);
        this.userPhotoView = (ImageView) findViewById(AppResources.ViewIds.userPhotoView);

        this.verifyButton = (Button) findViewById(AppResources.ViewIds.verifyButton);
        this.confirmButton = (Button) findViewById(AppResources.ViewIds.confirmButton);
        this.secondaryButton = (Button) findViewById(AppResources.ViewIds.secondaryButton);
        this.idInput = (EditText) findViewById(AppResources.ViewIds.idNumberInput);
        this.statusText = (TextView) findViewById(AppResources.ViewIds.statusText);
        this.idNumber = getIntent().getStringExtra("id_number");

        this.biometricDb = new BiometricDatabase(context);
        this.biometricDb.open();
        fetchBiometricData();

        this.idInput.setText(this.idNumber);
        this.verifyButton.setOnClickListener((View view) -> onScanClick(view));
        this.confirmButton.setOnClickListener((View view) -> onConfirmClick(view));
    }

    @Override
    protected void onDestroy() {
        reader.CloseDevice();

        ZAZAPI.a("0");
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back navigation is ignored on this screen
    }
}
