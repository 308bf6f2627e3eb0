/*
 * Drives the legacy android.hardware.Camera API to satisfy the RegCameraFragment contract: it
 * opens a device, picks preview and picture sizes, shows the preview on a SurfaceView and hands
 * NV21 frames to the base class. openCameraAndPreview opens the camera and registers this object
 * as the SurfaceHolder callback. surfaceChanged then writes the parameters and orientation, queues
 * four callback buffers and starts the preview. onPreviewFrame passes each frame on and gives its
 * buffer back, and releaseCamera undoes all of it. Each setting change reads Camera.Parameters,
 * edits them and writes them back, and two completion flags let pollers see when a write has
 * finished.
 */
package com.ralnevio.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralnevio.common.utils.CameraUtil;
import com.ralnevio.common.utils.RegulaLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements three camera callbacks so that one object receives the surface lifecycle, the
 * buffered preview frames and continuous-focus movement events.
 */
public class CameraFragment extends RegCameraFragment implements SurfaceHolder.Callback, Camera.PreviewCallback, Camera.AutoFocusMoveCallback {
    /**
     * Null until openCameraAndPreview opens a device and again after releaseCamera; most methods
     * return early while it is null.
     */
    private Camera mCamera;

    /**
     * Chosen once in openCameraAndPreview; it sets the callback buffer size and the aspect ratio
     * that getPictureSize matches.
     */
    private Camera.Size mPreviewSize;
    private Camera.Size mPictureSize;

    /**
     * True after opening, false while a takePicture request is pending, and true again in the
     * picture callback, so captures never overlap.
     */
    private boolean safeToTakePicture = false;

    /**
     * When true, onPreviewFrame captures a full still picture instead of passing on the preview
     * bytes.
     */
    private boolean isMaxFrameResolution = false;
    /**
     * Cleared at the start of a reconfiguration and set once the parameters are written, so
     * callers can poll for completion.
     */
    private boolean isUpdateResolutionCompleted = false;
    private boolean isUpdateSettingsCompleted = false;

