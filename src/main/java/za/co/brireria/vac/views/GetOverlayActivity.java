/*
 * Shows an image in a drawable view so the user can mark it up, then saves the marked view as a
 * PNG and returns its path as "filePath" with RESULT_OK. A "useFile" extra names a local file that
 * is loaded and later overwritten in place. An "imagePath" extra is a relative path, looked up in
 * the app's external data folder first and otherwise downloaded from the server's static images.
 * Back or a failed write returns RESULT_CANCELED.
 */
package za.co.brireria.vac.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.util.Dialog;
import za.co.brireria.vac.module.questions.DrawableImageView;

public class GetOverlayActivity extends androidx.appcompat.app.AppCompatActivity  {

    /**
     * The drawing cache is enabled in onCreate, so getDrawingCache returns the view as rendered,
     * markings included.
     */
    private DrawableImageView imageView;
    private File outputFile;
    /**
     * Filled from the "useFile" extra, or from "imagePath" when that extra is absent.
     */
    private  String imagePath;

    /**
     * True only when the caller sent "useFile"; saving then overwrites that file and no scaling is
     * applied.
     */
    private boolean useFile = false;

    /**
     * Picks the percentage from the larger side: over 8000 px gives 30, over 5000 gives 40, over
     * 2000 gives 50, otherwise 100. A 6000x3000 bitmap gives 40. RG310 then overrides any tier
     * with 250, and RG360 with 150.
     */
    private int computeScalePercent (Bitmap bitmap) {
        int scalePercent = 100;

        if (useFile) {
            // Setting to 100% so there is no scaling applied at runtime
            return 100;
        }

        if (bitmap.getHeight() > 8000 || bitmap.getWidth() > 8000) {
            scalePercent = 30;
        } else if (bitmap.getHeight() > 5000  || bitmap.getWidth() > 5000) {
            scalePercent = 40;
        } else if (bitmap.getHeight() > 2000  || bitmap.getWidth() > 2000) {
            scalePercent = 50;
        }

        if (Config.DEVICE.equals("RG310")) {
            scalePercent = 250;
        } else if (Config.DEVICE.equals("RG360")) {
            scalePercent = 150;
        }

        return scalePercent;
    }
    private void clearDrawing(View view) {
        imageView.clearDrawing();
    }


