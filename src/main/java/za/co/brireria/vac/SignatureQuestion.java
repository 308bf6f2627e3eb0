/*
 * Presents a question and a drawing pad and saves the drawn signature as a response. onCreate
 * reads the question and its container details from the launching intent and keeps Submit disabled
 * until the pad reports a stroke. Submit writes the signature bitmap to a PNG file, inserts a
 * database row holding the file path, and returns RESULT_OK with a "response" extra. When the
 * question is required, the back button is refused, so the activity closes only through
 * saveSignature.
 */
package za.co.brireria.vac;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class SignatureQuestion extends android.support.v7.app.AppCompatActivity {

	private String questionId, containerType, containerId, localId;
	private TextView debugView;
	private SignaturePad signaturePad;
	private Button clearButton, submitButton;
	private File signatureFile;
	private Boolean required = false;

	/**
	 * Errors while writing are printed and shown. No response is inserted and the activity stays
	 * open.
	 */
	public void saveSignature() {
		// The transparent variant keeps the area around the strokes unpainted in the saved PNG.
		Bitmap signatureBitmap = signaturePad.getTransparentSignatureBitmap();

		try {
			signatureFile = Hasher.createFile(999);

			FileOutputStream fo = new FileOutputStream(signatureFile);
			// PNG is lossless, so the quality value 100 has no effect on the output.
			signatureBitmap.compress(Bitmap.CompressFormat.PNG, 100, fo);

			fo.flush();
			fo.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.signature_save_error, Toast.LENGTH_LONG).show();
			return;
		}

		// In this Android format "kk" is the hour from 1 to 24, so 00:30 at night is written as
		// 24:30.
		String updated = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();

		DbHelper db = new DbHelper(this);
		// Stores the file's absolute path, not the image bytes, so the row is useful only while
		// that file exists.
		db.insertResponse(
			updated,
			ApiConstants.userId.toString(),
			ApiConstants.formId.toString(),
			containerType,
			localId,
			containerId,
			"image:signature",
			questionId,
			signatureFile.getAbsolutePath(),
                "",
                ""
		);
		db.close();

		// Reached only after both the file write and the insert, so the caller sees RESULT_OK only
		// for a saved signature.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("response", "signature");
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// For a required question the toast is shown and the activity stays open.
		if(required){
			Toast toast =  Toast.makeText(this, "This is a required!", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.TOP, 20, 400); // This will change the location of toast
			toast.show();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signature_question);
		Intent intent = getIntent();
		String questionText = intent.getStringExtra("question_text");
		questionId = intent.getStringExtra("question_id");
		containerType = intent.getStringExtra("container_type");
		containerId = intent.getStringExtra("container_id");
		localId = intent.getStringExtra("local_id");
		// A missing extra defaults to false, so the question is treated as optional unless the
		// caller says otherwise.
		required = intent.getBooleanExtra("required",false);
		TextView questionTextView = (TextView) findViewById(R.id.question_text);
		signaturePad = (SignaturePad) findViewById(R.id.signature_pad);
		debugView = (TextView) findViewById(R.id.debug);
		clearButton = (Button) findViewById(R.id.clear);
		submitButton = (Button) findViewById(R.id.submit);
		// Stays disabled until the pad reports a finished stroke; the Clear button starts enabled.
		submitButton.setEnabled(false);
		questionTextView.setText(questionText);

		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				signaturePad.clear();
			}
		});

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				saveSignature();
			}
		});

		signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
			@Override
			public void onStartSigning() {

			}

			@Override
			public void onSigned() {
				submitButton.setEnabled(true);
				// onSigned enables both buttons and onClear disables both, so after clearing,
				// Clear stays disabled until the next stroke.
				clearButton.setEnabled(true);
			}

			@Override
			public void onClear() {
				submitButton.setEnabled(false);
				clearButton.setEnabled(false);
			}
		});
	}
}
