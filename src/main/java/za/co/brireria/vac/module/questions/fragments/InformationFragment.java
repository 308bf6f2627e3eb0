/*
 * Shows a question with a block of information text, taken from the question_options argument, and
 * a Yes/No choice, and keeps one stored answer for it. onCreateView reads the arguments and
 * attaches the radio listener. It then creates an "In Progress" answer or restores the stored Yes
 * or No. Each change of choice writes the new response straight away, with an empty file list.
 */
package za.co.brireria.vac.module.questions.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.controller.AnswerController;
import za.co.brireria.vac.model.AnswerModel;

public class InformationFragment extends QuestionFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_information_question, container, false);
        question = view.findViewById(R.id.question_text);
        txtRequired = view.findViewById(R.id.txtRequired);
        txtConditional = view.findViewById(R.id.txtConditional);
        TextView information = view.findViewById(R.id.information_text);
        RadioGroup yes_no = view.findViewById(R.id.radio_yes_no);
        RadioButton radioYes = view.findViewById(R.id.radio_yes);
        RadioButton radioNo = view.findViewById(R.id.radio_no);
        cLayout = view.findViewById(R.id.cLayout);

        String oddOrEven = "odd";
        String containerType = "none";
        String questionMeta = "", backgroundColour = "", questionGroup = "";
        int questionOrder = -1, questionId = 0;
        long containerId = 0;

        answerController = new AnswerController(getActivity());
        Config.THEME.setTextColours(getContext(), new View[]{radioYes, radioNo});
        Config.THEME.setTextColours(getContext(), new View[]{question, information});

        if (getArguments() != null) {
            // android.text.Html turns the markup into styled text, and toString drops the styling,
            // so these two views show plain text.
            question.setText(Html.fromHtml(getArguments().getString("question", "Not set!")).toString());
            information.setText(Html.fromHtml(getArguments().getString("question_options", "Not set!")).toString());
            oddOrEven = getArguments().getString("oddOrEven", "odd");
            // The ids arrive as strings and are parsed, so a non-numeric value throws
            // NumberFormatException.
            questionId = Integer.parseInt(getArguments().getString("question_id", "0"));
            containerId = Long.parseLong(getArguments().getString("container_id", "0"));
            containerType = getArguments().getString("container_type", "none");
            questionOrder = getArguments().getInt("question_order", -1);
            questionMeta = getArguments().getString("meta_data", "");
            required = getArguments().getBoolean("required", false);
            newGroup = getArguments().getBoolean("newGroup", false);
            backgroundColour = getArguments().getString("backgroundColour", "none");
            questionGroup = getArguments().getString("questionGroup", "");
        }

        // With empty metadata and order 5 this gives ",question_order:5", leading comma included.
        if (!questionMeta.contains("question_order")) {
            questionMeta = questionMeta + ",question_order:" + questionOrder;
        }
        setQuestionOrder(questionOrder);

        // The heading is built from the plain text set above; unlike that text, the result keeps
        // its formatting because it is not turned into a String.
        if (!questionGroup.equals("") && newGroup) {
            String addHeading = "<h3>" + questionGroup + "</h3><p>&nbsp;<p>" + question.getText().toString();
            question.setText(Html.fromHtml(addHeading, Html.FROM_HTML_MODE_COMPACT));
        }
        setBackground(oddOrEven, backgroundColour);

        // The listener is attached before the stored answer is restored; setChecked below fires it
        // with the stored response, which is not written again.
        yes_no.setOnCheckedChangeListener((group, checked_id) -> {
            String saved = response;
            if (checked_id == R.id.radio_yes) {
                response = "Yes";
            } else if (checked_id == R.id.radio_no) {
                response = "No";
            }
            // An id other than the two buttons, such as -1 when the group is cleared, leaves
            // response as it was and is skipped here too.
            if (response.equals(saved)) return;
            // This screen keeps no photos, so an empty file list is always written.
            answerController.updateResponse(DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString(), answerId, response, "", Config.GPS_LAT, Config.GPS_LONG);
        });

        AnswerModel answerModel = answerController.getAnswer(containerId, containerType, questionId, questionOrder);
        Log.e(Config.TAG, answerModel.toString());

        // A new row is made only for a real question id; otherwise the looked-up answer's id and
        // response are used.
        if ((questionId != 0) && (answerModel.getId() == -1)) {
            answerModel.setCreatedDate(DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString());
            answerModel.setContainerId(containerId);
            answerModel.setContainerType(containerType);
            answerModel.setGpsLat(Config.GPS_LAT);
            answerModel.setGpsLong(Config.GPS_LONG);
            answerModel.setQuestionId(questionId);
            // Stores whatever response holds before any choice, so the row exists before the first
            // tap.
            answerModel.setResponse(response);
            answerModel.setStatus("In Progress");
            answerModel.setMetaData(questionMeta);
            answerModel.setQuestionOrder(questionOrder);
            answerModel.setFileList("");
            answerId = answerController.create(answerModel);
        } else {
            answerId = answerModel.getId();
            response = answerModel.getResponse();
            // Only an exact "Yes" or "No" ticks a button; any other stored value leaves both
            // clear.
            if (response.equals("Yes")) {
                radioYes.setChecked(true);
            }
            if (response.equals("No")) {
                radioNo.setChecked(true);
            }
        }

        setQualifiers();
        return view;
    }

}
