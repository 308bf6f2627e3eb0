/*
 * Shows a single-choice question whose current answer appears in a text box. Tapping the box or
 * the edit button opens a list dialog of the options, with "Not Answered" added first.
 * onCreateView reads the arguments, then either creates an "In Progress" answer or shows the
 * stored response if it is one of the options. Picking an entry saves it at once under answerId,
 * and getResponse later checks that the displayed text is still a valid option. Photos are taken
 * and reviewed through two activity launchers that write the file list to the same answer.
 */
package za.co.brireria.vac.module.questions.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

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

public class DropDownFragment extends QuestionFragment {
    /**
     * Dialog entries: "Not Answered" followed by the parsed options, used both to fill the picker
     * and to validate responses.
     */
    List<String> items;
    /**
     * Shows the chosen option and opens the picker when tapped.
     */
    private TextView textBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_question_dropdown, container, false);
        question = view.findViewById(R.id.question_text);
        textBox = view.findViewById(R.id.response);
        txtRequired = view.findViewById(R.id.txtRequired);
        txtConditional = view.findViewById(R.id.txtConditional);
        photo = view.findViewById(R.id.photo);
        edit = view.findViewById(R.id.edit);
        cLayout = view.findViewById(R.id.cLayout);
        review = view.findViewById(R.id.txtReview);

        String oddOrEven = "odd";
        String containerType = "none";
        String questionOptions = "";
        String questionMeta = "", backgroundColour = "", questionGroup = "";
        int questionId = 0, questionOrder = -1;
        long containerId = 0;

        answerController = new AnswerController(getActivity());
        Config.THEME.setButtonStates(getContext(), new View[]{photo, edit}, true);
        Config.THEME.setTextColours(getContext(), new View[]{question, textBox});

        if (getArguments() != null) {
            question.setText(Html.decode(getArguments().getString("question", "Not set!")));
            oddOrEven = getArguments().getString("oddOrEven", "odd");
            // The ids arrive as strings and are parsed, so a non-numeric value throws
            // NumberFormatException.
            questionId = Integer.parseInt(getArguments().getString("question_id", "0"));
            containerId = Long.parseLong(getArguments().getString("container_id", "0"));
            questionOrder = getArguments().getInt("question_order", -1);
            containerType = getArguments().getString("container_type", "none");
            questionOptions = getArguments().getString("question_options", "Not set!");
            questionMeta = getArguments().getString("meta_data", "");
            required = getArguments().getBoolean("required", false);
            newGroup = getArguments().getBoolean("newGroup", false);
            backgroundColour = getArguments().getString("backgroundColour", "none");
            questionGroup = getArguments().getString("questionGroup", "");
        }

        // With empty metadata and order 2 this gives ",question_order:2", leading comma included.
        if (!questionMeta.contains("question_order")) {
            questionMeta = questionMeta + ",question_order:" + questionOrder;
        }
        setQuestionOrder(questionOrder);

        if (!questionGroup.isEmpty() && newGroup) {
            String addHeading = "<h3>" + questionGroup + "</h3><p>&nbsp;<p>" + question.getText().toString();
            question.setText(Html.decode(addHeading));
        }
        setBackground(oddOrEven, backgroundColour);

        // Puts "Not Answered" first, so it can be picked and counts as a valid response: options
        // "A, B" give the entries Not Answered, A and B.
        questionOptions = "Not Answered," + questionOptions;
        String options = Html.decode(questionOptions);
        // Trimming first keeps stray space off the first and last entries; the pattern removes the
        // spaces around each comma.
        items = Arrays.asList(options.trim().split("\\s*,\\s*"));

        // The text box and the edit button open the same dialog.
        textBox.setOnClickListener(v -> getInput());

        edit.setOnClickListener(v -> getInput());

        AnswerModel answerModel = answerController.getAnswer(containerId, containerType, questionId, questionOrder);
        Log.e(Config.TAG, answerModel.toString());

        // A new row is made only for a real question id; otherwise the looked-up answer's id and
        // response are taken as they are.
        if ((questionId != 0) && (answerModel.getId() == -1)) {
            answerModel.setCreatedDate(DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString());
            answerModel.setContainerId(containerId);
            answerModel.setContainerType(containerType);
            answerModel.setGpsLat(Config.GPS_LAT);
            answerModel.setGpsLong(Config.GPS_LONG);
            answerModel.setQuestionId(questionId);
            answerModel.setResponse(response);
            answerModel.setStatus("In Progress");
            answerModel.setMetaData(questionMeta);
            answerModel.setQuestionOrder(questionOrder);
            answerModel.setFileList("");
            answerId = answerController.create(answerModel);
        } else {
            answerId = answerModel.getId();
            response = answerModel.getResponse();

            // A stored response is shown only if it exactly matches an entry; otherwise the
            // not-answered text resource is shown, and if that text is not an entry, getResponse
            // returns null.
            if (items.contains(response)) {
                textBox.setText(response);
            } else {
                textBox.setText(R.string.not_answered);
            }

            if (!answerModel.getFileList().isEmpty()) {
                fileList = answerModel.getFileList();
                Config.THEME.setButtonState(getContext(), photo, false);
                review.setVisibility(View.VISIBLE);
            }

            // Both the text box and the edit button are disabled so the picker cannot open.
            if (answerModel.getReadonly() == 1) {
                Log.e(Config.TAG, "ANSWER IS READONLY");
                textBox.setEnabled(false);
                edit.setEnabled(false);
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
                            // The returned path replaces the whole file list and is saved straight
                            // away.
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
                        if (data != null && data.hasExtra("reviewComplete")) {
                            fileList = data.getStringExtra("fileList");
                            answerController.updateFileList(answerId, fileList);
                            // An empty list or the bare "photo:" value both count as no photos, so
                            // the photo button goes back to its first state.
                            if (fileList.isEmpty() || fileList.equals("photo:")) {
                                Config.THEME.setButtonState(getContext(), photo, true);
                            }
                        }
                    }
                });

        photo.setOnClickListener(v -> {
            Intent i = new Intent(getActivity(), CameraWrapperActivity.class);
            startActivityForResult.launch(i);
        });

        review.setOnClickListener(v -> {
            Intent i = new Intent(getActivity(), ReviewPhotosActivity.class);
            i.putExtra("fileList", fileList);
            startActivityForReviewResult.launch(i);
        });

        setQualifiers();
        return view;
    }

    /**
     * Builds a new dialog on each call over the current entries; Cancel closes it without changing
     * the answer.
     */
    public void getInput() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());

        // requireActivity throws IllegalStateException if the fragment is no longer attached.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireActivity(), android.R.layout.simple_spinner_dropdown_item, items);

        builderSingle.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());

        // which is the index into items, so adapter.getItem(which) is the chosen label; it is
        // shown and saved at once.
        builderSingle.setAdapter(adapter, (dialog, which) -> {
            response = adapter.getItem(which);
            textBox.setText(response);
            answerController.updateResponse(DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString(), answerId, response, fileList, Config.GPS_LAT, Config.GPS_LONG);
            // For a conditional question the stored answer is marked read-only; the text box stays
            // enabled until the view is built again.
            if (conditional) {
                answerController.setReadonly(answerId);
            }
        });
        builderSingle.show();
    }

    /**
     * Returns the answer to hand back, or null when the displayed text is not one of the entries.
     */
    @Override
    public String getResponse() {
        // An optional question left at "Not Answered" returns at once without reading the text
        // box.
        if(!required && response.equals("Not Answered"))
        {
            return response;
        }
        else
        {
            // Otherwise the displayed text is taken as the answer and overwrites response.
            String selectedItem = textBox.getText().toString();

            response = Html.decode(selectedItem);
            // If decoding yields an empty string, the raw text is kept instead.
            if (response.isEmpty()) response = selectedItem;

            // Text that is not an exact entry gives null; for example, a label that is not among
            // the options returns null here.
            if (!items.contains(response)) {
                textBox.setText(response);
                return null;
            }
        }
        return response;
    }
}