    private void saveResult(boolean markingStatus, View view) {

        // Saving needs the view to be marked, either when onCreate ran or now.
        if (!markingStatus && !imageView.getMarkingStatus()) { // the picture hasn't been marked up
            Util.toastie(this, getString(R.string.mark_image_prompt));
        } else {

            final Bitmap bitmap = imageView.getDrawingCache();

            int scalePercent = computeScalePercent(bitmap);

            // The cache is copied to ARGB_8888 and then scaled, with integer division truncating
            // the sizes; a width of 1080 gives 432 at 40 and 2700 at 250. Scaling is
            // nearest-neighbour because filtering is off.
            Bitmap lowRes = Bitmap.createScaledBitmap(bitmap.copy(Bitmap.Config.ARGB_8888,true), (bitmap.getWidth() * scalePercent)/100, (bitmap.getHeight() * scalePercent) / 100, false);

            try {
                outputFile = Util.createImageFile(this, 999);
                FileOutputStream fos;

                if (useFile) {
                    File imageFile = new File(imagePath);
                    fos = new FileOutputStream(imageFile);
                } else {
                    fos = new FileOutputStream(outputFile);
                }
                // PNG is lossless, so the quality argument of 100 has no effect.
                lowRes.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
            } catch (Exception e) {
                Log.e(Config.TAG, "Exception: ", e);
                setResult(Activity.RESULT_CANCELED, new Intent());
                finish();
                return;
            }


            Intent returnIntent = new Intent();

            // The returned path matches whichever file was written above; on a write exception the
            // activity finishes with RESULT_CANCELED instead.
            if (useFile) {
                returnIntent.putExtra("filePath", imagePath);
            } else {
                returnIntent.putExtra("filePath", outputFile.getAbsolutePath());
            }
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }

    /**
     * Picasso loads the file asynchronously. On success the bitmap it placed in the view is handed
     * to setupDrawing so marking can begin; on failure the error is only logged.
     */
    private void loadImage(File myImageFile) {

        Log.e(Config.TAG, "myImageFile " + myImageFile.getAbsolutePath());
        Picasso.get()
                .load(myImageFile)
                .into(imageView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        imageView.invalidate();
                        BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
                        Bitmap bitmap = drawable.getBitmap();
                        imageView.setupDrawing(bitmap);
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.e(Config.TAG, "myImageFile " + e.getMessage());
                    }
                });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_overlay);

        imageView = (DrawableImageView) findViewById(R.id.drawable_image);
       TextView mQuestion = findViewById(R.id.overlay_question);

        Button saveButton = findViewById(R.id.save_button);
        Button clearButton = findViewById(R.id.clear_button);
        final Button[] buttons =
                {
                        saveButton,
                        clearButton
                };


        Config.THEME.setTextColour(this,mQuestion,Config.THEME.getSecondary());
        Config.THEME.setButtonStates(this, buttons, true);

        // getDrawingCache in saveResult depends on this being enabled.
        imageView.setDrawingCacheEnabled(true);

        // Read once here, before any image has loaded, and passed to every save click.
        final boolean markingStatus = imageView.getMarkingStatus();

        Intent intent = getIntent();

        if (intent.hasExtra("questionText")) {
            mQuestion.setText(intent.getStringExtra("questionText"));
        } else {
            mQuestion.setText(getString(R.string.mark_image_prompt));
        }

        // "useFile" takes precedence when both extras are present.
        if (intent.hasExtra("useFile")) {
            imagePath = intent.getStringExtra("useFile");
            useFile = true;
        } else if (intent.hasExtra("imagePath")) {
            imagePath = intent.getStringExtra("imagePath");
        }

        if (imagePath != null && useFile) {

            File imageFile = new File(imagePath);

            if (imageFile.exists()) {
                loadImage(imageFile);
            } else {
                Util.toastie(this, getString(R.string.image_load_failed));
            }


        } else if (imagePath != null) {
            // The relative path is split on "/": the first segment is a folder and the second a
            // file name, so it needs at least two segments. For example, "forms/cat.png" looks for
            // cat.png inside the forms folder under the app's external data directory.
            String[] paths = imagePath.split("/");

            Log.e(Config.TAG + "OPTIONS", imagePath);

            String s1 = paths[0];
            String s3 = paths[1];
            String localPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/co.za.brireria.vac/";
            String s2 = localPath+s1;
            File fold = new File(s2);
            File file = new File(fold, s3);
            if (file.exists()) {
                loadImage(file);
            } else {
                // Without a local copy, a progress dialog shows while the image downloads from
                // BASE_URL plus "static/images/" plus the relative path.
                final AlertDialog dialog =  Dialog.progressDialog(this,getString(R.string.loading_image));

                dialog.show();

                String url = Config.BASE_URL + "static/images/" + imagePath;
                Picasso.get()
                        .load(url)
                        .into(imageView, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                // The dialog is dismissed on both success and error, so it never
                                // stays on screen after the load ends.
                                dialog.dismiss();
                                imageView.invalidate();
                                BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
                                Bitmap bitmap = drawable.getBitmap();
                                imageView.setupDrawing(bitmap);
                            }

                            @Override
                            public void onError(Exception e) {
                                dialog.dismiss();
                                Log.e(Config.TAG, "myImageFile " + e.getMessage());
                                Util.toastie(GetOverlayActivity.this,getString(R.string.image_load_failed));

                            }
                        });
            }
        }


        // Clearing erases the markings, but the loaded image stays in place.
        clearButton.setOnClickListener((view)->clearDrawing(view));

        saveButton.setOnClickListener((view)-> saveResult(markingStatus,view));

        // Back always cancels, whether or not anything was marked.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Handle the back button event
                Intent returnIntent = new Intent();
                setResult(Activity.RESULT_CANCELED, returnIntent);
                finish();

            }
        });
    }
}
