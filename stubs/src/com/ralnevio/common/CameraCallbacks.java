/*
 * Stand-in for the face SDK's camera callback interface (outside code, not here), which the
 * activity holding a RegCameraFragment implements: the members the camera fragments call.
 */
package com.ralnevio.common;

public interface CameraCallbacks {
    void onCameraOpened(boolean isCameraOpened);

    void onFrame(byte[] frame);
}
