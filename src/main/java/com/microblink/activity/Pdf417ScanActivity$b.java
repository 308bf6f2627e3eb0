/*
 * Handles the neutral button of the dialog that lists several scan results. It copies the combined
 * result text to the clipboard under a label from a string resource, shows a short toast, and then
 * passes the results to M with result code A1.
 */
package com.microblink.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.widget.Toast;

import com.microblink.recognizers.b_2;

class Pdf417ScanActivity$b implements DialogInterface.OnClickListener {

    final Pdf417ScanActivity this$0;
    final String val$f;
    final b_2 val$t;

    Pdf417ScanActivity$b(Pdf417ScanActivity activity, String toastMessage, b_2 results) {
        this$0 = activity;
        val$f = toastMessage;
        val$t = results;
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ClipboardManager clipboardManager = (ClipboardManager) this$0
                .getSystemService(Activity.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText(
            this$0.getString(D2.a_2.j_2.u), val$f);
        clipboardManager.setPrimaryClip(clipData);
        Toast.makeText(this$0.getApplicationContext(), D2.a_2.j_2.f, Toast.LENGTH_SHORT)
                .show();

        // A1 is 2, a different code from RESULT_OK (-1), and M still attaches the results whenever
        // any are present.
        this$0.M(val$t, Pdf417ScanActivity.A1);
    }
}
