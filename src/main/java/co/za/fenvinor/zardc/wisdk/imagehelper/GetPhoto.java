/*
 * Turns compressed photo bytes into an Android Bitmap by decompressing them through the native
 * WrapperLoader and converting the raw result with RawBitmap. The loader is created on first use
 * and then shared by every instance through a static field.
 */
package co.za.fenvinor.zardc.wisdk.imagehelper;

import android.graphics.Bitmap;

import com.renbevio.swid.cpp_native.WiRawImage;
import com.renbevio.swid.cpp_native.WrapperLoader;

public class GetPhoto {
    static WrapperLoader wrapperLoader = null;
    public boolean isWrapperLoaded=false;

    static {
        // Loads the native library before any native call made from this class can run.
        System.loadLibrary("sdkwrap");
    }

    public GetPhoto() {
    }

    /**
     * Returns null instead of throwing when loading or decompression fails. filesDir is only read
     * while the shared loader is still null, and tileImage is passed on as RawBitmap's rotate
     * flag.
     */
    public Bitmap getPhoto(String filesDir, byte[] data, boolean tileImage) {
        Bitmap bitmap;
        try {
            if (wrapperLoader == null) {
                wrapperLoader = new WrapperLoader(filesDir);
            }

            // this instance is not used
            new WiRawImage();

            bitmap = RawBitmap.toBitmap(wrapperLoader.decompress(null, data),tileImage);
            return bitmap;

        } catch (Exception ex) {
            bitmap = null;
        }

        return bitmap;
    }


}
