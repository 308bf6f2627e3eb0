/*
 * Displays a Yes/No (optionally N/A) question with an optional comment and photos. The choice and
 * the comment are kept as one stored string, "choice - comment". onCreateView reads the arguments
 * and sets up the radio and comment listeners, each of which writes that combined string. It then
 * loads or creates the answer row, restores the radio and comment from the saved string, and
 * registers the photo launchers. getResponse reads the same shared response reference. When the
 * options ask for it, getResponse refuses a "No" answer with too short a comment by returning
 * null.
 */
package za.co.brireria.vac.module.questions.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.controller.AnswerController;
import za.co.brireria.vac.model.AnswerModel;
import za.co.brireria.vac.util.Dialog;
import za.co.brireria.vac.util.Html;
import za.co.brireria.vac.views.CameraWrapperActivity;
import za.co.brireria.vac.views.ReviewPhotosActivity;

public class YesNoCommentFragment extends QuestionFragment {

    /**
     * Set when the options string contains NO_REQUIRES_COMMENT; only getResponse reads it.
     */
    private boolean noRequiresComment;

    private TextView comment;
    /**
     * Hides the inherited response field; every read and write in this class uses this reference,
     * which holds the combined choice and comment.
     */
    AtomicReference<String> response = new AtomicReference<>("Not Answered");

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_question_yes_no_comment, container, false);

        question = view.findViewById(R.id.question_text);
        txtRequired = view.findViewById(R.id.txtRequired);
        txtConditional = view.findViewById(R.id.txtConditional);

        RadioGroup yes_no = view.findViewById(R.id.radio_yes_no);
        RadioButton radioYes = view.findViewById(R.id.radio_yes);
        RadioButton radioNo = view.findViewById(R.id.radio_no);
        RadioButton radioNa = view.findViewById(R.id.radio_na);
        comment = view.findViewById(R.id.comment);
        photo = view.findViewById(R.id.photo);
        edit = view.findViewById(R.id.btnEditComment);
        cLayout = view.findViewById(R.id.cLayout);
        review = view.findViewById(R.id.txtReview);
        answerController = new AnswerController(getActivity());

        Config.THEME.setTextColours(getContext(), new View[] {radioYes, radioNo, radioNa, comment, question});
        Config.THEME.setButtonStates(getContext(), new View[] {photo, edit}, true);

        String oddOrEven = "odd";
        String containerType = "none";
        String questionOptions = "";
        String questionMeta = "";
        String backgroundColour = "";
        String questionGroup = "";
        int questionId = 0;
        int questionOrder = -1;
        long containerId = 0;

        /* Collect input values passed into view. */
        if (getArguments() != null) {
            question.setText(Html.decode(getArguments().getString("question", "Not set!")));
            oddOrEven = getArguments().getString("oddOrEven", "odd");
            questionId =  Integer.parseInt(getArguments().getString("question_id", "0"));
            containerId =  Long.parseLong(getArguments().getString("container_id", "0"));
            questionOrder = getArguments().getInt("question_order", -1);
            containerType = getArguments().getString("container_type", "none");
            questionOptions = getArguments().getString("question_options", "Not set!");
            questionMeta = getArguments().getString("meta_data", "");
            required = getArguments().getBoolean("required", false);
            newGroup = getArguments().getBoolean("newGroup", false);
            backgroundColour = getArguments().getString("backgroundColour", "none");
            questionGroup = getArguments().getString("questionGroup", "");
        }

        if (!questionMeta.contains("question_order")) {
            questionMeta += ",question_order:" + questionOrder;
        }
        setQuestionOrder(questionOrder);

        if (!questionGroup.isEmpty() && newGroup) {
            String addHeading = "<h3>"+ questionGroup + "</h3><p>&nbsp;<p>" + question.getText().toString();
            question.setText(Html.decode(addHeading));
        }

        setBackground(oddOrEven, backgroundColour);

        // Only an options string exactly equal to "ALLOW_NA" shows the N/A button, while
        // NO_REQUIRES_COMMENT below is matched as a substring.
        if (questionOptions.equals("ALLOW_NA")) {
            radioNa.setVisibility(View.VISIBLE);
        }

        if (questionOptions.contains("NO_REQUIRES_COMMENT")) {
            noRequiresComment = true;
        }

        Log.d(Config.TAG, "noRequiresComment: " + noRequiresComment);

        // Builds the combined answer from the checked button and the comment, e.g. No with comment
        // "broken" gives "No - broken".
        yes_no.setOnCheckedChangeListener((group, checked_id) -> {
            String checkedResponse = "";
            if (checked_id == R.id.radio_yes) {
                checkedResponse = "Yes";
            } else if (checked_id == R.id.radio_no) {
                checkedResponse = "No";
            } else if (checked_id == R.id.radio_na) {
                checkedResponse = "N/A";
            }

            if (!comment.getText().toString().isEmpty()) {
                checkedResponse += " - " + comment.getText().toString();
            }

            // Skips the write when nothing changed, which is the case when the saved state is
            // restored below.
            if (checkedResponse.equals(response.get())) return;
            response.set(checkedResponse);
            answerController.updateResponse(DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString(),
                    answerId, response.get(), fileList, Config.GPS_LAT, Config.GPS_LONG);

            // A conditional question locks its row once a choice is saved.
            if (conditional) {
                answerController.setReadonly(answerId);
            }

        });

        // The edit button reuses the comment's click handler, so both open the same dialog.
        edit.setOnClickListener(v -> comment.performClick());

        comment.setOnClickListener(v -> {
            String currentText = comment.getText().toString();
            if (currentText.equals("Not Answered"))
                currentText = "";
            Dialog.getText(getActivity(), "Question",
                    Html.decode(question.getText().toString()),
                    "text", currentText, answer -> {
                        if (!answer.isEmpty()) {
                            // Starts as a space so that, with no button checked, a comment "x" is
                            // stored as " - x"; on reload the first part matches no button.
                            String resp = " ";
                            if (radioYes.isChecked()) {
                                resp = "Yes";
                            }

                            if (radioNo.isChecked()) {
                                resp = "No";
                            }
                            if (radioNa.isChecked()) {
                                resp = "N/A";
                            }
                            resp += " - " + answer;

                            // The comment dialog saves whenever the text is non-empty, without the
                            // equality check used by the radio listener.
                            comment.setText(answer);
                            response.set(resp);
                            answerController.updateResponse(DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString(),
                                    answerId, resp, fileList, Config.GPS_LAT, Config.GPS_LONG);
                        }
                    });
        });

        AnswerModel answerModel = answerController.getAnswer(containerId, containerType, questionId, questionOrder);

        Log.e(Config.TAG, answerModel.toString());

        if (questionId == 0 || answerModel.getId() != -1) {
            answerId = answerModel.getId();
            if (!answerModel.getFileList().isEmpty()) {
                fileList = answerModel.getFileList();
                Config.THEME.setButtonState(getContext(), photo, false);
                review.setVisibility(View.VISIBLE);
            }

            Log.d(Config.TAG, "answerModel.getResponse(): " + answerModel.getResponse());
            // Only the first separator splits the choice from the comment, which may contain " - " itself
            String[] savedResponse = answerModel.getResponse().split(" - ", 2);
            // Set before the buttons are checked, so the change listener sees an unchanged
            // response and returns early.
            response.set(answerModel.getResponse());

            if (savedResponse.length > 1) {
                // The comment is restored before the buttons, because the listener appends the
                // comment text when it rebuilds the response.
                comment.setText(savedResponse[1]);
            }
            // Checking a button here fires the change listener with the saved response, which it
            // does not save again.
            if (savedResponse[0].equals("Yes")) {
                radioYes.setChecked(true);
            }
            if (savedResponse[0].equals("No")) {
                radioNo.setChecked(true);
            }
            if (savedResponse[0].equals("N/A")) {
                radioNa.setChecked(true);
            }
            // A row marked read-only, e.g. by an earlier conditional choice, blocks changes to the
            // choice and the comment.
            if (answerModel.getReadonly() == 1) {
                Log.e(Config.TAG, "ANSWER IS READONLY");
                yes_no.setEnabled(false);
                radioNa.setEnabled(false);
                radioYes.setEnabled(false);
                radioNo.setEnabled(false);
                comment.setEnabled(false);

            }

        } else {
            answerModel.setCreatedDate(DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());
            answerModel.setContainerId(containerId);
            answerModel.setContainerType(containerType);
            answerModel.setGpsLat(Config.GPS_LAT);
            answerModel.setGpsLong(Config.GPS_LONG);
            answerModel.setQuestionId(questionId);
            // A new row stores "Not Answered", the starting value of the response reference.
            answerModel.setResponse(response.get());
            answerModel.setStatus("In Progress");
            answerModel.setMetaData(questionMeta);
            answerModel.setQuestionOrder(questionOrder);
            answerModel.setFileList("");

            answerId = answerController.create(answerModel);
        }

        ActivityResultLauncher<Intent> startActivityForResult = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == -1) {
                        Intent data = result.getData();
                        String filePath = null;
                        if (data != null) {
                            filePath = data.getStringExtra("filePath");
                        }

                        // The returned path replaces the whole file list, and the review link
                        // becomes visible.
                        if (filePath != null) {

                            Config.THEME.setButtonState(getContext(), photo, false);

                            fileList = filePath;
                            answerController.updateFileList(answerId, fileList);
                            review.setVisibility(View.VISIBLE);
                        }
                    }
                });

        ActivityResultLauncher<Intent> startActivityForReviewResult = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == -1) {
                        Intent data = result.getData();
                        if (data != null && data.hasExtra("reviewComplete")) {
                            fileList = data.getStringExtra("fileList");
                            answerController.updateFileList(answerId, fileList);
                            // An empty list or the bare "photo:" prefix means no photos remain, so
                            // the photo button returns to its starting state.
                            if (fileList.isEmpty() || fileList.equals("photo:"))
                                Config.THEME.setButtonState(getContext(), photo, true);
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
     * Returns null when validation fails; otherwise returns the combined string as stored.
     */
    @Override
    public String getResponse() {
        if (noRequiresComment) {
            // A "No" answer needs a comment of at least three characters, e.g. "ok" (2) is
            // rejected while "bad" (3) passes; "N/A" does not start with "No".
            if (response.get().startsWith("No") && comment.getText().toString().length() < 3) {
                comment.setError(getString(R.string.no_requires_comment));
                comment.requestFocus();

                return null;
            }
        }

        return response.get();
    }
}
