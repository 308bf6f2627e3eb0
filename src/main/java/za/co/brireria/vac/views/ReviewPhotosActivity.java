/*
 * Lets the user prune the photos of an answer before the list goes back to the caller. The
 * incoming list is parsed once into entries. Each delete moves an entry to removed and redraws
 * every row, and only Done touches the disk, deleting the removed files and returning what
 * remains. Entries keep their "photo:" form and are turned into a file path only to load or delete
 * the image.
 */
package za.co.brireria.vac.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;

/**
 * Shows the photos of an answer ("fileList": "photo:<path>" entries joined by commas) with a
 * delete button each. Done deletes the removed photos' files and returns "reviewComplete", the
 * remaining "fileList" in the same form, "fileCount" and the "cameraFacing" it was given; back
 * keeps every file.
 */
public class ReviewPhotosActivity extends Activity {

    /**
     * Entries still shown, in incoming order; the returned list is built from these.
     */
    private final List<String> entries = new ArrayList<>();
    /**
     * Entries the user deleted. Their files are removed only on Done, so backing out keeps them.
     */
    private final List<String> removed = new ArrayList<>();
    private LinearLayout photoList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_photos);
        photoList = findViewById(R.id.photo_list);
        Button done = findViewById(R.id.done_button);
        Config.THEME.setButtonState(this, done, true);

        String fileList = getIntent().getStringExtra("fileList");
        if (fileList != null) {
            // Pieces are trimmed and blank ones dropped: " photo:/a.jpg, ,photo:/b.jpg" gives two
            // entries.
            for (String entry : fileList.split(",")) {
                if (!entry.trim().isEmpty()) {
                    entries.add(entry.trim());
                }
            }
        }
        showPhotos();

        done.setOnClickListener(v -> {
            for (String entry : removed) {
                Util.deleteFile(new File(path(entry)));
            }
            Intent result = new Intent();
            result.putExtra("reviewComplete", true);
            // If every photo was removed, this is an empty string and fileCount is 0.
            result.putExtra("fileList", String.join(",", entries));
            result.putExtra("fileCount", entries.size());
            result.putExtra("cameraFacing", getIntent().getStringExtra("cameraFacing"));
            setResult(RESULT_OK, result);
            finish();
        });
    }

    private void showPhotos() {
        photoList.removeAllViews();
        // Iterates a copy of entries and rebuilds all rows, so each delete lays out the whole list
        // again.
        for (String entry : new ArrayList<>(entries)) {
            View row = getLayoutInflater().inflate(R.layout.item_review_photo, photoList, false);
            ImageView photo = row.findViewById(R.id.photo);
            // decodeFile returns null for an unreadable path, which leaves that row's image empty.
            photo.setImageBitmap(BitmapFactory.decodeFile(path(entry)));
            ImageButton delete = row.findViewById(R.id.delete_button);
            delete.setOnClickListener(v -> {
                // remove drops the first entry equal to this one.
                entries.remove(entry);
                removed.add(entry);
                showPhotos();
            });
            photoList.addView(row);
        }
    }

    private static String path(String entry) {
        // An entry without the prefix is taken as a path already.
        return entry.startsWith("photo:") ? entry.substring("photo:".length()) : entry;
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
