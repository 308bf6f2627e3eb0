/*
 * Stand-in for the face SDK's sector animation renderer (outside code, not here), with the members
 * AnimationSurfaceView calls. It draws no sectors: each frame is cleared to transparent, and
 * finish hands its callback to the main thread at once.
 */
package com.ralnevio.facesdk.animation;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SectorRenderer implements GLSurfaceView.Renderer {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SectorRenderer(Context context) {
    }

    public void start(int sectorNumber, float sectorAngle, boolean clockwise) {
    }

    public void stop() {
    }

    public void finish(Runnable onFinished) {
        handler.post(onFinished);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 0f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }
}
