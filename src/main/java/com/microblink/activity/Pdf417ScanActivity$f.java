/*
 * Handles the negative button of the single-result dialog in the same way as Pdf417ScanActivity$c:
 * it dismisses the dialog and calls L0(true) on x().
 */
package com.microblink.activity;

import android.content.DialogInterface;

class Pdf417ScanActivity$f implements DialogInterface.OnClickListener {

	final Pdf417ScanActivity this$0;

	Pdf417ScanActivity$f(Pdf417ScanActivity activity) {
		this$0 = activity;
	}

	@Override
    public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		this$0.x().L0(true);
	}
}
