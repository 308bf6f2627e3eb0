/*
 * Builds the view for a question answered by reading an NFC tag: the button opens GetNfcActivity,
 * and the returned tag id becomes the stored response while the status shows the tag name and id.
 * onCreateView reads the question settings from the arguments and checks the device's NFC adapter.
 * It then registers the result callback and wires the button, which asks for a tag MIME type
 * chosen by question_options. When a stored answer already holds an id, NfcController looks up
 * that record so the tag's name is shown instead of the number.
 */
package za.co.brireria.vac.module.questions.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.controller.AnswerController;
import za.co.brireria.vac.controller.NfcController;
import za.co.brireria.vac.model.AnswerModel;
import za.co.brireria.vac.model.NfcModel;
import za.co.brireria.vac.util.Html;
import za.co.brireria.vac.views.GetNfcActivity;

public class ScanNfcFragment extends QuestionFragment {
    /**
     * Kept as a field so it can be disabled when the device has no NFC adapter.
     */
    ImageButton scanNFC;

    @SuppressLint("DefaultLocale")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String questionOptions, backgroundColour, oddOrEven, questionGroup, questionMeta, containerType;
        int questionOrder, questionId;
        long containerId;

        View view = inflater.inflate(R.layout.fragment_nfc_question, container, false);

        question = view.findViewById(R.id.question_text);
        txtRequired = view.findViewById(R.id.txtRequired);
        txtConditional = view.findViewById(R.id.txtConditional);

        TextView status = view.findViewById(R.id.txtStatus);
        scanNFC = view.findViewById(R.id.btnScanNfc);
        cLayout = view.findViewById(R.id.cLayout);

        answerController = new AnswerController(getActivity());

        //Set base theme
        Config.THEME.setButtonState(getContext(), scanNFC, true);
        Config.THEME.setTextColours(getContext(), new View[] {question, status});

        //Set defaults
        oddOrEven = "odd";
        containerType = "none";
        questionOptions = "";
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
            questionOptions = getArguments().getString("question_options","Not set!");
            questionMeta = getArguments().getString("meta_data","");
            required = getArguments().getBoolean("required", false);
            newGroup = getArguments().getBoolean("newGroup", false);
            backgroundColour = getArguments().getString("backgroundColour", "none");
            questionGroup = getArguments().getString("questionGroup", "");

        }

        // For example, empty metadata with order 2 becomes ",question_order:2"; metadata that
        // already contains the text is left unchanged.
        if (!questionMeta.contains("question_order")){
            questionMeta += ",question_order:" + questionOrder;
        }
        setQuestionOrder(questionOrder);

        // A heading is added only when the group name is non-empty and newGroup is set.
        if(!questionGroup.isEmpty()& newGroup) {
            String addHeading = "<h3>" + questionGroup + "</h3><p>&nbsp;<p>" + question.getText().toString();
            question.setText(Html.decode(addHeading));
        }

        setBackground(oddOrEven, backgroundColour);

        // Check for a valid NFC adapter
        NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
        // With no adapter the button is disabled for good and the status explains it. The code
        // below still runs, so a stored answer can still be shown.
        if (mNfcAdapter == null) {
            scanNFC.setEnabled(false);
            status.setText(R.string.nfc_disabled);
        }

        // An adapter that exists but is switched off triggers a toast and opens the NFC settings
        // screen. This happens each time the view is created, and building the view carries on.
        if (mNfcAdapter != null && !mNfcAdapter.isEnabled()) {
            Toast.makeText(getActivity(), "NFC is currently disabled, please enable before using this feature.", Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        }

        // The launcher is registered during view creation, before the fragment starts, as the
        // Activity Result API requires.
        ActivityResultLauncher<Intent> startActivityForResult = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // Handle the Intent
                        Intent data = result.getData();
                        String nfcName;
                        String nfcId = null;
                        if (data != null) {
                            nfcId = data.getStringExtra("nfcId");
                        }
                        nfcName = data != null ? data.getStringExtra("nfcName") : null;
                        // The response changes only when a tag id came back, but the status below
                        // always shows the name and id, either of which may be null.
                        if (nfcId != null) {
                            response = nfcId;
                        }
                        status.setText(requireActivity().getString(R.string.name_and_id, nfcName, nfcId));
                        // The save happens on every OK result, so a result without an id writes
                        // the unchanged response again.
                        answerController.updateResponse(DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString(), answerId, response, "", Config.GPS_LAT, Config.GPS_LONG );
                    } else {
                        // Any result other than OK, such as a cancel, leaves the response unsaved
                        // and unchanged and only shows the incorrect-tag message.
                        Log.e(Config.TAG, "Not response from GetNfcActivity");
                        status.setText(R.string.incorrect_tag);
                    }
                });

        // The click lambda needs an effectively final copy, because questionOptions is reassigned
        // above.
        String finalQuestionOptions = questionOptions;

        scanNFC.setOnClickListener(v -> {
            Intent i = new Intent(getActivity(), GetNfcActivity.class);
            // Only the exact, case-sensitive values Site, Clock, Location and User add a
            // requiredMimeType extra; any other option launches the reader without one.
            if (finalQuestionOptions.equals("Site")) {
                i.putExtra("requiredMimeType", "application/vnd.instacom.site_id");
            }
            if(finalQuestionOptions.equals("Clock")){
                i.putExtra("requiredMimeType", "application/vnd.instacom.clock_id");

            }
            if(finalQuestionOptions.equals("Location")){
                i.putExtra("requiredMimeType", "application/vnd.instacom.location_id");

            }
            if(finalQuestionOptions.equals("User")){
                i.putExtra("requiredMimeType", "application/vnd.instacom.user_id");

            }

            startActivityForResult.launch(i);
        });

        AnswerModel answerModel = answerController.getAnswer(containerId, containerType, questionId, questionOrder);

        Log.e(Config.TAG, answerModel.toString());

        // An id other than -1 means a stored answer exists and is reused; with questionId 0 the
        // returned model is reused without creating a record.
        if ((questionId == 0) || (answerModel.getId() != -1)) {
            answerId = answerModel.getId();
            response = answerModel.getResponse();
            status.setText(response);

            // "Not Answered" means no tag has been read yet. Any other stored response is parsed
            // as an integer record id, so it must be numeric or parseInt throws.
            if (response.equals("Not Answered")){
                // no action required if no answer yet
            } else {
                NfcController nfcController = new NfcController(requireActivity());
                NfcModel nfcModel = nfcController.readOne(Integer.parseInt(response));
                // When no record matches, the status keeps the raw id set just above.
                if (nfcModel != null) {
                    String nfcName = nfcModel.getName();
                    status.setText(nfcName);
                }
            }

        } else {
            // A new answer is created with status "In Progress", and create returns the id that
            // later updateResponse calls rely on.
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
        }

        // This is called last, after the answer state is set.
        setQualifiers();

        return view;
    }
}
