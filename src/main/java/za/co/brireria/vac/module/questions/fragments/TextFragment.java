/*
 * Displays one question whose answer is typed or picked as text, a number, a phone number, a date
 * or a time, and keeps that answer in a stored answer row through AnswerController. onCreateView
 * reads the fragment arguments and registers the camera and photo-review launchers. It then looks
 * up the answer row by container, container type, question id and order, and creates the row when
 * none exists. Later input goes through getInput, which picks a dialog from the question options,
 * and then through updateResponse, which writes the text to the row. The listeners share the
 * inherited answerId, response and fileList fields, so answerId must be set before any update
 * runs.
 */
package za.co.brireria.vac.module.questions.fragments;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.controller.AnswerController;
import za.co.brireria.vac.model.AnswerModel;
import za.co.brireria.vac.util.Dialog;
import za.co.brireria.vac.util.Html;
import za.co.brireria.vac.views.CameraWrapperActivity;
import za.co.brireria.vac.views.ReviewPhotosActivity;

public class TextFragment extends QuestionFragment {

    private TextView textBox;
    /**
     * Reset on every getInput call; the picker listeners write the chosen values back into it, so
     * a reopened picker starts at the last pick.
     */
    private Calendar cal;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_question_text, container, false);

        question = view.findViewById(R.id.question_text);

        textBox = view.findViewById(R.id.response);
        txtRequired = view.findViewById(R.id.txtRequired);
        txtConditional = view.findViewById(R.id.txtConditional);
        photo = view.findViewById(R.id.photo);
        edit = view.findViewById(R.id.edit);
        review = view.findViewById(R.id.txtReview);
        cLayout = view.findViewById(R.id.cLayout);
        answerController = new AnswerController(getActivity());

        Config.THEME.setButtonStates(getContext(), new View[] {photo, edit}, true);
        Config.THEME.setTextColours(getContext(), new View[] {question, textBox});

        // These defaults apply when no arguments were passed; order -1 is also the fallback when
        // only the order key is missing.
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
            // The id and container id arrive as strings, and parseInt/parseLong throw
            // NumberFormatException on any non-numeric value.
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

        // Keeps the order inside the stored metadata, e.g. "a:b" with order 3 becomes
        // "a:b,question_order:3", and an empty string becomes ",question_order:3".
        if (!questionMeta.contains("question_order")) {
            questionMeta += ",question_order:" + questionOrder;
        }
        setQuestionOrder(questionOrder);

        // The group title is shown only above the first question of a group; the text already on
        // screen has been decoded once and is decoded again with the heading.
        if (!questionGroup.isEmpty() && newGroup) {
            String addHeading = "<h3>"+ questionGroup + "</h3><p>&nbsp;<p>" + question.getText().toString();
            question.setText(Html.decode(addHeading));
        }

        setBackground(oddOrEven, backgroundColour);

        // The lambdas need an effectively final value, and questionOptions is reassigned above.
        String finalQuestionOptions = questionOptions;
        textBox.setOnClickListener(v -> getInput(finalQuestionOptions));
        edit.setOnClickListener(v -> getInput(finalQuestionOptions));

        // Launchers are registered here during view creation, because an ActivityResultLauncher
        // has to be registered before the fragment reaches the started state.
        ActivityResultLauncher<Intent> startActivityForPhotoResult = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // -1 is Activity.RESULT_OK; a cancelled capture changes nothing.
                    if (result.getResultCode() == -1) {
                        Intent data = result.getData();
                        // The button is switched back on first, so a result that carries no
                        // filePath leaves it in that state.
                        Config.THEME.setButtonState(getContext(), photo, true);
                        if (data != null && data.hasExtra("filePath")) {
                            String filePath = data.getStringExtra("filePath");
                            Config.THEME.setButtonState(getContext(), photo, false);
                            // The returned path replaces the whole file list rather than adding to
                            // it.
                            fileList = filePath;
                            review.setVisibility(View.VISIBLE);
                            answerController.updateFileList(answerId, fileList);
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
                            // An empty list or the bare "photo:" prefix means every photo was
                            // removed, so the photo button goes back to its starting state.
                            if (fileList.isEmpty() || fileList.equals("photo:"))
                                Config.THEME.setButtonState(getContext(), photo, true);
                        }
                    }
                });

        photo.setOnClickListener(v -> {
            Intent i = new Intent(getActivity(), CameraWrapperActivity.class);
            startActivityForPhotoResult.launch(i);
        });

        review.setOnClickListener(v -> {
            Intent i = new Intent(getActivity(), ReviewPhotosActivity.class);
            i.putExtra("fileList", fileList);
            startActivityForReviewResult.launch(i);
        });

        AnswerModel answerModel = answerController.getAnswer(containerId, containerType, questionId, questionOrder);
        Log.e(Config.TAG, answerModel.toString());

        // An id of -1 means no row exists. A question id of 0 takes this branch anyway and keeps
        // the id that came back.
        if (questionId == 0 || answerModel.getId() != -1) {
            answerId = answerModel.getId();
            response = answerModel.getResponse();
            textBox.setText(response);

            if (!answerModel.getFileList().isEmpty()) {
                fileList = answerModel.getFileList();
                Config.THEME.setButtonState(getContext(), photo, false);
                review.setVisibility(View.VISIBLE);
            }
        } else {
            answerModel.setCreatedDate(DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());
            answerModel.setContainerId(containerId);
            answerModel.setContainerType(containerType);
            answerModel.setGpsLat(Config.GPS_LAT);
            answerModel.setGpsLong(Config.GPS_LONG);
            answerModel.setQuestionId(questionId);
            // The inherited response value is stored as it currently stands, before any user
            // input.
            answerModel.setResponse(response);
            answerModel.setStatus("In Progress");
            answerModel.setMetaData(questionMeta);
            answerModel.setQuestionOrder(questionOrder);
            answerModel.setFileList(fileList);

            // The id returned here is the key for every later updateResponse and updateFileList
            // call.
            answerId = answerController.create(answerModel);
        }

        // Runs after answerId is known, so the required/conditional markers apply to the row just
        // loaded or created.
        setQualifiers();

        return view;
    }

    /**
     * Opens the input control that matches the question options and passes the chosen value to
     * updateResponse.
     */
    private void getInput(String questionOptions) {
        String currentText = textBox.getText().toString();
        // "Not Answered" is placeholder text, so the dialog opens empty instead of prefilled with
        // it.
        if (currentText.equals("Not Answered"))
            currentText = "";

        // "phone" is kept only when the option is exactly "phone"; any unmatched option, including
        // the "Not set!" default, falls to "text".
        String dialogType = "phone";

        switch (questionOptions) {
            case "NUMERIC":
                dialogType = "numeric";
                break;
            case "phone":
                break;
            case "DATE":
                dialogType = "date";
                break;
            case "TIME":
                dialogType = "time";
                break;
            default:
                dialogType = "text";
                break;
        }
        cal = Calendar.getInstance();

        if (dialogType.equals("time")) {

            TimePickerDialog.OnTimeSetListener time = (v, hour, min) -> {
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, min);

                // Gives a zero-padded 24-hour value, e.g. hour 9 and minute 5 become "09:05";
                // Locale.ENGLISH keeps the digits ASCII.
                String strBuf = String.format(Locale.ENGLISH, "%02d", hour) + ":"
                        + String.format(Locale.ENGLISH, "%02d", min);

                updateResponse(strBuf);
            };

            new TimePickerDialog(getActivity(), time, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();

            // Replaces the text box listener, so later taps open the time picker directly at the
            // last picked time. The edit button still goes through getInput.
            textBox.setOnClickListener(v -> new TimePickerDialog(getActivity(), time, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show());

        } else if (dialogType.equals("date")) {

            DatePickerDialog.OnDateSetListener date = (v, year, monthOfYear, dayOfMonth) -> {
                cal.set(Calendar.YEAR, year);
                // DatePicker months are zero-based like Calendar.MONTH, so the value passes
                // through without adjustment.
                cal.set(Calendar.MONTH, monthOfYear);
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                String myFormat = "yyyy-MM-dd";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ENGLISH);

                updateResponse(sdf.format(cal.getTime()));
            };

            new DatePickerDialog(requireActivity(), date, cal.get(Calendar.YEAR), cal
                    .get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();

            // As with the time picker, later taps on the text box reopen this date picker without
            // calling getInput again.
            textBox.setOnClickListener(v -> new DatePickerDialog(requireActivity(), date, cal
                    .get(Calendar.YEAR), cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH)).show());

        } else {

            Dialog.getText(getActivity(), "Question",
                    Html.decode(question.getText().toString()),
                    dialogType, currentText, answer -> {
                        // An empty dialog result is ignored, so the stored answer cannot be
                        // cleared this way.
                        if (!answer.isEmpty())
                            updateResponse(answer);
                    }
            );
        }
    }

    private void updateResponse(String userInput) {
        // Also guards the picker paths; the screen and the stored row are only changed together,
        // with a fresh timestamp and the current GPS values.
        if (!userInput.isEmpty()) {
            response = userInput;
            textBox.setText(response);
                answerController.updateResponse(DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString(),
                        answerId, response, fileList, Config.GPS_LAT, Config.GPS_LONG);
        }
    }



}
