package cn.com.pelnofen.fp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Wrapper around a raw 8-bit-per-pixel-style byte buffer plus its geometry. All conversions go
 * through native code, and every public factory returns null instead of throwing when conversion
 * fails.
 */
public final class FingerprintImage {
    private static final String TAG = FingerprintImage.class.getSimpleName();

    /**
     * Codec ids passed straight to the native convertImage as srcCodec and dstCodec, so their
     * numeric values must not change.
     */
    public static final int IMAGE_FORMAT_NO_BIT_PACKING = 0;
    public static final int IMAGE_FORMAT_BIT_PACKED = 1;
    public static final int IMAGE_FORMAT_WSQ = 2;
    public static final int IMAGE_FORMAT_JPEG = 3;
    public static final int IMAGE_FORMAT_JPEG2000 = 4;
    public static final int IMAGE_FORMAT_PNG = 5;

    /**
     * MIN and MAX bound the range accepted by fromFile and fromData. Adding a new format after PNG
     * requires moving MAX too.
     */
    private static final int IMAGE_FORMAT_MIN = IMAGE_FORMAT_NO_BIT_PACKING;
    private static final int IMAGE_FORMAT_MAX = IMAGE_FORMAT_PNG;

    /**
     * Returned by detectImageFormat for an unrecognised suffix. Because it is below MIN, the range
     * check rejects it.
     */
    public static final int IMAGE_FORMAT_UNKNOWN = -1;

    /**
     * Fingerprint image with raw format.
     */
    public final byte[] raw;

    /**
     * Image width
     */
    public final int width;

    /**
     * Image height
     */
    public final int height;

    /**
     * Image DPI (Dots Per Inch, optional)
     */
    public final int dpi;

    /**
     * @param image Image of raw format bytes array
     * @param width Image width (pixel)
     * @param height Image height (pixel)
     */
    FingerprintImage(byte[] image, int width, int height) {
        // A caller that does not supply a DPI gets 500.
        this(image, width, height, 500);
    }

    /**
     * @param image Image of raw format bytes array
     * @param width Image width (pixel)
     * @param height Image height (pixel)
     * @param dpi Image DPI (Dots Per Inch)
     */
    FingerprintImage(byte[] image, int width, int height, int dpi) {
        this.raw = image;
        this.width = width;
        this.height = height;
        this.dpi = dpi;
    }

    /**
     * Create fingerprint image object from file.
     * @param imageFile Fingerprint image file in common format.
     *                  Suffix of file name could be .bmp, .wsq, .jpg, .jpeg, .jp2 or .png.
     * @return New fingerprint image object, or null if failed.
     */
    public static FingerprintImage fromFile(File imageFile) {
        // The format comes only from the file name suffix, never from the file contents.
        final int format = detectImageFormat(imageFile);
        // Raw input is rejected even though detectImageFormat recognises ".raw". A raw buffer
        // carries no width or height, so the native decoder could not recover the geometry.
        if (format == IMAGE_FORMAT_NO_BIT_PACKING  || format < IMAGE_FORMAT_MIN || format > IMAGE_FORMAT_MAX) {
            Log.e(TAG, "Image format is not supported.");
            return null;
        }

        byte[] imageData = null;
        boolean success = false;

        // Read file
        FileInputStream input = null;
        try {
            input = new FileInputStream(imageFile);
            // The buffer size is taken from available() and filled by a single read() whose return
            // count is ignored. The data is only complete when available() reports the whole file
            // and one read fills it, as it normally does for a local FileInputStream.
            imageData = new byte[input.available()];
            input.read(imageData);
            // Set only after the read finishes without an exception. Any IO failure leaves it
            // false, and the method returns null.
            success = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed on every path. A failure to close is logged and does not change
            // the result.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (success) {
            return fromData(imageData, format);
        }
        return null;
    }

    /**
     * Create fingerprint image object from raw data.
     * @param imageData Fingerprint image data
     * @param format Image format, could be {@link FingerprintImage#IMAGE_FORMAT_BIT_PACKED}, {@link FingerprintImage#IMAGE_FORMAT_WSQ},
     *               {@link FingerprintImage#IMAGE_FORMAT_JPEG}, {@link FingerprintImage#IMAGE_FORMAT_JPEG2000}
     *               or {@link FingerprintImage#IMAGE_FORMAT_PNG}.
     * @return New fingerprint image object, or null if failed.
     */
    public static FingerprintImage fromData(byte[] imageData, int format) {
        // This repeats the check in fromFile because fromData is public and can be called directly
        // with any int.
        if (format == IMAGE_FORMAT_NO_BIT_PACKING  || format < IMAGE_FORMAT_MIN || format > IMAGE_FORMAT_MAX) {
            Log.e(TAG, "Image format is not supported.");
            return null;
        }

        // One-element arrays serve as out-parameters. The native call writes the decoded width,
        // height, dpi and output size into index 0.
        int[] width = new int[1];
        int[] height = new int[1];
        int[] dpi = new int[1];
        int[] sz = new int[1];
        double[] info = new double[1];
        // sz goes in holding the input length and comes back holding the output length.
        sz[0] = imageData.length;
        byte[] image = convertImage(imageData, format, IMAGE_FORMAT_NO_BIT_PACKING, width, height, dpi, sz, info);
        // Every out value must be positive. A decode that returns bytes but leaves, for example,
        // dpi at 0 is treated as a failure.
        if (image != null && width[0] > 0 && height[0] > 0 && dpi[0] > 0 && sz[0] > 0) {
            return new FingerprintImage(image, width[0], height[0], dpi[0]);
        } else {
            Log.e(TAG, "Image covert failed. ");
            return null;
        }
    }

