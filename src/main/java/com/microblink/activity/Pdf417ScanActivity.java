/*
 * Hosts a barcode scan: o adds the overlay and viewfinder views, and c either shows the results in
 * a confirmation dialog or returns them at once. The flag x1 chooses between these paths; it
 * starts true and H reloads it from saved state. The direct path and the dialog buttons end in M,
 * which returns the results under a result code, while the back button cancels. The dialog buttons
 * are the Pdf417ScanActivity$b to $g listeners, each holding this activity and whatever results it
 * must pass on.
 */
package com.microblink.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.microblink.recognizers.BaseRecognitionResult;
import com.microblink.recognizers.b_2;
import com.microblink.secured.e_2;
import com.microblink.util.c_2;
import com.microblink.view.recognition.RecognizerView;
import com.microblink.view.recognition.d_2;

/**
 * Activity which scans PDF417 barcode.
 */
public class Pdf417ScanActivity extends a_2 implements d_2 {

    /**
     * Bundle key that H reads the show-dialog flag x1 from.
     */
    public static final String y1 = "EXTRAS_SHOW_DIALOG_AFTER_SCAN";
    /**
     * Result code used after the user copies results to the clipboard; its value 2 differs from
     * RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public static final int A1 = 2;
    /**
     * Holds -1, the same value as Activity.RESULT_OK.
     */
    public static final int z1 = -1;

    /**
     * When true, c asks the user to confirm results in a dialog; when false, it returns them at
     * once.
     */
    protected boolean x1 = true;

    /**
     * On a fresh start x1 keeps its value of true; after a restart it takes the saved value, or
     * true when the key is absent.
     */
    @Override
    protected void H(RecognizerView recognizerView, Bundle savedState) {
        // restore the show-dialog flag from the saved state
        if (savedState != null) {
            x1 = savedState.getBoolean(y1, true);
        }
    }

    /**
     * Attaches the results under EXTRAS_RECOGNITION_RESULTS only when a() returns a non-empty
     * array. A null or empty array gives RESULT_CANCELED and finish instead, whatever resultCode
     * was asked for.
     */
    protected void M(b_2 results, int resultCode) {
        Intent intent = new Intent();
        BaseRecognitionResult[] baseResults = results.a();
        if ( baseResults != null && baseResults.length > 0 ) {
            intent.putExtra("EXTRAS_RECOGNITION_RESULTS", results);
            setResult(resultCode, intent);
            v();
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Receives the scan results, first calling L() and, when x() returns a view, I0() on it,
     * before any dialog or result handling.
     */
    @Override
    public void c(b_2 results) {
        L();
        RecognizerView recognizerView = x();
        if (recognizerView != null) {
            recognizerView.I0();
        }

        if (x1) {
            // Results are shown only while the activity is not finishing and the camera view is
            // RESUMED; otherwise this call neither shows nor returns them.
            if (!isFinishing() && x().getCameraViewState() == com.microblink.view.a_2.f_2.RESUMED) {
                BaseRecognitionResult[] baseResults = results.a();
                c_2.a(this, "Number of elements in data array: {}", baseResults.length);

                // A single result gets its own title and text; any other count, including zero,
                // uses the combined dialog below.
                if (baseResults.length == 1) {
                    final BaseRecognitionResult result = baseResults[0];
                    Dialog dialog = new AlertDialog.Builder(Pdf417ScanActivity.this)
                            .setCancelable(true)
                            .setTitle(result.h())
                            .setMessage(result.toString())
                            .setPositiveButton(D2.a_2.j_2.q, new Pdf417ScanActivity$g(this, results))
                            .setNegativeButton(D2.a_2.j_2.p, new Pdf417ScanActivity$f(this))
                            .setNeutralButton(D2.a_2.j_2.g, new Pdf417ScanActivity$e(this,
                                    result, results)).create();
                    // This later call overrides setCancelable(true) on the builder, so the back
                    // key cannot close the dialog and one of the three buttons must be used.
                    dialog.setCancelable(false);
                    dialog.show();
                } else {
                    StringBuilder sb = new StringBuilder();
                    // Each result adds its title, a colon, its text and a blank line, so results
                    // titled A and B with texts x and y give "A: x", a blank line, "B: y" and a
                    // final blank line.
                    for (int idx = 0; idx < baseResults.length; idx++) {
                        BaseRecognitionResult result = baseResults[idx];
                        sb.append(result.h());
                        sb.append(": ");
                        sb.append(result.toString());
                        sb.append("\n\n");
                    }
                    // The same string is handed to the copy button's listener, so the clipboard
                    // gets exactly the message shown.
                    final String toastMessage = sb.toString();
                    Dialog dialog = new AlertDialog.Builder(Pdf417ScanActivity.this)
                            .setCancelable(true)
                            .setTitle(D2.a_2.j_2.u)
                            .setMessage(toastMessage)
                            .setPositiveButton(D2.a_2.j_2.q, new Pdf417ScanActivity$d(this, results))
                            .setNegativeButton(D2.a_2.j_2.p, new Pdf417ScanActivity$c(this))
                            .setNeutralButton(D2.a_2.j_2.g, new Pdf417ScanActivity$b(this,
                                    toastMessage, results)).create();
                    dialog.setCancelable(false);
                    dialog.show();
                }
            }
        } else {
            // With dialogs turned off, the results go straight to M with RESULT_OK.
            M(results, Activity.RESULT_OK);
        }
    }

    /**
     * Inflates overlay Y, creates viewfinders Q0 and R0, wires back button p0 to onBackPressed and
     * hides M0. It then adds Y, R0 and, when W0 is set, a new e_2 view to the recognizer view.
     */
    @Override
    @SuppressLint("InflateParams")
    protected void o(RecognizerView recognizerView) {
        // inflate overlay
        Y = (ViewGroup) getLayoutInflater().inflate(D2.a_2.i_2.C, null);
        // create viewfinder
        Q0 = com.microblink.view.viewfinder.quadview.c_2.a(recognizerView,
                com.microblink.view.viewfinder.quadview.d_2.DEFAULT_CORNERS_FROM_PDF417_SCAN_ACTIVITY);
        R0 = new com.microblink.view.viewfinder.b_2(this, null, recognizerView.getHostScreenOrientation());

        // set up back button
        p0 = (Button) Y.findViewById(D2.a_2.g_2.K);
        p0.setText(D2.a_2.j_2.T);
        p0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onBackPressed();
            }
        });

        M0 = (Button) Y.findViewById(D2.a_2.g_2.L);
        M0.setVisibility(View.GONE);

        // the recognition settings type decides the quad view delay
        int type = recognizerView.getRecognitionSettings().c();

        // Type 2 passes 0 to Q0.f; any other type passes 150.
        if (type == 2) {
            Q0.f(0L);
        } else {
            Q0.f(150L);
        }

        // y() runs for every type except 0.
        if (type != 0) {
            y();
        }
        recognizerView.S(Y, true);
        recognizerView.S(R0, false);
        if (W0) {
            c_2.j(this,  "Enabling focus rectangle view");
            V0 = new e_2(this);
            recognizerView.S(V0, false);
        }
    }


    /**
     * Cancels with no result intent and finishes without calling super, the same outcome the
     * overlay's back button produces.
     */
    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED, null);
        finish();
    }

}
