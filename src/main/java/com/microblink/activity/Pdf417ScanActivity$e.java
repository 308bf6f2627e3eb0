/*
 * Handles the neutral button of the single-result dialog. The result's toString text goes to the
 * clipboard, labelled with the result's h() value, then a short toast is shown and M is called
 * with code A1 for the whole results object.
 */
package com.microblink.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.widget.Toast;

import com.microblink.recognizers.BaseRecognitionResult;
import com.microblink.recognizers.b_2;

class Pdf417ScanActivity$e implements DialogInterface.OnClickListener {

    final Pdf417ScanActivity this$0;
    final BaseRecognitionResult val$f;
    final b_2 val$t;

    Pdf417ScanActivity$e(Pdf417ScanActivity activity, BaseRecognitionResult result,
                                b_2 results) {
        this$0 = activity;
        val$f = result;
        val$t = results;
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog message was built from the same toString call, so the clipboard receives
        // exactly the text the user saw.
        String content = val$f.toString();
        ClipboardManager clipboardManager = (ClipboardManager) this$0.getSystemService(Activity.CLIPBOARD_SERVICE);
        clipboardManager.setPrimaryClip(ClipData.newPlainText(val$f.h(), content));
        Toast.makeText(this$0.getApplicationContext(), D2.a_2.j_2.f, Toast.LENGTH_SHORT).show();

        this$0.M(val$t, Pdf417ScanActivity.A1);
    }
}
