/*
 * Stand-in for the face SDK's queued video frame (outside code, not here): the members Encoder
 * calls.
 */
package com.ralnevio.common.video;

/**
 * Holds one frame's bytes, presentation time, orientation, camera facing, size and colour format,
 * set all at once by the constructor or one by one through setters.
 */
public class VideoFrame {
    private byte[] data;
    private long presentationTime;
    private int orientation;
    private boolean isFrontCamera;
    private int width;
    private int height;
    private int colorFormat;

    public VideoFrame() {
    }

    public VideoFrame(byte[] data, long presentationTime, int orientation, boolean isFrontCamera, int width,
                      int height, int colorFormat) {
        this.data = data;
        this.presentationTime = presentationTime;
        this.orientation = orientation;
        this.isFrontCamera = isFrontCamera;
        this.width = width;
        this.height = height;
        this.colorFormat = colorFormat;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setPresentationTime(long presentationTime) {
        this.presentationTime = presentationTime;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setFrontCamera(boolean isFrontCamera) {
        this.isFrontCamera = isFrontCamera;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setColorFormat(int colorFormat) {
        this.colorFormat = colorFormat;
    }
}
