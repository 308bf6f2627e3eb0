/*
 * A question fragment whose answer is picked from a comma-separated option list shown in a dialog,
 * with photos attachable through CameraWrapperActivity. onCreateView reads the question text, ids,
 * options and required flag from the arguments. It builds the option list with "Not Answered"
 * placed first. Tapping the response text or the edit button opens the picker, which stores the
 * chosen item in response and shows it. The caller then reads the answer through getResponse,
 * which checks it against the list and the required flag, and reads photo paths through
 * getAttachments.
 */
package za.co.brireria.vac.module.questions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.views.CameraWrapperActivity;

public class QuestionFragmentDropdown extends Fragment {

    TextView question;
    TextView textBox;
    String response;
    String question_id;
    String container_id;
    View view;
    ConstraintLayout cLayout;
    String question_options;
    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    private final Integer TAKE_PHOTO = 0;
    Button photo;
    List<String> items;
    Boolean required = false;
    /**
     * Captured photo files, in capture order; getAttachments turns them into the path list.
     */
    List<File> photos_c = new ArrayList<>();
    /**
     * Raised by each takePhoto call and lowered again when the camera result is not a successful
     * capture.
     */
    private Integer photo_index = -1;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_question_dropdown, container, false);

        cLayout = view.findViewById(R.id.cLayout);
        question = view.findViewById(R.id.question_text);
        textBox = view.findViewById(R.id.response);
        photo = view.findViewById(R.id.photo);
        Button edit = view.findViewById(R.id.edit);

        // Loads the icon font from assets, so the photo and edit buttons render their labels as
        // glyphs.
        Typeface font_awesome = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome-webfont.ttf");
        photo.setTypeface(font_awesome);
        edit.setTypeface(font_awesome);

        photo.setOnClickListener(v -> takePhoto());

        // If there is no arguments Bundle, the NullPointerException is logged and the view is
        // returned without question text, options or tap handlers on the response and edit views.
        try {
            String text = getArguments().getString("question", "Not set!");
            String odd_even = getArguments().getString("odd_even", "odd");
            question_id = getArguments().getString("question_id", "Not set!");
            container_id = getArguments().getString("container_id", "Not set!");
            question_options = getArguments().getString("question_options", "Not set!");
            required = getArguments().getBoolean("required", false);

            setBackground(odd_even);
            setQuestionText(Html.fromHtml(text).toString());
            Html.fromHtml(question_options);
            // Prepending puts "Not Answered" first in the picker and makes it a member of items,
            // which getResponse relies on.
            question_options = "Not Answered," + question_options;
            String options = Html.fromHtml(question_options).toString();
            // Outer whitespace is trimmed, then the text is split on commas along with any spaces
            // around them. For example, "Not Answered,Yes , No,Maybe" becomes four items: "Not
            // Answered", "Yes", "No" and "Maybe".
            items = Arrays.asList(options.trim().split("\\s*,\\s*"));

            textBox.setOnClickListener(v -> getInput());

            edit.setOnClickListener(v -> getInput());
        } catch (NullPointerException npe) {
            Log.e(Config.TAG, "Exception occurred", npe);
        }

        return view;
    }

    public void getInput() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(
                getActivity());
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, items);

        builderSingle.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());

        // This is the only place response is set, so it stays null until the user picks an item.
        builderSingle.setAdapter(adapter, (dialog, which) -> {
            response = adapter.getItem(which);
            textBox.setText(response);
        });
        builderSingle.show();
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
     * Returns null when a required question holds "Not Answered", or when a required question, or
     * one with an answer other than "Not Answered", holds a value that is not in the option list
     * (nothing picked included).
     */
    public String getResponse() {
        // Two traces: a non-required question still on "Not Answered" skips the check and returns
        // "Not Answered", while a required question answered "Yes" passes both tests and returns
        // "Yes".
        if (required || !"Not Answered".equals(response)) {
            if (!items.contains(response) || "Not Answered".equals(response)) {
                // Redisplays the current response (empty when it is null) before signalling
                // failure with null.
                textBox.setText(response);
                return null;
            }
        }
        return response;
    }

    public String getAttachments() {
        // Paths are joined by commas with no trailing comma. Two photos give "/a.jpg,/b.jpg", and
        // no photos give an empty string.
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
        // Raised before the camera opens; onActivityResult takes it back if no successful capture
        // returns.
        photo_index++;
        Intent takePhoto = new Intent(getActivity(), CameraWrapperActivity.class);
        startActivityForResult(takePhoto, TAKE_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A successful result disables the photo button even without a file path, so only one
        // capture can be started from the button.
        if (requestCode == TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            photo.setEnabled(false);
            // Without a "filePath" extra, nothing is added to the list, but the button stays
            // disabled.
            if (intent.hasExtra("filePath")) {
                File capture = new File(intent.getStringExtra("filePath"));
                photos_c.add(capture);
            }
        } else {
            // Also runs for any other request code, not only a cancelled capture.
            photo_index--;
        }
    }

}
