/*
 * Collects an incident report (subject, notes, a category picked from a list, an optional
 * locality, photos, a voice note) and saves it as an IncidentModel. onCreate reads the
 * required-field rules from Config, fills the category and locality dropdowns and wires every
 * button. Each child screen it opens (camera, text input, voice note) reports back through
 * onActivityResult, which updates the fields that the submit handler later reads. Submit checks
 * the rules in a fixed order and saves the record through IncidentController. It then either opens
 * the attached checklist with the new row id, or marks the incident completed and shows a success
 * screen. Back and exit both go through one confirmation that deletes captured photo files.
 */
package za.co.brireria.vac.module.incident;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.Util;
import za.co.brireria.vac.controller.IncidentCategoryController;
import za.co.brireria.vac.controller.IncidentController;
import za.co.brireria.vac.controller.LocalityController;
import za.co.brireria.vac.model.IncidentCategoryModel;
import za.co.brireria.vac.model.IncidentModel;
import za.co.brireria.vac.module.checklist.SinglePageChecklistActivity;
import za.co.brireria.vac.util.Dialog;
import za.co.brireria.vac.util.Html;
import za.co.brireria.vac.views.CameraWrapperActivity;
import za.co.brireria.vac.views.MultiInputActivity;
import za.co.brireria.vac.views.ResultActivity;
import za.co.brireria.vac.views.VoiceNoteActivity;

public class IncidentReportActivity extends Activity {

    /**
     * Routes the back key through the exit button, so leaving always asks for confirmation and
     * deletes photos. It relies on onCreate having assigned btnExit.
     */
    @Override
    public void onBackPressed() {
        btnExit.performClick();
    }

    private EditText edtSubject;
    private EditText edtNotes;
    private AutoCompleteTextView autoTxtCategory;
    private TextView txtLocality;
    private AutoCompleteTextView autoTxtLocality;
    private TextView txtDebug;

    private Button btnTakePhoto;
    private Button btnVoiceNote;
    private Button btnExit;

    private IncidentModel incidentModel;

    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell which
     * child screen returned.
     */
    private final int TAKE_PHOTO = 0;
    private final int GET_INPUT = 1;
    private final int GET_VOICE_NOTE = 2;

    /**
     * Photo files returned by the camera screen, kept in capture order. A confirmed exit deletes
     * them, and submit joins their paths.
     */
    List<File> photos_c = new ArrayList<>();

    /**
     * Zero-based index of the latest requested photo; -1 means none, so photo_index + 1 is the
     * photo count. Example: after two saved photos it is 1. It is raised before the camera opens
     * and lowered again if the camera returns without success.
     */
    private Integer photo_index = -1;

    private IncidentController incidentController;

    /**
     * Used as the checklist slug until a category with its own slug is picked.
     */
    private String checklistSlug = Config.INCIDENT_QUESTIONS_SLUG;
    /**
     * Stays empty until a category entry is clicked; submit parses it as an int.
     */
    private String categoryId = "";
    private String categoryString = "";
    /**
     * An empty value means no voice note. Both the voice-note rule and the blank-report check test
     * it.
     */
    private String voiceNotePath = "";
    private boolean subjectRequired;
    private int subjectMinLength = 0;

    private boolean noteRequired;
    private int noteMinLength = 0;

    private boolean photosRequired;
    private int photosMin = 0;
    private int photosMax = 0;

