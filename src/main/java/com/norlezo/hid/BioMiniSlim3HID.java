/*
 * This HID scanner variant reports its image size through the base GetImageWidth and
 * GetImageHeight, and its other device methods return fixed null, false or empty values. Its one
 * working path is test. The "createDummyTemplates" command builds an array of 384-byte templates
 * with the native test helper, and every other command returns null.
 */
package com.norlezo.hid;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.norlezo.IBioMiniDevice;
import com.norlezo.android.BioMiniJniTest;
import com.norlezo.util.IBridgeCallback;

public class BioMiniSlim3HID extends BioMiniHidBase {
	public BioMiniSlim3HID(UsbManager usbManager) {
		super(usbManager);
	}

	public BioMiniSlim3HID(UsbManager usbManager, UsbDevice dev) {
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
		// cmd.equals is called on cmd itself, so a null cmd throws a NullPointerException instead
		// of returning null.
		if (cmd.equals("createDummyTemplates")) {
			// args must be an Integer. Any other type throws a ClassCastException, and a null args
			// throws a NullPointerException during unboxing.
			int cntTemp = (Integer)args;

			// A zero or negative count returns null rather than an empty array.
			if (cntTemp <= 0) return null;

			IBioMiniDevice.TemplateData[] listTemplates = new IBioMiniDevice.TemplateData[cntTemp];

			for (int i=0; i < cntTemp; i++) {
				// A fresh buffer is allocated for each template, so the templates never share
				// bytes.
				byte[] tm = new byte[384];
				int[] tmsize = new int[1];

				BioMiniJniTest.CreateDummyTemplate(tm, tmsize, 384);
				// Each template's identifier is its index as text, so a count of 3 gives the ids
				// "0", "1" and "2".
				listTemplates[i] = new IBioMiniDevice.TemplateData(tm, IBioMiniDevice.TemplateType.NORLEZO, 0, Integer.toString(i));
			}

			return listTemplates;
		}

		// Unknown commands fall through to here and return null, so callers cannot tell them apart
		// from an invalid count.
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
	public void captured() {

	}

	@Override
	public boolean isAwake() {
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
		// This returns the same base value as the size getters in the Slim2S variant.
		return GetImageWidth();
	}

	@Override
	public int getImageHeight() {
		return GetImageHeight();
	}
}
