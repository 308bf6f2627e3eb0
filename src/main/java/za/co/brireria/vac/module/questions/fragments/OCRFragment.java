/*
 * Presents one text-recognition question. It reads its setup from the fragment arguments, shows
 * the question, and opens OCRCaptureActivity when the button is pressed. Text that activity
 * returns under "capturedText" becomes the response, is shown in the status line and is written
 * through AnswerController to the answer row whose id is held in answerId. That row is looked up
 * by container, question id and order while the view is built, and is created with status "In
 * Progress" if none exists, so answerId is set before the user can start a capture.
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
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.controller.AnswerController;
import za.co.brireria.vac.model.AnswerModel;
import za.co.brireria.vac.util.Html;
import za.co.brireria.vac.views.OCRCaptureActivity;

public class OCRFragment extends QuestionFragment {
    /**
     * Shows the recognised text, or the stored response when an earlier answer is loaded.
     */
    private TextView status;

    public OCRFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_photo_question, container, false);
        question = (TextView) view.findViewById(R.id.question_text);
        txtRequired = (TextView) view.findViewById(R.id.txtRequired);
        txtConditional = (TextView) view.findViewById(R.id.txtConditional);
        status = (TextView) view.findViewById(R.id.txtStatus);
        photo = (Button) view.findViewById(R.id.photo);
        cLayout = (ConstraintLayout) view.findViewById(R.id.cLayout);

        // Used both for the lookup or create below and for each later update from the capture
        // result.
        answerController = new AnswerController(getActivity());

        Config.THEME.setButtonState(getContext(), photo, true);
        Config.THEME.setTextColours(getContext(), new View[]{question, status});

        long container_id = 0;
        String container_type = "none";
        int question_id = 0;
        String oddOrEven = "odd";
        String question_meta = "";
        String backgroundColour = "";
        String questionGroup = "";
        int questionOrder = -1;

        if (getArguments() != null) {
            /* Dynamic question setup */
            question.setText(Html.decode(getArguments().getString("question", "Not set!")));

            oddOrEven = getArguments().getString("oddOrEven", "odd");
            // question_id and container_id arrive as strings and are parsed here; a non-numeric
            // value throws NumberFormatException.
            question_id = Integer.parseInt(getArguments().getString("question_id", "0"));
            container_id = Long.parseLong(getArguments().getString("container_id", "0"));
            questionOrder = getArguments().getInt("question_order", -1);
            container_type = getArguments().getString("container_type", "none");
            question_meta = getArguments().getString("meta_data", "");
            required = getArguments().getBoolean("required", false);
            newGroup = getArguments().getBoolean("newGroup", false);
            backgroundColour = getArguments().getString("backgroundColour", "none");
            questionGroup = getArguments().getString("questionGroup", "");
        }

        // Adds the order to the meta data unless it is already there; an empty meta with order 3
        // becomes ",question_order:3", with a leading comma.
        if (!question_meta.contains("question_order")) {
            question_meta = question_meta + ",question_order:" + questionOrder;
        }
        setQuestionOrder(questionOrder);

        // For the first question of a named group, the group name is placed as an HTML heading
        // above the question text set earlier.
        if ((!questionGroup.isEmpty()) && newGroup) {
            String addHeading = "<h3>" + questionGroup + "</h3><p>&nbsp;<p>" + question.getText().toString();
            question.setText(Html.decode(addHeading));
        }

        setBackground(oddOrEven, backgroundColour);

        // create a new instance of ActivityResultLauncher
        ActivityResultLauncher<Intent> startActivityForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A result other than RESULT_OK, or one without a "capturedText" extra, leaves
                    // the response and the status unchanged.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // There are no request codes
                        Intent data = result.getData();

                        // Capture the extracted text returned by the capture activity
                        if (data != null && data.hasExtra("capturedText")) {
                            response = data.getStringExtra("capturedText");
                            status.setText(response);

                            // Stores the new text against answerId with the current time and GPS
                            // position, passing an empty file list.
                            answerController.updateResponse(DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString(), answerId, response, "", Config.GPS_LAT, Config.GPS_LONG);
                        }
                    }
                });

        photo.setOnClickListener(view1 -> {
            Intent i = new Intent(getActivity(), OCRCaptureActivity.class);
            startActivityForResult.launch(i);
        });

        // Loads the answer for this container, question and order; the code below treats an id of
        // -1 as no stored answer.
        AnswerModel answerModel = answerController.getAnswer(container_id, container_type, question_id, questionOrder);
        Log.e(Config.TAG, answerModel.toString());

        // A row is created only for a nonzero question id with no stored answer. The response
        // written is the inherited default "Not Answered", and the value returned by create
        // becomes answerId.
        if (question_id != 0 && answerModel.getId() == -1) {
            answerModel.setCreatedDate(DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString());
            answerModel.setContainerId(container_id);
            answerModel.setContainerType(container_type);
            answerModel.setGpsLat(Config.GPS_LAT);
            answerModel.setGpsLong(Config.GPS_LONG);
            answerModel.setQuestionId(question_id);
            answerModel.setResponse(response);
            answerModel.setStatus("In Progress");
            answerModel.setMetaData(question_meta);
            answerModel.setQuestionOrder(questionOrder);
            answerModel.setFileList("");
            answerId = answerController.create(answerModel);
        } else {
            // Otherwise the stored id and response are reused, so a reopened question shows its
            // earlier text.
            answerId = answerModel.getId();
            response = answerModel.getResponse();

            // Any response other than the "Not Answered" marker counts as answered, and the button
            // gets the theme's false state instead of the true state set above.
            if (!response.equals("Not Answered")) {
                Config.THEME.setButtonState(getContext(), photo, false);
            }

            status.setText(response);
        }

        // Runs last because it depends on the required flag read from the arguments.
        setQualifiers();

        return view;
    }
}
