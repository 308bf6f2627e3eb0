/*
 * Lets the user draw, clear and save a signature. Save refuses an empty pad, writes the bitmap as
 * a PNG file in app-private storage, and returns its path with a prefix. A failed write shows a
 * message and keeps the screen open, so the user can try again.
 */
package za.co.brireria.vac.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;

/**
 * Takes a signature under the "questionText" and returns it as a PNG in "fileList"
 * ("signature:<path>"). An empty pad cannot be saved.
 */
public class GetSignatureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_signature);
        TextView question = findViewById(R.id.signature_question);
        SignaturePad signaturePad = findViewById(R.id.signature_pad);
        Button clear = findViewById(R.id.clear_button);
        Button save = findViewById(R.id.save_button);
        Config.THEME.setButtonStates(this, new View[]{clear, save}, true);
        Config.THEME.setTextColour(this, question);

        String questionText = getIntent().getStringExtra("questionText");
        // Without a questionText extra, the default sign-here prompt is shown.
        question.setText(questionText != null ? questionText : getString(R.string.sign_here));

        clear.setOnClickListener(v -> signaturePad.clear());
        save.setOnClickListener(v -> {
            if (signaturePad.isEmpty()) {
                Util.toastie(this, getString(R.string.signature_required));
                return;
            }
            // The millisecond timestamp gives each save its own file name, such as
            // signature_<millis>.png, so repeated saves do not overwrite one another.
            File signature = new File(getFilesDir(), "signature_" + System.currentTimeMillis() + ".png");
            try (FileOutputStream out = new FileOutputStream(signature)) {
                // PNG is lossless, so the quality value of 100 has no effect. The transparent
                // bitmap leaves out the pad's background.
                signaturePad.getTransparentSignatureBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                Log.e(Config.TAG, "Cannot save signature", e);
                Util.toastie(this, getString(R.string.signature_save_failed));
                // Returning before setResult means no result is set when the write fails.
                return;
            }
            Intent result = new Intent();
            // The caller gets one string, such as "signature:/…/files/signature_<millis>.png".
            result.putExtra("fileList", "signature:" + signature.getAbsolutePath());
            setResult(RESULT_OK, result);
            finish();
        });
    }
}
