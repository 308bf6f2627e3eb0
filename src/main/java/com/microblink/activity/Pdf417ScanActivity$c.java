/*
 * Handles the negative button of the multi-result dialog: it closes the dialog and calls L0(true)
 * on the RecognizerView returned by x().
 */
package com.microblink.activity;

import android.content.DialogInterface;

class Pdf417ScanActivity$c implements DialogInterface.OnClickListener {

    final Pdf417ScanActivity this$0;

    Pdf417ScanActivity$c(Pdf417ScanActivity activity) {
        this$0 = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this$0.x().L0(true);
    }
}
