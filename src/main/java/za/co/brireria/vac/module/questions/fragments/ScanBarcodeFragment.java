/*
 * Builds the view for a question answered by scanning a barcode: the button opens
 * ScanWrapperActivity and the returned barcode text becomes the answer. onCreateView reads the
 * question settings from the fragment arguments and registers the result callback. It then wires
 * the button and loads or creates the stored answer, so answerId and response are set before any
 * scan result arrives. The question_options value decides how a scan becomes a response: SINGLE
 * replaces it, MULTIPLE appends a line, VEHICLE picks fields and ID_DOCUMENT decodes
 * asynchronously. Each handled result is saved through AnswerController.updateResponse with the
 * current time and the Config GPS values.
 */
package za.co.brireria.vac.module.questions.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import za.co.brireria.vac.Util;
import za.co.brireria.vac.controller.AnswerController;
import za.co.brireria.vac.device.ScanWrapperActivity;
import za.co.brireria.vac.helper.DecodeIdentificationDocument;
import za.co.brireria.vac.helper.Pdf417Barcode;
import za.co.brireria.vac.model.AnswerModel;
import za.co.brireria.vac.util.Html;

public class ScanBarcodeFragment extends QuestionFragment {
    /**
     * Kept as a field so the click listener can disable the button and the result callback can
     * re-enable it after a delay.
     */
    ImageButton scanBarcode;


    @SuppressLint("DefaultLocale")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String questionOptions, backgroundColour, oddOrEven, questionGroup, questionMeta, containerType;
        int questionOrder, questionId;
        long containerId;

        View view = inflater.inflate(R.layout.fragment_barcode_question, container, false);

        question = view.findViewById(R.id.question_text);
        txtRequired = view.findViewById(R.id.txtRequired);
        txtConditional = view.findViewById(R.id.txtConditional);

        TextView status = view.findViewById(R.id.txtStatus);
        scanBarcode = view.findViewById(R.id.btnScanBarcode);
        cLayout = view.findViewById(R.id.cLayout);

        answerController = new AnswerController(getActivity());

        //Set base theme
        Config.THEME.setButtonState(getContext(), scanBarcode, true);
        Config.THEME.setTextColours(getContext(), new View[] {question, status});

