/*
 * Presents one overlay-image question. Pressing the image button opens GetOverlayActivity and
 * passes the question options as "imagePath". A returned "filePath" sets the response to
 * "ATTACHMENT", and that response is saved through AnswerController together with an
 * "overlay_image:" file entry. The arguments supply the question text, ids, order, meta data and
 * styling. The matching answer row is loaded or created while the view is built, which leaves its
 * id in answerId for the result callback. The button is disabled after a capture and also when a
 * stored answer is loaded.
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
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.controller.AnswerController;
import za.co.brireria.vac.model.AnswerModel;
import za.co.brireria.vac.util.Html;
import za.co.brireria.vac.views.GetOverlayActivity;

public class OverlayFragment extends QuestionFragment {

    private ImageButton getOverlayImage;
    /**
     * Shows either the captured string resource or the current response text.
     */
    private TextView status;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_signature_question, container, false);
        question = (TextView) view.findViewById(R.id.question_text);
        txtRequired = (TextView) view.findViewById(R.id.txtRequired);
        txtConditional = (TextView) view.findViewById(R.id.txtConditional);
        status = (TextView) view.findViewById(R.id.txtStatus);
        getOverlayImage = (ImageButton) view.findViewById(R.id.btnGetImage);
        cLayout = (ConstraintLayout) view.findViewById(R.id.cLayout);

        answerController = new AnswerController(getActivity());

        Config.THEME.setButtonState(getContext(), getOverlayImage, true);
        Config.THEME.setTextColours(getContext(), new View[]{question, status});

        long container_id = 0;
        String container_type = "none";
        int question_id = 0;
        String oddOrEven = "odd";
        String question_options = "";
        String question_meta = "";
        String backgroundColour = "";
        String questionGroup = "";
        int questionOrder = -1;

        if (getArguments() != null) {
            /* Dynamic question setup */
            question.setText(Html.decode(getArguments().getString("question", "Not set!")));

            oddOrEven = getArguments().getString("oddOrEven", "odd");
            question_id = Integer.parseInt(getArguments().getString("question_id", "0"));
            container_id = Long.parseLong(getArguments().getString("container_id", "0"));
            questionOrder = getArguments().getInt("question_order", -1);
            container_type = getArguments().getString("container_type", "none");
            // The options string is passed to the overlay activity unchanged. It is "Not set!"
            // when the arguments lack it, and empty when there are no arguments at all.
            question_options = getArguments().getString("question_options", "Not set!");
            question_meta = getArguments().getString("meta_data", "");
            required = getArguments().getBoolean("required", false);
            newGroup = getArguments().getBoolean("newGroup", false);
            backgroundColour = getArguments().getString("backgroundColour", "none");
            questionGroup = getArguments().getString("questionGroup", "");
        }

        // Follows the same meta rule as the other question fragments: the order is appended once,
        // so "x:1" with order 2 becomes "x:1,question_order:2".
        if (!question_meta.contains("question_order")) {
            question_meta = question_meta + ",question_order:" + questionOrder;
        }
        setQuestionOrder(questionOrder);

        if ((!questionGroup.isEmpty()) && newGroup) {
            String addHeading = "<h3>" + questionGroup + "</h3><p>&nbsp;<p>" + question.getText().toString();
            question.setText(Html.decode(addHeading));
        }

        setBackground(oddOrEven, backgroundColour);

        // create a new instance of ActivityResultLauncher
        ActivityResultLauncher<Intent> startActivityForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // There are no request codes
                        Intent data = result.getData();
                        // This local fileList hides the inherited field, so the entry built here
                        // goes only to updateResponse, and getFileList() keeps returning the
                        // field's value.
                        String fileList = "";
                        String filePath = null;

                        if(data != null) {
                            filePath = data.getStringExtra("filePath");
                        }

                        // A RESULT_OK that carries no path changes nothing, and the button stays
                        // enabled for another try.
                        if (filePath != null) {
                            // Disable the button to prevent multiple images
                            getOverlayImage.setEnabled(false);

                            response = "ATTACHMENT";
                            // A single entry in type:path form, such as "overlay_image:" followed
                            // by the returned path.
                            fileList = "overlay_image:" + filePath;

                            status.setText(R.string.captured);

                            // Saves the response and the file entry together, with the current
                            // time and GPS position, for answerId.
                            answerController.updateResponse(DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString(), answerId, response, fileList, Config.GPS_LAT, Config.GPS_LONG);
                        }
                    } else {
                        // On cancel or failure the status is redrawn from the current response, so
                        // any earlier capture stays shown as it was.
                        status.setText(response);
                    }
                });

        // Copied into an effectively final variable because the lambda below cannot capture
        // question_options, which is reassigned above.
        String finalQuestion_options = question_options;
        getOverlayImage.setOnClickListener(v -> {
            Intent i = new Intent(getActivity(), GetOverlayActivity.class);
            i.putExtra("imagePath", finalQuestion_options);
            startActivityForResult.launch(i);
        });

        AnswerModel answerModel = answerController.getAnswer(container_id, container_type, question_id, questionOrder);
        Log.e(Config.TAG, answerModel.toString());

        // Creates a row only for a nonzero question id with no stored answer (id -1). The row
        // starts with the inherited "Not Answered" response and an empty file list.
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
            answerId = answerModel.getId();
            response = answerModel.getResponse();

            // A stored response other than "Not Answered" is treated as already captured. The
            // button is disabled and the status shows the captured string instead of the stored
            // text.
            if (!response.equals("Not Answered")) {
                getOverlayImage.setEnabled(false);
                status.setText(R.string.captured);
            } else {
                status.setText(response);
            }
        }

        // Colours or hides the required and conditional labels, using the flag read from the
        // arguments.
        setQualifiers();

        return view;
    }

}