    /**
     * Maps each byte array given to the camera to the ByteBuffer that owns it; arrays hash by
     * identity, so lookups need the very same array instance.
     */
    private final Map<byte[], ByteBuffer> mBytesToByteBuffer = new HashMap<>();
    protected final Object lock = new Object();

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept in the base field previewParent and cast to SurfaceView wherever the preview
        // surface is needed.
        previewParent = view.findViewById(R.id.cameraSurfaceView);
    }

    @Override
    public int getViewResourceId() {
        return R.layout.reg_fragment_camera;
    }

    @Override
    public int getFrameWidth() {
        // Reports 0 until a preview size has been chosen.
        if (mPreviewSize == null) return 0;
        return mPreviewSize.width;
    }

    @Override
    public int getFrameHeight() {
        if (mPreviewSize == null) return 0;
        return mPreviewSize.height;
    }

    @Override
    public int getPictureWidth() {
        return mPictureSize.width;
    }

    @Override
    public int getPictureHeight() {
        return mPictureSize.height;
    }

    @Override
    public int getFrameFormat() {
        // Matches the preview format that surfaceChanged sets on the parameters.
        return ImageFormat.NV21;
    }

    @Nullable
    @Override
    public Float getSensorExposureTime() {
        // The legacy API exposes no per-frame metadata, so this getter and the three below it
        // return null.
        return null;
    }

    @Nullable
    @Override
    public Float getAperture() {
        return null;
    }

    @Nullable
    @Override
    public Float getSensorFrameDuration() {
        return null;
    }

    @Nullable
    @Override
    public Integer getSensorSensitivity() {
        return null;
    }

    @Override
    public void flashLight(boolean flashLight) {
        // Does nothing when the torch is unsupported, the camera is closed or surfaceChanged has
        // not yet started the preview.
        if (!checkIfTorchAvailable() || mCamera == null || !isPreviewReady) return;
        try {
            Camera.Parameters params = getCameraParameters();
            if (params == null) {
                return;
            }
            if (flashLight) {
                //fire on light
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                //fire off light
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }

            // The write happens under lock, alongside releaseCamera, and both completion flags are
            // raised afterwards.
            synchronized (lock) {
                mCamera.setParameters(params);
                isUpdateResolutionCompleted = true;
                isUpdateSettingsCompleted = true;
            }
        } catch (Exception ex) {
            RegulaLog.d(ex);
        }
    }

    @Override
    public boolean isFlashLightOn() {
        // Returns false when the camera is closed or its parameters cannot be read.
        Camera.Parameters params = getCameraParameters();
        if (params == null) return false;

        try {
            // Reads a fresh parameter set and compares the flash mode with torch, so "off", "auto"
            // and null all count as off.
            String flashMode = mCamera.getParameters().getFlashMode();
            return flashMode != null && flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH);
        } catch (Exception e) {
            RegulaLog.e(e);
        }

        return false;
    }

    @Override
    protected void makePhoto(@Nullable RegCameraFragment.ShutterCallback shutterCallback) {
        // Ignored while an earlier capture is still pending or the camera is closed.
        if (safeToTakePicture && mCamera != null) {
            mCamera.takePicture(
                    new android.hardware.Camera.ShutterCallback() {
                        @Override
                        public void onShutter() {
                            if(shutterCallback!=null){
                                shutterCallback.onShutter();
                            }
                        }
                    },
                    null,
                    new android.hardware.Camera.PictureCallback() {
                        @Override
                        public void onPictureTaken(byte[] bytes, android.hardware.Camera camera) {
                            // Decodes the captured bytes through CameraUtil at the current picture
                            // size before passing the Bitmap to the base class.
                            Bitmap bmp = CameraUtil.decodeSampledBitmapFromByteArray(bytes, getPictureWidth(), getPictureHeight());
                            CameraFragment.this.onPictureTaken(bmp);
                            safeToTakePicture = true;
                            // The camera stops its preview after takePicture, so it is restarted
                            // here before further frames can arrive.
                            camera.startPreview();
                        }
                    });
            // Cleared right after the request, so a second makePhoto made before the callback
            // returns is dropped.
            safeToTakePicture = false;
        }
    }

    @Override
    protected void tryAutoFocus(@NonNull List<Area> areas) {
        // Reports failure at once when the device has no autofocus, rather than leaving the caller
        // waiting.
        if (!isAutoFocusAvailable || mCamera == null) {
            notifyAutoFocusCallback(false);
            return;
        }
        isFocusMoving = true;

        Camera.Parameters parameters = getCameraParameters();
        if (parameters == null) return;//camera is not present

        // Converts each base-class Area (rect and weight) into a Camera.Area for the parameter
        // setters.
        List<Camera.Area> camera_areas = new ArrayList<>();
        for (Area area : areas)
            camera_areas.add(new Camera.Area(area.rect, area.weight));

        try {
            String focus_mode = parameters.getFocusMode();

            // Focus areas are applied only if the device accepts at least one and the current mode
            // uses areas; otherwise metering areas are set if supported.
            if (parameters.getMaxNumFocusAreas() != 0 && focus_mode != null &&
                    (focus_mode.equals(Camera.Parameters.FOCUS_MODE_AUTO) ||
                            focus_mode.equals(Camera.Parameters.FOCUS_MODE_MACRO) ||
                            focus_mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) ||
                            focus_mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))) {
                parameters.setFocusAreas(camera_areas);
                if (parameters.getMaxNumMeteringAreas() != 0)
                    parameters.setMeteringAreas(camera_areas);
                else
                    parameters.setMeteringAreas(camera_areas);
            } else if (parameters.getMaxNumMeteringAreas() != 0)
                parameters.setMeteringAreas(camera_areas);

            // Forces AUTO mode so that the autoFocus call below runs a single scan;
            // continuousFocusReset switches back later.
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        try {
            mCamera.setParameters(parameters);
            // Stays false until the callback reaches autoFocusCompleted.
            isAutoFocusReady = false;
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    autoFocusCompleted(success);
                }
            });
        } catch (Exception ex) {
            // On failure the focus flags are reset and failure is reported, so the focus state
            // does not stay stuck in "moving".
            RegulaLog.d("AutoFocus exception");
            isFocusMoving = false;
            isAutoFocusReady = true;
            RegulaLog.d(ex);
            notifyAutoFocusCallback(false);
        }
    }

    @Override
    public float changeFocus(int distance) {
        // Focus distance cannot be set through this API, so 0 is always returned.
        return 0;
    }

    @Override
    public void updateFrameResolutionSize(boolean isMaxSize) {
        // Returns early when the requested mode already matches, which avoids rewriting the
        // parameters.
        if (isMaxSize == isMaxPreviewSize()) return; // no need for camera reconfiguration
        if (mCamera == null) return;
        // Cleared so that pollers wait while the picture size is recomputed and written.
        isUpdateResolutionCompleted = false;
        Camera.Parameters params = getCameraParameters();
        if (params == null) return;
        List<Camera.Size> sizes = params.getSupportedPictureSizes();
        if (sizes != null) {
            // getPictureSize also sets isMaxFrameResolution to isMaxSize as a side effect.
            mPictureSize = getPictureSize(sizes, mPreviewSize, isMaxSize);
            RegulaLog.d("Current picture size: " + mPictureSize.width + "*" + mPictureSize.height);
            params.setPictureSize(mPictureSize.width, mPictureSize.height);
        }

        mCamera.setParameters(params);
        isMaxFrameResolution = isMaxSize;
        isUpdateResolutionCompleted = true;
    }

    @Override
    public boolean isUpdateResolutionCompleted() {
        return isUpdateResolutionCompleted;
    }

    @Override
    public boolean isUpdateSettingsCompleted() {
        return isUpdateSettingsCompleted;
    }

    @Override
    public boolean isMaxPreviewSize() {
        return isMaxFrameResolution;
    }

    @Override
    public void cameraConfigLocker(boolean whiteBalanceBool, boolean exposureBool) {
        try {
            if (mCamera == null) return;
            // Cleared before the write and raised both on success and in the catch, so a poller
            // never waits forever.
            isUpdateSettingsCompleted = false;

            Camera.Parameters params = getCameraParameters();
            if (params == null) return;

            // True locks the automatic adjustment at its current value; false lets it run again.
            params.setAutoExposureLock(exposureBool);
            params.setAutoWhiteBalanceLock(whiteBalanceBool);

            mCamera.setParameters(params);
            isUpdateSettingsCompleted = true;
        } catch (Exception e) {
            RegulaLog.d(e);
            isUpdateSettingsCompleted = true;
        }
    }

    @Override
    public void setZoom(int value) {
        if (!isZoomSupported) {
            return;
        }
        Camera.Parameters parameters = getCameraParameters();
        if (parameters == null) return;

        // The helper records mCurrentZoomValue and edits the parameters; the write to the camera
        // happens on the next line.
        setZoom(parameters, value);

        mCamera.setParameters(parameters);
    }

    /**
     * Shared by setZoom and surfaceChanged; it only changes the given parameters and never writes
     * to the camera.
     */
    private void setZoom(Camera.Parameters parameters, int value) {
        if (!isZoomSupported) {
            return;
        }
        RegulaLog.d("zoom was: " + mCurrentZoomValue);
        mCurrentZoomValue = value;
        parameters.setZoom(value);
    }

    @Override
    public void setExposureCompensation(int value) {
    }

    @Override
    public int getCurrentExposure() {
        return 0;
    }

    @Override
    public void setIso(int iso) {

    }

    @Override
    public void setExposureTime(long exposureTime) {

    }

    @Override
    public void cancelAutoFocus() {
        super.cancelAutoFocus();
        // The base state is reset first; the hardware cancel runs only when a camera with
        // autofocus is open.
        if (mCamera == null || !isAutoFocusAvailable) return;

        try {
            mCamera.cancelAutoFocus();
        } catch (Exception e) {
            RegulaLog.d(e);
        }
    }

    @Override
    public void continuousFocusReset() {
        // Reads the field into a local once, so the null check and the write use the same
        // instance.
        Camera camera = mCamera;
        if (camera == null) return;

        Camera.Parameters parameters = getCameraParameters();
        if (parameters == null) return;
        // Puts the camera back into a continuous mode after tryAutoFocus forced AUTO.
        setDefaultFocusMode(parameters);
        camera.setParameters(parameters);
    }

    @Override
    protected void openCameraAndPreview() {
        // Does nothing without registered callbacks or when a camera is already open.
        if (mCallbacks == null || isCameraOpened) {
            return;
        }

        // getCameraInstance may replace mCameraId when the requested id is -1 or out of range.
        mCamera = getCameraInstance(mCameraId);
        isCameraOpened = mCamera != null;

        if (isCameraOpened) {
            Camera.Parameters params = getCameraParameters();
            if (params == null) return;

            RegulaLog.d("Horizontal angle: " + params.getHorizontalViewAngle());
            RegulaLog.d("Vertical angle: " + params.getVerticalViewAngle());
            RegulaLog.d("Focal length: " + params.getFocalLength());

            List<String> fm = params.getSupportedFocusModes();
            List<String> fl = params.getSupportedFlashModes();

            // Converts to android.util.Size so the base chooseOutputSize can choose, then finds
            // the Camera.Size with equal dimensions to store.
            List<Camera.Size> sizes = params.getSupportedPreviewSizes();
            if (sizes != null) {
                List<Size> sizesAsSizesType = new ArrayList<>();
                for (android.hardware.Camera.Size size : sizes)
                    sizesAsSizesType.add(new Size(size.width, size.height));
                Size previewSize = chooseOutputSize(sizesAsSizesType.toArray(new Size[0]));
                for (Camera.Size size : sizes) {
                    if (size.width == previewSize.getWidth() && size.height == previewSize.getHeight()) {
                        mPreviewSize = size;
                        break;
                    }
                }

                RegulaLog.d("Current preview size: " + mPreviewSize.width + "*" + mPreviewSize.height);
            }

            // The picture size is matched to the preview aspect ratio in normal, not maximum,
            // mode.
            sizes = params.getSupportedPictureSizes();
            if (sizes != null) {
                mPictureSize = getPictureSize(sizes, mPreviewSize, false);
                RegulaLog.d("Current picture size: " + mPictureSize.width + "*" + mPictureSize.height);
            }

            // Capability flags are written under lock because other threads read them.
            synchronized (lock) {
                isAutoFocusAvailable = fm != null && fm.contains(Camera.Parameters.FLASH_MODE_AUTO);
                isTorchAvailable = fl != null && fl.contains(Camera.Parameters.FLASH_MODE_TORCH) &&
                        getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
            }

            // Zoom limits and optics are cached in base fields so later calls need no parameter
            // read.
            mMaxZoom = params.getMaxZoom();
            mCurrentZoomValue = params.getZoom();
            mZoomRatios = params.getZoomRatios();
            isZoomSupported = params.isZoomSupported();

            mHorizontalViewAngle = params.getHorizontalViewAngle();
            mVerticalViewAngle = params.getVerticalViewAngle();
            mFocalLength = params.getFocalLength();

            // Only registers for surface events; the camera is configured in surfaceChanged, once
            // the surface has real dimensions.
            SurfaceHolder mHolder = ((SurfaceView) previewParent).getHolder();
            mHolder.addCallback(this);
            mHolder.setKeepScreenOn(true);
            previewParent.setVisibility(View.VISIBLE);
            AlphaAnimation fadeAnimation = new AlphaAnimation(1, 0);
            fadeAnimation.setDuration(1000);
            fadeAnimation.setStartOffset(100);
            fadeAnimation.setFillAfter(true);
            // Capture is allowed from now on; makePhoto checks this flag.
            safeToTakePicture = true;
        }
    }

    @Override
    protected void releaseCamera() {
        synchronized (lock) {
            if (mCamera != null) {
                // The frame callback is removed before stopPreview and release, so no frame is
                // delivered to a released camera.
                mCamera.setPreviewCallbackWithBuffer(null);
                mCamera.stopPreview();

                mCamera.release();
                mCamera = null;
            }
            isCameraOpened = false;
            // The buffers belonged to the released camera; createPreviewBuffer fills the map again
            // for the next session.
            mBytesToByteBuffer.clear();

            isFocusMoving = false;
            takingPicture = false;
            safeToTakePicture = false;

            isMaxFrameResolution = false;
            isUpdateResolutionCompleted = false;
            isUpdateSettingsCompleted = false;
        }

        // Called after the lock block ends; releasePreview takes the same lock itself.
        releasePreview();
    }

    /**
     * Detaches this callback and hides the SurfaceView; clearing isPreviewReady lets the next
     * surfaceChanged configure everything again.
     */
    private void releasePreview() {
        synchronized (lock) {
            if (previewParent != null) {
                ((SurfaceView) previewParent).getHolder().removeCallback(this);
                previewParent.destroyDrawingCache();
                previewParent.setVisibility(View.GONE);
                isPreviewReady = false;
            }
        }
    }

    /**
     * Prefers continuous-picture, then continuous-video; if neither is supported the mode is left
     * as it was.
     */
    private void setDefaultFocusMode(Camera.Parameters parameters) {
        if (parameters.getSupportedFocusModes() != null) {
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        RegulaLog.d("surfaceCreated");
        // Returns when the holder has no surface yet; a later callback will bring one.
        if (holder == null || holder.getSurface() == null) return;

        previewParent.setWillNotDraw(false);

        try {
            // A failure is only logged, because surfaceChanged sets the preview display again
            // before it starts the preview.
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            RegulaLog.d(e);
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int w, int h) {
        RegulaLog.d("surfaceChanged");

        // Only the first change after opening configures the camera; later size changes are
        // ignored while the preview runs.
        if (holder.getSurface() == null || isPreviewReady) return;

        Camera.Parameters parameters = null;
        try {
            parameters = getCameraParameters();
            if (parameters == null) return;

            setDefaultFocusMode(parameters);
            parameters.setPreviewFormat(ImageFormat.NV21);

            // Applies the base default zoom, then reads back the value the parameters actually
            // hold.
            setZoom(parameters, getDefaultZoom());
            mCurrentZoomValue = parameters.getZoom();
        } catch (Exception e) {
            RegulaLog.d(e);
            // Every early return here raises isUpdateSettingsCompleted, so pollers are released
            // even when configuration fails.
            isUpdateSettingsCompleted = true;
            return;
        }

        try {
            // With mFixedFps, only a range lying within 30 to 30 fps qualifies, which in practice
            // means exactly 30.
            if (mFixedFps) setBestPreviewFPS(parameters, 30, 30);
        } catch (Exception e) {
            RegulaLog.d(e);
            isUpdateSettingsCompleted = true;
            return;
        }

        int displayOrientation = 0;
        int frameWidth, frameHeight;

        try {
            int orientation = getResources().getConfiguration().orientation;
            // The surface size is raised to at least the screen's short and long sides. For a
            // 1080x2340 screen and a 1080x1800 surface, w=1080 and h=2340; in portrait the frame
            // is 1080x2340, otherwise it is swapped to 2340x1080.
            int realWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
            int realHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

            int min = Math.min(realWidth, realHeight);
            int max = Math.max(realWidth, realHeight);

            if (w < min) w = min;
            if (h < max) h = max;

            frameWidth = orientation == Configuration.ORIENTATION_PORTRAIT ? w : h;
            frameHeight = orientation == Configuration.ORIENTATION_PORTRAIT ? h : w;
        } catch (Exception e) {
            RegulaLog.d(e);
            isUpdateSettingsCompleted = true;
            return;
        }

        try {
            if (mPreviewSize != null) {
                parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
                parameters.setPictureSize(mPictureSize.width, mPictureSize.height);

                android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
                android.hardware.Camera.getCameraInfo(mCameraId, info);
                // Sizes the preview view for the frame dimensions and the preview aspect ratio
                // before the display orientation is calculated.
                setupPreviewLayoutParams(previewParent, frameWidth, frameHeight, mPreviewSize.width, mPreviewSize.height);
                displayOrientation = getCorrectCameraOrientation(info);
            }

            // Preview is stopped before setParameters because the preview size cannot be changed
            // while a preview runs.
            mCamera.stopPreview();
            mCamera.setParameters(parameters);
            isUpdateResolutionCompleted = true;
            isUpdateSettingsCompleted = true;
            mCamera.setDisplayOrientation(displayOrientation);
            mCamera.setPreviewDisplay(holder);
            mCamera.setAutoFocusMoveCallback(this);
            mCamera.setPreviewCallbackWithBuffer(this);
            // Four buffers of preview-frame size are queued so the camera can fill one while
            // others are still being processed; each one is recorded in mBytesToByteBuffer.
            mCamera.addCallbackBuffer(createPreviewBuffer(mPreviewSize));
            mCamera.addCallbackBuffer(createPreviewBuffer(mPreviewSize));
            mCamera.addCallbackBuffer(createPreviewBuffer(mPreviewSize));
            mCamera.addCallbackBuffer(createPreviewBuffer(mPreviewSize));
            mCamera.enableShutterSound(true);
            synchronized (lock) {
                // Set before startPreview so that flashLight and early frames already see the
                // preview as ready.
                isPreviewReady = true;
            }
            mCamera.startPreview();
            // Tells the host the camera is open only after the preview has started.
            mCallbacks.onCameraOpened(isCameraOpened);
        }  catch (Exception e) {
            RegulaLog.d(e);
            isUpdateSettingsCompleted = true;
        }
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder surfaceHolder) {
        RegulaLog.d("surfaceDestroyed");
        synchronized (lock) {
            // Marks the preview as not ready so torch changes stop; the camera itself is released
            // only in releaseCamera.
            isPreviewReady = false;
        }
    }

    @Override
    public void onAutoFocusMoving(boolean start, Camera camera) {
        // Tracks continuous-focus movement reported by the camera while the preview runs.
        isFocusMoving = start;
    }

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {

        // In normal mode the preview bytes go to the base class; in maximum mode a full still is
        // taken and its data is sent through onFrame instead.
        if (!isMaxFrameResolution) {
            notifyWithFrame(bytes);
        } else {
            mCamera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    RegulaLog.d("onPictureTaken");
                    mCamera.startPreview();
                    if (mCallbacks != null) {
                        mCallbacks.onFrame(data);
                    }
                }
            });
        }

        // Gives the buffer back to the camera so it can be filled again; the mapped array is the
        // same instance as bytes.
        ByteBuffer currentBuff = mBytesToByteBuffer.get(bytes);
        if (currentBuff != null) {
            camera.addCallbackBuffer(currentBuff.array());
        } else {
            camera.addCallbackBuffer(bytes);
        }
    }

    /**
     * Gets a ByteBuffer sized for the preview from the base class and keeps its backing array, so
     * the camera fills memory that the buffer wraps.
     */
    private byte[] createPreviewBuffer(Camera.Size previewSize) {
        ByteBuffer buffer = getFrameBuffer(previewSize.width, previewSize.height);
        byte[] byteArray = buffer.array();
        if (!buffer.hasArray() || (buffer.array() != byteArray)) {
            throw new IllegalStateException("Failed to create valid buffer for camera source.");
        }
        // Recorded so that onPreviewFrame can resolve the array back to its owning buffer.
        mBytesToByteBuffer.put(byteArray, buffer);
        return byteArray;
    }

    @Nullable
    private Camera.Parameters getCameraParameters() {
        Camera.Parameters result = null;
        try {
            if (mCamera != null)
                result = mCamera.getParameters();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * With id -1 or out of range, scans the devices and keeps the first back-facing one; if none
     * faces back, the last index checked is used. For example, a front camera at 0 and a back
     * camera at 1 give id 1.
     */
    private Camera getCameraInstance(int id) {
        android.hardware.Camera c = null;

        int number = android.hardware.Camera.getNumberOfCameras();

        // For example, id 3 on a device with 2 cameras becomes -1 and triggers the scan.
        if (id >= number) {
            id = -1;
        }

        if (id == -1) {
            RegulaLog.d("Number of cameras found:" + number);

            for (int i = 0; i < number; i++) {

                try {
                    android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
                    android.hardware.Camera.getCameraInfo(i, info);

                    id = i;
                    cameraFacing = info.facing;

                    if (info.facing != android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK) {
                        continue;
                    } else {
                        break;
                    }

                } catch (Exception e) {
                    RegulaLog.e(e);
                }
            }

            // The chosen id is stored so that surfaceChanged and later reopenings use the same
            // device.
            synchronized (lock) {
                mCameraId = id;
            }
        } else {
            android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(id, info);

            synchronized (lock) {
                cameraFacing = info.facing;
            }
        }
        try {
            // Opening can fail if the device is in use; the exception is logged and null is
            // returned.
            c = Camera.open(id); // attempt to get a Camera instance
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
            RegulaLog.d(e);
        }


        return c; // returns null if camera is unavailable
    }

    /**
     * Tracks a fallback size that is not smaller in either dimension than the previous pick and
     * gathers the sizes whose aspect ratio exactly equals the preview's. For example, with a
     * 1280x720 preview in normal mode, 1920x1080 is returned at once. Among the other matches,
     * 640x480 is preferred, then the first in list order.
     */
    private Camera.Size getPictureSize(List<Camera.Size> sizes, Camera.Size camSize, boolean isMaxSize) {
        RegulaLog.d("Getting best suitable size for image capturing");
        isMaxFrameResolution = isMaxSize;
        Camera.Size best = null;
        float camSizeRatio = (float) camSize.width / camSize.height;
        ArrayList<Camera.Size> bestSizes = new ArrayList<>();
        RegulaLog.d("List of available sizes: ");
        for (Camera.Size size : sizes) {
            RegulaLog.d(size.width + " * " + size.height);
            if (best == null) {
                best = size;
            } else if (size.height >= best.height && size.width >= best.width) {
                best = size;
            }

            float sizeRatio = (float) size.width / size.height;
            if (camSizeRatio == sizeRatio) {
                if (!isMaxSize && size.width == 1920 && size.height == 1080) return size;

                bestSizes.add(size);
            }
        }
        Camera.Size bestResult = null;
        for (Camera.Size size : bestSizes) {
            if (bestResult == null) {
                bestResult = size;
            } else if (size.width == 640 && size.height == 480) {
                bestResult = size;
            }
        }
        if (bestResult != null) {
            return bestResult;
        }

        // Reached only when no supported size has the preview aspect ratio.
        return best;
    }

    /**
     * Method to check camera orientation
     *
     * @param info camera info
     * @return display orientation
     */
    int getCorrectCameraOrientation(android.hardware.Camera.CameraInfo info) {

        // Converts the current display rotation to degrees; without a WindowManager it is treated
        // as 0.
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int rotation = android.view.Surface.ROTATION_0;

        if (windowManager != null) {
            rotation = windowManager.getDefaultDisplay().getRotation();
        }

        int degrees = 0;
        switch (rotation) {
            case android.view.Surface.ROTATION_0:
                degrees = 0;
                break;
            case android.view.Surface.ROTATION_90:
                degrees = 90;
                break;
            case android.view.Surface.ROTATION_180:
                degrees = 180;
                break;
            case android.view.Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        // The sensor orientation is stored under lock for base-class readers.
        synchronized (lock) {
            cameraOrientation = info.orientation;
        }

        int result;
        // Front cameras are mirrored, so the sum is inverted: sensor 270 with rotation 90 gives
        // (270+90)%360=0, then (360-0)%360=0. A back camera at 90 with rotation 0 gives 90.
        if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    /**
     * The fps ranges are scaled by 1000. The first range with min ≥ minFPS*1000 and max ≤
     * maxFPS*1000 is chosen, so 30/30 accepts only [30000, 30000], and it is written only if it
     * differs from the current range.
     */
    public static void setBestPreviewFPS(Camera.Parameters parameters, int minFPS, int maxFPS) {
        List<int[]> supportedPreviewFpsRanges = parameters.getSupportedPreviewFpsRange();
        RegulaLog.d("Supported FPS ranges: " + toString(supportedPreviewFpsRanges));
        if (supportedPreviewFpsRanges != null && !supportedPreviewFpsRanges.isEmpty()) {
            int[] suitableFPSRange = null;
            for (int[] fpsRange : supportedPreviewFpsRanges) {
                int thisMin = fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
                int thisMax = fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
                if (thisMin >= (minFPS * 1000) && thisMax <= (maxFPS * 1000)) {
                    suitableFPSRange = fpsRange;
                    break;
                }
            }
            if (suitableFPSRange == null) {
                RegulaLog.d("No suitable FPS range?");
            } else {
                int[] currentFpsRange = new int[2];
                parameters.getPreviewFpsRange(currentFpsRange);
                if (Arrays.equals(currentFpsRange, suitableFPSRange)) {
                    RegulaLog.d("FPS range already set to " + Arrays.toString(suitableFPSRange));
                } else {
                    RegulaLog.d("Setting FPS range to " + Arrays.toString(suitableFPSRange));
                    parameters.setPreviewFpsRange(suitableFPSRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                            suitableFPSRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
                }
            }
        }
    }

    /**
     * Formats the ranges for logging, such as "[[15000, 30000], [30000, 30000]]"; a null or empty
     * collection gives "[]".
     */
    private static String toString(Collection<int[]> arrays) {
        if (arrays == null || arrays.isEmpty()) {
            return "[]";
        }
        StringBuilder buffer = new StringBuilder();
        buffer.append('[');
        Iterator<int[]> it = arrays.iterator();
        while (it.hasNext()) {
            buffer.append(Arrays.toString(it.next()));
            if (it.hasNext()) {
                buffer.append(", ");
            }
        }
        buffer.append(']');
        return buffer.toString();
    }
}
