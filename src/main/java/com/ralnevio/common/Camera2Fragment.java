/*
 * Runs a Camera2 preview for the base camera fragment: once the TextureView surface exists it
 * opens a camera and streams each frame both to the TextureView and to a YUV ImageReader. Frames
 * are handed on as NV21 bytes, or, after a still capture, as a Bitmap. Camera open, session and
 * capture callbacks run on one background HandlerThread, NV21 conversion runs on a second, and
 * results are delivered through HANDLER. Torch, zoom crop, focus, exposure, ISO and locks are
 * written into one shared preview request builder and reach the camera only when
 * setRepeatingRequest or a one-shot capture resubmits it. mCurrentState is set by the focus and
 * capture calls and read by the callbacks; it decides whether a result counts as preview metering,
 * an autofocus outcome or a taken picture. openCameraAndPreview must run before any setting call,
 * and releaseCamera tears everything down and stops both threads.
 */
package com.ralnevio.common;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.ralnevio.common.utils.Camera2Image;
import com.ralnevio.common.utils.CameraUtil;
import com.ralnevio.common.utils.RegulaLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Extends RegCameraFragment, whose fields such as mCameraId, mZoomRatios, isPreviewReady and
 * HANDLER are used here; the Camera2 classes used throughout exist from API 21 on.
 */
@TargetApi(21)
public class Camera2Fragment extends RegCameraFragment {

    private TextureView mTextureView;
    private CameraDevice mCameraDevice;
    private CameraManager mCameraManager;
    private ImageReader mImageReader;
    /**
     * Null until onConfigured assigns it; setRepeatingRequest, buildCaptureSession, tryAutoFocus
     * and flashLight all return early while it is null.
     */
    private CameraCaptureSession mCameraCaptureSession;
    /**
     * The one request builder that every setting method edits; each createPreviewSession call
     * creates a new one, so settings on the previous builder are not carried over, except that
     * onConfigured reapplies the default zoom.
     */
    private CaptureRequest.Builder mPreviewRequestBuilder;
    /**
     * Holds one of the STATE_ constants; focus and capture methods write it, and the callbacks
     * read it on the camera background thread.
     */
    private int mCurrentState;
    private Handler mBackgroundHandler;
    private HandlerThread mBackgroundThread;
    /**
     * Loaded only inside isZoomSet and cleared by releaseCamera; tryAutoFocus and CameraSettings
     * depend on it being loaded.
     */
    private CameraCharacteristics mCharacteristics;
    /**
     * Format of the ImageReader frames; they are converted to NV21 before delivery, which is why
     * getFrameFormat reports NV21.
     */
    private static final int mPreviewFormat = ImageFormat.YUV_420_888;

    //for synchronization with frames (protecting his from overriding)
    private boolean isReadyToNextFrame = true;
    //Last received frame time
    private long lastFrameTime;
    //Current Size of frame resolution
    private Size mPreviewSize;
    /**
     * Every size the stream map offers for SurfaceTexture output, kept so
     * updateFrameResolutionSize can pick a new size without reopening the camera.
     */
    private Size[] mOutputSizes;
    //Handler for background prepare frame operations
    private Handler mFrameBackgroundHandler;
    private HandlerThread mFrameBackgroundThread;
    /**
     * Surface wrapping the TextureView's SurfaceTexture, kept so releaseCamera can remove it from
     * the builder's targets.
     */
    private Surface previewSurface;

    private final CameraSettings mCameraSettings = new CameraSettings();
    /**
     * Counts consecutive capture results whose ISO repeats the previous one; exposure counts as
     * stable once the count passes EXPOSURE_ATTEMPTS_CONST.
     */
    private int exposureCounter = 0;
    private final int EXPOSURE_ATTEMPTS_CONST = 3;
    /**
     * ISO from the previous capture result, or 0 when that result carried none.
     */
    private int prevExposure;
    /**
     * Makes the TextureView visibility post happen once per camera session; releaseCamera resets
     * it and hides the view again.
     */
    private boolean hasReceivedFrame = false;
    /**
     * mExposureTime and mFrameDuration hold seconds, converted from the nanoseconds in capture
     * results; all four of these stay null until a preview-state result supplies them.
     */
    private Float mExposureTime;
    private Float mAperture;
    private Float mFrameDuration;
    private Integer mSensorSensitivity;
    /**
     * TextureView size measured after the first layout; it is used to fit the preview to the
     * chosen frame size once the camera opens.
     */
    private int originalTextureViewHeight;
    private int originalTextureViewWidth;

    /**
     * Capture-callback modes: preview records metering, waiting-lock ignores focus results,
     * auto-focus watches the AF state for completion, and picture-taken turns the frames delivered
     * next into Bitmaps.
     */
    private static final int STATE_PREVIEW = 0;
    private static final int STATE_WAITING_LOCK = 1;
    private static final int STATE_AUTO_FOCUS = 2;
    private static final int STATE_PICTURE_TAKEN = 3;

