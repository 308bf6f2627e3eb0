package za.co.brireria.vac.module.questions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.R;
import za.co.brireria.vac.util.Dialog;
import za.co.brireria.vac.util.Html;

/**
 * QuestionImageOverlay is an Activity that allows users to view an image,
 * draw on it, and save the drawing. It handles image loading,
 * drawing management (clear), and saving the final overlaid image.
 */
public class QuestionImageOverlay extends AppCompatActivity{

    /**
     * Assigned only in saveOverlay. If createImageFile throws, it stays null and no result is
     * returned.
     */
    private File imageFile; // The file where the final overlaid image will be saved.
    private DrawableImageView imageView; // Custom ImageView for handling drawing and displaying the image.
    private Boolean required; // Flag indicating if the question is mandatory.
    private boolean marked; // Flag to track if the user has made any markings on the image.

    /**
     * This callback is triggered when the 'Clear' button is clicked.
     * It removes all user-made markings or drawings from the image.
     * @param view The clear button view.
     */
    private void onClearClicked(View view) {
        // Call the custom method in DrawableImageView to erase the drawings.
        imageView.clearDrawing();
    }

    /**
     * This callback is triggered when the 'Done' button is clicked.
     * It validates if the question was marked (if required) and then saves the result.
     * @param view The done button view.
     */
    private void onDoneClicked(View view) {
        // Get the current markedness status from the view.
        marked = imageView.getMarkingStatus();

        // If the question is required and not marked, show an error and block submission.
        if (!marked && required) {
            Util.toastie(QuestionImageOverlay.this, getString(R.string.requiredQuestionMessage));
            return; // Stop execution
        }

        // If validation passes, save the overlay and exit.
        saveOverlay();
    }

    /**
     * This callback is triggered when the 'Undo' button is clicked.
     * It shows a confirmation dialog before taking action.
     * @param view The undo button view.
     */
    private void onUndoClicked(View view) {
        showConfirmDialog();
    }

    /**
     * Handles the logic for when the user confirms an action in a dialog.
     * It returns an empty response with a special action code to the parent activity.
     * @param dialog The dialog that received the click event.
     * @param which The button that was clicked (e.g., DialogInterface.BUTTON_POSITIVE).
     */
    private void onDialogConfirm(DialogInterface dialog, int which) {
        switch (which){
            case DialogInterface.BUTTON_POSITIVE:
                // User clicked "Yes". Return a specific response and end the activity.
                Intent replyIntent = new Intent();
                replyIntent.putExtra("response", "");
                setResult(5000, replyIntent);
                finish();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // User clicked "No". Do nothing, dialog will close automatically.
                break;
        }
    }

    /**
     * Loads an image from the local file system and sets it into the DrawableImageView.
     * @param myImageFile The local image file to load.
     */
    private void loadImage(File myImageFile) {
        Log.e(Config.TAG, "myImageFile " + myImageFile.getAbsolutePath());
        // Use Picasso to load the file into the ImageView.
        Picasso.get().load(myImageFile).into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                // On success, invalidate the view to redraw it.
                imageView.invalidate();
                // Get the loaded bitmap from the ImageView's drawable.
                Bitmap drawable = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
                // Pass the bitmap to the custom drawing view to set it as the background for drawing.
                imageView.setupDrawing(drawable);
            }

