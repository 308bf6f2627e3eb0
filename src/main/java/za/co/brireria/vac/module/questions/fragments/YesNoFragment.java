/*
 * Builds and runs one yes/no question. onCreateView reads the question's settings from the
 * fragment arguments and uses AnswerController to look up a stored answer by container and
 * question. It then either restores that answer into the radio buttons or creates a new answer
 * row. Radio changes, photo capture and photo review all write back to that same row through
 * answerId, so answerId must be set before any listener can fire. Fields such as response,
 * fileList, required, newGroup and conditional come from QuestionFragment, and setQualifiers runs
 * last with them in place.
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
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Date;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.controller.AnswerController;
import za.co.brireria.vac.model.AnswerModel;
import za.co.brireria.vac.util.Html;
import za.co.brireria.vac.views.CameraWrapperActivity;
import za.co.brireria.vac.views.ReviewPhotosActivity;

public class YesNoFragment extends QuestionFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_question_yes_no, container, false);

        // Reset so a rebuilt view never keeps an id from an earlier answer; the lookup further
        // down assigns the real one.
        answerId = (long) -1;
        question = (TextView) view.findViewById(R.id.question_text);
        txtRequired = (TextView) view.findViewById(R.id.txtRequired);
        txtConditional = (TextView) view.findViewById(R.id.txtConditional);
        RadioGroup yes_no = (RadioGroup) view.findViewById(R.id.radio_yes_no);
        RadioButton radioNa = (RadioButton) view.findViewById(R.id.radio_na);
        RadioButton radioYes = (RadioButton) view.findViewById(R.id.radio_yes);
        RadioButton radioNo = (RadioButton) view.findViewById(R.id.radio_no);
        photo = (Button) view.findViewById(R.id.photo);
        review = (TextView) view.findViewById(R.id.txtReview);

        // The radio buttons get a checked/unchecked tint and the default text colour from Theme,
        // not a plain text colour; only the question text takes the primary colour.
        Config.THEME.setTextColours(getContext(), new View[]{radioYes, radioNo, radioNa, question});
        // The photo button starts enabled and is disabled only once a stored or newly captured
        // photo path exists.
        Config.THEME.setButtonState(getContext(), photo, true);

        cLayout = (ConstraintLayout) view.findViewById(R.id.cLayout);
        answerController = new AnswerController(getActivity());

        String oddOrEven = "odd";
        String container_type = "none";
        String question_options = "";
        String meta_data = "";
        String backgroundColour = "";
        String questionGroup = "";
        int question_order = -1;
        int question_id = 0;
        long container_id = 0;

        // Without arguments every setting keeps the defaults above, so question_id stays 0 and the
        // stored-answer branch below is taken instead of creating a row.
        if(getArguments() != null) {
            question.setText(Html.decode(getArguments().getString("question", "Not set!")));
            oddOrEven = getArguments().getString("oddOrEven", "odd");
            // Ids arrive as strings and are parsed here; a non-numeric value throws
            // NumberFormatException and the view is not built.
            question_id = Integer.parseInt(getArguments().getString("question_id", "0"));
            container_id = Long.parseLong(getArguments().getString("container_id", "0"));
            container_type = getArguments().getString("container_type", "none");
            question_options = getArguments().getString("question_options", "Not set!");
            question_order = getArguments().getInt("question_order", -1);
            meta_data = getArguments().getString("meta_data", "");
            required = getArguments().getBoolean("required", false);
            newGroup = getArguments().getBoolean("newGroup", false);
            backgroundColour = getArguments().getString("backgroundColour", "none");
            questionGroup = getArguments().getString("questionGroup", "");
        }

        // Makes the metadata record the order: empty metadata with order 3 becomes
        // ",question_order:3", while metadata that already names question_order is left as it is.
        if(!meta_data.contains("question_order"))
            meta_data += ",question_order:" + question_order;

        this.setQuestionOrder(question_order);

        // Only the first question of a group gets the heading. The current text is already
        // decoded, so it is wrapped in HTML and decoded again; group "Safety" with question "Is
        // the door locked?" gives a "Safety" heading, a blank paragraph, then the question.
        if(!questionGroup.isEmpty() && newGroup){
            String addHeading = "<h3>" + questionGroup + "</h3><p>&nbsp;<p>" + question.getText().toString();
            question.setText(Html.decode(addHeading));
        }

        setBackground(oddOrEven, backgroundColour);

        // The N/A choice is made visible only for the exact option string "ALLOW_NA"; any other
        // value, including the "Not set!" default, leaves its visibility to the layout.
        if(question_options.equals("ALLOW_NA")) {
            radioNa.setVisibility(View.VISIBLE);

        }

        // The listener is attached before any saved response is restored; checking the saved
        // choice on restore changes nothing, so it writes nothing back.
        yes_no.setOnCheckedChangeListener((group, checked_id) -> {
            // Keeping the previous value lets the listener skip writes; a checked id matching none
            // of the three buttons leaves response unchanged, so it also returns early.
            String saved = response;

            if (checked_id == R.id.radio_yes) {
                response = "Yes";
            } else if (checked_id == R.id.radio_no) {
                response = "No";
            } else if (checked_id == R.id.radio_na) {
                response = "N/A";
            }
            if (response.equals(saved)) return;

            // Android's DateFormat writes "kk" like "HH", so midnight is stored as 00.
            answerController.updateResponse(DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString(), answerId,
                    response, fileList,
                    Config.GPS_LAT, Config.GPS_LONG);

            // For a conditional question each saved change also marks the stored answer read-only;
            // the buttons stay usable in this view and are disabled only when the answer is next
            // loaded below.
            if(conditional){
                answerController.setReadonly(answerId);
            }

        });

        // The lookup key includes the question order, so the same question placed at another order
        // gets its own answer.
        AnswerModel answerModel = answerController.getAnswer(container_id, container_type, question_id, question_order);

        Log.i(Config.TAG, answerModel.toString());

        // A found answer has an id other than -1. When question_id is 0 this branch runs even if
        // nothing was found, so no row is created and answerId can stay -1.
        if (question_id == 0 || answerModel.getId() != -1) {

            Log.i(Config.TAG, "Else updating answer");

            answerId = answerModel.getId();
            response = answerModel.getResponse();

            // A stored file list means a photo already exists, so the photo button is disabled and
            // the review link shown.
            if(!answerModel.getFileList().isEmpty()) {
                fileList = answerModel.getFileList();
                Config.THEME.setButtonState(getContext(), photo, false);
                review.setVisibility(View.VISIBLE);
            }

            if (response.equals("Yes")) {
                radioYes.setChecked(true);
            }

            if (response.equals("No")) {
                radioNo.setChecked(true);
            }

            if (response.equals("N/A")) {
                radioNa.setChecked(true);
            }

            // Disabling the RadioGroup does not disable its child buttons in Android, so each
            // button is disabled as well.
            if(answerModel.getReadonly() == 1){

                Log.e(Config.TAG, "ANSWER IS READONLY");

                yes_no.setEnabled(false);
                radioNa.setEnabled(false);
                radioYes.setEnabled(false);
                radioNo.setEnabled(false);
            }

        } else {

            Log.i(Config.TAG, "Creating new answer");

            // The new row starts "In Progress" with an empty file list and whatever response the
            // field holds now; create returns the id that every later update uses.
            answerModel.setCreatedDate(DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());
            answerModel.setContainerId(container_id);
            answerModel.setContainerType(container_type);
            answerModel.setGpsLat(Config.GPS_LAT);
            answerModel.setGpsLong(Config.GPS_LONG);
            answerModel.setQuestionId(question_id);
            answerModel.setResponse(response);
            answerModel.setStatus("In Progress");
            answerModel.setMetaData(meta_data);
            answerModel.setQuestionOrder(question_order);
            answerModel.setFileList("");
            answerId = answerController.create(answerModel);

        }

        // Both launchers are registered while the view is built, before the fragment starts, and
        // each click below reuses them.
        ActivityResultLauncher<Intent> startActivityForPhotoResult = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        // The button is re-enabled first, so an OK result without a filePath extra
                        // leaves it enabled; with a path it is disabled again, the path replaces
                        // the whole file list, and the list is saved.
                        Config.THEME.setButtonState(getContext(), photo, true);

                        if (data != null && data.hasExtra("filePath")) {
                            String filePath = data.getStringExtra("filePath");
                            Config.THEME.setButtonState(getContext(), photo, false);
                            fileList = filePath;
                            review.setVisibility(View.VISIBLE);
                            answerController.updateFileList(answerId, fileList);
                        }
                    }
                });

        ActivityResultLauncher<Intent> startActivityForReviewResult = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        // The edited list from review is saved as returned. An empty list, or one
                        // that is exactly "photo:", counts as no photos and re-enables the photo
                        // button; the review link stays visible either way.
                        if (data != null && data.hasExtra("reviewComplete")) {
                            fileList = data.getStringExtra("fileList");
                            answerController.updateFileList(answerId, fileList);
                            if (fileList.isEmpty() || fileList.equals("photo:"))
                                Config.THEME.setButtonState(getContext(), photo, true);
                        }
                    }
                });

        photo.setOnClickListener(v -> {
            Intent i2 = new Intent(getActivity(), CameraWrapperActivity.class);
            startActivityForPhotoResult.launch(i2);
        });

        review.setOnClickListener(v -> {
            Intent i2 = new Intent(getActivity(), ReviewPhotosActivity.class);
            // Review gets the current list, which is either the latest captured path or the list
            // restored above.
            i2.putExtra("fileList", fileList);
            startActivityForReviewResult.launch(i2);
        });

        // Called last, once answerId and the restored or new answer state are in place.
        setQualifiers();

        return view;
    }

}
