// Stand-in for the fingerprint terminal's matching algorithm (a vendor library for a device). The
// feature of an image is a digest of its pixels, and two features match when they are equal.
package cn.com.pelnofen.fp;

import android.content.Context;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import cn.com.pelnofen.util.Result;

public class Bione {

    private static final int INVALID_FEATURE_DATA = FingerprintScanner.WRONG_PARAMETER;
    private static boolean initialized;

    public static String getVersion() {
        return "stand-in";
    }

    public static int initialize(Context context, String databasePath) {
        initialized = true;
        return 0;
    }

    public static int exit() {
        initialized = false;
        return 0;
    }

    public static int getFingerprintQuality(FingerprintImage image) {
        return image.raw == null ? 0 : 100;
    }

    public static Result extractIsoFeature(FingerprintImage image) {
        if (!initialized || image == null || image.raw == null) {
            return new Result(INVALID_FEATURE_DATA);
        }
        try {
            return new Result(0, MessageDigest.getInstance("SHA-256").digest(image.raw));
        } catch (NoSuchAlgorithmException e) {
            return new Result(INVALID_FEATURE_DATA);
        }
    }

    public static Result verifyIsoFeature(byte[] template, byte[] probe) {
        if (template == null || probe == null) {
            return new Result(INVALID_FEATURE_DATA);
        }
        return new Result(0, Arrays.equals(template, probe));
    }
}