    private boolean voiceNoteRequired;
    /**
     * A staffId of 0 means the intent carried no staff_id. A localityId of -1 means no locality,
     * and only the locality field's focus listener changes it.
     */
    private int staffId = 0;
    private int localityId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_incident_report);

        incidentController = new IncidentController(this);
        incidentModel = new IncidentModel();

        Intent intent = getIntent();
        if (intent.hasExtra("staff_id")) {
            staffId = intent.getIntExtra("staff_id", 0);
        }

        try {
            // If the config is null, every required flag stays false and every limit stays 0.
            if (Config.INCIDENT_REQUIRED_FIELDS != null) {
                // A missing object or a non-boolean "required" throws and skips the rest of the
                // block. Flags already set keep their values; the others stay false.
                JSONObject fields = Config.INCIDENT_REQUIRED_FIELDS.getJSONObject("fields");
                JSONObject subject = fields.getJSONObject("subject");
                JSONObject notes = fields.getJSONObject("notes");
                JSONObject photos = fields.getJSONObject("photos");
                JSONObject voiceNote = fields.getJSONObject("voice_note");

                this.subjectRequired = subject.getBoolean("required");
                this.noteRequired = notes.getBoolean("required");
                this.photosRequired = photos.getBoolean("required");
                this.voiceNoteRequired = voiceNote.getBoolean("required");

                // Defaults apply only once all four flags have parsed. Each one is then overridden
                // separately below.
                subjectMinLength = 5;
                noteMinLength = 5;
                photosMin = 1;
                photosMax = Config.MAXIMUM_PHOTOS;

                // Each limit has its own try, so a missing or non-numeric value keeps only that
                // limit's default.
                try {
                    subjectMinLength = Integer.parseInt(subject.getString("min_length"));
                } catch (Exception e) {
                    Log.e(Config.TAG, "Error parsing subject min length: " + e.getMessage());
                }

                try {
                    noteMinLength = Integer.parseInt(notes.getString("min_length"));
                } catch (Exception e) {
                    Log.e(Config.TAG, "Error parsing note min length: " + e.getMessage());
                }

                try {
                    photosMin = Integer.parseInt(photos.getString("minimum"));
                } catch (Exception e) {
                    Log.e(Config.TAG, "Error parsing photos min: " + e.getMessage());
                }

                try {
                    photosMax = Integer.parseInt(photos.getString("maximum"));
                } catch (Exception e) {
                    Log.e(Config.TAG, "Error parsing photos max: " + e.getMessage());
                }

            }
        } catch (JSONException ex) {
            Log.e(Config.TAG, "Error parsing INCIDENT_REQUIRED_FIELDS: " + ex.getMessage());
        }

        // A maximum above 10, or below the minimum, falls back to Config.MAXIMUM_PHOTOS. Example:
        // minimum 2 with maximum 1 is replaced.
        if (photosMax > 10 || photosMax < photosMin) {
            photosMax = Config.MAXIMUM_PHOTOS;
        }

        // Display strings for the category list, possibly wrapped. The focus listener also uses it
        // to reject text that is not an exact entry.
        final ArrayList<String> categories = new ArrayList<>();

        // Declaring all the objects from the layout
        txtDebug = findViewById(R.id.txtDebug);
        edtSubject = findViewById(R.id.edtSubject);
        edtNotes = findViewById(R.id.edtNotes);
        autoTxtCategory = findViewById(R.id.autoTxtCategory);
        txtLocality = findViewById(R.id.lblLocalityID);
        autoTxtLocality = findViewById(R.id.autoTxtLocality);

        /* BUTTONS */
        // Take photo
        btnTakePhoto = findViewById(R.id.btnTakePhoto);
        btnVoiceNote = findViewById(R.id.btnVoiceNote);
        btnVoiceNote.setVisibility(Config.INCIDENT_VOICE_NOTE ? View.VISIBLE : View.GONE);
        // Back button
        btnExit = findViewById(R.id.btnExit);
        // Submit button
        Button btnSubmit = findViewById(R.id.btnSubmit);
        ImageButton btnInput = findViewById(R.id.btnInput);
        /* END BUTTONS */

        Config.THEME.setButtonStates(this, new View[]{btnTakePhoto, btnVoiceNote, btnExit, btnSubmit, btnInput}, true);
        Config.THEME.setTextColours(this, new View[]{txtLocality, txtDebug, edtSubject, edtNotes, autoTxtCategory});
        Config.THEME.setTextColours(this, new View[]{findViewById(R.id.lblSubject), findViewById(R.id.lblCategory), findViewById(R.id.lblNotes)}, Config.THEME.getDefault());

        List<IncidentCategoryModel> incidentCategoryModels;
        IncidentCategoryController incidentCategoryController = new IncidentCategoryController(this);

        incidentCategoryModels = incidentCategoryController.getAll();
        for (IncidentCategoryModel incidentCategoryModel : incidentCategoryModels) {
            String category = Html.decode(incidentCategoryModel.getCategory());
            // Long names are wrapped at 28 characters on very small screens, at 34 on small ones
            // and at 40 otherwise. Example: a 36-character name is wrapped at 28 on a very small
            // screen but left whole elsewhere.
            if (category.length() > 28 && Config.SCREEN_SIZE.equals(Config.VERY_SMALL)) {
                categories.add(Util.wrapString(category, 28));
            } else if (category.length() > 34 && Config.SCREEN_SIZE.equals(Config.SMALL)) {
                categories.add(Util.wrapString(category, 34));
            } else if (category.length() > 40) {
                categories.add(Util.wrapString(category, 40));
            } else {
                categories.add(category);
            }
        }

        // Recolours each dropdown row with the theme's secondary colour; rows without a fineRow
        // view are left unchanged.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.fine_row, R.id.fineRow, categories) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView fineRow = view.findViewById(R.id.fineRow);
                if (fineRow != null) {
                    Config.THEME.setTextColour(IncidentReportActivity.this, fineRow, Config.THEME.getSecondary());
                }
                return view;
            }
        };

        // With no input type and no key listener the keyboard cannot type here, so the field can
        // only be filled from the dropdown.
        autoTxtCategory.setThreshold(1);
        autoTxtCategory.setAdapter(adapter);
        autoTxtCategory.setInputType(InputType.TYPE_NULL);
        autoTxtCategory.setKeyListener(null);

        // Gaining focus opens the list. Losing focus blanks any text that is not exactly one of
        // the category strings.
        autoTxtCategory.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                autoTxtCategory.showDropDown();
                closeKeyboard(autoTxtCategory);
            } else {
                if (!categories.contains(autoTxtCategory.getText().toString())) {
                    autoTxtCategory.setText("");
                }
            }
        });

        autoTxtCategory.setOnClickListener(v -> autoTxtCategory.showDropDown());

        // Handle take photo click
        btnTakePhoto.setOnClickListener(v -> {
            // The button stays disabled until onActivityResult handles the camera result, so a
            // second camera cannot open. The index is raised first so the result can be stored at
            // that slot.
            btnTakePhoto.setEnabled(false);

            photo_index = photo_index + 1;

            // Open camera wrapper activity to take photo
            Intent takePhoto = new Intent(IncidentReportActivity.this, CameraWrapperActivity.class);
            startActivityForResult(takePhoto, TAKE_PHOTO);
        });

        autoTxtCategory.setOnItemClickListener((parent, view, position, id) -> {
            // Newlines in the chosen entry become spaces before it is compared with each decoded
            // category name. The loop does not stop, so the last match wins. The raw, undecoded
            // name is what is stored.
            String foundItem = parent.getItemAtPosition(position).toString().replace("\n", " ");
            for (IncidentCategoryModel incidentCategoryModel : incidentCategoryModels) {
                String cat = Html.decode(incidentCategoryModel.getCategory());
                if (foundItem.equals(cat)) { // get category id
                    categoryId = String.valueOf(incidentCategoryModel.getCategoryId());
                    categoryString = incidentCategoryModel.getCategory();
                    checklistSlug = incidentCategoryModel.getChecklistSlug();

                    // This local shadows the localityId field, so the field is untouched here. The
                    // value only decides whether the locality inputs are shown: 1 shows them,
                    // anything else hides them.
                    int localityId = incidentCategoryModel.getOILocalityID();

                    // A category without its own checklist uses the default slug.
                    if (checklistSlug == null || checklistSlug.isEmpty()) { // when no advanced chk attached
                        checklistSlug = Config.INCIDENT_QUESTIONS_SLUG; // use default
                    }

                    Log.d(Config.TAG, "Checklist slug: " + checklistSlug);

                    if (localityId == 1) {
                        txtLocality.setVisibility(View.VISIBLE);
                        autoTxtLocality.setVisibility(View.VISIBLE);
                    } else {
                        txtLocality.setVisibility(View.GONE);
                        autoTxtLocality.setVisibility(View.GONE);
                    }
                }
            }
            closeKeyboard(autoTxtCategory);
        });

        LocalityController localityController = new LocalityController(this);
        List<String> localities = localityController.getAllStrings();
        ArrayAdapter<String> localityAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, localities);
        autoTxtLocality.setAdapter(localityAdapter);
        // Pick-only like the category field: the keyboard cannot type and the dropdown is the only
        // input.
        autoTxtLocality.setInputType(InputType.TYPE_NULL);
        autoTxtLocality.setKeyListener(null);

        autoTxtLocality.setOnClickListener(v -> {
            Handler handler = new Handler();
            handler.postDelayed(() -> autoTxtLocality.showDropDown(), 200);
        });

        // On focus loss the decoded text is checked against the locality strings. No match blanks
        // the field and resets localityId to -1. A match looks up the id from the raw text.
        autoTxtLocality.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                autoTxtLocality.showDropDown();
            } else {
                if (!localities.contains(Html.decode(autoTxtLocality.getText().toString()))) {
                    autoTxtLocality.setText("");
                    localityId = -1;
                } else {
                    localityId = localityController.getLocalityId(autoTxtLocality.getText().toString());
                }
            }
        });

        // Use text from other input activity
        btnInput.setOnClickListener(v -> {
            Intent getInput = new Intent(IncidentReportActivity.this, MultiInputActivity.class);
            startActivityForResult(getInput, GET_INPUT);
        });

        // Handle take voice note click
        btnVoiceNote.setOnClickListener(v -> {
            Intent getVoiceNote = new Intent(IncidentReportActivity.this, VoiceNoteActivity.class);
            startActivityForResult(getVoiceNote, GET_VOICE_NOTE);
        });

        // Handle exit button click
        btnExit.setOnClickListener(v -> {
            // Only a confirmed exit deletes the captured photo files and closes the screen;
            // declining leaves the form as it was.
            Dialog.confirmDialog(this, getString(R.string.cancel_transaction), getString(R.string.really_want_to_exit), confirmed -> {
                if (confirmed) {
                    Util.deleteFileList(photos_c);
                    finish();
                }
            });
        });

        // Handle submit button click
        btnSubmit.setOnClickListener(v -> {
            // dismiss kb for category field
            autoTxtCategory.setFocusable(false);
            autoTxtCategory.setFocusableInTouchMode(true);

            // dismiss kb for locality field
            if (autoTxtLocality.hasFocus()) {
                autoTxtLocality.setFocusable(false);
                autoTxtLocality.setFocusableInTouchMode(true);
            }

            String subjectText = edtSubject.getText().toString().trim();
            String noteText = edtNotes.getText().toString();

            // Checks run in order: subject, photo count, note length, voice note, category, then a
            // blank report. The first failure shows a toast and stops. The subject is trimmed; the
            // notes are not. Example: minimum 1 and no photos gives 0 < 1, an error.
            if (subjectRequired && subjectText.length() < subjectMinLength) {
                showError(getString(R.string.subject_requirement, String.valueOf(subjectMinLength)));
                return;
            } else if (photosRequired && (photo_index + 1 < photosMin || photo_index + 1 > photosMax)) {
                showError(getString(R.string.photo_requirements, String.valueOf(photosMin), String.valueOf(photosMax)));
                return;
            } else if (noteRequired && noteText.length() < noteMinLength) {
                showError(getString(R.string.note_requirements, String.valueOf(noteMinLength)));
                return;
            } else if (voiceNoteRequired && voiceNotePath.isEmpty()) {
                showError(getString(R.string.voice_note_required));
                return;
            } else if (autoTxtCategory == null || autoTxtCategory.getText().toString().isEmpty()) {
                showError(getString(R.string.category_is_required));
                return;
            } else if (photo_index == -1 && edtNotes.getText().toString().length() < 5 && voiceNotePath.isEmpty()) {
                Util.toastie(this, getString(R.string.can_t_submit_blank_incidents));
            } else {
                txtDebug.setText("");

                // Joins the absolute paths with commas and no trailing comma. Example: two files
                // give "pathA,pathB".
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < photos_c.size(); i++) {
                    Log.d(Config.TAG, "Putting photo: " + i);

                    if (i != 0) {
                        sb.append(",");
                    }
                    sb.append(photos_c.get(i).getAbsolutePath());
                }

                String photo_list = sb.toString();
                Log.d(Config.TAG, "PHOTOS: " + photo_list);

                // Set model data
                incidentModel.setCreatedDate(DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());
                incidentModel.setSubject(subjectText);
                // GPS comes from the Config values as they stand at submit time.
                incidentModel.setGpsLat(Config.GPS_LAT);
                incidentModel.setGpsLong(Config.GPS_LONG);
                incidentModel.setCategory(categoryString);
                incidentModel.setNote(noteText);
                // The category check above ensures a category string is present before categoryId
                // is parsed here.
                incidentModel.setCategoryId(Integer.parseInt(categoryId));
                // comma-separated photo paths (empty if no photos were taken)
                incidentModel.setPhotoList(photo_list);
                incidentModel.setVoiceNote(voiceNotePath);
                incidentModel.setStaffId(staffId);
                incidentModel.setLocalityID(localityId);

                // The checklist is used only when licensed and the slug is non-empty and not the
                // literal text "null".
                if (Config.QUESTIONS_LICENSE && checklistSlug != null && !checklistSlug.isEmpty() && !checklistSlug.equals("null")) {
                    Log.d(Config.TAG, "CHECKLIST SLUG: " + checklistSlug + " doing checklist");

                    incidentModel.setHasAttachedChecklist(1);
                    incidentModel.setChecklistSlug(checklistSlug);

                    // Save incident to database
                    long inserted = incidentController.create(incidentModel);
                    Log.d(Config.TAG, "incident local log ID: " + inserted);

                    // Go to incident questions
                    Intent questions = new Intent(this, SinglePageChecklistActivity.class);
                    questions.putExtra("container", "Incident");
                    questions.putExtra("instanceId", inserted);
                    questions.putExtra("slug", checklistSlug);
                    questions.putExtra("subject", subjectText);
                    questions.putExtra("attached", true);
                    questions.putExtra("resumed", false);

                    startActivity(questions);

                } else { // No checklist attached
                    // With no checklist, the saved row is marked completed at once, by its id as a
                    // string.
                    incidentModel.setHasAttachedChecklist(0);

                    // Save incident
                    long inserted = incidentController.create(incidentModel);

                    // Mark incident as completed
                    incidentController.markCompleted(String.valueOf(inserted));

                    Log.d(Config.TAG, "incident local log ID: " + inserted);

                    // Show success screen
                    Intent resultActivity = new Intent(this, ResultActivity.class);
                    resultActivity.putExtra("state", "success");
                    resultActivity.putExtra("message", getString(R.string.incident_was_created_successfully));
                    startActivity(resultActivity);
                }

                // Runs after either path, so this form is closed and back from the next screen
                // will not return to it.
                finish();
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // When the camera wrapper returns, store the captured photo
        if (requestCode == TAKE_PHOTO) {
            // Re-enabled for any camera result; it is disabled again below once the maximum is
            // reached.
            btnTakePhoto.setEnabled(true);

            if (resultCode == RESULT_OK) {
                if (intent.hasExtra("filePath")) {
                    // The count is photo_index + 1. Below the maximum the label shows the count
                    // against it; otherwise the button is disabled. Example: with a maximum of 3,
                    // the third photo (index 2) gives 3 < 3, false, so capture stops.
                    if ((photo_index + 1) < photosMax) {
                        btnTakePhoto.setText(getApplicationContext().getString(R.string.photos_captured, (photo_index + 1), photosMax));
                    } else {
                        btnTakePhoto.setText(R.string.maximum_reached);
                        btnTakePhoto.setEnabled(false);
                    }

                    File photoFile = new File(Objects.requireNonNull(intent.getStringExtra("filePath")));
                    // The index is raised and lowered in step with each result, so inserting at
                    // photo_index adds to the end of the list.
                    photos_c.add(photo_index, photoFile);
                }
            } else {
                // A cancelled or failed capture undoes the increment made when the camera was
                // opened.
                photo_index = photo_index - 1;
            }

        } else if (requestCode == GET_INPUT) {
            if (resultCode == RESULT_OK) {
                if (intent.hasExtra("inputText")) {
                    String inputText = intent.getStringExtra("inputText");
                    // Only non-blank text replaces the subject; blank input leaves it unchanged.
                    if (inputText != null && !inputText.trim().isEmpty()) {
                        edtSubject.setText(inputText);
                    }
                }
            }
        } else if (requestCode == GET_VOICE_NOTE) {
            if (resultCode == RESULT_OK) {
                if (intent.hasExtra("voiceNotePath")) {
                    voiceNotePath = intent.getStringExtra("voiceNotePath");
                    // Disabling the button after a path is stored allows one voice note per
                    // report.
                    btnVoiceNote.setEnabled(false);
                }
            }
        }
    }

    public void showError(String error) {
        Util.toastie(this, error);
    }

    public void closeKeyboard(View view) {
        Log.d(Config.TAG, "CLOSE KB clicked");
        // Hides the soft keyboard for the window that holds the given view.
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
