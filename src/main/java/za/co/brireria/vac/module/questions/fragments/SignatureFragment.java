/*
 * Builds the view for a question answered with a captured signature: the button opens
 * GetSignatureActivity with the question text, and a returned file list is saved as an
 * "ATTACHMENT" answer. onCreateView reads the question settings from the arguments, registers the
 * result callback and wires the button. It then loads or creates the stored answer. The button is
 * disabled both after a capture and when a stored answer holds anything other than "Not Answered",
 * so each answer takes a signature once.
 */
package za.co.brireria.vac.module.questions.fragments;

import android.annotation.SuppressLint;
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

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.controller.AnswerController;
import za.co.brireria.vac.model.AnswerModel;
import za.co.brireria.vac.util.Html;
import za.co.brireria.vac.views.GetSignatureActivity;

public class SignatureFragment extends QuestionFragment {
    /**
     * Kept as a field so the callback and the stored-answer check can disable it once a signature
     * exists.
     */
    ImageButton getSignature;

    @SuppressLint("DefaultLocale")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Unlike the other question views, this one reads no question_options, because signatures
        // have one mode.
        String backgroundColour, oddOrEven, questionGroup, questionMeta, containerType;
        int questionOrder, questionId;
        long containerId;

        View view = inflater.inflate(R.layout.fragment_signature_question, container, false);

        question = view.findViewById(R.id.question_text);
        txtRequired = view.findViewById(R.id.txtRequired);
        txtConditional = view.findViewById(R.id.txtConditional);

        TextView status = view.findViewById(R.id.txtStatus);
        getSignature = view.findViewById(R.id.btnGetImage);
        cLayout = view.findViewById(R.id.cLayout);

        answerController = new AnswerController(getActivity());

        //Set base theme
        Config.THEME.setButtonState(getContext(), getSignature, true);
        Config.THEME.setTextColours(getContext(), new View[] {question, status});

        //Set defaults
        oddOrEven = "odd";
        containerType = "none";
        questionMeta = "";
        backgroundColour = "";
        questionGroup = "";
        questionId = 0;
        questionOrder = -1;
        containerId = 0;

        if (getArguments() != null) {
            question.setText(Html.decode(getArguments().getString("question", "Not set!")));
            oddOrEven = getArguments().getString("oddOrEven", "odd");
            // A value that is not numeric makes parseInt throw; a missing key gives 0.
            questionId = Integer.parseInt(getArguments().getString("question_id","0"));
            containerId = Long.parseLong(getArguments().getString("container_id","0"));
            questionOrder = getArguments().getInt("question_order",-1);
            containerType = getArguments().getString("container_type","none");
            questionMeta = getArguments().getString("meta_data","");
            required = getArguments().getBoolean("required", false);
            newGroup = getArguments().getBoolean("newGroup", false);
            backgroundColour = getArguments().getString("backgroundColour", "none");
            questionGroup = getArguments().getString("questionGroup", "");

        }

        // For example, empty metadata with order 4 becomes ",question_order:4".
        if (!questionMeta.contains("question_order")){
            questionMeta += ",question_order:" + questionOrder;
        }
        setQuestionOrder(questionOrder);

        if(!questionGroup.isEmpty()& newGroup) {
            String addHeading = "<h3>" + questionGroup + "</h3><p>&nbsp;<p>" + question.getText().toString();
            question.setText(Html.decode(addHeading));
        }

        setBackground(oddOrEven, backgroundColour);

        ActivityResultLauncher<Intent> startActivityForResult = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        // The fileList field keeps what the signature screen returned, or null
                        // when no Intent or extra came back.
                        fileList = data != null ? data.getStringExtra("fileList") : null;

                        // The answer is saved only when files were returned. The response becomes
                        // the fixed marker "ATTACHMENT", and the files travel in the file-list
                        // argument.
                        if (fileList != null) {
                            getSignature.setEnabled(false);
                            response = "ATTACHMENT";
                            status.setText(R.string.captured);
                            answerController.updateResponse(DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString(), answerId, response, fileList, Config.GPS_LAT, Config.GPS_LONG );
                        }
                    } else {
                        // A cancelled or failed capture only shows the current response again, for
                        // example "Not Answered", and saves nothing.
                        status.setText(response);
                    }
                });

        getSignature.setOnClickListener(v -> {
            Intent i = new Intent(getActivity(), GetSignatureActivity.class);
            // The text is read at click time, so it includes any group heading prepended above.
            i.putExtra("questionText", question.getText().toString());
            Log.d(Config.TAG, "putting question text: " + question.getText().toString() + " as questionText");
            startActivityForResult.launch(i);
        });

        AnswerModel answerModel = answerController.getAnswer(containerId, containerType, questionId, questionOrder);

        Log.e(Config.TAG, answerModel.toString());

        // An id other than -1 marks a stored answer that is reused; with questionId 0 the returned
        // model is reused without creating a record.
        if ((questionId == 0) || (answerModel.getId() != -1)) {
            answerId = answerModel.getId();
            response = answerModel.getResponse();
            // Any stored response other than the placeholder counts as captured, which disables
            // the button and shows the captured message instead of the raw value.
            if (response.equals("Not Answered")){
                status.setText(response);
            } else {
                getSignature.setEnabled(false);
                status.setText(R.string.captured);
            }

        } else {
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
            // A new answer starts with an empty file list, which the callback fills in through
            // updateResponse after a capture.
            answerModel.setFileList("");

            // The id that create returns is the answerId the capture callback later updates.
            answerId = answerController.create(answerModel);
        }

        setQualifiers();

        return view;
    }
}
