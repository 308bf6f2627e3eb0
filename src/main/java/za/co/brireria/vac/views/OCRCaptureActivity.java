package za.co.brireria.vac.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;

/**
 * Captures text from the camera: a photo of it is taken and shown, and the text read from it is
 * returned as "capturedText". No text-recognition engine is available here, so the text is read
 * off the photo into the field. With "LicensePlateMode" the text is a number plate: capitals and
 * digits only. Empty text is refused.
 */
public class OCRCaptureActivity extends Activity {

    private static final int TAKE_PHOTO = 1;

    private boolean licensePlateMode;
    private EditText capturedText;
    private ImageView photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr_capture);
        // Plate mode is off unless the caller sets the extra to true.
        licensePlateMode = getIntent().getBooleanExtra("LicensePlateMode", false);
        photo = findViewById(R.id.ocr_photo);
        capturedText = findViewById(R.id.captured_text);
        Button retake = findViewById(R.id.retake_button);
        Button done = findViewById(R.id.done_button);
        Config.THEME.setButtonStates(this, new View[]{retake, done}, true);
        Config.THEME.setTextColour(this, capturedText);
        if (licensePlateMode) {
            capturedText.setHint(R.string.license_plate);
            // The caps flag only sets the keyboard. Lower case can still be typed, so Done
            // upper-cases the text again.
            capturedText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        }

        retake.setOnClickListener(v -> takePhoto());
        done.setOnClickListener(v -> {
            String text = capturedText.getText().toString().trim();
            if (licensePlateMode) {
                // Upper-case before stripping, or lower-case letters would be dropped: " ab-12 cd
                // " becomes "AB-12 CD", then "AB12CD".
                text = text.toUpperCase().replaceAll("[^A-Z0-9]", "");
            }
            // Checked after stripping, so a plate typed as only spaces or punctuation is refused
            // too.
            if (text.isEmpty()) {
                Util.toastie(this, getString(R.string.no_text_captured));
                return;
            }
            Intent result = new Intent();
            result.putExtra("capturedText", text);
            setResult(RESULT_OK, result);
            finish();
        });

        // Opens the camera only on first creation. A recreated screen keeps its text and does not
        // open the camera again.
        if (savedInstanceState == null) {
            takePhoto();
        }
    }

    private void takePhoto() {
        startActivityForResult(new Intent(this, CameraWrapperActivity.class), TAKE_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty camera result leaves the current photo. A file that cannot be
        // decoded gives a null bitmap and clears it.
        if (requestCode == TAKE_PHOTO && resultCode == RESULT_OK && data != null) {
            photo.setImageBitmap(BitmapFactory.decodeFile(data.getStringExtra("filePath")));
        }
    }

    @Override
    public void onBackPressed() {
        // Back always cancels, even when text has been typed.
        setResult(RESULT_CANCELED);
        finish();
    }
}
