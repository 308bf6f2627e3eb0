/*
 * Wraps the system image-capture intent so the caller gets back the path of an upright,
 * recompressed JPEG. onCreate creates an empty file, shares it through the app's FileProvider with
 * write permission, and launches the camera. The file's path survives recreation through the
 * saved-instance bundle. When the camera returns, onActivityResult accepts the shot only if the
 * file is non-empty. compress then decodes it, applyOrientation rotates the pixels, and the file
 * is rewritten in place before its path is returned. Otherwise the file is deleted and the result
 * is cancelled.
 */
package za.co.brireria.vac.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;

/**
 * Takes one photo with the device's camera app and returns its JPEG path as "filePath", with the
 * "cameraFacing" it was asked for ("Front" asks for the front camera). Cancelled: RESULT_CANCELED.
 */
public class CameraWrapperActivity extends Activity {

    /**
     * Request code checked in onActivityResult; results carrying any other code are ignored.
     */
    private static final int TAKE_PHOTO = 1;

    /**
     * Created on a fresh launch and rebuilt from the bundle after recreation. The camera app
     * writes into it through the content URI, and compress reads it and then overwrites it.
     */
    private File photoFile;
    private String cameraFacing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read on every creation, including recreation, so the facing echoed in the result is
        // always the caller's value, possibly null.
        cameraFacing = getIntent().getStringExtra("cameraFacing");
        // A saved bundle means the capture was already launched. Launching it again would open a
        // second camera over the same file.
        if (savedInstanceState != null) {
            // The camera app was on top while this screen was recreated.
            photoFile = new File(savedInstanceState.getString("photoFile"));
            return;
        }
        try {
            photoFile = Util.createImageFile(this, 0);
        } catch (IOException e) {
            // The activity finishes without setting a result, so the caller receives the default
            // RESULT_CANCELED.
            Log.e(Config.TAG, "Cannot create photo file", e);
            Util.toastie(this, getString(R.string.camera_unavailable));
            finish();
            return;
        }
        // The authority must be the package name plus ".fileprovider" and must match a declared
        // provider, or getUriForFile throws IllegalArgumentException.
        Uri photoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
        Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePicture.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // The content URI belongs to this app, so the camera app can write the photo only through
        // this temporary grant.
        takePicture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Only a case-insensitive "Front" adds the three front-camera hints; any other value,
        // including null, leaves the camera app's default.
        if ("Front".equalsIgnoreCase(cameraFacing)) {
            takePicture.putExtra("android.intent.extras.CAMERA_FACING", 1);
            takePicture.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
            takePicture.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
        }
        startActivityForResult(takePicture, TAKE_PHOTO);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreate rebuild photoFile if this activity is recreated while the camera app is in
        // front.
        outState.putString("photoFile", photoFile.getAbsolutePath());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != TAKE_PHOTO) {
            return;
        }
        // A zero-length file means the camera reported success without writing the shot, so that
        // case is handled like a cancel.
        if (resultCode == RESULT_OK && photoFile.length() > 0) {
            // Runs synchronously before the result is set, so the caller only sees the path after
            // the rewrite. The path is returned even if compress gave up.
            compress();
            Intent result = new Intent();
            result.putExtra("filePath", photoFile.getAbsolutePath());
            result.putExtra("cameraFacing", cameraFacing);
            setResult(RESULT_OK, result);
        } else {
            // Removes the empty or unwanted file so a cancelled capture leaves nothing behind.
            Util.deleteFile(photoFile);
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /** Rewrites the photo at the site's photo quality. */
    private void compress() {
        // Decodes at full resolution. A null bitmap means unreadable data, and the camera's
        // original file is then kept untouched.
        Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
        if (bitmap == null) {
            return;
        }
        // Must run before the output stream opens, because opening it truncates the file and the
        // EXIF tag would be gone.
        bitmap = applyOrientation(bitmap);
        try (FileOutputStream out = new FileOutputStream(photoFile)) {
            // Config.PHOTO_QUALITY is the JPEG quality on Bitmap.compress's 0 to 100 scale.
            bitmap.compress(Bitmap.CompressFormat.JPEG, Config.PHOTO_QUALITY, out);
        } catch (IOException e) {
            Log.e(Config.TAG, "Cannot compress photo", e);
        }
    }

    /** Turns the pixels upright as the photo's EXIF orientation says, since the rewrite drops it. */
    private Bitmap applyOrientation(Bitmap bitmap) {
        int orientation;
        try {
            // A missing tag yields ORIENTATION_NORMAL, which falls through to the unchanged return
            // below.
            orientation = new ExifInterface(photoFile.getAbsolutePath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            return bitmap;
        }
        int degrees;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            degrees = 90;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            degrees = 180;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            degrees = 270;
        } else {
            // Normal, undefined and mirrored orientations are returned as they are.
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Example: a 4000x3000 bitmap tagged ROTATE_90 becomes 3000x4000. The filter flag smooths
        // the resampling.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
