/*
 * Shows a multi-select question as one checkbox per comma-separated option and keeps one stored
 * answer in step with the screen. onCreateView reads the fragment arguments and builds the
 * checkboxes. It then either creates an "In Progress" answer or restores the stored one by ticking
 * each box whose text matches a part of the saved response. Every checkbox click runs the listener
 * from checkCheckboxes, which rebuilds the whole response from all the boxes and saves it under
 * answerId. The camera and review screens return file lists that replace fileList and are written
 * to the same answer.
 */
package za.co.brireria.vac.module.questions.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.Arrays;
import java.util.List;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.controller.AnswerController;
import za.co.brireria.vac.model.AnswerModel;
import za.co.brireria.vac.util.Html;
import za.co.brireria.vac.views.CameraWrapperActivity;
import za.co.brireria.vac.views.ReviewPhotosActivity;

public class CheckboxFragment extends QuestionFragment {
    /**
     * Option labels in display order; label i belongs to the checkbox at child position i, which
     * is also given id i.
     */
    List<String> items;
    private LinearLayout checkboxContainer;
    Boolean[] selected;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_checkbox_question, container, false);
        question = view.findViewById(R.id.question_text);
        txtRequired = view.findViewById(R.id.txtRequired);
        txtConditional = view.findViewById(R.id.txtConditional);
        checkboxContainer = view.findViewById(R.id.checkbox_container);
        photo = view.findViewById(R.id.photo);
        cLayout = view.findViewById(R.id.cLayout);
        review = view.findViewById(R.id.txtReview);

        // Defaults used when the fragment has no arguments; with questionId left at 0, no new
        // answer is created below.
        String oddOrEven = "odd";
        String containerType = "none";
        String questionOptions = "";
        String questionMeta = "", backgroundColour = "", questionGroup = "";
        int questionId = 0, questionOrder = -1;
        long containerId = 0;

        answerController = new AnswerController(getActivity());
        Config.THEME.setButtonState(getContext(), photo, true);
        Config.THEME.setTextColours(getContext(), new View[]{question});

        if (getArguments() != null) {
            question.setText(Html.decode(getArguments().getString("question", "Not set!")));
            oddOrEven = getArguments().getString("oddOrEven", "odd");
            // The ids arrive as strings and are parsed here, so a non-numeric value throws
            // NumberFormatException.
            questionId = Integer.parseInt(getArguments().getString("question_id", "0"));
            containerId = Long.parseLong(getArguments().getString("container_id", "0"));
            questionOrder = getArguments().getInt("question_order", -1);
            containerType = getArguments().getString("container_type", "none");
            questionOptions = getArguments().getString("question_options", "Not set!");
            questionMeta = getArguments().getString("meta_data", "");
            required = getArguments().getBoolean("required",false);
            newGroup = getArguments().getBoolean("newGroup",false);
            backgroundColour = getArguments().getString("backgroundColour", "none");
            questionGroup = getArguments().getString("questionGroup", "");
        }

        // Makes sure the stored metadata carries the order: with empty metadata and order 3 it
        // becomes ",question_order:3", leading comma included.
        if (!questionMeta.contains("question_order")) {
            questionMeta = questionMeta + ",question_order:" + questionOrder;
        }
        setQuestionOrder(questionOrder);

        // Only the first question of a new group gets the group name as an h3 heading above its
        // own text.
        if (!questionGroup.isEmpty() && newGroup) {
            String addHeading = "<h3>" + questionGroup + "</h3><p>&nbsp;<p>" + question.getText().toString();
            question.setText(Html.decode(addHeading));
        }
        setBackground(oddOrEven, backgroundColour);

        // Splits on commas and drops the spaces around them, so "Red , Green,Blue" gives Red,
        // Green and Blue; an empty option string still gives one empty label and so one blank
        // checkbox.
        items = Arrays.asList(Html.decode(questionOptions).split("\\s*,\\s*"));
        selected = new Boolean[items.size()];
        Arrays.fill(selected, Boolean.FALSE);
        for (int i = 0; i < items.size(); i++) {
            Log.d(Config.TAG,"CB:"+items.get(i));
            CheckBox cb = new CheckBox(getActivity());
            cb.setId(i);
            cb.setText(items.get(i).trim());
            // Each box gets the same kind of listener, and it reads every box, so the saved
            // response never depends on which box was clicked.
            cb.setOnClickListener(checkCheckboxes());
            checkboxContainer.addView(cb);
            Config.THEME.setTextColour(getContext(), cb);
        }

        // The answer is looked up by container, container type, question and order; an id of -1 is
        // treated below as no stored answer.
        AnswerModel answerModel = answerController.getAnswer(containerId, containerType, questionId, questionOrder);
        Log.e(Config.TAG, answerModel.toString());

        // A new row is made only for a real question id; with questionId 0 the else branch uses
        // whatever the lookup returned.
        if ((questionId != 0) && (answerModel.getId() == -1)) {
            answerModel.setCreatedDate(DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString());
            answerModel.setContainerId(containerId);
            answerModel.setContainerType(containerType);
            answerModel.setGpsLat(Config.GPS_LAT);
            answerModel.setGpsLong(Config.GPS_LONG);
            answerModel.setQuestionId(questionId);
            // Saves whatever response holds before any click, so the row exists before the first
            // tick.
            answerModel.setResponse(response);
            answerModel.setStatus("In Progress");
            answerModel.setMetaData(questionMeta);
            answerModel.setQuestionOrder(questionOrder);
            answerModel.setFileList("");
            // The id returned by create is the one every later update and file-list write uses.
            answerId = answerController.create(answerModel);
        } else {
            answerId = answerModel.getId();
            response = answerModel.getResponse();
            // A stored file list means photos were already taken: the photo button is switched to
            // its other state and the review link is shown.
            if (!answerModel.getFileList().isEmpty()) {
                fileList = answerModel.getFileList();
                Config.THEME.setButtonState(getContext(), photo, false);
                review.setVisibility(View.VISIBLE);
            }

            // Restores ticks by an exact, case-sensitive match of each trimmed part against the
            // checkbox text: "Red, Blue" ticks Red and Blue, while "Not Answered" ticks nothing
            // unless an option has that label.
            String[] responses = response.split(",");
            int count = checkboxContainer.getChildCount();
            for(int i=0;i<count;i++)
            {
                CheckBox cb = (CheckBox)checkboxContainer.getChildAt(i);
                if (Config.DEBUG) Log.d(Config.TAG, "CHECKBOX: " + cb.getText().toString());
                for (String s:responses)
                {
                    if (Config.DEBUG) Log.d(Config.TAG, "RESPONSE: " + s.trim());
                    if (s.trim().equals(cb.getText().toString())) {
                        cb.setChecked(true);
                    }
                }
            }

            // Disabling the container does not disable its child checkboxes, so each one is
            // disabled as well.
            if (answerModel.getReadonly() == 1) {
                Log.e(Config.TAG, "ANSWER IS READONLY");
                checkboxContainer.setEnabled(false);
                for (int i = 0; i < count; i++) {
                    checkboxContainer.getChildAt(i).setEnabled(false);
                }
            }
        }

        // Both launchers are registered in onCreateView because a fragment must register them
        // before it is started.
        ActivityResultLauncher<Intent> startActivityForResult = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        String filePath = (data != null) ? data.getStringExtra("filePath") : null;
                        if (filePath != null) {
                            Config.THEME.setButtonState(getContext(), photo, false);
                            review.setVisibility(View.VISIBLE);
                            // The returned path replaces the whole file list rather than adding to
                            // it, and is saved straight away.
                            fileList = filePath;
                            answerController.updateFileList(answerId, fileList);
                        }
                    }
                });

        ActivityResultLauncher<Intent> startActivityForReviewResult = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        // Only a result that carries reviewComplete brings back a new file list.
                        if (data != null && data.hasExtra("reviewComplete")) {
                            fileList = data.getStringExtra("fileList");
                            answerController.updateFileList(answerId, fileList);
                            // An empty list or the bare "photo:" value both count as no photos, so
                            // the photo button goes back to its first state; the review link stays
                            // visible.
                            if (fileList.isEmpty() || fileList.equals("photo:")) {
                                Config.THEME.setButtonState(getContext(), photo, true);
                            }
                        }
                    }
                });

        photo.setOnClickListener(v -> {
            Intent cameraIntent = new Intent(getActivity(), CameraWrapperActivity.class);
            startActivityForResult.launch(cameraIntent);
        });

        review.setOnClickListener(v -> {
            Intent reviewIntent = new Intent(getActivity(), ReviewPhotosActivity.class);
            reviewIntent.putExtra("fileList", fileList);
            startActivityForReviewResult.launch(reviewIntent);
        });

        setQualifiers();
        return view;
    }

    /**
     * Builds the listener that recomputes the response from all the checkboxes and saves it with
     * the current time, file list and GPS position.
     */
    public View.OnClickListener checkCheckboxes() {
        return v -> {
            int count = checkboxContainer.getChildCount();
            StringBuilder sb = new StringBuilder();

            for(int i=0;i<count;i++)
            {
                CheckBox cb = (CheckBox)checkboxContainer.getChildAt(i);
                if (Config.DEBUG) Log.d(Config.TAG, "CHECKBOX: " + cb.getText().toString() + " is checked: " + cb.isChecked());
                // Each ticked label gets a leading comma, so Red and Blue ticked gives
                // ",Red,Blue", later trimmed to "Red,Blue".
                if (cb.isChecked())
                    sb.append(",").append(cb.getText().toString());
            }
            response=sb.toString();

            if (Config.DEBUG) Log.d(Config.TAG,"RESPONSE: "+response);

            //Set to default response if empty, else remove leading comma
            if(response.isEmpty())
                response="Not Answered";
            else
                response=response.substring(1);

            // Writes on every click, so unticking a box is saved too.
            answerController.updateResponse(DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString(), answerId, response, fileList, Config.GPS_LAT, Config.GPS_LONG);
            // For a conditional question, each save also marks the stored answer read-only; the
            // boxes on screen stay enabled until the view is built again and reads that flag.
            if (conditional) {
                answerController.setReadonly(answerId);
            }
        };
    }
}
