/*
 * Handles the positive button of the single-result dialog, sending the whole results object to M
 * with RESULT_OK rather than just the one result shown.
 */
package com.microblink.activity;

import android.app.Activity;
import android.content.DialogInterface;

import com.microblink.recognizers.b_2;

class Pdf417ScanActivity$g implements DialogInterface.OnClickListener {

	final Pdf417ScanActivity this$0;
	final b_2 val$f;

	Pdf417ScanActivity$g(Pdf417ScanActivity activity, b_2 results) {
		this$0 = activity;
		val$f = results;
	}

	@Override
    public void onClick(DialogInterface dialog, int which) {
		this.this$0.M(val$f, Activity.RESULT_OK);
	}
}
