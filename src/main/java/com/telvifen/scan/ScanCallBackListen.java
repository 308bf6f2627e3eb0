/*
 * Callback receiving scanned barcode bytes with a separate size argument.
 */
package com.telvifen.scan;

public interface ScanCallBackListen {
	void onBarReceived(byte[] data, int size);
}
