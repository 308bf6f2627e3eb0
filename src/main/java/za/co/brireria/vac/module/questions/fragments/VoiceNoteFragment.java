/*
 * Displays a question answered by recording a voice note and stores the note's path against the
 * answer row. onCreateView reads the arguments, then loads the answer row for this container,
 * question and order or creates it. It also wires the record button to a recording activity. A
 * returned path sets the response to "ATTACHMENT" with a "voice_note:" file list. After that, or
 * when a stored response other than "Not Answered" is loaded, the record button is disabled and
 * the status shows the captured text.
 */
package za.co.brireria.vac.module.questions.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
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

import java.util.Date;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.controller.AnswerController;
import za.co.brireria.vac.model.AnswerModel;
import za.co.brireria.vac.views.VoiceNoteActivity;

public class VoiceNoteFragment extends QuestionFragment {

    /**
     * Disabled once a recording is stored, which allows only one capture per answer.
     */
    ImageButton getVoiceNote;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_voicenote_question, container, false);

        question = view.findViewById(R.id.question_text);
        txtRequired = view.findViewById(R.id.txtRequired);
        txtConditional = view.findViewById(R.id.txtConditional);

        TextView status = view.findViewById(R.id.txtStatus);
        getVoiceNote = view.findViewById(R.id.getVoiceNote);
        cLayout = view.findViewById(R.id.cLayout);
        answerController = new AnswerController(getActivity());

        Config.THEME.setButtonState(getContext(), getVoiceNote, true);
        Config.THEME.setTextColours(getContext(), new View[] {question, status});

        String oddOrEven = "odd";
        String containerType = "none";
        String questionMeta = "";
        String backgroundColour = "";
        String questionGroup = "";
        int questionId = 0;
        int questionOrder = -1;
        long containerId = 0;

        /* Collect input values passed into view. */
        if (getArguments() != null) {
            // fromHtml followed by toString strips the markup, so the question is shown as plain
            // text.
            question.setText(Html.fromHtml(getArguments().getString("question", "Not set!")).toString());
            oddOrEven = getArguments().getString("oddOrEven", "odd");
            questionId =  Integer.parseInt(getArguments().getString("question_id", "0"));
            containerId =  Long.parseLong(getArguments().getString("container_id", "0"));
            questionOrder = getArguments().getInt("question_order", -1);
            containerType = getArguments().getString("container_type", "none");
            questionMeta = getArguments().getString("meta_data", "");
            required = getArguments().getBoolean("required", false);
            newGroup = getArguments().getBoolean("newGroup", false);
            backgroundColour = getArguments().getString("backgroundColour", "none");
            questionGroup = getArguments().getString("questionGroup", "");
        }

        // Stores the order in the metadata when it is missing, e.g. order 2 appends
        // ",question_order:2".
        if (!questionMeta.contains("question_order")) {
            questionMeta += ",question_order:" + questionOrder;
        }
        setQuestionOrder(questionOrder);

        // The heading is only added for the first question of a new group; compact mode renders it
        // as styled text.
        if (!questionGroup.isEmpty() && newGroup) {
            String addHeading = "<h3>"+ questionGroup + "</h3><p>&nbsp;<p>" + question.getText().toString();
            question.setText(Html.fromHtml(addHeading, Html.FROM_HTML_MODE_COMPACT));
        }

        setBackground(oddOrEven, backgroundColour);

        ActivityResultLauncher<Intent> startActivityForResult = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // -1 is Activity.RESULT_OK; a cancelled recording or one with no
                    // "voiceNotePath" extra changes nothing.
                    if (result.getResultCode() == -1) {
                        Intent data = result.getData();
                        String filePath = null;
                        if (data != null) {
                            filePath = data.getStringExtra("voiceNotePath");
                        }

                        if (filePath != null) {
                            // The response only marks that an attachment exists; the recording
                            // itself is found through the file list.
                            response = "ATTACHMENT";
                            // A local variable, so the inherited fileList field is not updated;
                            // the path goes only to the stored row, e.g. "voice_note:" followed by
                            // the path.
                            String fileList = "voice_note:" + filePath;
                            answerController.updateResponse(DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString(),
                                    answerId, response, fileList, Config.GPS_LAT, Config.GPS_LONG);

                            getVoiceNote.setEnabled(false);
                            status.setText(R.string.captured);
                        }
                    }
                });

        getVoiceNote.setOnClickListener(v -> {
            Intent i = new Intent(getActivity(), VoiceNoteActivity.class);
            startActivityForResult.launch(i);
        });

        AnswerModel answerModel = answerController.getAnswer(containerId, containerType, questionId, questionOrder);

        Log.e(Config.TAG, answerModel.toString());

        // An id of -1 means no stored row; a question id of 0 skips creation and keeps the
        // returned id.
        if (questionId == 0 || answerModel.getId() != -1) {
            answerId = answerModel.getId();
            response = answerModel.getResponse();

            // Any stored response other than the placeholder counts as a recording already
            // captured.
            if (!response.equals("Not Answered")) {
                getVoiceNote.setEnabled(false);
                status.setText(R.string.captured);
            } else {
                status.setText(response);
            }

        } else {
            answerModel.setCreatedDate(DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());
            answerModel.setContainerId(containerId);
            answerModel.setContainerType(containerType);
            answerModel.setGpsLat(Config.GPS_LAT);
            answerModel.setGpsLong(Config.GPS_LONG);
            answerModel.setQuestionId(questionId);
            answerModel.setResponse(response);
            answerModel.setStatus("In Progress");
            answerModel.setMetaData(questionMeta);
            answerModel.setQuestionOrder(questionOrder);
            // A new row starts with no attachments; the path is only written when a recording
            // returns.
            answerModel.setFileList("");

            answerId = answerController.create(answerModel);
        }

        // Called after answerId is set, so the markers refer to the row in use.
        setQualifiers();

        return view;

    }
}