    /**
     * Convert image to bmp format in Common format.
     * @return Fingerprint image of bmp format in Common format, or null if failed
     */
    public byte[] convert2Bmp() {
        // Here the width, height and dpi arrays are inputs describing the raw source, because raw
        // data carries no header of its own.
        int[] width = {this.width};
        int[] height = {this.height};
        int[] dpi = {this.dpi};
        int[] sz = new int[1];
        sz[0] = raw.length;
        double[] info = new double[1];
        // IMAGE_FORMAT_BIT_PACKED is the codec that fromFile maps from ".bmp", which is why this
        // produces a BMP.
        byte[] image = convertImage(raw, IMAGE_FORMAT_NO_BIT_PACKING, IMAGE_FORMAT_BIT_PACKED, width, height, dpi, sz, info);
        if (image != null && sz[0] > 0) {
            return image;
        } else {
            Log.e(TAG, "Image covert failed. ");
            return null;
        }
    }

    /**
     * Convert image to WSQ compression image in Common format using 15 compression ratio.
     * @return Fingerprint image of WSQ with default compression ratio, or null if failed
     */
    public byte[] convert2Wsq() {
        // The second argument is passed through to native code as sDeviceName.
        return convert2Wsq(15, "WSQ");
    }

    /**
     * Convert image to WSQ compression image in Common format.
     * @param compressionRatio Compression ratio which means how many the image size could be reduced
     * @return Fingerprint image of WSQ format, or null if failed
     */
    public native byte[] convert2Wsq(double compressionRatio, String sDeviceName);

    /**
     * Convert image to JPEG image in Common format.
     * @param compressionRatio Compression ratio which means how many the image size could be reduced
     * @return Fingerprint image of JPEG format, or null if failed
     */
    public byte[] convert2Jpeg(double compressionRatio) {
        int[] width = {this.width};
        int[] height = {this.height};
        int[] dpi = {this.dpi};
        int[] sz = new int[1];
        sz[0] = raw.length;
        double[] info = new double[1];
        // The quality or ratio value reaches the native encoder through the info array.
        info[0] = compressionRatio;
        byte[] image = convertImage(raw, IMAGE_FORMAT_NO_BIT_PACKING, IMAGE_FORMAT_JPEG, width, height, dpi, sz, info);
        if (image != null && sz[0] > 0) {
            return image;
        } else {
            Log.e(TAG, "Image covert failed. ");
            return null;
        }
    }

    /**
     * Convert image to JPEG image in Common format with compression ratio 90.
     * @return Fingerprint image of JPEG with default compression ratio, or null if failed
     */
    public byte[] convert2Jpeg() {
        // The default value is 90, unlike the WSQ and JPEG2000 defaults of 15.
        return convert2Jpeg(90);
    }

    public byte[] convert2Jpeg2000(double compressionRatio) {
        int[] width = {this.width};
        int[] height = {this.height};
        int[] dpi = {this.dpi};
        int[] sz = new int[1];
        sz[0] = raw.length;
        double[] info = new double[1];
        info[0] = compressionRatio;
        byte[] image = convertImage(raw, IMAGE_FORMAT_NO_BIT_PACKING, IMAGE_FORMAT_JPEG2000, width, height, dpi, sz, info);
        if (image != null && sz[0] > 0) {
            return image;
        } else {
            Log.e(TAG, "Image covert failed. ");
            return null;
        }
    }

    /**
     * Convert image to JPEG2000 image in Common format with compression ratio 15.
     * @return Fingerprint image of JPEG2000 with default compression ratio, or null if failed
     */
    public byte[] convert2Jpeg2000() {
        return convert2Jpeg2000(15);
    }

    /**
     * Convert image to PNG image in Common format which is non-compression format.
     * @return Fingerprint image of PNG format, or null if failed
     */
    public byte[] convert2Png() {
        int[] width = {this.width};
        int[] height = {this.height};
        int[] dpi = {this.dpi};
        int[] sz = new int[1];
        sz[0] = raw.length;
        double[] info = new double[1];
        byte[] image = convertImage(raw, IMAGE_FORMAT_NO_BIT_PACKING, IMAGE_FORMAT_PNG, width, height, dpi, sz, info);
        if (image != null && sz[0] > 0) {
            return image;
        } else {
            Log.e(TAG, "Image covert failed. ");
            return null;
        }
    }

    /**
     * Convert image to no-bit-packing image in ISO standard format.
     * @return Fingerprint image which has no bit-packing, or null if failed
     */
    public byte[] convert2NoBitPackingIso() {
        // TODO Convert to no-bit-packed image in ISO format
        return null;
    }