    /**
     * Defers openCamera until the TextureView's surface exists, for the case where
     * openCameraAndPreview ran before it was ready.
     */
    private TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning false tells the TextureView not to release the SurfaceTexture itself when
            // it is destroyed.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }

    };

    //States of camera onOpened, onDisconnected and onError
    private CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            // The device is stored before createPreviewSession, which builds the request and the
            // session from it.
            mCameraDevice = cameraDevice;
            createPreviewSession();
            isCameraOpened = true;
            // This callback runs on the background handler passed to CameraManager.openCamera, so
            // the layout change and the client notification are posted to HANDLER instead.
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    // Fits the preview parent to the chosen frame size, measured against the
                    // TextureView size captured in onViewCreated.
                    setupPreviewLayoutParams(previewParent, originalTextureViewWidth, originalTextureViewHeight, mPreviewSize.getWidth(), mPreviewSize.getHeight());
                    if (mCallbacks != null) {
                        mCallbacks.onCameraOpened(isCameraOpened);
                    }
                }
            });
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            // Disconnect and error are handled the same way: close the device and clear the flags
            // so a later openCamera can open it again, since openCamera returns early while
            // mCameraDevice is set.
            cameraDevice.close();
            isPreviewReady = false;
            isCameraOpened = false;
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            cameraDevice.close();
            isPreviewReady = false;
            isCameraOpened = false;
            mCameraDevice = null;
        }
    };

    //listener of received frames from camera, receives frames as YUV_420_888 and converts them to NV21
    private ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader reader) {

            RegulaLog.d("Received new image");

            // Runs on mBackgroundHandler, the reader's listener handler; the gap since the
            // previous callback is logged before lastFrameTime is updated.
            long beginTime = System.currentTimeMillis();

            RegulaLog.d("Performance: onImageAvailable duration between frame = " +
                    (beginTime - lastFrameTime));

            lastFrameTime = System.currentTimeMillis();

            // The image can be null when no new image is queued; in that case lastFrameTime has
            // already moved on.
            Image img = reader.acquireNextImage();

            if (img == null) {
                RegulaLog.d("Image object is null");
                return;
            }

            //Rough protecting from concurrency
            if (!isReadyToNextFrame) {
                // While the previous frame is still being converted or delivered, this image is
                // dropped and closed at once, so the reader, limited to 3 images, keeps a free
                // buffer.
                RegulaLog.d("onImageAvailable is busy, skip Image frame");
                img.close();
                return;
            }

            // On the first accepted frame, the TextureView that releaseCamera hid is made visible
            // again.
            if (!hasReceivedFrame) {
                hasReceivedFrame = true;
                HANDLER.post(() -> {
                    if (mTextureView.getVisibility() == View.INVISIBLE) {
                        mTextureView.setVisibility(View.VISIBLE);
                    }
                });
            }

            // Cleared here and set back to true only at the end of delivery or when Bitmap
            // creation fails, so at most one frame is in flight.
            isReadyToNextFrame = false;

            // Frame data is copied out before img.close() returns the buffer to the reader; the
            // Camera2Image is what crosses to the frame thread.
            final Camera2Image camera2Image = Camera2Image.createFrameYV(img);

            img.close();

            long frameReadyTimestamp = System.currentTimeMillis();

            RegulaLog.d(String.format("Performance: Getting camera frame to Camera2Image object: %1$d ms",
                    frameReadyTimestamp - beginTime));

            // The state is captured now, so a later change by the capture callback does not alter
            // how this frame is treated.
            final int state = mCurrentState;

            // NV21 conversion runs on the separate frame thread, which keeps the reader thread
            // free to acquire and drop images.
            mFrameBackgroundHandler.post((() -> {
                long convertStart = System.currentTimeMillis();
                byte[] bytes = CameraUtil.convertFromCamera2(camera2Image);
                RegulaLog.d(String.format("Performance: Convert Image frame to NV21: %1$d ms",
                        System.currentTimeMillis() - convertStart));

                Bitmap bitmap = null;

                // Only in picture-taken state is the NV21 data turned into a Bitmap at the current
                // preview size; if that fails or yields null, the gate reopens and the frame is
                // dropped without any callback.
                if (state == STATE_PICTURE_TAKEN) {
                    try {
                        bitmap = CameraUtil.nv21toBitmap(bytes, getFrameWidth(), getFrameHeight());
                    } catch (Exception ex) {
                        RegulaLog.d(ex);
                    }
                    if (bitmap == null) {
                        isReadyToNextFrame = true;
                        return;
                    }
                }

                final Bitmap finalBitmap = bitmap;

                // Delivery goes through HANDLER, either to onPictureTaken with the Bitmap or to
                // notifyWithFrame with the NV21 bytes, and only then is the next frame accepted.
                HANDLER.post(() -> {
                    if (state == STATE_PICTURE_TAKEN) {
                        onPictureTaken(finalBitmap);
                    } else {
                        long notifyCallbackStart = System.currentTimeMillis();
                        notifyWithFrame(bytes);
                        RegulaLog.d(String.format("Performance: Notify callback with frame: %1$d ms",
                                System.currentTimeMillis() - notifyCallbackStart));
                    }

                    RegulaLog.d(String.format("Performance: Full processing of one frame: %1$d ms",
                            System.currentTimeMillis() - beginTime));
                    isReadyToNextFrame = true;
                });
            }));

        }
    };

    /**
     * Receives results from both the repeating preview request and one-shot captures, on
     * mBackgroundHandler; it tracks exposure stability, the focus-moving flag, preview metering
     * values and autofocus completion.
     */
    private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {

        // Starts outside the range of CONTROL_AF_STATE values, so the first reported AF state
        // counts as a change.
        private int lastAfState = -1;

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);

            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);

            Integer iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
            Long shutterSpeed = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            Long frameDuration = result.get(CaptureResult.SENSOR_FRAME_DURATION);
            Float aperture = result.get(CaptureResult.LENS_APERTURE);

            // Builds one log line from whichever metrics the result carries; absent ones are
            // skipped.
            StringBuilder logInfo = new StringBuilder();

            if (iso != null) {
                logInfo.append("iso: ").append(iso);
            }

            if (shutterSpeed != null) {
                logInfo.append(" | exposure time: ").append(CameraUtil.getExposureTimeString(shutterSpeed));
            }

            if (afState != null) {
                logInfo.append(" | af: ").append(afState);
            }

            if (aperture != null) {
                logInfo.append(" | aperture: ").append(aperture);
            }

            RegulaLog.d(logInfo.toString());

            // Exposure counts as stable after the ISO has repeated more than
            // EXPOSURE_ATTEMPTS_CONST times in a row: for readings 100, 100, 100, 100, 100 the
            // counter goes 0, 1, 2, 3, 4, and the fifth result sets isExposureStable. A different
            // or missing ISO resets both the counter and the flag.
            if (iso != null && iso == prevExposure) {
                if (++exposureCounter > EXPOSURE_ATTEMPTS_CONST) {
                    isExposureStable = true;
                    RegulaLog.d("exposure completed");
                }
                prevExposure = iso;
            } else {
                prevExposure = iso != null ? iso : 0;
                exposureCounter = 0;
                isExposureStable = false;
            }

            // Outside auto-focus mode, isFocusMoving follows the auto-exposure state and is true
            // only while AE reports SEARCHING.
            if (mCurrentState != STATE_AUTO_FOCUS) {
                isFocusMoving = aeState != null && aeState == CaptureResult.CONTROL_AE_STATE_SEARCHING;
                if (isFocusMoving) {
                    RegulaLog.d("Camera is focusing");
                }
            }

            switch (mCurrentState) {
                case STATE_PREVIEW: {

                    if (shutterSpeed != null) {
                        // Converts nanoseconds to seconds: 33,333,333 ns becomes about 0.0333 s.
                        mExposureTime = shutterSpeed / (1000f * 1000f * 1000f);
                    }

                    if (aperture != null) {
                        mAperture = aperture;
                    }

                    if (iso != null) {
                        mSensorSensitivity = iso;
                    }

                    if (frameDuration != null) {
                        mFrameDuration = frameDuration / (1000f * 1000f * 1000f);
                        RegulaLog.d("mFrameDuration: " + mFrameDuration);
                    }

                    break;
                }
                case STATE_WAITING_LOCK: {
                    // focus lock results are not acted upon
                    break;
                }
                // An active passive scan means focus is still running; a result without any AF
                // state completes focus at once as a success.
                case STATE_AUTO_FOCUS:
                    if (afState != null && afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN) {
                        //still in process;
                    } else {
                        if (afState == null) {
                            internalAutoFocusCompleted(true);
                        } else if (afState != lastAfState &&
                                (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ||
                                        afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED ||
                                        afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED)) {
                            // Reached only when the AF state changed since the last result and is
                            // one of the three settled states; FOCUSED_LOCKED and PASSIVE_FOCUSED
                            // count as success, and NOT_FOCUSED_LOCKED counts as failure.
                            boolean success = afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ||
                                    afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;
                            internalAutoFocusCompleted(success);
                        }
                    }
                    break;
            }

            // lastAfState is updated after the switch, so the change test above always compares
            // against the previous result.
            if (afState != null && afState != lastAfState) {
                lastAfState = afState;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The CameraManager is fetched once per fragment creation and used for every later
        // characteristics query and for openCamera.
        mCameraManager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTextureView = view.findViewById(R.id.texture);
        previewParent = view.findViewById(R.id.previewParent);
        // Read in a posted runnable so the view has been measured by then; in onViewCreated itself
        // it has not been laid out yet.
        mTextureView.post(new Runnable() {
            @Override
            public void run() {
                originalTextureViewHeight = mTextureView.getMeasuredHeight();
                originalTextureViewWidth = mTextureView.getMeasuredWidth();
            }
        });
    }

    @Override
    protected void openCameraAndPreview() {
        // Both HandlerThreads must exist before openCamera, which passes mBackgroundHandler to the
        // reader and to CameraManager.openCamera.
        openBackgroundThread();
        if (mTextureView.isAvailable()) {
            openCamera();
        } else {
            // If the surface is not ready yet, the listener calls openCamera once it becomes
            // available.
            mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        }
    }

    @Override
    protected void releaseCamera() {
        // The repeating capture is stopped before the session closes; a failure to stop is only
        // printed, so teardown continues.
        if (mCameraCaptureSession != null) {
            try {
                mCameraCaptureSession.stopRepeating();
            } catch (Exception stopException) {
                stopException.printStackTrace();
            }
            mCameraCaptureSession.close();
            mCameraCaptureSession = null;
        }
        // The targets are removed and the builder dropped, so later setting calls find no builder
        // and return early.
        if (mPreviewRequestBuilder != null) {
            mPreviewRequestBuilder.removeTarget(previewSurface);
            if (mImageReader != null) {
                mPreviewRequestBuilder.removeTarget(mImageReader.getSurface());
            }
            mPreviewRequestBuilder = null;
            previewSurface = null;
        }
        mCharacteristics = null;
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }

        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }

        removePendingContinuousFocusReset();

        // The TextureView stays hidden until onImageAvailable sees the first frame of the next
        // session.
        mTextureView.setVisibility(View.INVISIBLE);
        isCameraOpened = false;
        takingPicture = false;
        hasReceivedFrame = false;
        // Flags return to their initial values, so a reopened camera starts with the frame gate
        // open and exposure counting from zero.
        isReadyToNextFrame = true;
        mOutputSizes = null;
        // The threads are quit only after the device, session and reader are closed; quitSafely
        // still lets messages that are already queued run.
        closeBackgroundThread();
        exposureCounter = 0;
        prevExposure = 0;
    }

    @Override
    protected void makePhoto(final RegCameraFragment.ShutterCallback shutterCallback) {
        // The shutter callback is posted through HANDLER and the capture starts right away, so the
        // two run independently.
        if (shutterCallback != null) {
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    shutterCallback.onShutter();
                }
            });
        }
        captureStillPicture();
    }

    @Override
    protected void tryAutoFocus(List<RegCameraFragment.Area> areas) {
        // Needs a live builder, a session, loaded mCharacteristics, AF support and at least one
        // area; otherwise the call does nothing.
        if (mPreviewRequestBuilder == null || mCameraCaptureSession == null || mCharacteristics == null ||
                !isAutoFocusAvailable || areas == null || areas.size() == 0) {
            return;
        }

        // From here on, the capture callback treats AF states as the outcome of this request until
        // internalAutoFocusCompleted returns to preview.
        mCurrentState = STATE_AUTO_FOCUS;

        setupFocusFlags(false);

        // Areas are mapped onto the visible sensor region, which is the zoom crop if one is set
        // and otherwise the whole active array.
        Rect sensor_rect = getViewableRect();
        boolean has_focus = false;
        boolean has_metering = false;

        // Focus regions are written only when the camera allows at least one; each area becomes
        // one metering rectangle, so three areas give a three-element array.
        if (mCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) > 0) {
            has_focus = true;
            mCameraSettings.afRegions = new MeteringRectangle[areas.size()];
            int i = 0;
            for (RegCameraFragment.Area area : areas) {
                mCameraSettings.afRegions[i++] = CameraUtil.convertAreaToMeteringRectangle(sensor_rect, area);
            }
            mCameraSettings.setAFRegions(mPreviewRequestBuilder);
        } else {
            mCameraSettings.afRegions = null;
        }

        // Metering regions follow the same rule under the AE region limit and use the same
        // rectangles.
        if (mCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) > 0) {
            has_metering = true;
            mCameraSettings.aeRegions = new MeteringRectangle[areas.size()];
            int i = 0;
            for (RegCameraFragment.Area area : areas) {
                mCameraSettings.aeRegions[i++] = CameraUtil.convertAreaToMeteringRectangle(sensor_rect, area);
            }
            mCameraSettings.setAERegions(mPreviewRequestBuilder);
        } else {
            mCameraSettings.aeRegions = null;
        }

        if (has_focus || has_metering) {
            // Submitting the regions first makes them active before the focus mode and trigger
            // change.
            setRepeatingRequest();
        }

        // AUTO mode with an IDLE trigger goes into the repeating request; START is then sent in a
        // single capture and the builder is set back to IDLE, so the repeating preview never sends
        // START again.
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);

        setRepeatingRequest();
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);

        buildCaptureSession();
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
    }

    /**
     * Set of focal distance value
     *
     * @param value from 0 to 100
     * @return the focus distance that was set
     * <p>
     * 0 - if the camera characteristics can't be accessed
     */
    @Override
    public float changeFocus(int value) {
        float result = 0;
        try {
            // Any running autofocus is cancelled and AF is turned off, so that the manual distance
            // in the builder applies.
            cancelAutoFocus();
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            CameraCharacteristics ch = mCameraManager.getCameraCharacteristics(String.valueOf(getCamId()));
            float yourMinFocus = ch.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            float yourMaxFocus = ch.get(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE);
            // Maps 0 to 100 linearly from the hyperfocal distance to the minimum focus distance,
            // both in diopters: with minimum 10 and hyperfocal 0.5, a value of 50 gives (10 - 0.5)
            // * 0.5 + 0.5 = 5.25.
            float num = (yourMinFocus - yourMaxFocus) * ((float) value / 100.0F) + yourMaxFocus;
            mPreviewRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, num);
            // The returned value is read back from the builder, so it is the distance just
            // requested rather than one reported by the lens.
            float yourCurrentFocus = mPreviewRequestBuilder.get(CaptureRequest.LENS_FOCUS_DISTANCE);
            result = yourCurrentFocus;
            setRepeatingRequest();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public int getViewResourceId() {
        return R.layout.reg_fragment_camera2;
    }

    @Override
    public int getFrameWidth() {
        // Frame and picture sizes both come from mPreviewSize, because stills are captured into
        // the same ImageReader.
        return mPreviewSize.getWidth();
    }

    @Override
    public int getFrameHeight() {
        return mPreviewSize.getHeight();
    }

    @Override
    public int getPictureWidth() {
        return getFrameWidth();
    }

    @Override
    public int getPictureHeight() {
        return getFrameHeight();
    }

    //frames are converted to NV21 before they are delivered
    @Override
    public int getFrameFormat() {
        return ImageFormat.NV21;
    }

    @Override
    public Float getSensorExposureTime() {
        // These four getters report the last values seen in preview state, or null before the
        // first such capture result.
        return mExposureTime;
    }

    @Override
    public Float getAperture() {
        return mAperture;
    }

    @Override
    public Float getSensorFrameDuration() {
        return mFrameDuration;
    }

    @Override
    public Integer getSensorSensitivity() {
        return mSensorSensitivity;
    }

    @Override
    public void flashLight(boolean value) {
        // Torch changes need torch support, a ready preview and a live session; otherwise nothing
        // is sent.
        if (!checkIfTorchAvailable() || !isPreviewReady || mPreviewRequestBuilder == null
                || mCameraCaptureSession == null) {
            return;
        }

        mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, value ? CameraMetadata.FLASH_MODE_TORCH
                : CameraMetadata.FLASH_MODE_OFF);
        setRepeatingRequest();
    }

    @Override
    public boolean isFlashLightOn() {
        // Reports the mode last set on the builder, not a reading from the flash hardware; returns
        // false when no builder exists.
        if (mPreviewRequestBuilder == null) {
            return false;
        }
        Integer result = mPreviewRequestBuilder.get(CaptureRequest.FLASH_MODE);
        return result != null && result.equals(CameraMetadata.FLASH_MODE_TORCH);
    }

    @Override
    public void updateFrameResolutionSize(boolean max) {
        // isMaxPreviewSize returns false, so a new size is built only when max is true; a new
        // 3-image reader at that size replaces mImageReader, and createPreviewSession rebuilds the
        // builder and session around it.
        if (max != isMaxPreviewSize()) {
            Size size = chooseOutputSize(mOutputSizes, max);
            mPreviewSize = size;
            mImageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), mPreviewFormat, 3);
            mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);
            createPreviewSession();
        }
    }

    @Override
    public boolean isUpdateResolutionCompleted() {
        // Resolution and settings changes both report completion immediately.
        return true;
    }

    @Override
    public boolean isUpdateSettingsCompleted() {
        return true;
    }

    @Override
    public boolean isMaxPreviewSize() {
        return false;
    }

    @Override
    public void cameraConfigLocker(boolean isLockWB, boolean isLockExp) {
        // Sets the white-balance and exposure locks together; both take effect with the next
        // repeating request.
        if (mPreviewRequestBuilder == null)
            return;

        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, isLockWB);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, isLockExp);

        setRepeatingRequest();
    }

    @Override
    public void setZoom(int value) {
        // The request is resent only when isZoomSet accepted the index and wrote a crop region.
        if (isZoomSet(value)) {
            setRepeatingRequest();
        }
    }

    @Override
    public void setExposureCompensation(int exposure) {
        // Clamps into the range read in initCameraFeatures: with a range of -12 to 12, a request
        // of 20 is sent as 12.
        if (exposure < mMinExposure) {
            exposure = mMinExposure;
        } else if (exposure > mMaxExposure) {
            exposure = mMaxExposure;
        }
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposure);

        setRepeatingRequest();
    }

    @Override
    public int getCurrentExposure() {
        // Returns 0 when no compensation has been set in the builder.
        if (mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION) == null)
            return 0;
        return mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
    }

    @Override
    public void setIso(int iso) {
        // AE mode must be OFF for a manual sensor sensitivity to apply; the same holds for
        // setExposureTime below.
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
        mPreviewRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, iso);
        setRepeatingRequest();
    }

    @Override
    public void setExposureTime(long exposureTime) {
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
        // The value is in nanoseconds, as CaptureRequest.SENSOR_EXPOSURE_TIME expects.
        mPreviewRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureTime);
        setRepeatingRequest();
    }

    /**
     * Does nothing if the preview request isn't built yet
     */
    @Override
    public void cancelAutoFocus() {
        if (mPreviewRequestBuilder == null) {
            return;
        }

        super.cancelAutoFocus();

        // CANCEL is sent once in a single capture and the builder is then set back to IDLE, so the
        // following repeating request does not cancel again.
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
        buildCaptureSession();
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_IDLE);

        // Back in preview state, the capture callback records metering instead of waiting for
        // focus.
        mCurrentState = STATE_PREVIEW;
        setRepeatingRequest();

        setupFocusFlags(true);
    }

    @Override
    public void continuousFocusReset() {
        cancelAutoFocus();
        // Restores continuous-picture AF after the cancel, which leaves the AF mode unchanged.
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        setRepeatingRequest();
    }

    @Override
    public void closeCamera() {
        super.closeCamera();
        View view = getView();
        if (view != null) {
            // Shows the mask view that openCamera hid.
            View maskView = view.findViewById(R.id.backgroundMaskView);
            if (maskView != null)
                maskView.setVisibility(View.VISIBLE);
        }
    }

    private void openCamera() {
        // Returns when a device is already open, the fragment has no context or the CAMERA
        // permission is missing; a later call can retry.
        if (mCameraDevice != null || getContext() == null || ActivityCompat.checkSelfPermission(getContext(),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        CameraCharacteristics cameraCharacteristics = null;
        try {
            // no camera chosen yet: take the first back-facing one
            if (mCameraId == -1) {
                // With mCameraId at -1, the first back-facing camera in the id list is taken and
                // its id is parsed as an int; any failure here or below is logged and the open is
                // abandoned.
                for (String cameraId : mCameraManager.getCameraIdList()) {
                    cameraCharacteristics = mCameraManager.getCameraCharacteristics(cameraId);

                    Integer lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                    if (lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                        mCameraId = Integer.parseInt(cameraId);
                        break;
                    }
                }
            } else {
                cameraCharacteristics = mCameraManager.getCameraCharacteristics(String.valueOf(mCameraId));
            }

            // Orientation and facing are stored in the base class, with facing mapped to the older
            // Camera.CameraInfo constants.
            cameraOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            cameraFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT
                    : Camera.CameraInfo.CAMERA_FACING_BACK;

            int level = cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);

            RegulaLog.d("Hardware level (full == 1, legacy == 2, limited == 0): " + level);

            StreamConfigurationMap streamConfigurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            // The preview size is chosen from the sizes offered for SurfaceTexture output, and the
            // ImageReader uses that same size so both targets match.
            mOutputSizes = streamConfigurationMap.getOutputSizes(SurfaceTexture.class);
            mPreviewSize = chooseOutputSize(mOutputSizes);

            RegulaLog.d("Chosen size: " + mPreviewSize.getWidth() + "*" + mPreviewSize.getHeight());

            // Up to 3 images may be held at once; onImageAvailable closes each one promptly to
            // stay within that limit.
            mImageReader = ImageReader.newInstance(mPreviewSize.getWidth(),
                    mPreviewSize.getHeight(), mPreviewFormat, 3);
            mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);

            // Features are read before the device opens, so the flags, zoom ratios and exposure
            // range are ready when onOpened starts the session.
            initCameraFeatures(cameraCharacteristics);

            // Opening is asynchronous; mStateCallback continues the setup on mBackgroundHandler.
            mCameraManager.openCamera(String.valueOf(mCameraId), mStateCallback, mBackgroundHandler);
            View view = getView();
            if(view != null) {
                View maskView = view.findViewById(R.id.backgroundMaskView);
                if(maskView != null)
                    maskView.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            RegulaLog.e(e);
        }

    }

    private void initCameraFeatures(CameraCharacteristics cameraCharacteristics) {
        //Init flash light feature
        Boolean flashSupported = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        // Missing flash info counts as no torch.
        isTorchAvailable = flashSupported != null ? flashSupported : false;

        //Init auto focus feature
        Integer afSupported = cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        isAutoFocusAvailable = afSupported != null && afSupported >= 1;

        //Init zoom size feature
        final float max_zoom = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        // Any positive maximum digital zoom enables the zoom list.
        isZoomSupported = max_zoom > 0;

        if (isZoomSupported) {
            // Ratios are integer percents spread geometrically at 20 steps per doubling: a max
            // zoom of 4 gives n_steps 40 and a scale of about 1.0353, so the list runs 100, 103,
            // 107 and on to 386, then 400, and mMaxZoom is 40. A max zoom of 1 gives n_steps 0 and
            // just 100, 100.
            final int n_steps = (int) (20 * Math.log(max_zoom + 1e-11) / Math.log(2));
            final double scale_factor = Math.pow(max_zoom, 1.0 / n_steps);

            RegulaLog.d("n_steps: " + n_steps);
            RegulaLog.d("scale_factor: " + scale_factor);

            mZoomRatios = new ArrayList<>();
            mZoomRatios.add(100);
            double zoom = 1.;
            for (int i = 0; i < n_steps - 1; i++) {
                zoom *= scale_factor;
                mZoomRatios.add((int) (100. * zoom));
            }
            mZoomRatios.add((int) (100 * max_zoom));
            mMaxZoom = mZoomRatios.size() - 1;
        }

        //Init Exposure Compensation
        Range<Integer> exposure_range = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        // The range and step are kept so setExposureCompensation can clamp against them.
        mMinExposure = exposure_range.getLower();
        mMaxExposure = exposure_range.getUpper();
        mExposureStep = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();

        float[] focalLengths = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        if (focalLengths != null && focalLengths.length > 0) {
            SizeF size = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            if (size != null) {
                float w = size.getWidth();
                float h = size.getHeight();

                // Field of view comes from the first focal length and the physical sensor size: a
                // width of 6.4 mm at a focal length of 4.0 mm gives 2 * atan(0.8), about 77.3
                // degrees.
                float horAngle = (float) (2.0 * Math.atan(w / (focalLengths[0] * 2.0F)));
                float verAngle = (float) (2.0 * Math.atan(h / (focalLengths[0] * 2.0F)));

                mHorizontalViewAngle = (float) Math.toDegrees(horAngle);
                mVerticalViewAngle = (float) Math.toDegrees(verAngle);
            }

            mFocalLength = focalLengths[0];
        }
    }


    private void createPreviewSession() {
        try {
            // The texture's buffers are sized to the preview size, so displayed frames match the
            // ImageReader frames.
            SurfaceTexture surfaceTexture = mTextureView.getSurfaceTexture();
            surfaceTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());

            previewSurface = new Surface(surfaceTexture);

            // Each call creates a fresh builder from the preview template, aimed at both the
            // screen surface and the ImageReader.
            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.addTarget(previewSurface);
            mPreviewRequestBuilder.addTarget(mImageReader.getSurface());

            // Continuous-picture focus is set for every camera except camera id 2 on devices
            // matched by isWP7Device; for that camera the session instead gets fixed sensitivity
            // and exposure time once configured.
            if (mCameraId != 2 || !CameraUtil.isWP7Device()) {
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            }

            // The session is configured with exactly the two surfaces the builder targets.
            mCameraDevice.createCaptureSession(Arrays.asList(previewSurface, mImageReader.getSurface()), new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                    // The device may have been released before configuration finished; in that
                    // case nothing is started.
                    if (mCameraDevice == null) {
                        return;
                    }
                    // The default zoom goes into the builder first; isZoomSet also loads
                    // mCharacteristics, which tryAutoFocus needs.
                    isZoomSet(getDefaultZoom());
                    // The session is assigned before setRepeatingRequest, which does nothing while
                    // it is null.
                    mCameraCaptureSession = cameraCaptureSession;
                    setRepeatingRequest();
                    if (mCameraId == 2 && CameraUtil.isWP7Device()) {
                        setIso(120);
                        // 10,000,000 ns is a 10 ms exposure.
                        setExposureTime(10000000);
                    }
                    mCurrentState = STATE_PREVIEW;
                    isPreviewReady = true;
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                    // On failure no repeating request starts, and isPreviewReady stays false.
                    isPreviewReady = false;
                }
            }, mBackgroundHandler);

        } catch (Exception e) {
            RegulaLog.e(e);
        }
    }

    private void captureStillPicture() {
        // Needs an open device; the still request targets only the ImageReader, so the picture
        // arrives through onImageAvailable.
        if (mCameraDevice == null) {
            return;
        }

        try {
            mCameraCaptureSession.stopRepeating();

            final CaptureRequest.Builder captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(mImageReader.getSurface());

            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, getCameraOrientation());

            CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {

                @Override
                public void onCaptureCompleted(CameraCaptureSession session,
                                               CaptureRequest request, TotalCaptureResult result) {
                    try {
                        mCurrentState = STATE_PICTURE_TAKEN;
                        mCameraCaptureSession.stopRepeating();
                    } catch (CameraAccessException e) {
                        RegulaLog.e(e);
                    }
                }
            };

            // The still is queued and the preview restarted right after it; once the still
            // completes, its callback switches to picture-taken state and stops the repeating
            // request again.
            mCameraCaptureSession.capture(captureBuilder.build(), captureCallback, mBackgroundHandler);
            setRepeatingRequest();
        } catch (CameraAccessException e) {
            RegulaLog.e(e);
        }
    }

    private void lockFocus() {
        // Sends a single START trigger and enters waiting-lock state; it returns quietly without a
        // live builder and session.
        if (mPreviewRequestBuilder == null || mCameraCaptureSession == null) {
            return;
        }

        // While waiting for the lock, capture results only feed the stability and focus-moving
        // checks.
        mCurrentState = STATE_WAITING_LOCK;

        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_START);

        buildCaptureSession();
    }

    private void unlockFocus() {
        // Sends a single CANCEL trigger and returns to preview state, with the same guard as
        // lockFocus.
        if (mPreviewRequestBuilder == null || mCameraCaptureSession == null) {
            return;
        }

        mCurrentState = STATE_PREVIEW;

        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);

        buildCaptureSession();
    }

    private void buildCaptureSession() {
        // Sends one capture of the current builder state, used for trigger changes that must not
        // repeat; its results still reach mCaptureCallback.
        if (mPreviewRequestBuilder == null || mCameraCaptureSession == null) {
            return;
        }

        try {
            mCameraCaptureSession.capture(mPreviewRequestBuilder.build(), mCaptureCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            RegulaLog.e(e);
        }
    }

    private void setRepeatingRequest() {
        // Replaces the running repeating request with a snapshot of the builder; builder changes
        // reach the camera only through this method or buildCaptureSession.
        if (mCameraCaptureSession == null || mPreviewRequestBuilder == null) {
            return;
        }

        try {
            mCameraCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mCaptureCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            RegulaLog.e(e);
        }
    }

    private void openBackgroundThread() {
        // Camera callbacks, capture results and image arrival share camera_background_thread; NV21
        // conversion runs on frame_background_thread.
        mBackgroundThread = new HandlerThread(
                "camera_background_thread",
                Process.THREAD_PRIORITY_BACKGROUND);
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());

        mFrameBackgroundThread = new HandlerThread(
                "frame_background_thread",
                Process.THREAD_PRIORITY_BACKGROUND);
        mFrameBackgroundThread.start();
        mFrameBackgroundHandler = new Handler(mFrameBackgroundThread.getLooper());
    }

    private void closeBackgroundThread() {

        // Guarded on the handlers, so calling this twice or before openBackgroundThread does
        // nothing.
        if (mBackgroundHandler != null) {
            mBackgroundThread.quitSafely();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        }

        if (mFrameBackgroundHandler != null) {
            mFrameBackgroundThread.quitSafely();

            mFrameBackgroundThread = null;
            mFrameBackgroundHandler = null;
        }
    }

    /**
     * Set zoom factor in Camera API 2
     *
     * @param value index into the zoom ratios list
     * @return true - if the crop region was set, false otherwise
     */
    private boolean isZoomSet(final int value) {
        // Returns false and leaves the crop unchanged when there are no ratios, no builder, an
        // index past the end or unreadable characteristics.
        if (mZoomRatios.size() == 0) {
            RegulaLog.d("Zoom not supported");
            return false;
        }

        if (mPreviewRequestBuilder == null) {
            return false;
        }

        if (value >= mZoomRatios.size()) {
            RegulaLog.e("invalid zoom value" + value);
            return false;
        }

        try {
            mCharacteristics = mCameraManager.getCameraCharacteristics(String.valueOf(mCameraId));
        } catch (CameraAccessException cae) {
            RegulaLog.e("Could not get camera characteristics: " + cae.getMessage());
            return false;
        }

        // Ratios are in percent, so 200 means 2x; the crop is centred on the active array's width
        // and height. A 4000 x 3000 array at 2x gives half sizes 1000 and 750 and the rectangle
        // 1000, 750, 3000, 2250.
        final float zoom = mZoomRatios.get(value) / 100.f;
        final Rect sensor_rect = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (sensor_rect == null) {
            return false;
        }

        int left = sensor_rect.width() / 2;
        int right = left;
        int top = sensor_rect.height() / 2;
        int bottom = top;
        final int hwidth = (int) (sensor_rect.width() / (2.0 * zoom));
        final int hheight = (int) (sensor_rect.height() / (2.0 * zoom));
        left -= hwidth;
        right += hwidth;
        top -= hheight;
        bottom += hheight;

        RegulaLog.d("Zoom: " + zoom +
                " hwidth: " + hwidth +
                " hheight: " + hheight +
                " sensor_rect left: " + sensor_rect.left +
                " sensor_rect top: " + sensor_rect.top +
                " sensor_rect right: " + sensor_rect.right +
                " sensor_rect bottom: " + sensor_rect.bottom +
                " left: " + left +
                " top: " + top +
                " right: " + right +
                " bottom: " + bottom);

        mCameraSettings.scalarCropRegion = new Rect(left, top, right, bottom);
        mCameraSettings.setCropRegion(mPreviewRequestBuilder);

        // Recorded in mCurrentZoomValue only after the crop has been written into the builder.
        mCurrentZoomValue = value;

        return true;
    }

    private Rect getViewableRect() {
        // The zoom crop wins when set; otherwise the active array is shifted to start at 0, 0, so
        // 16, 8, 4016, 3008 becomes 0, 0, 4000, 3000.
        if (mPreviewRequestBuilder != null) {
            Rect crop_rect = mPreviewRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
            if (crop_rect != null) {
                return crop_rect;
            }
        }

        Rect sensor_rect = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        sensor_rect.right -= sensor_rect.left;
        sensor_rect.left = 0;
        sensor_rect.bottom -= sensor_rect.top;
        sensor_rect.top = 0;

        return sensor_rect;
    }

    protected void internalAutoFocusCompleted(final boolean success) {

        // The client learns of completion through HANDLER, while the state returns to preview at
        // once on the calling thread.
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                autoFocusCompleted(success);
            }
        });

        mCurrentState = STATE_PREVIEW;
    }

    private static class CompareSizesByArea implements Comparator<Size> {

        /**
         * Orders sizes by pixel count and returns -1, 0 or 1: 1920 x 1080 against 1280 x 720 gives
         * 1.
         */
        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /**
     * Holds the focus and metering regions and the zoom crop, and writes each into a builder only
     * when it is set.
     */
    private class CameraSettings {
        private MeteringRectangle afRegions[];
        private MeteringRectangle aeRegions[];

        private Rect scalarCropRegion;

        private void setCropRegion(CaptureRequest.Builder builder) {
            if (scalarCropRegion != null) {
                builder.set(CaptureRequest.SCALER_CROP_REGION, scalarCropRegion);
            }
        }

        private void setAFRegions(CaptureRequest.Builder builder) {
            // Also needs mCharacteristics loaded and an AF region limit above zero; the AE setter
            // below checks the AE limit the same way.
            if (afRegions != null && mCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) > 0) {
                builder.set(CaptureRequest.CONTROL_AF_REGIONS, afRegions);
            }
        }

        private void setAERegions(CaptureRequest.Builder builder) {
            if (aeRegions != null && mCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) > 0) {
                builder.set(CaptureRequest.CONTROL_AE_REGIONS, aeRegions);
            }
        }
    }

}
