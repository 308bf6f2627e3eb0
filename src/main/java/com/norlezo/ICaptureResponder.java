package com.norlezo;

import android.graphics.Bitmap;

import b.l.h;

/**
 * Callback target for capture calls; a device reports each result through onCaptureEx or
 * onCapture, and failures through onCaptureError.
 */
public interface ICaptureResponder {
	/**
	 * Give a capture result to the responder. To get a captured image(Bitmap), error description and so on, you should use the below parameter objects.
	 * <br>(The IBioMiniDevice is same as the parameter of the startCapturing previously)
	 * @param dev It should be <b>IBioMiniDevice</b> interface except the CaptureFork which is implemented by a user.
	 * @param fs A finger state which describes that a finger is on the device or off. (That is, a CaptureError will occur if cannot scan a physical finger image by <i><b>FP_OFF_on_Auto_mode</b></i>)
	 * @return true if this function will call the IBioMiniDevice.startCapturing again (that is, if the captured image could not be a template)
	 */
	abstract boolean onCaptureEx(Object dev, h.a_2 option, Bitmap img, h.m tm, h.d fs);

	/**
	 * Simpler result callback carrying only the finger state, with no image or template.
	 */
	abstract void onCapture(Object dev, h.d fs);
	
	/**
	 * Give some error message to the responder.
	 * @param dev This is same as the parameter of the onCapture previously.
	 * @param error This indicates an error code.
	 * @param errDesc This indicates the error message to describe an error.
	 */
	abstract void onCaptureError(Object dev, int error, String errDesc);
}