    /**
     * Convert image to bit-packed image in ISO standard format.
     * @return Fingerprint image which is bit-packed, or null if failed
     */
    public byte[] convert2BitPackedIso() {
        // TODO Convert to bit-packed image in ISO format
        return null;
    }

    /**
     * Convert image to WSQ compression image in ISO standard format using 15 compression ratio.
     * @return Fingerprint image of WSQ with default compression ratio, or null if failed
     */
    public byte[] convert2WsqCompressedIso() {
        return convert2WsqCompressedIso(15, "WSQ");
    }

    /**
     * Convert image to WSQ compression image in ISO standard format.
     * @param compressionRatio Compression ratio which means how many the image size could be reduced
     * @return Fingerprint image of WSQ format in ISO standard, or null if failed
     */
    public native byte[] convert2WsqCompressedIso(double compressionRatio, String sDeviceName);

    /**
     * Convert image to JPEG image in ISO standard format.
     * @return Fingerprint image of JPEG, or null if failed
     */
    public byte[] convert2JpegCompressedIso() {
        // TODO Convert to JPEG image in ISO format
        return null;
    }

    /**
     * Convert image to JPEG2000 image in ISO standard format with compression ratio 15.
     * @return Fingerprint image of JPEG2000 with default compression ratio, or null if failed
     */
    public byte[] convert2Jpeg2000CompressedIso() {
        return convert2Jpeg2000CompressedIso(15);
    }

    /**
     * Convert image to JPEG2000 image in ISO standard format.
     * @param compressionRatio Compression ratio which means how many the image size could be reduced
     * @return Fingerprint image of JPEG2000 format in ISO standard, or null if failed
     */
    public native byte[] convert2Jpeg2000CompressedIso(double compressionRatio);

    /**
     * Convert image to PNG image in ISO standard format which is non-compression format.
     * @return Fingerprint image of PNG format, or null if failed
     */
    public byte[] convert2PngCompressedIso() {
        // TODO Convert to PNG image in ISO format
        return null;
    }

    /**
     * Get the fingerprint image with specified color.
     * @param color Fingerprint color to be set
     * @return Colored image
     */
    public Bitmap getColoredFingerprint(int color) {
        // If raw2Bmp returns null, the image.length on the next line throws a
        // NullPointerException.
        byte[] image = raw2Bmp(this.raw, this.width, this.height, this.dpi, color);
        // decodeByteArray returns null when the bytes cannot be decoded.
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    /**
     * Detect the image format from the suffix of the file name.
     * @return One of the IMAGE_FORMAT_* constants, or IMAGE_FORMAT_UNKNOWN
     */
    private static int detectImageFormat(File imageFile) {
        String fileName = imageFile.getName();
        // When there is no dot, lastIndexOf returns -1, so the substring is the whole name. A name
        // like "bmp" therefore counts as a BMP. The suffix match ignores case.
        String format = fileName.substring(fileName.lastIndexOf(".") + 1);
        if ("raw".equalsIgnoreCase(format)) {
            return IMAGE_FORMAT_NO_BIT_PACKING;
        } else if ("bmp".equalsIgnoreCase(format)) {
            return IMAGE_FORMAT_BIT_PACKED;
        } else if ("wsq".equalsIgnoreCase(format)) {
            return IMAGE_FORMAT_WSQ;
        } else if ("jpg".equalsIgnoreCase(format) || "jpeg".equalsIgnoreCase(format)) {
            return IMAGE_FORMAT_JPEG;
        } else if ("jp2".equalsIgnoreCase(format)) {
            return IMAGE_FORMAT_JPEG2000;
        } else if ("png".equalsIgnoreCase(format)) {
            return IMAGE_FORMAT_PNG;
        } else {
            return IMAGE_FORMAT_UNKNOWN;
        }
    }

    /**
     * Must have run before any native conversion. The static block at the bottom calls it once,
     * when the class is loaded.
     */
    private static native int initialize();

    /**
     * Convert image data between formats; width, height, ppi and sz are in/out values.
     */
    private static native byte[] convertImage(byte[] source, int srcCodec, int dstCodec, int[] width, int[] height, int[] ppi, int[] sz, double[] compressRatio);

    private static native byte[] raw2Bmp(byte[] source, int width, int height, int dpi, int color);

    static {
        // Libraries are loaded in dependency order, with each one before the libraries that link
        // against it. AraBMApiFp, which holds these native methods, comes last.
        System.loadLibrary("xml2");
        System.loadLibrary("usb-1.0");
        System.loadLibrary("AraBMApiDev");
        System.loadLibrary("ftrScanAPI");
        System.loadLibrary("opencv_java3");
        System.loadLibrary("ncnn");
        System.loadLibrary("AraBMApiFpAlgorithm");
        System.loadLibrary("AraBione");
        System.loadLibrary("WSQ_library_android");
        System.loadLibrary("AraBMApiFp");

        // Must initialize before using Scanner.
        initialize();
    }
}