            @Override
            public void onError(Exception e) {
                Log.e(Config.TAG, "myImageFile " + e.getMessage());
            }
        });
    }

    /**
     * Shows a confirmation dialog with "Yes" and "No" options.
     */
    public void showConfirmDialog() {
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> onDialogConfirm(dialog, which);

        // Build the AlertDialog
        new AlertDialog.Builder(QuestionImageOverlay.this).setMessage(R.string.confirmSubmitMessage)
                .setPositiveButton(R.string.yesButton, dialogClickListener)
                .setNegativeButton(R.string.noButton, dialogClickListener)
                .show();
    }

    /**
     * Saves the current drawn image as a PNG file.
     * It rescales the image before saving.
     */
    public void saveOverlay() {
        // This relies on the drawing cache being enabled in onCreate. The bitmap holds the base
        // image together with the markings as currently drawn.
        Bitmap b = imageView.getDrawingCache();
        int compressPercentage;

        // Apply different compression levels based on the original image size.
        if (b.getHeight() > 8000 || b.getWidth() > 8000) {
            compressPercentage = 30;
        } else if (b.getHeight() > 5000 || b.getWidth() > 5000) {
            compressPercentage = 40;
        } else if (b.getHeight() > 2000 || b.getWidth() > 2000) {
            compressPercentage = 50;
        } else {
            compressPercentage = 60;
        }

        // Override compression for specific device models.
        if(Config.DEVICE.equals("RG310")) {
            compressPercentage = 250;
        } else if(Config.DEVICE.equals("RG360")) {
            compressPercentage = 150;
        }

        // Create a scaled version of the bitmap.
        Bitmap smalledBitmap =  Bitmap.createScaledBitmap(b.copy(Bitmap.Config.ARGB_8888, true),
                (b.getWidth() * compressPercentage)/100,
                (b.getHeight() * compressPercentage)/100, false);

        // Save the bitmap to a file.
        try {
            imageFile = Util.createImageFile(QuestionImageOverlay.this, 999);


            FileOutputStream outStream = new FileOutputStream(imageFile);
            // The quality value 100 has no effect for PNG, because PNG is lossless.
            boolean written = smalledBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.flush();
            outStream.close();
            if (!written) {
                throw new IOException("Bitmap compression failed");
            }

        } catch (Exception e) {
            Log.e(Config.TAG, "Image Overlay Save Error: " + e.getMessage(), e);
            return;
        }

        // Prepare the result to be returned to the calling activity.
        Intent replyIntent = new Intent();
        // The caller receives the file path with the "overlay_image:" prefix, and the response is
        // fixed to "ATTACHMENT".
        replyIntent.putExtra("fileList", "overlay_image:" + imageFile.getAbsolutePath());
        replyIntent.putExtra("response", "ATTACHMENT");
        setResult(RESULT_OK, replyIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_overlay);

        // Retrieve data from the Intent that started this activity.
        Intent intent = getIntent();
        String question = intent.getStringExtra("questionText");
        String question_options = intent.getStringExtra("question_options");
        String test_folder = intent.getStringExtra("container_type");
        required = intent.getBooleanExtra("required", false);
        boolean issueExists = intent.getBooleanExtra("attached", false);

        // Get references to UI elements.
        Button clearButton = (Button) findViewById(R.id.clearButton);
        Button submitButton = (Button) findViewById(R.id.submitButton);
        ImageButton undoButton = (ImageButton) findViewById(R.id.undoButton);
        TextView newQuestionText = (TextView) findViewById(R.id.questionText);
        imageView = (DrawableImageView) findViewById(R.id.drawingView);

        // Enable the drawing cache on the custom view, used for
        // getting a bitmap of the drawings and the base image later on.
        imageView.setDrawingCacheEnabled(true);

        clearButton.setEnabled(true);
        submitButton.setEnabled(true);
        marked = imageView.getMarkingStatus(); // Initialize marked status from the view.

        // Check if an image is needed for this question.
        if (question_options != null && !question_options.isEmpty()) {
            // question_options is expected to be in the form folder/fileName. With no "/" in it,
            // options[1] throws an ArrayIndexOutOfBoundsException.
            String[] options = question_options.split("/");
            Log.e(Config.TAG + "OPTIONS", question_options);
            String testFolder = options[0];
            String imageFileName = options[1];
            String rootDirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            // The local lookup uses the same folder under external storage as GetOverlayActivity.
            File appFolder = new File(rootDirPath + "/Android/data/co.za.brireria.vac/" + testFolder);

            File myImageFile = new File(appFolder, imageFileName);

            // First, try to load the image from local storage.
            if (myImageFile.exists()) {
                loadImage(myImageFile);
            } else {
                // If the image doesn't exist locally, download it from the URL.
                final AlertDialog progressBar = Dialog.progressDialog(QuestionImageOverlay.this, getString(R.string.imageLoading));
                progressBar.show();
                // The download path uses the whole question_options, folder included, appended
                // after static/images/.
                String imageUrl = Config.BASE_URL + "static/images/" + question_options;
                Picasso.get().load(imageUrl).into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        progressBar.dismiss();
                        imageView.invalidate(); // Redraw
                        // setupDrawing must run only after the image has loaded, because it needs
                        // the loaded bitmap as the drawing base.
                        Bitmap drawable = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
                        imageView.setupDrawing(drawable);
                    }

                    @Override
                    public void onError(Exception e) {
                        progressBar.dismiss();
                        Log.e(Config.TAG, "myImageFile " + e.getMessage());
                        // If loading fails, the view has no base bitmap and setupDrawing is never
                        // called.
                        Util.toastie(QuestionImageOverlay.this, getString(R.string.imageLoadError));
                    }
                });
            }
        }

        // Hide the 'undo' button by default.
        undoButton.setVisibility(View.GONE);

        // Show the 'undo' button only in specific contexts (e.g., during a checklist)
        // and if the global configuration allows it.
        if ("Checklist".equals(test_folder) && Config.CHECKLIST_ALLOW_SAVING && !issueExists){
            undoButton.setVisibility(View.VISIBLE);
        } else if("Incident".equals(test_folder) && Config.INCIDENT_ALLOW_SAVING){
            undoButton.setVisibility(View.VISIBLE);
        }

        // Set the question text, formatting it for readability.
        newQuestionText.setText(Html.decode(question));

        // Assign click listeners to the buttons.
        clearButton.setOnClickListener((v) -> { onClearClicked(v); });
        submitButton.setOnClickListener((v) -> { onDoneClicked(v); });
        undoButton.setOnClickListener((v) -> { onUndoClicked(v); });

        // Handle back button presses, respecting the 'required' flag.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (required) {
                    Util.toastie(QuestionImageOverlay.this, getString(R.string.requiredQuestionMessage));
                } else {
                    // If not required, allow going back and send a "Not Answered" response.
                    Intent replyIntent = new Intent();
                    replyIntent.putExtra("response", "Not Answered");
                    setResult(RESULT_OK, replyIntent);
                    finish();
                }
            }
        });
    }
}
