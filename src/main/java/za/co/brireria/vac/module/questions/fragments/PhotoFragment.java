/*
 * Presents one photo question that collects photos up to a limit. Photos are taken one at a time
 * through CameraWrapperActivity and managed through ReviewPhotosActivity. The question options
 * give the limit and the starting camera facing. Each returned photo path is appended to the
 * comma-separated fileList inherited from QuestionFragment and saved with AnswerController.
 * photo_index tracks how many photos have been taken and decides when the capture button is
 * enabled again. The review screen receives the current list and may send back a replacement list
 * and count, which overwrite the fragment's state. On creation, a stored answer supplies answerId,
 * the response and the saved file list.
 */
package za.co.brireria.vac.module.questions.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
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

import java.io.File;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.R;
import za.co.brireria.vac.controller.AnswerController;
import za.co.brireria.vac.model.AnswerModel;
import za.co.brireria.vac.util.Html;
import za.co.brireria.vac.views.CameraWrapperActivity;
import za.co.brireria.vac.views.ReviewPhotosActivity;

public class PhotoFragment extends QuestionFragment {

    /**
     * The capture button is kept here rather than in the inherited photo field, so
     * QuestionFragment.onResume does not touch it; its typeface is set in onCreateView instead.
     */
    Button takePhoto;
    /**
     * Camera side sent to the camera and review activities. It starts from the options and is then
     * replaced by whatever those activities return.
     */
    private String cameraFacing = "";
    /**
     * Maximum number of photos; a count that cannot be parsed falls back to Config.MAXIMUM_PHOTOS.
     */
    private Integer photo_limit;
    /**
     * Zero-based index of the latest photo, so photo_index + 1 is the photo count and -1 means
     * none has been taken in this view. It goes up on each button press and back down when a
     * capture returns nothing.
     */
    private Integer photo_index = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_photo_question, container, false);
        question = (TextView) view.findViewById(R.id.question_text);
        txtRequired = (TextView) view.findViewById(R.id.txtRequired);
        txtConditional = (TextView) view.findViewById(R.id.txtConditional);
        TextView status = (TextView) view.findViewById(R.id.txtStatus);
        takePhoto = (Button) view.findViewById(R.id.photo);
        cLayout = (ConstraintLayout) view.findViewById(R.id.cLayout);

        answerController = new AnswerController(getActivity());

        // Local review link that hides the inherited review field, so its colour is set here
        // rather than by onResume.
        TextView review = (TextView) view.findViewById(R.id.txtReview);

        Config.THEME.setButtonState(getContext(), takePhoto, true);

        Config.THEME.setTextColours(getContext(), new View[]{question, status});

        Config.THEME.setTextColour(getContext(), review, Config.THEME.getInfo());

        Typeface font_awesome = Typeface.createFromAsset(requireActivity().getAssets(), "fontawesome-webfont.ttf");
        takePhoto.setTypeface(font_awesome);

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
            // Photo options are multiple qualifiers that must be separated by a comma
            question_options = getArguments().getString("question_options", "Not set!");
            question_meta = getArguments().getString("meta_data", "");
            required = getArguments().getBoolean("required", false);
            newGroup = getArguments().getBoolean("newGroup", false);
            backgroundColour = getArguments().getString("backgroundColour", "none");
            questionGroup = getArguments().getString("questionGroup", "");
        }

        if (!question_meta.contains("question_order")) {
            question_meta = question_meta + ",question_order:" + questionOrder;
        }
        setQuestionOrder(questionOrder);

        if ((!questionGroup.isEmpty()) && newGroup) {
            String addHeading = "<h3>" + questionGroup + "</h3><p>&nbsp;<p>" + question.getText().toString();
            question.setText(Html.decode(addHeading));
        }

        setBackground(oddOrEven, backgroundColour);

        // Parse photo options
        String num_photos;
        // The options "3,Back" give 3 photos facing "Back", while "3" alone gives 3 photos facing
        // "Front". Only the first two comma-separated parts are read.
        if (question_options.contains(",")) {
            String[] options = question_options.split(",");
            num_photos = options[0];
            cameraFacing = options[1];
        } else {
            num_photos = question_options;
            cameraFacing = "Front";
        }

        // For example, the default "Not set!" fails to parse, so the limit becomes
        // Config.MAXIMUM_PHOTOS.
        try {
            photo_limit = Integer.parseInt(num_photos);
        } catch (NumberFormatException nfe) {
            photo_limit = Config.MAXIMUM_PHOTOS;
        }

        ActivityResultLauncher<Intent> startActivityForPhotoResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // There are no request codes
                        Intent data = result.getData();
                        String filePath = null;

                        if(data != null) {
                            filePath = data.getStringExtra("filePath");
                        }

                        // A result without a path, and any non-OK result below, undoes the
                        // increment made when the button was pressed and enables the button again.
                        if (filePath != null) {
                            File capture = new File(filePath);

                            response = "ATTACHMENT";
                            // The camera activity's returned facing is kept, so the next capture
                            // and the review use the side it reports.
                            cameraFacing = data.getStringExtra("cameraFacing");
                            if (fileList.equals("")) {
                                // NOTE: No comma at the beginning!
                                fileList = "photo:" + capture.getAbsolutePath();
                            } else {
                                // Later photos are appended with a comma, giving a list such as
                                // "photo:/a.jpg,photo:/b.jpg".
                                fileList = fileList + ",photo:" + capture.getAbsolutePath();
                            }

                            Log.d(Config.TAG, "PHOTOS: " + fileList);

                            // Writes the response, list and GPS position, then writes the list
                            // again through updateFileList.
                            answerController.updateResponse(DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString(), answerId, response, fileList, Config.GPS_LAT, Config.GPS_LONG);
                            answerController.updateFileList(answerId, fileList);

                            // Count after this photo. With a limit of 3, the third photo has index
                            // 2, so 3 < 3 is false and the button stays disabled.
                            Integer photos = photo_index + 1;
                            takePhoto.setEnabled(photos < photo_limit);

                            status.setText(requireActivity().getString(R.string.photos_captured, photos, photo_limit));

                            review.setVisibility(View.VISIBLE);
                        } else {
                            photo_index--;
                            takePhoto.setEnabled(true);
                        }
                    } else {
                        photo_index--;
                        takePhoto.setEnabled(true);
                    }
                });

        ActivityResultLauncher<Intent> startActivityForReviewResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();

                        // Capture the file list returned by the review
                        if (data != null && data.hasExtra("reviewComplete")) {
                            fileList = data.getStringExtra("fileList");
                            cameraFacing = data.getStringExtra("cameraFacing");
                            int fileCount = data.getIntExtra("fileCount", -1);

                            // -1 is the default when the extra is absent; in that case photo_index
                            // and the status are left as they were.
                            if (fileCount != -1) {
                                // Re-syncs the index with the list: if 2 files remain after one is
                                // deleted, the index becomes 1.
                                photo_index = fileCount - 1;
                                status.setText(requireActivity().getString(R.string.photos_captured, fileCount, photo_limit));
                            }

                            // Only the file list is saved here; the response keeps its current
                            // value.
                            answerController.updateFileList(answerId, fileList);

                            // Enables capture again while under the limit; a full list leaves the
                            // button in whatever state it already had.
                            if (photo_index + 1 < photo_limit) {
                                takePhoto.setEnabled(true);
                            }
                        }
                    }
                });

        AnswerModel answerModel = answerController.getAnswer(container_id, container_type, question_id, questionOrder);

        review.setOnClickListener(v -> {
            Intent i = new Intent(getActivity(), ReviewPhotosActivity.class);
            i.putExtra("fileList", fileList);
            i.putExtra("cameraFacing", cameraFacing);
            startActivityForReviewResult.launch(i);
        });

        // Disabling the button and incrementing the index before launch lets the result callback
        // work out the count from photo_index.
        takePhoto.setOnClickListener(view1 -> {
            // Disable the button to prevent multiple photos
            takePhoto.setEnabled(false);

            photo_index++;

            Intent i = new Intent(getActivity(), CameraWrapperActivity.class);
            i.putExtra("cameraFacing", cameraFacing);
            startActivityForPhotoResult.launch(i);
        });

        Log.v(Config.TAG, answerModel.toString());

        // A new row starts with an empty list, matching the inherited empty fileList held in
        // memory.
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

            // An empty stored list keeps the inherited empty fileList, so the next photo is
            // written without a leading comma.
            if (!answerModel.getFileList().isEmpty()) {
                this.fileList = answerModel.getFileList();
            }

            // An answered question starts locked, and only the review result can enable the button
            // again. photo_index stays -1 until that result supplies a file count.
            if (!response.equals("Not Answered")) {
                review.setVisibility(View.VISIBLE);
                takePhoto.setEnabled(false);

                status.setText(R.string.captured);
            } else {
                status.setText(response);
            }
        }

        setQualifiers();

        return view;
    }
}
