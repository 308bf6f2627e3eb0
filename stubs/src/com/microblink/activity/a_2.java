/*
 * Stand-in for the licence-keyed camera barcode SDK (com.microblink, outside code that no registry
 * serves; the tree holds only a few of its decompiled files). Only the members the app and those
 * files call. Its licence check always refuses (RecognizerView.setLicenseKey), so no camera scan
 * runs through it.
 */
package com.microblink.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.microblink.recognition.b_2;
import com.microblink.secured.e_2;
import com.microblink.view.recognition.RecognizerView;

/**
 * Base of the SDK's scan activities: a RecognizerView set up from the intent extras. The licence
 * key is checked first; as the check always refuses, the activity closes cancelled.
 */
public abstract class a_2 extends Activity {
    protected ViewGroup Y;
    protected com.microblink.view.viewfinder.quadview.b_2 Q0;
    protected com.microblink.view.viewfinder.b_2 R0;
    protected Button p0;
    protected Button M0;
    protected boolean W0;
    protected e_2 V0;
    private RecognizerView recognizerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recognizerView = new RecognizerView(this);
        try {
            recognizerView.setLicenseKey(getIntent().getStringExtra("EXTRAS_LICENSE_KEY"));
        } catch (b_2 e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        recognizerView.setRecognitionSettings(getIntent().getParcelableExtra("EXTRAS_RECOGNITION_SETTINGS"));
        H(recognizerView, savedInstanceState);
        o(recognizerView);
        setContentView(recognizerView);
    }

    protected abstract void H(RecognizerView recognizerView, Bundle savedState);

    protected abstract void o(RecognizerView recognizerView);

    /** Stops scanning while results are shown. */
    protected void L() {
        recognizerView.I0();
    }

    protected RecognizerView x() {
        return recognizerView;
    }

    /** Closes with the result already set. */
    protected void v() {
        finish();
    }

    /** Shows the torch button when the camera has a torch. */
    protected void y() {
    }
}
