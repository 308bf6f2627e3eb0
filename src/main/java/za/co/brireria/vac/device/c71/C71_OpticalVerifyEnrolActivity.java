/*
 * Sets up a fingerprint verification screen. It binds its views, gets the device handle through
 * d_2.f(), registers a VerifyScannerCallback on it and attaches a VerifyClickListener to the
 * verify button. If getting the handle throws, the message is shown in resultText and neither the
 * callback nor the click listener is set.
 */
package za.co.brireria.vac.device.c71;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import za.co.brireria.vac.R;

public class C71_OpticalVerifyEnrolActivity extends Activity {

    private ImageView fingerprintImage;
    private Button verifyButton;
    private Button acceptButton;
    private Button exitButton;
    TextView resultText;
    EditText idNumberField;
    com.rscja.deviceapi.d_2 scanner;
    String idValue = "";

    /**
     * Same value the enrol screen sends as template_type.
     */
    String templateType = "iso_19794_2";
    
    private void registerScannerCallback() {
        // Called only after scanner has been assigned; the callback receives this activity.
        scanner.a(new VerifyScannerCallback(this));
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);

        fingerprintImage =  findViewById(R.id.fingerprint);
        verifyButton =  findViewById(R.id.verify);
        acceptButton =  findViewById(R.id.accept);
        exitButton =  findViewById(R.id.exit);
        idNumberField =  findViewById(R.id.id_number);
        resultText =  findViewById(R.id.result);

        try {

            this.scanner = com.rscja.deviceapi.d_2.f();

        } catch (Exception ex) {

            resultText.setText(ex.getMessage());
            return;

        }

        registerScannerCallback();
        verifyButton.setOnClickListener(new VerifyClickListener(this));
        
    }
    
}
