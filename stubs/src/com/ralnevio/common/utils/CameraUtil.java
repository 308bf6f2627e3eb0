/*
 * Stand-in for the face SDK's camera utility (outside code, not here): the members the camera
 * fragments and Encoder call. Frames are NV21 (the luma plane, then V and U interleaved at half
 * resolution); focus areas use the camera's -1000..1000 coordinates.
 */
package com.ralnevio.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Build;

import com.ralnevio.common.RegCameraFragment;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class CameraUtil {
    private static final int FOCUS_AREA_HALF_SIZE = 100;

    /** NV21 from a frame of createFrame or createFrameYV (whose U samples follow the V ones). */
    public static byte[] convertFromCamera2(Camera2Image image) {
        byte[] nv21 = new byte[image.ySize + image.uvSize * 2];
        ByteBuffer y = image.yBuffer.duplicate();
        for (int row = 0; row < image.height; row++) {
            y.position(row * image.rowStride0);
            y.get(nv21, row * image.width, Math.min(image.width, y.remaining()));
        }
        ByteBuffer v = image.vBuffer.duplicate();
        ByteBuffer u = image.uBuffer != null ? image.uBuffer.duplicate() : null;
        int out = image.ySize;
        for (int row = 0; row < image.height / 2; row++) {
            for (int col = 0; col < image.width / 2; col++) {
                int i = row * image.rowStride2 + col * image.pixelStride;
                nv21[out++] = i < v.limit() ? v.get(i) : 0;
                if (u != null) {
                    nv21[out++] = i < u.limit() ? u.get(i) : 0;
                } else {
                    nv21[out++] = i + 1 < v.limit() ? v.get(i + 1) : 0;
                }
            }
        }
        return nv21;
    }

    public static Bitmap nv21toBitmap(byte[] nv21, int width, int height) {
        YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, out);
        byte[] jpeg = out.toByteArray();
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /** Nearest-neighbour scaling of an NV21 frame; the same array when the size stays. */
    public static byte[] resizeYuv(byte[] data, int width, int height, int newWidth, int newHeight) {
        if (width == newWidth && height == newHeight) {
            return data;
        }
        byte[] out = new byte[newWidth * newHeight * 3 / 2];
        for (int row = 0; row < newHeight; row++) {
            int srcRow = row * height / newHeight;
            for (int col = 0; col < newWidth; col++) {
                out[row * newWidth + col] = data[srcRow * width + col * width / newWidth];
            }
        }
        for (int row = 0; row < newHeight / 2; row++) {
            int srcRow = row * height / newHeight;
            for (int col = 0; col < newWidth / 2; col++) {
                int src = width * height + srcRow * width + (col * width / newWidth) * 2;
                int dst = newWidth * newHeight + row * newWidth + col * 2;
                out[dst] = data[src];
                out[dst + 1] = data[src + 1];
            }
        }
        return out;
    }

    /** "1/60" below a second, else seconds ("2.0s"); the time is in nanoseconds. */
    public static String getExposureTimeString(long exposureTime) {
        if (exposureTime >= 1_000_000_000L) {
            return String.format(java.util.Locale.US, "%.1fs", exposureTime / 1e9);
        }
        return "1/" + Math.round(1e9 / exposureTime);
    }

    /** The area's -1000..1000 rectangle placed on the sensor's rectangle. */
    public static MeteringRectangle convertAreaToMeteringRectangle(Rect sensorRect, RegCameraFragment.Area area) {
        Rect rect = new Rect(
                toSensor(area.rect.left, sensorRect.left, sensorRect.width()),
                toSensor(area.rect.top, sensorRect.top, sensorRect.height()),
                toSensor(area.rect.right, sensorRect.left, sensorRect.width()),
                toSensor(area.rect.bottom, sensorRect.top, sensorRect.height()));
        return new MeteringRectangle(rect, area.weight);
    }

    private static int toSensor(int value, int start, int length) {
        return start + (Math.max(-1000, Math.min(1000, value)) + 1000) * (length - 1) / 2000;
    }

    /**
     * One area of full weight around the point of a width x height preview; mirrored for the
     * front camera on the old camera API, whose areas follow the mirrored preview.
     */
    public static List<RegCameraFragment.Area> getFocusAreas(int x, int y, int width, int height,
                                                             boolean isFacingCamera, boolean isCamera2) {
        int centerX = x * 2000 / Math.max(width, 1) - 1000;
        int centerY = y * 2000 / Math.max(height, 1) - 1000;
        if (isFacingCamera && !isCamera2) {
            centerX = -centerX;
        }
        centerX = Math.max(-1000 + FOCUS_AREA_HALF_SIZE, Math.min(1000 - FOCUS_AREA_HALF_SIZE, centerX));
        centerY = Math.max(-1000 + FOCUS_AREA_HALF_SIZE, Math.min(1000 - FOCUS_AREA_HALF_SIZE, centerY));
        List<RegCameraFragment.Area> areas = new ArrayList<>();
        areas.add(new RegCameraFragment.Area(new Rect(centerX - FOCUS_AREA_HALF_SIZE, centerY - FOCUS_AREA_HALF_SIZE,
                centerX + FOCUS_AREA_HALF_SIZE, centerY + FOCUS_AREA_HALF_SIZE), 1000));
        return areas;
    }

    /** A picture decoded at the largest power-of-two reduction that still covers the size. */
    public static Bitmap decodeSampledBitmapFromByteArray(byte[] data, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int inSampleSize = 1;
        while (reqWidth > 0 && reqHeight > 0
                && options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /** A device whose camera 2 the fragment treats apart, told by its model name. */
    public static boolean isWP7Device() {
        return "WP7".equalsIgnoreCase(Build.MODEL);
    }
}
