/*
 * Declares the Java entry points into the native "biominicommon" library, which is loaded once
 * when the class is first initialized. Every method is a static native call that returns an int
 * and passes image data in and out through the byte, int or float arrays it is given.
 */
package com.norlezo.devices;

public class BioMiniJniCommon {

	static {
		// Runs during class initialization, so the first call to any method here loads the
		// library; if it cannot be found, an UnsatisfiedLinkError is thrown and the class cannot
		// be used.
		System.loadLibrary("biominicommon");
	}
	
	public static native int getResizeImage(byte[] src, int w, int h,
			byte[] dst, int neww, int newh);
	
	public static native int DetectFingerprintArea(byte[] input_image, byte[] output_image_mask, int input_image_width, int input_image_height, int input_image_depth, int searchAreaThreshold, int version); 
	public static native int DetectFingerprintArea_For_Background(byte[] input_image, byte[] output_image_mask, int input_image_width, int input_image_height, int input_image_depth, int searchAreaThreshold, int version); 

	public static native int getTempleteQualityEx(byte[] isotemplate,
			int wsqCompressRatio, int compressRate);
	
	public static native int GetCaptureImageBufferTo197944ImageBuffer(byte[] in, int width, int height, 
			byte[] out, int[] out_size);
	
	
	public static native int GetAvg(int[] val); 
	public static native int LFDInit(int mode); 
	public static native int LFDClose();
	public static native int LFDGetResult(byte[] image, int width, int height, int mode, float[] result); 
	
	//SynthBG
	static native int SynthBGRegistration(byte[] input_image, int input_image_width, int input_image_height, int input_image_depth, int registration_type);
	/**
	 * These SynthBG methods have no access modifier, so only classes in this package can call
	 * them; the width and height out parameters are one-element-style int arrays because Java
	 * cannot return several values.
	 */
	static native int SynthBGUpdate(byte[] input_image, int input_image_width, int input_image_height);
	static native int SynthBGGet(byte[] output_image, int[] output_image_width, int[] output_image_height);
}
