/*
 * This HID scanner variant only passes its USB manager and optional device to the base
 * constructors and reports its image size through the base GetImageWidth and GetImageHeight. Every
 * other override returns a fixed value. Template extraction, company ID, test and errString give
 * null, and the buffer methods give empty arrays. The power-state methods and
 * clearCaptureImageBuffer return false, and the callback and bridge setters do nothing.
 */
package com.norlezo.hid;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.norlezo.IBioMiniDevice;
import com.norlezo.util.IBridgeCallback;

public class BioMiniSlim2S extends BioMiniHidBase {

	public BioMiniSlim2S(UsbManager usbManager) {
		super(usbManager);
	}

	public BioMiniSlim2S(UsbManager usbManager, UsbDevice dev) {
		super(usbManager, dev);
	}

	/* (non-Javadoc)
	 * @see com.norlezo.IBioMiniDevice#extractTemplate(com.norlezo.IBioMiniDevice.CaptureOption.ExtractOption)
	 */
	public IBioMiniDevice.TemplateData extractTemplate(IBioMiniDevice.CaptureOption.ExtractOption option) {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.norlezo.IBioMiniDevice#encrypt(byte[])
	 */
	public byte[] encrypt(byte[] data) {
		return new byte[0];
	}

	/* (non-Javadoc)
	 * @see com.norlezo.IBioMiniDevice#getCompanyID()
	 */
	public String getCompanyID() {
		return null;
	}

    public String popPerformanceLog() { return ""; }

	/* (non-Javadoc)
	 * @see com.norlezo.IBioMiniDevice#test(java.lang.String, java.lang.Object)
	 */
	public Object test(String cmd, Object args) {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.norlezo.hid.BioMiniHidBase#errString(int)
	 */
	public String errString(int errId) {return null;}

	/**
	 * Sets the bridge callback handler<br>
	 */
	@Override
	public void setBridgeCallback(IBridgeCallback brdgCallback) {

	}
	
	/**
	 * initializes the bridge-related value as default<br>
	 */
	@Override
	public void makeBridge(Object context) {
		
	}	

	@Override
	public int getFeatureNumber(byte[] templateData, int fpTemplateTypeValue) {
		return 0;
	}

	@Override
	public void captured() {

	}

	@Override
	public boolean isAwake() {
		// This reports false even when the base class has an open device, so callers that check
		// isAwake will treat this variant as asleep.
		return false;
	}

	@Override
	public boolean wakeUp() {
		return false;
	}

	@Override
	public boolean hibernate() {
		return false;
	}

	@Override
	public byte[] getCapturedBuffer(IBioMiniDevice.ImageOptions option) {
		return new byte[0];
	}

	@Override
	public boolean clearCaptureImageBuffer() {
		return false;
	}

	@Override
	public int getImageWidth() {
		// Both size getters delegate to the base class, so the dimensions depend on the state the
		// base holds.
		return GetImageWidth();
	}

	@Override
	public int getImageHeight() {
		return GetImageHeight();
	}

}
