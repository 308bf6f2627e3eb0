/*
 * Ties a camera session to the fragment lifecycle: onResume opens the camera and preview through
 * subclass hooks, onPause releases them, and the host activity is cast to CameraCallbacks on
 * attach so it can receive preview frames. Subclasses supply the device-specific parts: opening,
 * focusing, zoom, exposure and capture. This class keeps the shared state, such as requested
 * sizes, the zoom factor and the focus and picture flags, and it drives the common flows. A
 * picture request goes through takePicture, which can focus first and retry, then calls makePhoto;
 * the subclass reports the bitmap to onPictureTaken, which clears the busy flag. Preview frames
 * reach the callbacks only while the preview is ready and no picture is in progress.
 */
package com.ralnevio.common;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ralnevio.common.utils.CameraUtil;
import com.ralnevio.common.utils.CameraZoomUtil;
import com.ralnevio.common.utils.RegulaLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public abstract class RegCameraFragment extends Fragment {

	protected int cameraFacing;

	/**
	 * Requested frame size, 1920x1080 by default, which chooseOutputSize matches against;
	 * setPreviewSize changes only the values that are positive.
	 */
	protected int previewWidth = 1920;
	protected int previewHeight = 1080;

	/**
	 * Laid-out preview size written by setupPreviewLayoutParams; getPreviewWidth and
	 * getPreviewHeight report 0 instead while previewParent is null.
	 */
	protected int previewParentWidth;
	protected int previewParentHeight;

	protected int mCurrentZoomValue = 0;

	protected int mMinExposure;
	protected int mMaxExposure;
	protected float mExposureStep;

	protected int mMaxZoom = 0;
	/**
	 * Wanted zoom as a multiplier, kept in 1..10 by setZoomRation and turned into a zoom index by
	 * getDefaultZoom.
	 */
	protected float mCurrentZoomFactor = 1.0f;

	/**
	 * Zoom ratios in percent, indexed by zoom index, so getZoomRatio turns 150 into 1.5.
	 */
	protected List<Integer> mZoomRatios = new ArrayList<>();

	protected boolean isCameraOpened;
	protected boolean isPreviewReady;
	protected boolean isExposureStable;
	protected boolean isFocusMoving;
	protected boolean isFullScreenPreview;
	protected boolean isZoomSupported;

	/**
	 * Set by takePicture and cleared by onPictureTaken, releaseCameraAndPreview and onAttach;
	 * while set, new picture requests and frame delivery are ignored.
	 */
	protected boolean takingPicture;

	protected final Object lock = new Object();

	protected boolean isTorchAvailable;
	private boolean isTorchManuallyEnabled;
	protected boolean isAutoFocusAvailable;
	protected View previewParent;

	protected Handler HANDLER = new Handler(Looper.getMainLooper());
	protected CameraCallbacks mCallbacks;
	protected int cameraOrientation;
	protected int mCameraId = -1;
	/**
	 * Counts failed focus attempts for the current picture, so that a capture is made after at
	 * most two retries.
	 */
	protected int autoFocusCounter = 0;

	protected boolean isAutoFocusReady = true;

	private PictureCallback mPictureCallback;
	protected AutoFocusCallback mAutoFocusCallback;

	/**
	 * Selects one of the four strategies in chooseOutputSize; any other value leaves the first
	 * size with a matching aspect ratio.
	 */
	protected int previewSizeType = 1;
	protected float mHorizontalViewAngle;
	protected float mVerticalViewAngle;
	protected float mFocalLength;

	protected final Handler mResetContinuousFocusHandler = new Handler(Looper.getMainLooper());
	protected Runnable mResetContinuousFocusRunnable;

	protected boolean mFixedFps;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		synchronized (lock) {
			// The cast throws ClassCastException if the host activity does not implement
			// CameraCallbacks.
			mCallbacks = (CameraCallbacks) getActivity();
			takingPicture = false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance across activity recreation; the camera id comes from the "cameraID"
		// argument and stays -1 without arguments.
		setRetainInstance(true);
		if (getArguments() != null) {
			mCameraId = getArguments().getInt("cameraID");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		openCameraAndPreview();
	}

	@Override
	public void onPause() {
		super.onPause();
		releaseCameraAndPreview();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mCallbacks = null;
	}

	protected abstract void openCameraAndPreview();

	protected abstract void releaseCamera();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(getViewResourceId(), container, false);
	}

	public abstract int getViewResourceId();

	public final int getPreviewWidth() {
		if (previewParent == null)
			return 0;
		return previewParentWidth;
	}

	public final int getPreviewHeight() {
		if (previewParent == null)
			return 0;
		return previewParentHeight;
	}

	public abstract int getFrameWidth();

	public abstract int getFrameHeight();

	public abstract int getPictureWidth();

	public abstract int getPictureHeight();

	/**
	 * The old camera is released before the id changes, so the close applies to the device that
	 * was open; the focus and exposure flags are reset only after reopening.
	 */
	public final void switchCamera(int camId) {
		releaseCameraAndPreview();
		mCameraId = camId;
		openCameraAndPreview();
		isExposureStable = false;
		isFocusMoving = false;
		isAutoFocusReady = true;
	}

	public final int getCamId() {
		return mCameraId;
	}

	public final int getCameraOrientation() {
		return cameraOrientation;
	}

	public void setFixedFps(boolean fixedFps) {
		mFixedFps = fixedFps;
	}

	public abstract void flashLight(boolean on);

	public final boolean checkIfTorchAvailable() {
		return isTorchAvailable || isTorchManuallyEnabled;
	}

	public final int getCameraFacing() {
		return cameraFacing;
	}

	public final boolean checkIsAutoFocusAvailable() {
		return isAutoFocusAvailable;
	}

	public final boolean isZoomSupported() {
		return isZoomSupported;
	}

	public final int getZoom() {
		return mCurrentZoomValue;
	}

	public final List<Integer> getZoomRatios() {
		return mZoomRatios;
	}

	public final int getMaxZoom() {
		return mMaxZoom;
	}

	/**
	 * Values below 1 fall back to 1 and values above 10 are capped, so 0.5 gives 1 and 12 gives
	 * 10; the zoom is applied at once only when the camera is open.
	 */
	public void setZoomRation(float ratio) {
		if (ratio >= 1.0f) {
			mCurrentZoomFactor = Math.min(ratio, 10);
		} else {
			mCurrentZoomFactor = 1.0f;
		}
		if (isCameraOpened) {
			setZoom(getDefaultZoom());
		}
	}

	/**
	 * Looks up the current zoom index in the percent list and divides by 100; it returns 1 when
	 * there are no ratios.
	 */
	public final float getZoomRatio() {
		if (getZoomRatios() == null || getZoomRatios().size() == 0)
			return 1;
		int zoom_factor = getZoom();
		return (float) getZoomRatios().get(zoom_factor) / 100;
	}

	public abstract void updateFrameResolutionSize(boolean recreateSurface);

	public final void setPreviewSize(int width, int height) {
		if (width > 0)
			previewWidth = width;
		if (height > 0)
			previewHeight = height;
	}

	/**
	 * Cancels any pending continuous-focus reset and drops the previous callback without calling
	 * it, so only the new callback is notified.
	 */
	public final void autoFocus(Point p, AutoFocusCallback focusCallback) {
		cancelAutoFocus();
		mAutoFocusCallback = focusCallback;
		tryAutoFocus(getFocusAreas(p));
	}

	public final void takePicture(ShutterCallback shutterCallback, PictureCallback pictureCallback) {
		if (takingPicture)
			return;
		mPictureCallback = pictureCallback;
		takePicture(shutterCallback);
	}

	public final boolean isFullScreenPreview() {
		return isFullScreenPreview;
	}

	public final ByteBuffer getByteBuffer(byte[] frame) {
		return ByteBuffer.wrap(frame);
	}

	public void closeCamera() {
		releaseCameraAndPreview();
	}

	public void makeTorchAvailableManually(boolean availableManually) {
		isTorchManuallyEnabled = availableManually;
	}

	public int getMinExposure() {
		return mMinExposure;
	}

	public int getMaxExposure() {
		return mMaxExposure;
	}

	public float getExposureStep() {
		return mExposureStep;
	}

	public boolean isExposureStable() {
		return isExposureStable;
	}

	public void cancelAutoFocus() {
		removePendingContinuousFocusReset();
		mAutoFocusCallback = null;
		isAutoFocusReady = true;
	}

	public abstract void cameraConfigLocker(boolean lockAuto, boolean lock);

	public abstract void setExposureTime(long exposureTime);

	public abstract void setIso(int iso);

	public abstract void setExposureCompensation(int iso);

	public abstract int getCurrentExposure();

	public abstract boolean isUpdateResolutionCompleted();

	public abstract boolean isUpdateSettingsCompleted();

	public abstract boolean isFlashLightOn();

	public abstract boolean isMaxPreviewSize();

	public boolean isFacingCamera() {
		return getCamId() == 1;
	}

	public boolean isFocusMoving() {
		return isFocusMoving;
	}

	public abstract void setZoom(int zoom);

	public abstract float changeFocus(int value);

	public abstract Integer getSensorSensitivity();

	public abstract Float getSensorExposureTime();

	public abstract Float getSensorFrameDuration();

	public abstract Float getAperture();

	public abstract void continuousFocusReset();

	public float getHorizontalViewAngle() {
		return mHorizontalViewAngle;
	}

	public float getVerticalViewAngle() {
		return mVerticalViewAngle;
	}

	public float getFocalLength() {
		return mFocalLength;
	}

	protected abstract void tryAutoFocus(List<Area> areas);

	protected abstract void makePhoto(final ShutterCallback shutterCallback);

	public void setPreviewSizeType(int previewSizeType) {
		this.previewSizeType = previewSizeType;
	}

	/**
	 * The preview is marked not ready before the camera is released, so notifyWithFrame stops
	 * forwarding frames; the focus and picture state is then cleared so the next open starts
	 * fresh.
	 */
	protected void releaseCameraAndPreview() {
		HANDLER.removeCallbacksAndMessages(null);
		isPreviewReady = false;
		flashLight(false);
		releaseCamera();
		removePendingContinuousFocusReset();
		mAutoFocusCallback = null;
		autoFocusCounter = 0;
		takingPicture = false;
	}

	/**
	 * A factor of 1 or less maps to index 0; otherwise CameraZoomUtil converts the factor to an
	 * index, which becomes 0 when it is 1 or less or when there are no ratios, and is capped at
	 * getMaxZoom.
	 */
	protected int getDefaultZoom() {
		if (mCurrentZoomFactor <= 1.0f) {
			return 0;
		}
		int zoom = CameraZoomUtil.getZoomFactor(this, mCurrentZoomFactor);
		if (zoom <= 1.0f || mZoomRatios == null || mZoomRatios.size() == 0) {
			return 0;
		}
		return Math.min(zoom, getMaxZoom());
	}

	protected void notifyWithFrame(final byte[] frame) {
		if (mCallbacks == null || !isPreviewReady || takingPicture) {
			return;
		}
		mCallbacks.onFrame(frame);
	}

	/**
	 * Without autofocus the photo is taken at once. With autofocus, the focus point is built from
	 * half the preview height and half the preview width, and each failed focus increments
	 * autoFocusCounter. The first two failures retry, the third failure or any success calls
	 * makePhoto, so there are at most three focus attempts.
	 */
	protected void takePicture(final ShutterCallback shutterCallback) {
		if (takingPicture)
			return;
		takingPicture = true;
		if (isAutoFocusAvailable) {
			autoFocus(new Point(getPreviewHeight() / 2, getPreviewWidth() / 2), new AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success) {
					if (!success && ++autoFocusCounter <= 2) {
						// The retry is posted to the looper of the calling thread so it runs after
						// this callback returns; takingPicture is cleared first because
						// takePicture returns early while it is set.
						final Handler handler = new Handler();
						handler.post(new Runnable() {
							@Override
							public void run() {
								takingPicture = false;
								takePicture(shutterCallback);
							}
						});
					} else {
						makePhoto(shutterCallback);
					}
				}
			});
		} else {
			makePhoto(shutterCallback);
		}
	}

	/**
	 * Fits the frame inside the area w by h; pw/ph is compared with h/w. For w=1080, h=2340 and a
	 * 1920x1080 frame, the ratios 1.78 and 2.17 differ by more than 0.1, and since 2340 >=
	 * 1080*1.78 the preview becomes 1080x1920. Ratios within 0.1 fill the whole area and mark the
	 * preview full screen.
	 */
	protected void setupPreviewLayoutParams(View preview, int w, int h, int pw, int ph) {
		double frameRatio = (double) pw / ph;
		double displayRatio = (double) h / w;

		int previewWidth;
		int previewHeight;

		if (Math.abs(frameRatio - displayRatio) > 0.1) {
			if (h >= w * frameRatio) {
				previewHeight = (int) (w * frameRatio);
				previewWidth = w;
			} else {
				previewWidth = (int) (h / frameRatio);
				previewHeight = h;
			}
		} else {
			previewHeight = h;
			previewWidth = w;
			isFullScreenPreview = true;
		}

		ViewGroup.LayoutParams lp = preview.getLayoutParams();
		int orientation = getResources().getConfiguration().orientation;
		// In portrait the computed width and height are used as they are; in other orientations
		// they are swapped, and the result is also stored for getPreviewWidth and
		// getPreviewHeight.
		lp.width = orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? previewWidth : previewHeight;
		previewParentWidth = lp.width;
		lp.height = orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? previewHeight : previewWidth;
		previewParentHeight = lp.height;
		preview.setLayoutParams(lp);
	}

	/**
	 * Marks focus ready, notifies the one-shot callback and clears it, then schedules
	 * continuousFocusReset after 2000 ms; the runnable clears its own reference so that
	 * removePendingContinuousFocusReset finds nothing left to cancel.
	 */
	protected void autoFocusCompleted(final boolean success) {
		setupFocusFlags(true);
		notifyAutoFocusCallback(success);

		mResetContinuousFocusRunnable = new Runnable() {
			@Override
			public void run() {
				RegulaLog.d("Reset continuous focus");
				mResetContinuousFocusRunnable = null;
				continuousFocusReset();
			}
		};
		mResetContinuousFocusHandler.postDelayed(mResetContinuousFocusRunnable, 2000);
	}

	protected void removePendingContinuousFocusReset() {
		if (mResetContinuousFocusRunnable == null) {
			return;
		}
		mResetContinuousFocusHandler.removeCallbacks(mResetContinuousFocusRunnable);
		mResetContinuousFocusRunnable = null;
	}

	protected void notifyAutoFocusCallback(final boolean success) {
		if (mAutoFocusCallback != null)
			mAutoFocusCallback.onAutoFocus(success);
		mAutoFocusCallback = null;
	}

	protected void setupFocusFlags(final boolean ready) {
		isFocusMoving = !ready;
		isAutoFocusReady = ready;
	}

	/**
	 * Passes the preview height before the width, together with the front-camera and Camera2
	 * flags, to CameraUtil.
	 */
	protected List<Area> getFocusAreas(Point point) {
		return CameraUtil.getFocusAreas(
			point.x, point.y, getPreviewHeight(), getPreviewWidth(),
			isFacingCamera(), this instanceof Camera2Fragment);
	}

	protected ByteBuffer getFrameBuffer(int w, int h) {
		// Bytes are w*h*bitsPerPixel/8, for example 1920*1080*12/8 = 3110400 for a 12-bit format
		// such as NV21; the product is computed in int before the division.
		byte[] data = new byte[w * h * ImageFormat.getBitsPerPixel(getFrameFormat()) / 8];
		ByteBuffer frameBuffer = ByteBuffer.wrap(data);
		return frameBuffer;
	}

	public abstract int getFrameFormat();

	/**
	 * Each callback is used once, then the retry counter and the busy flag are reset so that
	 * frames and new pictures can flow again.
	 */
	protected void onPictureTaken(Bitmap bitmap) {
		if (mPictureCallback != null) {
			mPictureCallback.onPictureTaken(bitmap);
		}
		mPictureCallback = null;
		autoFocusCounter = 0;
		takingPicture = false;
	}

	Size chooseOutputSize(Size[] choices) {
		return chooseOutputSize(choices, false);
	}

	/**
	 * The first pass keeps only sizes whose float aspect ratio equals previewWidth/previewHeight
	 * and returns an exact size match unless getMaxSize is set. The second pass takes the largest
	 * size (type 1) or the smallest (type 2). Type 3 walks the sizes in order and stops at the
	 * first one smaller than the request. Type 4 returns the first later size that is no larger
	 * than the request. With no ratio match it falls back to choices[0], which throws on an empty
	 * array.
	 */
	Size chooseOutputSize(Size[] choices, boolean getMaxSize) {
		RegulaLog.d("Getting best suitable size for video frames");
		Size bestSize = null;
		float ratio = (float) previewWidth / previewHeight;
		List<Size> roses = new ArrayList<>();
		RegulaLog.d("List of available sizes: ");
		for (Size size : choices) {
			RegulaLog.d(size.getWidth() + "*" + size.getHeight());
			float sizeRatio = (float) size.getWidth() / size.getHeight();
			if (ratio == sizeRatio) {
				roses.add(size);
				if (!getMaxSize
					&& size.getWidth() == previewWidth
					&& size.getHeight() == previewHeight) {
					return size;
				}
			}
		}
		for (Size size : roses) {
			if (bestSize == null) {
				bestSize = size;
				continue;
			}

			switch (previewSizeType) {
				case 1:
					if (size.getHeight() >= bestSize.getHeight() &&
						size.getWidth() >= bestSize.getWidth())
						bestSize = size;
					break;
				case 2:
					if (size.getHeight() <= bestSize.getHeight() &&
						size.getWidth() <= bestSize.getWidth())
						bestSize = size;
					break;
				case 3:
					if (size.getWidth() < previewWidth || size.getHeight() < previewHeight)
						return bestSize;
					else
						bestSize = size;
					break;
				case 4:
					if (size.getWidth() > previewWidth || size.getHeight() > previewHeight)
						bestSize = size;
					else
						return size;
					break;
			}
		}
		if (bestSize == null)
			bestSize = choices[0];
		return bestSize;
	}

	/**
	 * A focus region given by a rectangle and its weight, as built by getFocusAreas.
	 */
	public static class Area {
		public final Rect rect;
		public final int weight;

		public Area(Rect rect, int weight) {
			this.rect = rect;
			this.weight = weight;
		}
	}

	public interface ShutterCallback {
		/**
		 * Callback for when the shutter has been triggered.
		 */
		void onShutter();
	}

	public interface PictureCallback {
		/**
		 * Callback for when a picture has been taken.
		 *
		 * @param bmp a bitmap
		 */
		void onPictureTaken(Bitmap bmp);
	}

	public interface AutoFocusCallback {
		/**
		 * Callback for when a auto focus has completed.
		 *
		 * @param success true, if the focus was successful; false, otherwise
		 */
		void onAutoFocus(boolean success);
	}
}
