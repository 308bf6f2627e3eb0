/*
 * Stand-in for the licence-keyed camera barcode SDK (com.microblink, outside code that no registry
 * serves; the tree holds only a few of its decompiled files). Only the members the app and those
 * files call. Its licence check always refuses (RecognizerView.setLicenseKey), so no camera scan
 * runs through it.
 */
package com.microblink.view.recognition;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.microblink.metadata.e_2;
import com.microblink.metadata.f_2;
import com.microblink.recognition.b_2;
import com.microblink.recognizers.settings.a_2;
import com.microblink.view.FlashCallback;
import com.microblink.view.OrientationAllowedListener;
import com.microblink.view.c_2;

/**
 * The camera view that recognises. Its licence check always refuses, so it never opens the camera.
 */
public class RecognizerView extends FrameLayout {
    private a_2 settings = new a_2();
    private com.microblink.view.a_2.f_2 state = com.microblink.view.a_2.f_2.CREATED;

    public RecognizerView(Context context) {
        super(context);
    }

    public RecognizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Always refuses: no key is valid for this stand-in. */
    public void setLicenseKey(String licenseKey) throws b_2 {
        throw new b_2("Invalid licence key");
    }

    public void setRecognitionSettings(a_2 settings) {
        this.settings = settings;
    }

    public a_2 getRecognitionSettings() {
        return settings;
    }

    public void setScanResultListener(d_2 listener) {
    }

    public void setCameraEventsListener(com.microblink.view.d_2 listener) {
    }

    public void setOrientationAllowedListener(OrientationAllowedListener listener) {
    }

    /** Metadata listener and settings. */
    public void N0(e_2 listener, f_2 metadataSettings) {
    }

    public void setAnimateRotation(boolean animate) {
    }

    public void setAspectMode(c_2 mode) {
    }

    public int getHostScreenOrientation() {
        return getResources().getConfiguration().orientation;
    }

    public com.microblink.view.a_2.f_2 getCameraViewState() {
        return state;
    }

    /** Adds a view over the camera picture. */
    public void S(View view, boolean rotatable) {
        addView(view);
    }

    /** Region of interest. */
    public void O0(com.microblink.geometry.d_2 roi, boolean rotate) {
    }

    /** Creates the camera view. */
    public void j() {
    }

    /** Resumes scanning. */
    public void L0(boolean resetState) {
    }

    /** Pauses scanning. */
    public void I0() {
    }

    /** Switches the torch; without a camera it cannot. */
    public void O(boolean on, FlashCallback callback) {
        callback.onFlash(false);
    }

    /** Whether the camera has a torch. */
    public boolean r() {
        return false;
    }

    public void Q() {
        state = com.microblink.view.a_2.f_2.STARTED;
    }

    public void M() {
        state = com.microblink.view.a_2.f_2.RESUMED;
    }

    public void J() {
        state = com.microblink.view.a_2.f_2.STARTED;
    }

    public void R() {
        state = com.microblink.view.a_2.f_2.CREATED;
    }

    public void m() {
        state = com.microblink.view.a_2.f_2.DESTROYED;
    }

    public void h(Configuration configuration) {
    }
}
