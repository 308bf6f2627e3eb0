/*
 * Answers every device query with fixed values and does no real I/O: the image is always 300x400,
 * the device is always awake and never capturing, and the other getters return zero, true or empty
 * arrays. Only captureSingle produces output. It builds a blank frame of that size and a 384-byte
 * template from the native test helper, then hands both to the responder in the same call with the
 * finger marked as present.
 */
package com.norlezo.devices;

import android.graphics.Bitmap;

import com.norlezo.IBioMiniDevice;
import com.norlezo.ICaptureResponder;
import com.norlezo.android.BioMiniJniTest;

/// the device for debugging

public class BioMiniFake extends BioMiniBase {
	@Override
	public int getMaxBulkSize() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.norlezo.IBioMiniDevice#clearCaptureImageBuffer()
	 */
	public boolean clearCaptureImageBuffer() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.norlezo.IBioMiniDevice#getCaptureImageAs19794_4()
	 */
	public byte[] getCaptureImageAs19794_4() {
		return new byte[0];
	}

	/* (non-Javadoc)
	 * @see com.norlezo.IBioMiniDevice#getCaptureImageAsRAW_8()
	 */
	public byte[] getCaptureImageAsRAW_8() {
		return new byte[0];
	}

	/* (non-Javadoc)
	 * @see com.norlezo.IBioMiniDevice#getImageWidth()
	 */
	public int getImageWidth() {
		// captureSingle uses this value, together with getImageHeight, to size its pixel buffer.
		return 300;
	}

	/* (non-Javadoc)
	 * @see com.norlezo.IBioMiniDevice#getImageHeight()
	 */
	public int getImageHeight() {
		return 400;
	}

	@Override
	public boolean isAwake() { return true; }

	@Override
	public boolean wakeUp() { return true; }

	@Override
	public boolean hibernate() { return true; }

	@Override
	public boolean isOnDestroying() {
		return false;
	}

	@Override
	public boolean isCapturing() {
		return false;
	}

	public int abortCapturing() {
		return 0;
	}

	public boolean captureSingle(
			IBioMiniDevice.CaptureOption opt, ICaptureResponder responder, boolean bAsync) {
		int width = getImageWidth();
		int height = getImageHeight();
		
		// Java fills new arrays with zeros, so this is 300*400 = 120000 pixel bytes, all 0, one
		// byte per pixel.
		byte[] imageData = new byte[width*height];

		Bitmap capturedImage = util.toBitmap(imageData, width, height);

		byte[] tm = new byte[384];
		int[] tmsize = new int[1];

		// The 384-byte tm buffer and its stated capacity of 384 are passed together, so the helper
		// is given the full array.
		BioMiniJniTest.CreateDummyTemplate(tm, tmsize, 384);

		// The option is stored on the device before the callback runs, so it is already set while
		// onCaptureEx executes.
		mCurrentCaptureOption = opt;
		// The responder runs on the caller's thread, and its boolean is returned unchanged. A true
		// result asks for another capture, but this method does not repeat it.
		return responder.onCaptureEx(
				this,
				opt,
				capturedImage,
				new IBioMiniDevice.TemplateData(tm, IBioMiniDevice.TemplateType.NORLEZO, 0),
				new IBioMiniDevice.FingerState(true));
	}

	/* (non-Javadoc)
	 * @see com.norlezo.IBioMiniDevice#startCapturing(com.norlezo.IBioMiniDevice.CaptureOption, com.norlezo.ICaptureResponder)
	 */
	public int startCapturing(
			IBioMiniDevice.CaptureOption opt, ICaptureResponder responder) {
		return 0;
	}

	@Override
	public int captureAuto(IBioMiniDevice.CaptureOption opt, ICaptureResponder responder) {
		return 0;
	}

	@Override
	public void captured() {

	}

	@Override
	public byte[] getCapturedBuffer(IBioMiniDevice.ImageOptions option) {
		return new byte[0];
	}

	@Override
	void rotateImage() {
	}


	/* (non-Javadoc)
	 * @see com.norlezo.IBioMiniDevice#getLfdScoreFromImageFile(byte[])
	 */
	public int getLfdScoreFromImageFile(byte[] imageData) {
		return 0;
	}

	@Override
	public int Setting(int pid) {
		return 0;
	}
}
