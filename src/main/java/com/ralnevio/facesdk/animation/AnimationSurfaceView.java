/*
 * Hosts an OpenGL ES 2.0 surface that a SectorRenderer draws into, and shows it only while a
 * sector animation runs. startAnimation makes the view visible, resumes the GL thread and starts
 * the renderer. stopAnimation stops everything at once, while hideWithAnimation stops the renderer
 * and has its finish step call hide.
 */
package com.ralnevio.facesdk.animation;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.View;

public class AnimationSurfaceView extends GLSurfaceView {
    private SectorRenderer renderer;
    private float sectorAngle = 45;
    private boolean running = false;

    public AnimationSurfaceView(Context context) {
        super(context);
        init(context);
    }

    public AnimationSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setNumSectors(int numSectors) {
        // Integer division: 8 sectors give 45 degrees, 7 give 51, and 0 throws
        // ArithmeticException. The new angle is used only by later startAnimation calls.
        sectorAngle = 360 / numSectors;
    }

    private void init(Context context) {
        this.renderer = new SectorRenderer(context);
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.RGBA_8888);
        setRenderer(renderer);
    }

    /**
     * Repeated calls are ignored until hide() or stopAnimation() clears running.
     */
    public final void startAnimation(int sectorNumber, boolean clockwise) {
        if (running) {
            return;
        }

        running = true;

        setVisibility(View.VISIBLE);
        onResume();
        renderer.start(sectorNumber, sectorAngle, clockwise);
    }

    public final void stopAnimation() {
        renderer.stop();
        onPause();
        setVisibility(View.GONE);
        running = false;
    }

    public final void hideWithAnimation() {
        renderer.stop();
        // running stays true until the callback passed to finish calls hide.
        renderer.finish(this::hide);
    }

    private void hide() {
        onPause();
        setVisibility(View.GONE);
        running = false;
    }
}
