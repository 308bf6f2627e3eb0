/*
 * Converts a native raw image into an Android Bitmap, and encodes a Bitmap as a Base64 PNG string.
 */
package co.za.fenvinor.zardc.wisdk.imagehelper;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Base64;

import com.renbevio.swid.cpp_native.WiRawImage;

import java.io.ByteArrayOutputStream;
import java.nio.IntBuffer;

public class RawBitmap {

    /**
     * Treats each raw byte as one gray level, so the pixel array matches Width times Height only
     * when the image has one byte per pixel; a null rotate throws on unboxing.
     */
    public static Bitmap toBitmap(WiRawImage rimg, Boolean rotate) {
        byte[] imgRawData = rimg.getRaw();

        int[] pixels = new int[imgRawData.length];
        for (int i=0; i < pixels.length; i++) {
            // Masking with 0xff reads the byte as 0 to 255; without it, byte 0x80 would
            // sign-extend to -128 and fill the upper bits of the int.
            int pix = (int)imgRawData[i] & 0xff;

            int alpha = 0xff;
            int red = pix;
            int green = pix;
            int blue= pix;

            // Copies the gray level into red, green and blue with full alpha, so byte 0x80 becomes
            // 0xFF808080.
            int color = alpha << 24 | red << 16 | green << 8 | blue;
            pixels[i] = color;
        }
        Bitmap bm = Bitmap.createBitmap(rimg.Width(), rimg.Height(), Bitmap.Config.ARGB_8888);
        bm.copyPixelsFromBuffer(IntBuffer.wrap(pixels));
        if (rotate) {
            Matrix m = new Matrix();
            m.postRotate(180);
            // Builds a new bitmap turned 180 degrees; the true flag filters the pixels while
            // transforming.
            Bitmap rotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
            return rotated;
        } else {
            return bm;
        }


    }



    public static String toByteString(Bitmap bitmap){
        // getByteCount only sizes the buffer up front, and the stream grows if the PNG needs more
        // room.
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(bitmap.getByteCount());
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
        // PNG is lossless, so the quality value of 100 has no effect, and NO_WRAP keeps the Base64
        // text on a single line.
        String encodedImage = Base64.encodeToString(byteStream.toByteArray(),  Base64.NO_WRAP);

        return encodedImage;
    }
}
