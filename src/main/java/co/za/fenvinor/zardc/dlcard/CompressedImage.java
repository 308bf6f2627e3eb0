/*
 * Holds image bytes together with an int length field and an int top-down flag; all fields are
 * public and start unset.
 */
package co.za.fenvinor.zardc.dlcard;

public class CompressedImage {
	
	public CompressedImage() {
		
	}
	
	public byte[] ImageData;
	public int IsTopDown;
	public int cbImageData;
}
