/*
 * Feeds camera preview frames into a video encoder while recording is active, configuring its
 * output size and orientation from the camera fragment, and finishes the encode when a
 * "finishActivity" broadcast arrives.
 */
package com.ralnevio.common;

import android.content.Intent;
import android.hardware.Camera.CameraInfo;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.common.video.VideoEncoder;

public abstract class VideoRecordingActivity extends CommonBaseActivity {

	protected int videoStatus = 0;
	protected boolean isStartRecording = false;
	protected int startVideoOrientation = -1;
	private long lastFrameTime = 0;
	protected RegCameraFragment cameraFragment;
	protected VideoEncoder videoEncoder;

	public void addFrameToEncoder(byte[] frame) {
		if (videoEncoder == null) {
			return;
		}
		// Frames are dropped until recording has started and an orientation is known; the delay is
		// wall-clock milliseconds since the previous frame, 0 for the first, and the front-camera
		// flag goes with each frame.
		if (isStartRecording && startVideoOrientation != -1) {
			long delay = 0;
			if (lastFrameTime > 0) {
				delay = System.currentTimeMillis() - lastFrameTime;
				RegulaLog.d("Performance: Time between video frames " + delay);
			}
			lastFrameTime = System.currentTimeMillis();
			videoEncoder.addFrame(frame, delay, startVideoOrientation, cameraFragment.getCameraFacing() == CameraInfo.CAMERA_FACING_FRONT);
		}
	}

	protected void setupVideoEncoderSettings() {
		if (videoEncoder == null) {
			return;
		}
		// Resetting lastFrameTime gives the next first frame a delay of 0; the phone counts as
		// horizontal only for sensor orientation 90 or 270 when recording began at orientation 0.
		lastFrameTime = 0;
		videoEncoder.setOutputSize(cameraFragment.getFrameWidth(), cameraFragment.getFrameHeight());
		videoEncoder.setPhoneHorizontal(
			(cameraFragment.getCameraOrientation() == 90 || cameraFragment.getCameraOrientation() == 270) &&
				startVideoOrientation == 0);
	}

	protected void completeVideoEncoder() {
		RegulaLog.d("Complete video encode");
		if (videoEncoder != null) {
			videoEncoder.finishEncode(videoStatus);
		}
	}

	@Override
	public void performBroadcast(Intent intent) {
		String action = intent.getAction();
		if (action == null || action.isEmpty())
			return;
		switch (action) {
			case "finishActivity":
				// The encode is finished before the broadcast is passed on to the superclass.
				completeVideoEncoder();
				break;
		}
		super.performBroadcast(intent);
	}
}