        //Set defaults
        oddOrEven = "odd";
        // These defaults stand when there is no arguments bundle; an empty questionOptions matches
        // no case in the result switch, so a scan result then leaves the response as it is.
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
            // A missing key gives "0", but a value that is not numeric makes parseInt throw
            // NumberFormatException.
            questionId = Integer.parseInt(getArguments().getString("question_id","0"));
            containerId = Long.parseLong(getArguments().getString("container_id","0"));
            questionOrder = getArguments().getInt("question_order",-1);
            containerType = getArguments().getString("container_type","none");
            // When arguments exist but lack this key, "Not set!" matches no scan mode, so only the
            // default branch can run.
            questionOptions = getArguments().getString("question_options","Not set!");
            questionMeta = getArguments().getString("meta_data","");
            required = getArguments().getBoolean("required", false);
            newGroup = getArguments().getBoolean("newGroup", false);
            backgroundColour = getArguments().getString("backgroundColour", "none");
            questionGroup = getArguments().getString("questionGroup", "");

        }

        // This is a substring test. For example, empty metadata with order 3 becomes
        // ",question_order:3", and any metadata already containing the text is left unchanged.
        if (!questionMeta.contains("question_order")){
            questionMeta += ",question_order:" + questionOrder;
        }
        setQuestionOrder(questionOrder);

        // The non-short-circuit & evaluates both sides. A group "Cars" with newGroup set puts
        // "<h3>Cars</h3>" and a spacer paragraph ahead of the already-decoded question text.
        if(!questionGroup.isEmpty()& newGroup) {
            String addHeading = "<h3>" + questionGroup + "</h3><p>&nbsp;<p>" + question.getText().toString();
            question.setText(Html.decode(addHeading));
        }

        setBackground(oddOrEven, backgroundColour);

        // The lambdas below need an effectively final copy, because questionOptions is assigned
        // more than once above.
        String finalQuestionOptions = questionOptions;

        // The launcher is registered while the view is created, before the fragment is started, as
        // the Activity Result API requires.
        ActivityResultLauncher<Intent> startActivityForResult = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // The milliseconds before the scan button is re-enabled are 5000 by default,
                    // and MULTIPLE shortens this to 500 so scans can follow each other quickly.
                    int delay = 5000;
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // Handle the Intent
                        Intent data = result.getData();
                        // The barcode stays empty when no result Intent came back; getStringExtra
                        // returns null for a missing extra, which the null checks below handle.
                        String barcode = "";
                        if (data != null) {
                            barcode = data.getStringExtra("barcode");
                        }
                        byte[] barcodeBytes = null;
                        if (data != null) {
                            barcodeBytes = data.getByteArrayExtra("barcodeBytes");
                        }
                        Log.d(Config.TAG, "ID barcode: " + barcode);
                        switch (finalQuestionOptions) {
                            case "SINGLE":
                                if (barcode != null && !barcode.isEmpty()) {
                                    response = barcode;
                                }
                                break;
                            case "MULTIPLE":
                                delay = 500;
                                if (barcode != null && !barcode.isEmpty()) {
                                    // "Not Answered" is the placeholder for no answer, so the
                                    // first scan replaces it. For example, scanning "A1" then "B2"
                                    // gives "A1\nB2".
                                    if ("Not Answered".equals(response)) {
                                        response = barcode;
                                    } else {
                                        response += "\n" + barcode;
                                    }
                                }
                                break;
                            case "VEHICLE":
                                // Only percent-delimited data of 15 fields or more is parsed; the
                                // answer is built from fixed field positions of the split.
                                if (new Pdf417Barcode(barcode).isValid()) {
                                    String[] ar = barcode.split("%");
                                    response = ar[11] + "," + ar[9] + "," + ar[10] + "," + ar[6] + "," + ar[14] + "," + ar[12];
                                }
                                break;
                            case "ID_DOCUMENT":
                                // Decoding is asynchronous, so the callback saves and shows the
                                // decoded response itself.
                                DecodeIdentificationDocument.decodeAsync(getContext(), barcode, barcodeBytes, id -> {
                                    // A null result or a missing ID number or name stores the
                                    // error string as the answer.
                                    if (id == null || id.getIdNumber() == null || id.getName() == null) {
                                        response = getString(R.string.error_scanning_barcode);
                                    } else {
                                        Log.d(Config.TAG, "ID: " + id);
                                        if (id.getIdNumber() != null && id.getName() != null) {
                                            // The saved and shown answer has the form "name,
                                            // idNumber".
                                            response = id.getName() + ", " + id.getIdNumber();
                                        } else {
                                            response = id.getIdNumber();
                                        }
                                    }
                                    // This save runs only when decoding finishes, so it overwrites
                                    // the save made straight after the switch.
                                    answerController.updateResponse(DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString(), answerId, response, "", Config.GPS_LAT, Config.GPS_LONG );
                                    status.setText(response);
                                });
                                break;
                            default:
                                break;
                        }
                        // This runs after every branch, including the default and the ID_DOCUMENT
                        // case before decoding ends. It saves whatever response holds at that
                        // point, which may be unchanged.
                        answerController.updateResponse(DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString(), answerId, response, "", Config.GPS_LAT, Config.GPS_LONG );
                        status.setText(response);
                    }
                    // The button is re-enabled after the delay whatever the result code was,
                    // undoing the disable done before launch.
                    new Handler().postDelayed(() -> Config.THEME.setButtonState(getContext(), scanBarcode, true), delay);

                });

        scanBarcode.setOnClickListener(v -> {
            // Without the licence flag nothing is launched and a toast explains why. With it, the
            // button is disabled first so repeated taps do nothing until the callback re-enables
            // it.
            if (Config.ACCESS_LICENSE) {
                Config.THEME.setButtonState(getContext(), scanBarcode, false);

                Intent i = new Intent(getActivity(), ScanWrapperActivity.class);
                // The multi_scan extra is sent only for MULTIPLE, and the match is exact and
                // case-sensitive.
                if (finalQuestionOptions.equals("MULTIPLE")) {
                    i.putExtra("multi_scan", true);
                }
                if (Config.ACCESS_LICENSE) {
                    i.putExtra("sadl", true);
                }
                startActivityForResult.launch(i);
            }else{
                Util.toastie(requireActivity(), getString(R.string.access_license_required_sadl));
            }
        });

        // The stored answer is looked up by container, container type, question and order.
        AnswerModel answerModel = answerController.getAnswer(containerId, containerType, questionId, questionOrder);

        Log.e(Config.TAG, answerModel.toString());

        // An id other than -1 means an answer is already stored, so its id and response are
        // reused. With questionId 0 the returned model is used as it is and no record is created.
        if ((questionId == 0) || (answerModel.getId() != -1)) {
            answerId = answerModel.getId();
            response = answerModel.getResponse();
            status.setText(response);

        } else {
            // Otherwise a new answer is built from the current settings with status "In Progress"
            // and an empty file list. The id that create returns becomes answerId for every later
            // updateResponse.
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

        // This is called last, once answerId, response and required are in place.
        setQualifiers();

        return view;
    }
}
