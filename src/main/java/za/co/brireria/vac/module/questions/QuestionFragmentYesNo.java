/*
 * A question fragment answered with Yes and No radio buttons, plus N/A when question_options is
 * exactly "ALLOW_NA", with an optional photo from CameraWrapperActivity. The radio group's
 * listener writes "Yes", "No" or "N/A" into response. getResponse returns that value unchanged, or
 * null until a button is checked. Captured files are kept in photos_c and handed out by
 * getAttachments as comma-joined absolute paths.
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
import android.widget.Button;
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

public class QuestionFragmentYesNo extends Fragment {

    TextView question;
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
    Boolean required = false;
    List<File> photos = new ArrayList<>();
    List<File> photos_c = new ArrayList<>();
    private Integer photo_index = -1;

    /**
     * Sets only "index"; every key onCreateView reads takes its default value.
     */
    public static QuestionFragmentYesNo newInstance(int index) {
        QuestionFragmentYesNo f = new QuestionFragmentYesNo();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("index", index);
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_question_yes_no, container, false);

        question = view.findViewById(R.id.question_text);
        yes_no = view.findViewById(R.id.radio_yes_no);
        radio_na = view.findViewById(R.id.radio_na);
        photo = view.findViewById(R.id.photo);
        cLayout = view.findViewById(R.id.cLayout);

        Typeface font_awesome = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome-webfont.ttf");
        photo.setTypeface(font_awesome);

        // A cleared group reports id -1, which matches no branch, so response keeps its previous
        // value.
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

        // If there is no arguments Bundle, the NullPointerException is logged and the question
        // text and N/A option are left unset.
        try {
            String text = getArguments().getString("question", "Not set!");
            String odd_even = getArguments().getString("odd_even", "odd");
            question_id = getArguments().getString("question_id", "Not set!");
            container_id = getArguments().getString("container_id", "Not set!");
            question_options = getArguments().getString("question_options", "Not set!");
            required = getArguments().getBoolean("required", false);
            Html.fromHtml(question_options);

            setBackground(odd_even);
            setQuestionText(Html.fromHtml(text).toString());
            // Only this exact value makes the N/A button visible; for example, "ALLOW_NA,X" does
            // not. Nothing here hides the button again.
            if (question_options.equals("ALLOW_NA")) {
                radio_na.setVisibility(View.VISIBLE);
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

    /**
     * Applies no required check; it returns null only while no button has been checked.
     */
    public String getResponse() {
        return response;
    }

    public String getAttachments() {
        // Paths are joined by commas with no trailing comma, giving an empty string when there are
        // no photos.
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
            // A successful result disables the photo button whether or not a file path came back.
            photo.setEnabled(false);
            if (intent.hasExtra("filePath")) {
                File capture = new File(intent.getStringExtra("filePath"));
                // The insert position is photo_index clamped to the range 0 to size. After the
                // first takePhoto call the index is 0, so the file goes first. An index of 3 with
                // one stored file inserts at 1, which is the end.
                photos_c.add(Math.min(Math.max(photo_index, 0), photos_c.size()), capture);
            }
        } else {
            // Runs for a cancelled capture and for any other request code.
            photo_index--;
        }
    }

}
