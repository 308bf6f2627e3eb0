/*
 * Copies the three planes of a camera Image into new ByteBuffers and keeps them with the frame's
 * size and strides, so later reads never touch the Image's own buffers. createFrame copies planes
 * 0, 1 and 2. createFrameYV copies only planes 0 and 2 and leaves uBuffer null. Both take the row
 * strides from planes 0 and 2 and the pixel stride from plane 2.
 */
package com.ralnevio.common.utils;

import android.media.Image;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.InvalidMarkException;

public class Camera2Image {

    final int width;
    final int height;
    /**
     * Both sizes come from width and height alone and ignore row-stride padding in the buffers.
     */
    final int ySize;
    final int uvSize;
    final int rowStride0;
    final int rowStride2;
    /**
     * Read from plane 2 only, in both factories.
     */
    final int pixelStride;
    final ByteBuffer yBuffer;
    final ByteBuffer uBuffer;
    final ByteBuffer vBuffer;

    public Camera2Image(int width, int height, int ySize, int uvSize, int yRowStride, int vRowStride,
                        int pixelStride, ByteBuffer yBuffer, ByteBuffer uBuffer, ByteBuffer vBuffer) {
        this.width = width;
        this.height = height;
        this.ySize = ySize;
        this.uvSize = uvSize;
        this.rowStride0 = yRowStride;
        this.rowStride2 = vRowStride;
        this.pixelStride = pixelStride;
        this.yBuffer = yBuffer;
        this.uBuffer = uBuffer;
        this.vBuffer = vBuffer;
    }

    public static Camera2Image createFrame(final Image image) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int ySize = width*height;
        // Integer division assumes quarter-size chroma, so 640x480 gives 307200 and 76800, and
        // 641x480 gives 76920.
        final int uvSize = width*height/4;

        // Each plane is copied across its full capacity, not just its remaining bytes.
        final ByteBuffer yBuffer = cloneByteBuffer(image.getPlanes()[0].getBuffer());
        final ByteBuffer uBuffer = cloneByteBuffer(image.getPlanes()[1].getBuffer());
        final ByteBuffer vBuffer = cloneByteBuffer(image.getPlanes()[2].getBuffer());

        final int yRowStride = image.getPlanes()[0].getRowStride();
        final int vRowStride = image.getPlanes()[2].getRowStride();
        final int pixelStride = image.getPlanes()[2].getPixelStride();

        return new Camera2Image(width, height, ySize, uvSize, yRowStride, vRowStride, pixelStride,
                yBuffer, uBuffer, vBuffer);
    }

    public static Camera2Image createFrameYV(final Image image) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int ySize = width*height;
        final int uvSize = width*height/4;

        final ByteBuffer yBuffer = cloneByteBuffer(image.getPlanes()[0].getBuffer());
        // Plane 1 is never read, so consumers of this frame must not use uBuffer.
        final ByteBuffer vBuffer = cloneByteBuffer(image.getPlanes()[2].getBuffer());

        final int yRowStride = image.getPlanes()[0].getRowStride();
        final int vRowStride = image.getPlanes()[2].getRowStride();
        final int pixelStride = image.getPlanes()[2].getPixelStride();

        return new Camera2Image(width, height, ySize, uvSize, yRowStride, vRowStride, pixelStride,
                yBuffer, null, vBuffer);
    }

    /**
     * Copies the whole capacity into a new buffer of the same kind and byte order. The original
     * and the clone both end with the original's position, limit and mark.
     */
    public static ByteBuffer cloneByteBuffer(ByteBuffer original) {
        final int pos = original.position();
        final int lim = original.limit();
        int rpos = -1;
        try {
            ((Buffer) original).reset();
            rpos = original.position();
        } catch (InvalidMarkException ignored) {

        }
        final ByteBuffer clone;
        if (original.isDirect()) {
            // A direct source gets a direct clone, so native consumers still get direct memory.
            clone = ByteBuffer.allocateDirect(original.capacity());
        } else {
            clone = ByteBuffer.allocate(original.capacity());
        }
        // put copies bytes but not byte order, so order is copied by hand.
        clone.order(original.order());
        ((Buffer) original).limit(original.capacity());
        ((Buffer) original).position(0);
        // Reads the original from 0 to capacity, which is why its limit and position were widened
        // just before.
        clone.put(original);
        // The mark is restored before the final position because setting a position below a mark
        // discards it. The mark was at or before pos, so it survives the later position(pos).
        if (rpos >= 0) {
            ((Buffer) original).position(rpos);
            ((Buffer) original).mark();
            ((Buffer) clone).position(rpos);
            ((Buffer) clone).mark();
        }
        ((Buffer) original).position(pos);
        ((Buffer) original).limit(lim);
        ((Buffer) clone).position(pos);
        ((Buffer) clone).limit(lim);
        return clone;
    }
}
