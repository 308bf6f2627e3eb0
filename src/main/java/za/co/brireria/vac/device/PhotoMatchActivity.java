/*
 * Shows the photo on record, loaded from a URL, beside a front-camera photo taken through
 * CameraWrapperActivity, and returns the guard's yes or no as a boolean. onCreate wires the three
 * buttons and starts the first capture. onActivityResult stores the returned file path and shows
 * the image. finishWith is the only exit, so Back also reports a result. A match can be confirmed
 * only once a live photo path exists.
 */
package za.co.brireria.vac.device;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.views.CameraWrapperActivity;

/**
 * Matches a person to the photo on record ("photoUrl"): a live photo is taken with the front
 * camera and shown beside it, and the guard decides. Returns RESULT_OK with "photo_matched".
 * There is no face-matching engine here; the guard's eye is the matcher.
 */
public class PhotoMatchActivity extends Activity {

    /**
     * Request code that onActivityResult checks before it takes the returned file path.
     */
    private static final int TAKE_PHOTO = 1;

    private ImageView livePhoto;
    /**
     * Path of the latest live photo. It stays null until the camera returns one, and the match
     * button refuses to finish while it is null.
     */
    private String livePhotoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_match);
        ImageView recordPhoto = findViewById(R.id.record_photo);
        livePhoto = findViewById(R.id.live_photo);
        TextView question = findViewById(R.id.match_question);
        Button match = findViewById(R.id.match_button);
        Button noMatch = findViewById(R.id.no_match_button);
        Button retake = findViewById(R.id.retake_button);
        Config.THEME.setTextColour(this, question);
        Config.THEME.setButtonStates(this, new View[]{match, noMatch, retake}, true);

        String photoUrl = getIntent().getStringExtra("photoUrl");
        // With no URL the record image view stays as laid out, and the screen still works.
        if (photoUrl != null && !photoUrl.isEmpty()) {
            Picasso.get().load(photoUrl).into(recordPhoto);
        }

        match.setOnClickListener(v -> {
            if (livePhotoPath == null) {
                Util.toastie(this, getString(R.string.take_photo_first));
                return;
            }
            finishWith(true);
        });
        noMatch.setOnClickListener(v -> finishWith(false));
        retake.setOnClickListener(v -> takePhoto());

        // Only a fresh start opens the camera by itself; a recreated screen waits for the retake
        // button.
        if (savedInstanceState == null) {
            takePhoto();
        }
    }

    private void takePhoto() {
        Intent intent = new Intent(this, CameraWrapperActivity.class);
        intent.putExtra("cameraFacing", "Front");
        startActivityForResult(intent, TAKE_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed capture keeps the previous photo and path, so after an earlier
        // success a retake that is abandoned still allows a match.
        if (requestCode == TAKE_PHOTO && resultCode == RESULT_OK && data != null) {
            livePhotoPath = data.getStringExtra("filePath");
            livePhoto.setImageBitmap(BitmapFactory.decodeFile(livePhotoPath));
        }
    }

    private void finishWith(boolean matched) {
        Intent result = new Intent();
        result.putExtra("photo_matched", matched);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back finishes with RESULT_OK and photo_matched false instead of a cancel, so the caller
        // always gets an answer.
        finishWith(false);
    }
}
