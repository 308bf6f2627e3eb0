/*
 * Drives a single-face liveness capture on top of BaseLivenessActivity, hosting a
 * FaceCaptureFragment and turning base-class callbacks into a FaceResult handed to
 * finishWithResult. A successful capture goes from onImageCaptured to a background decode of the
 * saved file, then back through handler to notifyClient, which wraps the image in a result.
 * Timeouts, failed captures and a failed session start finish at once with a FaceException. A
 * camera error only stores its result in the result field, so a later back press or cancel reports
 * it instead of CANCEL. Capture tuning values come from the FaceConfiguration in configuration or
 * from fixed constants.
 */
package com.ralnevio.facesdk;

import core.CameraAvailability;
import core.CaptureMode;
import core.ErrorCode;
import core.LivenessStatus;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.ralnevio.common.utils.Logger;
import com.ralnevio.facesdk.api.FaceCaptureFragment;
import com.ralnevio.facesdk.api.ImageDecoder;
import com.ralnevio.facesdk.configuration.FaceConfiguration;
import com.ralnevio.facesdk.exception.FaceException;
import com.ralnevio.facesdk.model.FaceImage;
import com.ralnevio.facesdk.model.results.FaceResult;
import com.ralnevio.facesdk.model.results.FaceResultBuilder;

import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Activity used to obtain face image with liveness check
 */
public final class FaceCaptureActivity extends BaseLivenessActivity {

    /**
     * Set only by onCameraError, and read by onBackPressed and onCancelled so they report the
     * camera problem rather than a plain cancel.
     */
    private FaceResult result;

    @Override
    protected void onPreviewFrame(LivenessStatus detectionResult) {

    }

    @Override
    public void onImageCaptured(String path, byte[] data, String liveness) {
        super.onImageCaptured(path, data, liveness);
        soundPlayer.onCaptureCompleted();
        // The capture sound plays first, then the file is decoded on a new single-thread executor
        // so the work stays off the thread running this callback.
        Executors.newSingleThreadExecutor().execute(() -> processCapturedImage(path));
    }

    @Override
    protected void onCameraError(CameraAvailability availability) {
        super.onCameraError(availability);

        // Any availability other than CAMERA_NOT_AVAILABLE is reported as a missing permission.
        var error = availability == CameraAvailability.CAMERA_NOT_AVAILABLE ?
                ErrorCode.CAMERA_NOT_AVAILABLE :
                ErrorCode.CAMERA_NO_PERMISSION;
        // The activity is not finished here; the stored result is delivered only when the user
        // backs out or cancels.
        result = new FaceResultBuilder()
                .setException(new FaceException(error))
                .build();
    }

    @Override
    public void onCaptureFailed(byte[] image, String livenessStatus) {
        var exception = new FaceException(ErrorCode.TIMEOUT);
        finishWithResult(new FaceResultBuilder().setException(exception).build());
    }

    @Override
    public void onSessionStarted(boolean successful) {
        super.onSessionStarted(successful);
        // Reads isSessionStarted() after the superclass call instead of the successful argument;
        // on failure the activity finishes with SESSION_START_FAILED and the overlay is left
        // untouched.
        if (!isSessionStarted()) {
            var exception = new FaceException(ErrorCode.SESSION_START_FAILED);
            finishWithResult(new FaceResultBuilder().setException(exception).build());
            return;
        }
        sessionStarting = false;
        // INVISIBLE rather than GONE, so the hidden overlay keeps its layout space.
        var visibility = ((FaceConfiguration) configuration).isOverlayVisible()
                ? View.VISIBLE
                : View.INVISIBLE;
        overlayView.setOverlayVisibility(visibility);
    }

    @Override
    public void onFrameProcessed(byte[] frame, String livenessStatus) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Falls back to a CANCEL error when no camera error was stored.
        if (result != null)
            finishWithResult(result);
        else
            finishWithResult(new FaceResultBuilder()
                    .setException(new FaceException(ErrorCode.CANCEL))
                    .build());
    }

    @Override
    public void onTimeout() {
        var exception = new FaceException(ErrorCode.TIMEOUT);
        finishWithResult(new FaceResultBuilder().setException(exception).build());
    }

    private void notifyClient(FaceImage image) {
        Logger.log("Notify client with face results");
        var fragment = new FaceResultBuilder()
                .setImage(image).build();
        finishWithResult(fragment);
    }

    private void processCapturedImage(String path) {
        var bitmap = ImageDecoder.decode(path);
        var image = new FaceImage(CaptureMode.LIVE, bitmap);
        // Posting through handler moves notifyClient, and so finishWithResult, onto the handler's
        // thread.
        handler.post(() -> notifyClient(image));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        var intent = getIntent();
        if (intent != null) {
            // Liveness recording defaults to true when the extra is absent; with no intent the
            // inherited value is kept.
            recordLiveness = intent.getBooleanExtra("DoRecordLiveness", true);
        }

        var contentFragment = new FaceCaptureFragment();
        getSupportFragmentManager().u()
                .C(ResourceIds.id.container, contentFragment)
                .r();
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        // Same rule as onBackPressed: a stored camera error takes precedence over CANCEL.
        if (result != null)
            finishWithResult(result);
        else
            finishWithResult(new FaceResultBuilder()
                    .setException(new FaceException(ErrorCode.CANCEL))
                    .build());
    }

    @Override
    protected boolean isTorchSupported() {
        return false;
    }

    @Override
    protected boolean isRetakeAllowed() {
        return true;
    }

    @Override
    protected Float getFaceSizeRatio() {
        var sizeRatio = ((FaceConfiguration) configuration).getFaceSizeRatio();
        // Without a configured ratio, 1.5 is used.
        return sizeRatio != null
                ? sizeRatio
                : 1.5f;
    }

    @Override
    protected Integer getFaceCount() {
        return 1;
    }

    @Override
    protected Integer getInitialOffset() {
        return -100000;
    }

    @Override
    protected Float getMaxFaceRatio() {
        return 2f;
    }

    @Override
    protected Float getLivenessThreshold() {
        // Returned as is, so a null threshold from the configuration passes through unchanged.
        return ((FaceConfiguration) configuration).getLivenessThreshold();
    }

    @Override
    protected String generateSessionId() {
        // Each call yields a fresh random UUID string, so two calls never share an id by design.
        return UUID.randomUUID().toString();
    }

    @Override
    protected String getSessionKey() {
        return null;
    }
}
