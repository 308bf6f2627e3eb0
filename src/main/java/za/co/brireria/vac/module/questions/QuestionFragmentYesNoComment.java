/*
 * A question fragment that combines Yes and No radio buttons (plus N/A when question_options is
 * exactly "ALLOW_NA") with a free-text comment and an optional photo. The radio listener stores
 * the choice in response, and getResponse merges it with the comment. When question_options
 * contains "NO_REQUIRES_COMMENT", getResponse refuses a "No" whose comment is shorter than three
 * characters. On device "RG310" a button that closes the soft keyboard is shown. Photos come back
 * from CameraWrapperActivity through onActivityResult and leave through getAttachments as a
 * comma-joined path list.
 */
package za.co.brireria.vac.module.questions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.views.CameraWrapperActivity;

public class QuestionFragmentYesNoComment extends Fragment {

    TextView question;
    EditText comment;
    RadioGroup yes_no;
    RadioButton radio_na;
    String response;
    String question_id;
    String container_id;
    View view;
    ConstraintLayout cLayout;
    String question_options;
    private final Integer TAKE_PHOTO = 0;
    Button photo;
    Button close_kb;
    Boolean required = false;
    /**
     * Set in onCreateView from question_options and read only by getResponse.
     */
    Boolean noRequiresComment = false;
    List<File> photos_c = new ArrayList<>();
    private Integer photo_index = -1;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_yes_no_comment, container, false);

        cLayout = view.findViewById(R.id.cLayout);
        question = view.findViewById(R.id.question_text);
        comment = view.findViewById(R.id.comment);
        yes_no = view.findViewById(R.id.radio_yes_no);
        radio_na = view.findViewById(R.id.radio_na);
        photo = view.findViewById(R.id.photo);
        close_kb = view.findViewById(R.id.close_keyboard);

        Typeface font_awesome = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome-webfont.ttf");
        photo.setTypeface(font_awesome);
        close_kb.setTypeface(font_awesome);

        // A cleared group reports id -1, which matches no branch and leaves response unchanged.
        yes_no.setOnCheckedChangeListener((group, checked_id) -> {
            if (checked_id == R.id.radio_yes) {
                response = "Yes";
            } else if (checked_id == R.id.radio_no) {
                response = "No";
            } else if (checked_id == R.id.radio_na) {
                response = "N/A";
            }
        });

        photo.setOnClickListener(v -> takePhoto());

        // The keyboard button is visible only on device "RG310"; elsewhere its visibility comes
        // from the layout.
        if (Config.DEVICE.equals("RG310")) {
            close_kb.setVisibility(View.VISIBLE);
        }

        // Hides the keyboard for the focused view's window. With no focused view,
        // getCurrentFocus() returns null, and the resulting NullPointerException is caught and
        // logged.
        close_kb.setOnClickListener(v -> {
            try {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            } catch (NullPointerException npe) {
                Log.e(Config.TAG, "Exception occurred", npe);
            }
        });

        // If there is no arguments Bundle, the NullPointerException is logged, and both the N/A
        // button and the comment rule stay at their defaults.
        try {
            String text = getArguments().getString("question", "Not set!");
            String odd_even = getArguments().getString("odd_even", "odd");
            question_id = getArguments().getString("question_id", "Not set!");
            container_id = getArguments().getString("container_id", "Not set!");
            question_options = getArguments().getString("question_options", "Not set!");
            required = getArguments().getBoolean("required", false);

            setBackground(odd_even);
            setQuestionText(Html.fromHtml(text).toString());
            if (question_options.equals("ALLOW_NA")) {
                radio_na.setVisibility(View.VISIBLE);
            }

            // This check uses contains, while N/A needs an exact match. So a value like
            // "ALLOW_NA,NO_REQUIRES_COMMENT" turns on the comment rule but not the N/A button.
            if (question_options.contains("NO_REQUIRES_COMMENT")) {
                noRequiresComment = true;
            }
        } catch (NullPointerException npe) {
            Log.e(Config.TAG, "Exception occurred", npe);
        }

        return view;
    }

    private void setBackground(String layout) {
        if (layout.equals("even")) {
            cLayout.setBackgroundResource(R.drawable.layout_even_border);
        } else {
            cLayout.setBackgroundResource(R.drawable.layout_odd_border);
        }
    }

    private void setQuestionText(String questionText) {
        question.setText(questionText);
    }

    public String getResponse() {
        // Length counts every character, spaces included. A "No" with comment "ok" fails and marks
        // the comment field with an error, while "bad" passes.
        if (noRequiresComment && "No".equals(response) && comment.getText().toString().length() < 3) {
            comment.setError(getString(R.string.no_requires_comment));
            return null;
        }
        // With no comment, or no choice made yet, the choice alone (or null) is the answer.
        if (comment.getText().toString().equals("") || response == null) {
            return response;
        }
        // Example: "No" with comment "gate broken" gives "No - gate broken".
        return response + " - " + comment.getText();
    }

    public String getAttachments() {
        // Paths are joined by commas with no trailing comma; with no photos the result is an empty
        // string.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < photos_c.size(); i++) {
            Log.d(Config.TAG, "Putting photo: " + i);
            if (i == 0) {
                sb.append(photos_c.get(i).getAbsolutePath());
            } else {
                sb.append(",").append(photos_c.get(i).getAbsolutePath());
            }
        }
        String photo_list = sb.toString();
        Log.d(Config.TAG, "PHOTOS: " + photo_list);
        return photo_list;
    }

    public void takePhoto() {
        // Raised before the camera opens; onActivityResult lowers it again unless a successful
        // capture returns.
        photo_index++;
        Intent takePhoto = new Intent(getActivity(), CameraWrapperActivity.class);
        startActivityForResult(takePhoto, TAKE_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            // A successful result disables the photo button even when no file path is returned, so
            // only one capture can be started from it.
            photo.setEnabled(false);
            if (intent.hasExtra("filePath")) {
                File capture = new File(intent.getStringExtra("filePath"));
                // Each capture is appended, so the list keeps capture order.
                photos_c.add(capture);
            }
        } else {
            // Runs for a cancelled capture and for any other request code.
            photo_index--;
        }
    }

}
