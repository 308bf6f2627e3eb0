/*
 * Runs one questionnaire step that collects photos through CameraWrapperActivity. question_options
 * gives the photo limit and, after a comma, which camera to use. takePhoto raises photoCount and
 * locks the buttons before opening the camera. onActivityResult inserts the returned file at that
 * index, or rolls the counter back, and updates the Add Photo label until the limit is reached.
 * Done returns every path as one fileList string with the answer "ATTACHMENT", while the exit
 * dialog deletes the files first.
 */
package za.co.brireria.vac.module.questions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import za.co.brireria.vac.Util;
import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.util.Html;
import za.co.brireria.vac.views.CameraWrapperActivity;

public class QuestionPhoto extends Activity {
    private TextView statusView;
    private Button doneButton;
    private Button addPhotoButton;
    private final int cameraRequestCode = 1;
    /**
     * Holds the photos in the order they were taken. Each new file goes in at index photoCount.
     */
    private final List<File> photos = new ArrayList<>();
    /**
     * Stored as the limit minus one, which is the highest zero-based photo index. Options "3" give
     * 2.
     */
    private Integer maxPhotos;
    /**
     * Passed to the camera activity. It is "Front" when the options contain no comma.
     */
    private String cameraFacing = "";
    /**
     * Zero-based index of the photo being taken, with -1 meaning none yet. It is raised before the
     * camera opens and lowered when no file comes back, so after each result it equals
     * photos.size() - 1.
     */
    private Integer photoCount = -1;
    private Boolean required;

    private void onSubmitClicked(View v) {
        returnPhotos();
    }

    private void onExitClicked(View v) {
        showExitDialog();
    }
    /**
     * Both buttons are disabled while the camera is open, which prevents a second capture or a
     * submit meanwhile. onActivityResult enables them again.
     */
    private void takePhoto (View view) {

        // Disable Add Photo
        addPhotoButton.setEnabled(false);
        doneButton.setEnabled(false);

        photoCount++;

        Intent i2 = new Intent(this, CameraWrapperActivity.class );
        i2.putExtra("cameraFacing",cameraFacing);
        startActivityForResult(i2, cameraRequestCode);
    }

    /**
     * The collected files are deleted before the exit, which returns result code 5000 with an
     * empty answer.
     */
    public void showExitDialog () {
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    Util.deleteFileList(photos);
                    Intent intent = new Intent();
                    intent.putExtra("response",  "");
                    setResult(5000, intent);
                    finish();
                    break;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.exit_question_confirm ).setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.no, dialogClickListener).show();
    }

    /**
     * Two files /a.jpg and /b.jpg give "photo:/a.jpg,photo:/b.jpg". An empty list gives an empty
     * string.
     */
    public void returnPhotos() {

        statusView.setText("");

        // fileList
        // photo:<filename>,photo:<filename>
        StringBuilder fileList = new StringBuilder();
        int i;
        for (i=0;i<photos.size();i++) {
            if (i==0) {
                fileList.append("photo:");
            } else {
                fileList.append(",photo:");
            }
            File file = photos.get(i);
            fileList.append(file.getAbsolutePath());
        }
        String type =  "ATTACHMENT";
        Intent intent = new Intent();
        intent.putExtra("fileList", fileList.toString());
        intent.putExtra("response",type);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        File photo;
        String filePath;

        if (requestCode == cameraRequestCode) {
            // Add Photo is enabled again for any result from the camera. The limit check below may
            // disable it again.
            addPhotoButton.setEnabled(true);
            if (resultCode == RESULT_OK) {

                if (data.hasExtra("filePath")) {
                    filePath = data.getStringExtra("filePath");
                    // The guard keeps the index valid for List.add(index, element), which accepts
                    // positions up to size().
                    if ((filePath != null) && (photoCount <= photos.size())) {
                        photo = new File(filePath);
                        photos.add(photoCount, photo);
                        Integer photoNumber = photoCount + 1;
                        // With a limit of 3 (maxPhotos 2), photoCount 0 and 1 show progress 1 of 3
                        // and 2 of 3. At photoCount 2 the label changes to the limit message and
                        // the button is disabled.
                        if (photoCount < maxPhotos) {
                            addPhotoButton.setText(getApplicationContext().getString(R.string.add_photo_progress,photoNumber,maxPhotos + 1));
                        } else {
                            addPhotoButton.setText(R.string.photo_limit_reached);
                            addPhotoButton.setEnabled(false);
                        }
                        doneButton.setVisibility(View.VISIBLE);
                    } else {
                        photoCount--;
                    }
                } else {
                    photoCount--;
                }
                // Done is enabled again only on a RESULT_OK result, whether or not a file was
                // added.
                doneButton.setEnabled(true);
            } else {
                // A cancelled or failed capture takes back the index reserved in takePhoto.
                photoCount--;
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (required) {
            Util.toastie(this, getString(R.string.answer_required));
        } else {
            // Optional Question
            Intent intent = new Intent();
            intent.putExtra("response",  "Not Answered");
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        String questionOptions;
        String containerType;
        boolean attachQuestion;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.question_photo);

        // Keeps the display awake while this screen is showing.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        containerType = intent.getStringExtra("container_type");
        required = intent.getBooleanExtra("required",false);
        attachQuestion = intent.getBooleanExtra("attached",false);

        statusView = findViewById(R.id.statusView);
        TextView heading = findViewById(R.id.layoutHeading);
        doneButton = findViewById(R.id.doneButton);
        ImageButton exitButton = findViewById(R.id.exit_button);
        addPhotoButton = findViewById(R.id.show_camera_button);

        exitButton.setVisibility(View.GONE);

        if ("Checklist".equals(containerType) && Config.CHECKLIST_ALLOW_SAVING && !attachQuestion) {
            exitButton.setVisibility(View.VISIBLE);
        } else if ("Incident".equals(containerType) && Config.INCIDENT_ALLOW_SAVING) {
            exitButton.setVisibility(View.VISIBLE);
        }

        heading.setText(Html.decode(intent.getStringExtra("questionText")));

        questionOptions = intent.getStringExtra("question_options");
        // "5,Back" gives a limit string of "5" and the facing "Back"; any parts after the second
        // are ignored. Without a comma the whole string is the limit.
        if (questionOptions != null && questionOptions.contains(",")) {
            String[] parts = questionOptions.split(",");
            questionOptions = parts[0]; // Max Photos
            cameraFacing = parts[1];
        } else {
            cameraFacing = "Front";
        }
        try{
            // A missing or non-numeric max falls back to Config.MAXIMUM_PHOTOS.
            maxPhotos = Integer.parseInt(questionOptions) - 1;
        } catch(NumberFormatException e) {
            // Options "0" would give -1, so the first photo already reaches the limit branch.
            maxPhotos = Config.MAXIMUM_PHOTOS - 1;
        }

        doneButton.setOnClickListener(this::onSubmitClicked);

        exitButton.setOnClickListener(this::onExitClicked);

        addPhotoButton.setOnClickListener(this::takePhoto);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
