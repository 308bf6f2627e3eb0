/*
 * Static helpers shared across the app, with no instances. They convert timestamps through two
 * shared formatters and run one lazily created text-to-speech engine held in a static field. They
 * convert hex and hash strings, create and delete image and log files, and read device state such
 * as battery, IMEI and connectivity into Config's static fields. They send fire-and-forget POSTs
 * authorised with Config.DEVICE_JWT and turn network errors into user-facing messages. They also
 * reshape checklist question JSON and pick and start the next screen, finishing the calling
 * activity.
 */
package za.co.brireria.vac;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.zenridex.tps550.api.fingerprint.FingerPrint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.brireria.vac.controller.ChecklistController;
import za.co.brireria.vac.controller.PatrolInstanceController;
import za.co.brireria.vac.device.ruggbolite31.IoControl;
import za.co.brireria.vac.helper.MySharedPreference;
import za.co.brireria.vac.model.PatrolInstance;
import za.co.brireria.vac.model.QuestionGroupModel;
import za.co.brireria.vac.module.access.DirectionActivity;
import za.co.brireria.vac.module.access.EstateVisitorCodeActivity;
import za.co.brireria.vac.module.access.GalileoGateOpenActivity;
import za.co.brireria.vac.module.access.GallagherDoorActivity;
import za.co.brireria.vac.module.access.PersonCodeActivity;
import za.co.brireria.vac.module.access.ShellyGateTriggerActivity;
import za.co.brireria.vac.module.access.VehicleVisitorCodeActivity;
import za.co.brireria.vac.module.checklist.DoChecklistActivity;
import za.co.brireria.vac.module.incident.IncidentReportActivity;
import za.co.brireria.vac.module.patrol.PatrolStartingActivity;
import za.co.brireria.vac.views.ResultActivity;

public class Util {

    /**
     * Shared by getTimeFromTimestamp and getTimestampFromTime so both directions use one
     * seconds-precision pattern. Locale.UK fixes the digits and separators whatever the device
     * locale, while the time zone stays the device default.
     */
    public static SimpleDateFormat timestampFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
    /**
     * Minute-precision pattern that checkPatrolTimeEnds uses to parse a patrol instance's end time
     * and to log it back.
     */
    public static SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK);

    /**
     * Returns epoch milliseconds for a "yyyy-MM-dd HH:mm:ss" string read in the device time zone.
     * Text that does not match yields 0 after logging, so callers cannot tell a bad timestamp from
     * the epoch itself.
     */
    public static long getTimeFromTimestamp(String timestamp) {
        try {
            return Objects.requireNonNull(timestampFormatter.parse(timestamp)).getTime();
        } catch (ParseException e) {
            Log.e(Config.TAG, "Exception occurred", e);
            return 0;
        }
    }

    /**
     * Inverse of getTimeFromTimestamp, but the pattern has no milliseconds. A round trip therefore
     * truncates to the whole second: 12345 ms formats to a time ending ":12" and parses back to
     * 12000.
     */
    public static String getTimestampFromTime(long time) {
        return timestampFormatter.format(new Date(time));
    }

    //likely a memory leak ... limit use ...
    private static TextToSpeech t1;

    /**
     * The first call builds the engine from the given context and speaks s from the init callback
     * once the engine reports anything but ERROR. Later calls find t1 set and queue the text at
     * once, so only the first call pays the start-up delay.
     */
    public static void speak(String s, Context context) {
        if (t1 == null) {
            t1 = new TextToSpeech(context, status -> {
                if (status != TextToSpeech.ERROR) {
                    t1.setLanguage(Locale.UK);
                    t1.setSpeechRate(0.7f);

                    // This second setLanguage call replaces the UK setting just made, so the
                    // engine runs in US English at rate 0.7, slower than the normal 1.0.
                    t1.setLanguage(Locale.US);

                    // Only the text from the call that created the engine is spoken here. If
                    // initialisation fails, that text is dropped and t1 stays non-null.
                    performSpeak(s);
                }
            });
        } else {
            performSpeak(s);
        }
    }

    /**
     * QUEUE_ADD appends to the engine's queue, so messages play one after another instead of
     * cutting each other off. The stream parameter routes speech through the media volume rather
     * than the default stream. A null utterance id means no progress callback can tell these
     * utterances apart.
     */
    private static void performSpeak(String s) {
        if (t1 != null) {
            Bundle bundle = new Bundle();
            bundle.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);
            t1.speak(s, TextToSpeech.QUEUE_ADD, bundle, null);
        }
    }


    /**
     * Set while initTTS's engine is starting and cleared in its callback whatever the status, so
     * repeated initTTS calls during start-up do not create a second engine. speak does not consult
     * it.
     */
    private static boolean initializing = false;

    /**
     * Warms the shared engine ahead of the first speak call. Building it from the application
     * context keeps the long-lived static field from holding on to an activity.
     */
    public static void initTTS(Context context) {
        Context appContext = context.getApplicationContext();

        if (t1 == null && !initializing) {
            initializing = true;
            t1 = new TextToSpeech(appContext, status -> {
                initializing = false;
                if (status == TextToSpeech.SUCCESS) {
                    t1.setLanguage(Locale.US);
                    t1.setSpeechRate(0.7f);
                    // stop() empties anything already queued, so the engine starts idle; it then
                    // logs that it is ready.
                    t1.stop();
                    Log.i("speech", "TTS READY");
                }
            });
        }
    }

    /**
     * Interrupts the current utterance and drops the queue, but only when something is playing;
     * with no engine it does nothing.
     */
    static void stopSpeech() {
        if (t1 != null && t1.isSpeaking()) {
            t1.stop();
        }
    }

    /**
     * Asks for the runtime permissions of the biometric screens (camera for the person's photo, location
     * for the enrolment's position), once, with request code 786.
     */
    public static void checkPermissions(Activity activity) {
        // Requests the whole array as soon as the first missing permission is found and then
        // returns. A single dialog round therefore covers both, and nothing is requested when both
        // are already granted.
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION};
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(permissions, 786);
                return;
            }
        }
    }

    /**
     * Two characters per byte, high nibble first: "0aFF" gives {0x0A, (byte) 0xFF}. The length
     * must be even, because an odd length reads past the end at charAt(i + 1). A non-hex character
     * makes Character.digit return -1, which is combined without a check.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // The shift puts the first digit in the top four bits and the add fills the bottom
            // four. The cast keeps the low 8 bits, so "FF" becomes -1 as a signed byte.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Encodes only the first i bytes of b as uppercase two-digit hex, so i larger than b.length
     * throws. For example, {0x0A, (byte) 0xFF} with i = 2 gives "0AFF".
     */
    public static String Bytes2HexString(byte[] b, int i) {
        StringBuilder ret = new StringBuilder();
        for (int n = 0; n < i; n++) {
            // Masking with 0xFF treats the byte as unsigned. Without it, (byte) 0xFF would
            // sign-extend to -1 and print as "ffffffff".
            String hex = Integer.toHexString(b[n] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret.append(hex.toUpperCase());
        }
        return ret.toString();
    }


    /**
     * Same encoding as Bytes2HexString but lowercase, so {0x0A, (byte) 0xFF} with i = 2 gives
     * "0aff". It builds by string concatenation, one new String per byte.
     */
    public static String Bytes2HexStringLower(byte[] b, int i) {
        String ret = "";
        for (int n = 0; n < i; n++) {
            String hex = Integer.toHexString(b[n] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret += hex.toLowerCase();
        }

        return ret;
    }


    /**
     * Returns the MD5 digest of s as 32 lowercase hex characters. The bytes come from getBytes(),
     * which uses the platform default charset (UTF-8 on Android). An empty string is still hashed,
     * and "" is returned only when the MD5 algorithm is unavailable.
     */
    public static String md5(final String s) {


        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Integer.toHexString drops leading zeros, so a byte of 0x05 yields "5". The loop
                // pads it to "05", keeping every byte at two characters.
                StringBuilder h = new StringBuilder(Integer.toHexString(0xFF & aMessageDigest));
                while (h.length() < 2)
                    h.insert(0, "0");
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            Log.e(Config.TAG, "Exception occurred", e);
        }
        return "";
    }

    /**
     * Names the file "JPEG_<file_number>_<current millis>.jpg", so a null number appears as "null"
     * in the name. It only returns a File path; no file is created on disk.
     */
    public static File createImageFile(Integer file_number) throws IOException {
        String imageFileName = "JPEG_" + file_number + "_" + System.currentTimeMillis() + ".jpg";

        File storageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/za.co.brireria.vac/.files");
        File fallbackDir = null;
        // The app's folder under external storage is preferred. Only when it is missing and mkdirs
        // fails is a folder under the public DCIM directory prepared as the fallback.
        if (!storageDir.exists()) {
            if (storageDir.mkdirs()) {
                Log.e(Config.TAG, "Making directory " + storageDir.toString());
            } else {
                fallbackDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Instacom");
                if (!fallbackDir.exists() && fallbackDir.mkdirs()) {
                    Log.e(Config.TAG, "Making directory second " + fallbackDir.toString());
                }
            }
        } else {
            Log.d(Config.TAG, storageDir.exists() + " " + storageDir.getAbsolutePath());
        }

        // The .nomedia marker tells the media scanner not to index this folder into the gallery.
        // It is always aimed at the primary folder, even when the fallback was chosen.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/za.co.brireria.vac/.files/.nomedia");
        if (!file.exists()) {
            try {
                if (file.createNewFile()) {
                    Log.d(Config.TAG, "Creating dot no media file");
                }
            } catch (IOException e) {
                Log.e(Config.TAG, "Exception occurred", e);
            }
        }
        // Uses the primary folder when it exists by now; otherwise returns a path in the fallback
        // folder set in the branch above.
        if (storageDir.exists()) {
            return new File(storageDir, imageFileName);
        }
        return new File(fallbackDir, imageFileName);
    }

    /**
     * Uses the app's private internal files directory instead of external storage. Unlike the
     * other overload, it creates the empty file on disk before returning a File for the same path,
     * and ignores createNewFile's result.
     */
    public static File createImageFile(Context context, Integer file_number) throws IOException {
        String imageFileName = "JPEG_" + file_number + "_" + System.currentTimeMillis() + ".jpg";
        File storageDir = new File(context.getFilesDir().getPath());
        if (!storageDir.exists() && storageDir.mkdirs()) {
            Log.d(Config.TAG, "Making directory " + storageDir);
        }
        Log.e(Config.TAG, "Making directory " + storageDir + " " + imageFileName);
        File image = new File(storageDir.toString() + "/" + imageFileName);
        image.createNewFile();


        return new File(storageDir, imageFileName);
    }

    /**
     * File.createTempFile inserts random characters between the prefix and ".jpg", so two calls in
     * the same second still get distinct files. A null external cache directory makes
     * createTempFile use the default temporary directory instead.
     */
    public static File createTempImageFile(Context context) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = context.getExternalCacheDir();
        return File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",         /* suffix */
            storageDir      /* directory */
        );
    }

    /**
     * Prepares the app's external folder and its .nomedia marker the same way createImageFile
     * does.
     */
    public static File getDir() {
        int count = 0;
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/za.co.brireria.vac/.files");
        if (!file.exists() && file.mkdirs()) {
            Log.d(Config.TAG, "Making directory " + file.toString());
        }

        File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/za.co.brireria.vac/.files/.nomedia");
        if (!f.exists()) {
            try {
                if (f.createNewFile()) {
                    Log.d(Config.TAG, "Creating dot no media file");
                }
            } catch (IOException e) {
                Log.e(Config.TAG, "Exception occurred", e);
            }
        }

        // count is a local that starts at 0 on every call, so the returned path is always the
        // child named "0" in that folder.
        return new File(file, "" + count++);
    }

    /**
     * Returns the absolute path of the most recently modified entry directly in DCIM/Camera; on
     * ties the earlier entry in the listing wins. A missing folder (null listing) or an empty one
     * throws inside the try, and the method then returns the literal "NONE".
     */
    public static String getLastFromDCIM() {
        try {
            File[] images = new File(Environment.getExternalStorageDirectory() + File.separator + "DCIM/Camera").listFiles();
            File latestSavedImage = images[0];

            for (int i = 1; i < images.length; ++i) {
                if (images[i].lastModified() > latestSavedImage.lastModified()) {
                    latestSavedImage = images[i];
                }
            }

            return latestSavedImage.getAbsolutePath();
        } catch (Exception e) {
            Log.e(Config.TAG, "Exception occurred", e);
        }
        return "NONE";
    }

    /**
     * JPEG at quality 100, Base64 encoded with NO_WRAP so the result is one line without newlines
     * and can go straight into a form field or JSON string.
     */
    public static String encodeImage(Bitmap bm) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] byteArrayImage = byteArrayOutputStream.toByteArray();

        return Base64.encodeToString(byteArrayImage, Base64.NO_WRAP);
    }

    /**
     * Treats the two lists as parallel: the entry at index i in photos and in photos_c is deleted
     * together. photos_c must be at least as long as photos. A shorter one throws
     * IndexOutOfBoundsException on get(i), and the outer catch logs it per index without stopping
     * the loop. Extra entries in photos_c are never visited.
     */
    public static void deleteAppPhotos(List<File> photos, List<File> photos_c) {
        for (int i = 0; i < photos.size(); i++) {
            try {
                if (photos.get(i).exists()) {
                    try {
                        if (photos.get(i).delete()) {
                            Log.d(Config.TAG, photos.get(i).toString() + " deleted");
                        }
                    } catch (Exception e) {

                        Log.e(Config.TAG, "deleteAppPhotos error: " + e);

                    }
                }

                if (!photos_c.get(i).exists()) continue;


                try {
                    if (photos_c.get(i).delete()) {
                        Log.d(Config.TAG, photos_c.get(i).toString() + " deleted");
                    }
                } catch (Exception e) {
                    Log.e(Config.TAG, "deleteAppPhotos Error: " + e);
                }


            } catch (Exception e) {
                Log.e(Config.TAG, "deleteAppPhotos Error: " + e);
            }

        }
    }

    /**
     * Files are deleted only while Config.NETWORK_ON is true; otherwise every file is left in
     * place and nothing is logged. A failure on one file is logged and the loop moves on.
     */
    public static void deleteFileList(List<File> files) {
        for (int i = 0; i < files.size(); i++) {
            try {
                if (files.get(i).exists()) {
                    try {
                        if (Config.NETWORK_ON) {

                            if (files.get(i).delete()) {

                                Log.e(Config.TAG, files.get(i).toString() + " deleted");
                            }
                        }
                    } catch (Exception e) {
                        Log.e(Config.TAG, "Error: " + e);
                    }
                }


            } catch (Exception e) {
                Log.e(Config.TAG, "Error: " + e);
            }
        }

    }

    public static void deleteUriList(List<Uri> files) {
        for (int i = 0; i < files.size(); i++) {
            try {
                // The Uri path is taken as a filesystem path. A Uri whose path does not name a
                // real file fails the exists check and is skipped, and a null path throws into the
                // outer catch.
                File deleteMe = new File(files.get(i).getPath());
                String file_path = deleteMe.getAbsolutePath();
                if (deleteMe.exists()) {
                    try {

                        if (deleteMe.delete()) {
                            Log.d(Config.TAG, file_path + " deleted");
                        }
                    } catch (Exception e) {
                        Log.e(Config.TAG, "Error: " + e);
                    }
                }


            } catch (Exception e) {
                Log.e(Config.TAG, "Error: " + e);
            }
        }

    }

    /**
     * Splits on commas without trimming, so "a.jpg, b.jpg" tries to delete " b.jpg" with its
     * leading space. A string without a comma is taken as a single path. delete() simply returns
     * false for paths that do not exist.
     */
    public static void deleteFileCSV(String file_list) {
        if (file_list.contains(",")) {
            String[] files = file_list.split(",");
            for (String file_path : files) {
                File photoDelete = new File(file_path);
                if (photoDelete.delete()) {
                    Log.d(Config.TAG, file_path + " deleted!");
                }

            }
        } else {
            File photoDelete = new File(file_list);

            if (photoDelete.delete()) {
                Log.d(Config.TAG, file_list + " deleted!");
            }

        }
    }

    /**
     * Takes the voice note as a path string and deletes it if present; any exception is logged,
     * not thrown.
     */
    public static void deleteVoiceNote(String voice_note) {
        try {
            File file = new File(voice_note);
            //delete file
            if (file.exists()) {
                if (file.delete()) {
                    Log.d(Config.TAG, file.toString() + " deleted");
                }
            }

        } catch (Exception e) {
            Log.e(Config.TAG, "Exception occurred", e);
        }

    }

    /**
     * Null-tolerant: a null file or one that no longer exists is skipped silently.
     */
    public static void deleteFile(File delete_me) {
        try {
            if (delete_me != null) {
                if (delete_me.exists()) {
                    if (delete_me.delete()) {
                        Log.d(Config.TAG, delete_me.toString() + " deleted");
                    }
                }
            }

        } catch (Exception e) {
            Log.e(Config.TAG, "Exception occurred", e);
        }

    }


    public static boolean deviceSupportCheck() {
        return !Config.DEVICE.equals("RG310") || "legacySmall".equals("legacySmall");
    }

    /**
     * Custom method to separate text
     *
     * @param longString : String text that needs to be separated
     * @param wrapAt     : Max number of characters per line
     */
    public static String wrapString(String longString, int wrapAt) {

        // Text without any space is returned unchanged, since there is nowhere to break it.
        boolean status = longString.contains(" ");

        if (status) {
            StringBuilder sb = new StringBuilder(longString);
            int i = 0;
            // Each pass turns the last space at or before i + wrapAt into a newline and continues
            // from there. For "aaa bbb ccc" with wrapAt 5, the spaces at 3 and 7 become newlines,
            // and the loop stops when 7 + 5 is no longer below 11. Every pass removes one space,
            // so the loop ends within as many passes as there are spaces, and a word longer than
            // wrapAt is never split.
            while (i + wrapAt < sb.length() && (i = sb.lastIndexOf(" ", i + wrapAt)) != -1) {
                sb.replace(i, i + 1, "\n");
            }
            return sb.toString();
        } else {
            return longString;
        }
    }

    /**
     * Only makes sure the theme's folder exists under the app's external data directory; it loads
     * nothing and returns nothing.
     */
    public static void getThemeResources(String theme) {
        File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/za.co.brireria.vac/themes/" + theme);
        if (!directory.exists() && directory.mkdirs()) {
            Log.d(Config.TAG, "Making directory " + directory.toString());
        }
    }

    /**
     * The bitmap is resized only when it exceeds either limit; otherwise the same object comes
     * back. Wider-than-tall images are scaled through the width helper, and everything else,
     * including squares, through the height helper.
     */
    public static Bitmap getScaledBitmap(Bitmap bm, int bmOriginalWidth, int bmOriginalHeight, double originalWidthToHeightRatio, double originalHeightToWidthRatio, int maxHeight, int maxWidth) {
        if (bmOriginalWidth > maxWidth || bmOriginalHeight > maxHeight) {
            Log.v(Config.TAG, String.format("RESIZING bitmap FROM %sx%s ", bmOriginalWidth, bmOriginalHeight));
            if (bmOriginalWidth > bmOriginalHeight) {
                bm = scaleDeminsFromWidth(bm, maxWidth, bmOriginalHeight, originalHeightToWidthRatio);
            } else {
                bm = scaleDeminsFromHeight(bm, maxHeight, bmOriginalHeight, originalWidthToHeightRatio);
            }
            Log.v(Config.TAG, String.format("RESIZED bitmap TO %sx%s ", bm.getWidth(), bm.getHeight()));
        }
        return bm;
    }

    /**
     * Caps height at 55 percent of the original and at maxHeight, then derives width from the
     * ratio to keep the aspect. For 1000x2000 with maxHeight 1200 and ratio 0.5, the height
     * becomes min(1200, 1100) = 1100 and the width 550.
     */
    private static Bitmap scaleDeminsFromHeight(Bitmap bm, int maxHeight, int bmOriginalHeight, double originalWidthToHeightRatio) {
        int newHeight = (int) Math.min(maxHeight, bmOriginalHeight * .55);
        int newWidth = (int) (newHeight * originalWidthToHeightRatio);
        return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
    }

    /**
     * Width is the smaller of maxWidth and 75 percent of the dimension passed as bmOriginalWidth,
     * and height follows from the height-to-width ratio. For example, 1000 with maxWidth 800 and
     * ratio 0.5 gives 750 by 375.
     */
    private static Bitmap scaleDeminsFromWidth(Bitmap bm, int maxWidth, int bmOriginalWidth, double originalHeightToWidthRatio) {

        int newWidth = (int) Math.min(maxWidth, bmOriginalWidth * .75);
        int newHeight = (int) (newWidth * originalHeightToWidthRatio);
        return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
    }

    /**
     * Returns the low bit, 1 for odd and 0 for even. It works for negatives too, since -3 & 1 is 1
     * in two's complement.
     */
    private static int isOdd(int num) {
        return num & 0x1;
    }

    /**
     * Parses as an int and keeps the low 8 bits, so "FF" becomes -1. Non-hex text throws
     * NumberFormatException.
     */
    private static byte HexToByte(String inHex) {
        return (byte) Integer.parseInt(inHex, 16);
    }

    /**
     * The %x conversion prints a negative Byte as its unsigned value, so -1 gives "ff", which is
     * then uppercased to "FF".
     */
    private static String Byte2Hex(Byte inByte) {
        return String.format("%02x", inByte).toUpperCase();
    }

    /**
     * Drops trailing zero bytes but always keeps the first byte: {0x12, 0x00, 0x00} gives "12" and
     * {0x00, 0x00} gives "00". An empty array leaves j at 0, and the loop then reads index 0 and
     * throws.
     */
    public static String ByteArrToHex(byte[] inBytArr) {
        StringBuilder strBuilder = new StringBuilder();
        int j = inBytArr.length;
        int from = inBytArr.length - 1;
        if (from >= 0) {
            while (true) {
                j = from;
                if (inBytArr[from] != 0 || from == 0) {
                    break;
                }
                from--;
            }
        }

        for (int i = 0; i <= j; i++) {
            strBuilder.append(Byte2Hex(inBytArr[i]));
        }
        return strBuilder.toString();
    }

    /**
     * An odd-length string gets a leading "0", so "ABC" is read as "0ABC" and yields {0x0A, (byte)
     * 0xBC}. Unlike hexStringToByteArray, odd lengths are accepted.
     */
    static byte[] HexToByteArr(String inHex) {
        byte[] result;
        if (isOdd(inHex.length()) == 1) {

            result = new byte[inHex.length() / 2 + 1];
            inHex = "0" + inHex;
        } else
            result = new byte[inHex.length() / 2];

        int j = 0;
        for (int i = 0; i < inHex.length(); i += 2) {
            result[j] = HexToByte(inHex.substring(i, i + 2));
            j++;
        }

        return result;
    }

    static void updateDeviceStatus(Context context) {
        Log.d(Config.TAG, "Getting device details");
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky battery broadcast returns the last battery
        // intent without actually registering anything, so nothing has to be unregistered.
        Intent batteryStatus = context.registerReceiver(null, iFilter);

        int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        // level over scale gives a fraction that is stored as a whole percentage: level 3 on scale
        // 4 gives 0.75, stored as 75.
        float batteryPct = level / (float) scale;
        // Percentage on a scale of 0-100
        Config.BATT_LVL = (int) (batteryPct * 100);

        Log.d(Config.TAG, "BATTERY " + Config.BATT_LVL + "%");

        int chargePlug = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) : -1;
        // Only USB and AC plugs count as charging; any other plug value, or -1 when unknown, sets
        // Config.CHARGING to 0.
        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

        if (acCharge || usbCharge)
            Config.CHARGING = 1;
        else
            Config.CHARGING = 0;
    }

    /**
     * Caches the device identity in Config. A non-empty Config.IMEI short-circuits the call, so
     * the telephony lookup runs only until a value sticks. MNO and SIM_ID are filled only when the
     * phone-state permission is granted.
     */
    public static void getIMEI(Context context) {
        if (Config.IMEI != null && !Config.IMEI.isEmpty()) {
            Log.i(Config.TAG, "Using existing IMEI: " + Config.IMEI);
            return;
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

            // From API 26, getImei is used; it can throw SecurityException where the platform
            // withholds the identifier, and the IMEI is then left empty. Older versions use
            // getDeviceId.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    Config.IMEI = telephonyManager.getImei();
                } catch (SecurityException e) {
                    Log.e(Config.TAG, "Reading IMEI blocked by security exception, using manual input instead");
                    Config.IMEI = "";
                }
            } else {
                Config.IMEI = telephonyManager.getDeviceId();
            }


            Config.MNO = telephonyManager.getNetworkOperator();
            try {
                Config.SIM_ID = telephonyManager.getSimSerialNumber();
            } catch (Exception e) {

                Log.d(Config.TAG, "getSimSerialNumber Exception e = " + e);
                Config.SIM_ID = "NoSim";
            }
            // Both a thrown exception and a null or empty serial end as "NoSim", so SIM_ID is
            // never left blank after this branch.
            if (Config.SIM_ID == null || Config.SIM_ID.isEmpty()) Config.SIM_ID = "NoSim";
        }
        Log.i(Config.TAG, "Reading IMEI result: >" + Config.IMEI + "<");
        // null and "Unknown" are both reduced to "". An empty IMEI is not treated as cached by the
        // check at the top, so the next call tries again.
        if (Config.IMEI == null || Config.IMEI.equals("Unknown")) Config.IMEI = "";
    }

    /**
     * Decodes the image file and re-encodes it as PNG, so the bytes describe the pixels rather
     * than the original file. decodeFile returns null for a file it cannot decode, and compress
     * then fails on it.
     */
    static byte[] getPNGFileData(String filePath) {
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Same as getPNGFileData but re-encoded as JPEG at quality 100, so the result differs from the
     * file's own bytes even for a JPEG source.
     */
    public static byte[] getJPGFileData(String filePath) {
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Copies the stream in 1 KB chunks until read returns -1. The input stream is left open for
     * the caller to close.
     */
    static byte[] toByteArray(InputStream in) throws IOException {

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while (len != -1) {

            len = in.read(buffer);
            if (len != -1) {
                out.write(buffer, 0, len);
            }
        }
        out.close();
        return out.toByteArray();
    }


    /**
     * Reads the whole file into one array. The long-to-int cast check rejects files of 2 GB or
     * more, since a Java array cannot hold them. readFully throws EOFException if the file shrinks
     * during the read, and the finally block closes it either way.
     */
    static byte[] readFile(File file) throws IOException {
        // Open file
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            // Get and check length
            long longlength = f.length();
            int length = (int) longlength;
            if (length != longlength)
                throw new IOException("File size >= 2 GB");
            // Read file and return data
            byte[] data = new byte[length];
            f.readFully(data);
            return data;
        } finally {
            f.close();
        }
    }

    public static void logToFile(String TAG, String message) {

        // On Android 14 (UPSIDE_DOWN_CAKE) and later the call returns at once and nothing is
        // written.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            return;


        // Each entry begins with a newline and the local time, so appended entries land on
        // separate lines.
        String dateTime = "\n" + DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
        try {
            File gpxfile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/log.log");
            // Opened in append mode, so log.log in the external storage root grows across calls
            // and app runs. An IOException drops the entry after logging it.
            FileOutputStream fileInputStream = new FileOutputStream(gpxfile, true);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fileInputStream);

            myOutWriter.write(dateTime + " " + TAG + " " + message);
            myOutWriter.close();

            Log.d(Config.TAG, "Log File updated");
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Same as logToFile but appends to patrol_log.log, and it also echoes the message itself to
     * logcat.
     */
    public static void patrolLogToFile(String TAG, String message) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            return;


        String dateTime = "\n" + DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
        try {
            File gpxfile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/patrol_log.log");
            FileOutputStream fileInputStream = new FileOutputStream(gpxfile, true);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fileInputStream);

            myOutWriter.write(dateTime + " " + TAG + " " + message);
            myOutWriter.close();

            Log.d(Config.TAG, "Patrol Log File updated: " + message);
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e);
        }


    }

    /**
     * Returns nothing and only logs. Once the loop has counted nine characters, on the tenth
     * index, it splits str on the platform line separator. So a string of 10 or more characters
     * logs its number of lines, and a shorter one logs 0.
     */
    public static void reduceWordSize(String str) {
        int max = str.length(), charCount = 0;
        int spaceNeeded = 9;

        String[] array = null;

        for (int x = 0; x < max; x++) {
            if (charCount == spaceNeeded) {

                array = str.split(System.getProperty("line.separator"));
                charCount = 0;
            }
            charCount++;
        }

        Log.e("TAG", " array six " + (array != null ? array.length : 0));

    }

    /**
     * Returns nothing and only logs. sb keeps growing while category gets sb's whole content
     * appended each round, so "a-b" logs "aab": "a" from the first piece, then "a" plus "ab".
     */
    public static void wordSize(String str) {

        StringBuilder sb = new StringBuilder();

        String category = "";

        String[] array = str.split("-");
        for (int x = 0; x < array.length; x++) {
            String data = array[x];


            category = category + sb.append(data);

        }

        Log.e("TAG", " array six " + category);


    }

    /**
     * Reads the "error_msg" field of a JSON body. Invalid JSON or a missing field both give
     * "Unknown error".
     */
    public static String getErrorMessage(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            return obj.getString("error_msg");
        } catch (JSONException e) {
            return "Unknown error";
        }
    }

    /**
     * Looks up a static int field by name through reflection, as in getResId("generic_barcode",
     * R.drawable.class). The object passed to getInt is ignored for static fields. Any failure,
     * such as an unknown name, returns -1.
     */
    static int getResId(String resName, Class<?> c) {

        try {
            Field idField = c.getDeclaredField(resName);
            return idField.getInt(idField);
        } catch (Exception e) {
            Log.e(Config.TAG, "Exception occurred", e);
            return -1;
        }
    }

    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
        boolean has_mobile_data = false, has_wifi = false, has_connection = false;
        // Only networks whose type name is "WIFI" or "MOBILE" (in any case) are considered, so
        // other connected network types leave the result false.
        for (NetworkInfo info : networkInfos) {
            if (info.getTypeName().equalsIgnoreCase("Wifi"))
                if (info.isConnected())
                    has_wifi = true;
            if (info.getTypeName().equalsIgnoreCase("Mobile"))
                if (info.isConnected())
                    has_mobile_data = true;
        }

        if (has_wifi || has_mobile_data) {
            has_connection = true;
        }
        return has_connection;
    }

    /**
     * Exceptions are swallowed without logging. The log line is written whether or not deleteDir
     * managed to remove everything.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
                Log.e(Config.TAG, "DELETING CACHE MEMO");
            }

        } catch (Exception e) {

        }
    }

    /**
     * Like deleteCache but without the directory check before calling deleteDir, which returns
     * false itself for null, and with exceptions logged.
     */
    public static void trimCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
            Log.e(Config.TAG, "DELETING CACHE MEMO");
        } catch (Exception e) {
            Log.e(Config.TAG, "Exception occurred", e);
        }
    }

    /**
     * Deletes depth-first and returns true only if every child and then the directory itself were
     * removed. It stops at the first child that fails, leaving later entries and the directory in
     * place. A plain file is deleted directly, and null or a missing path returns false.
     */
    static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * Right-aligns the big-endian bytes of value in a zeroed array of keylen bytes. toByteArray
     * can add a leading 0x00 sign byte (0x80 becomes {0x00, 0x80}), and a result longer than
     * keylen makes the destination index negative, so arraycopy throws.
     */
    private static byte[] GetPaddedValue(BigInteger value, int keylen) {
        byte[] result = value.toByteArray();
        byte[] value_result = new byte[keylen];
        System.arraycopy(result, 0, value_result, keylen - result.length, result.length);
        return value_result;
    }

    /**
     * Reads rgb as a signed big-endian integer, computes value^e mod n, and pads the result to
     * keylen bytes. modPow with a positive modulus returns a value in [0, n), so the result is
     * never negative.
     */
    private static byte[] EncryptValue(byte[] rgb, BigInteger e, BigInteger n, int keylen) {
        BigInteger value = new BigInteger(rgb);
        BigInteger result = value.modPow(e, n);

        return GetPaddedValue(result, keylen);
    }

    /**
     * Parses the AndroidNetworking anError object and returns user readable errro message
     *
     * @param anError error object
     * @param method  http verb
     * @return error message
     */
    public static String resolveANError(final ANError anError, String method, String url, Boolean logToFile) {
        //Handle error response from server
        String error_msg = "";
        // An error code of 0 is handled by the else branch below as a connection error; any other
        // code is an HTTP response from the server.
        if (anError.getErrorCode() != 0) {
            Log.d(Config.TAG, "onError errorCode : " + anError.getErrorCode());
            Log.d(Config.TAG, "onError errorBody : " + anError.getErrorBody());
            Log.d(Config.TAG, "onError errorDetail : " + anError.getErrorDetail());

            //error.response has error data

            if (anError.getErrorCode() != 0) {
                switch (anError.getErrorCode()) {

                    case 400:

                        // error_msg is still empty here, so each case produces just its label
                        // followed by a newline, such as "Not Found\n".
                        error_msg += "Bad Request\n" + error_msg;
                        break;
                    case 401:
                        error_msg += "Not Authorized!\n" + error_msg;
                        break;
                    case 403:
                        error_msg += "Forbidden\n" + error_msg;
                        break;
                    case 404:
                        error_msg += "Not Found\n" + error_msg;
                        break;
                    case 422:
                        error_msg += "Unprocessed Entity\n" + error_msg;
                        break;
                    case 500:
                        error_msg += "Server Error\n" + error_msg;
                        break;
                    default:
                        error_msg += "Unknown Error!\n" + error_msg;
                        break;
                }
            }

            // A JSON body with an "error" field replaces the status label entirely. Otherwise
            // "Unknown error!" is appended to the label, so a 404 with a non-JSON body yields "Not
            // Found\nUnknown error!".
            try {
                final JSONObject obj = new JSONObject(anError.getErrorBody());
                error_msg = obj.getString("error");
            } catch (JSONException e) {
                error_msg += "Unknown error!";
            }
            if (logToFile) logToFile("SERVER ERROR", method + " to " + url + " returned: " + anError.getErrorDetail());
            return error_msg;


        } else {
            Log.e(Config.TAG, "onError errorDetail : " + anError.getErrorDetail());
            if (logToFile) logToFile("NETWORK ERROR", method + " to " + url + " returned: " + anError.getErrorDetail());


            return "Connection Error";
        }
    }

    /**
     * Prefers the server's "error" field. A missing or unparseable body is logged, together with
     * the URL and code, and falls through to the status-code mapping.
     */
    public static String resolveANError(final ANError anError, String method, String url) {


        //error.response has error data
        String error_string = "NO error message from " + url + ", error code:" + anError.getErrorCode();
        String error_msg = "";
        try {
            final JSONObject obj = new JSONObject(anError.getErrorBody());
            error_msg = obj.getString("error");
        } catch (NullPointerException npe) {

            Log.e(Config.TAG, error_string + ", NullPointerException: " + npe.getMessage());

        } catch (JSONException je) {
            Log.e(Config.TAG, error_string + ", JSON error: " + je.getMessage());
        }
        //Handle error response from server
        if (error_msg.isEmpty()) {
            if (anError.getErrorCode() == 400) {
                error_msg = "Bad Request!\n";
            } else if (anError.getErrorCode() == 401) {
                error_msg = "Not Authorized!\n";
            } else if (anError.getErrorCode() == 403) {
                error_msg = "Forbidden";
            } else {
                error_msg = "ERROR: Unknown\nPlease contact support";
            }
        }
        // This overload always writes to the log file (subject to logToFile's own version check)
        // as well as to logcat.
        logToFile("NETWORK ERROR", method + " to " + url + " returned: " + error_msg);
        Log.e(Config.TAG + " NETWORK ERROR", method + " to " + url + " returned: " + error_msg);


        return error_msg;
    }

    /**
     * Chooses the follow-up screen for an access flow and replaces the calling activity with it.
     * The module value ("vac" or "pac") selects which site feature flags apply; any other value
     * disables both.
     */
    public static void accessEndActivity(Activity activity, String module, String state, String message, JSONObject printObject) {

        Log.i(Config.TAG, "Ending activity with state: " + state + " and module: " + module + " message: " + message);

        Intent result_intent;
        boolean hasAllowedTrigger;
        boolean hasAllowedDoors;

		/*Kill the activity and transfer the control to result acitivity*/
        switch (module) {
            case "vac":
                hasAllowedTrigger = Config.SITE_HAS_VAC_SHELLY_GATE_TRIGGERS;
                hasAllowedDoors = Config.SITE_HAS_VAC_GALLAGHER_DOORS;
                break;
            case "pac":
                hasAllowedTrigger = Config.SITE_HAS_PAC_SHELLY_GATE_TRIGGERS;
                hasAllowedDoors = Config.SITE_HAS_PAC_GALLAGHER_DOORS;
                break;
            default:
                hasAllowedTrigger = false;
                hasAllowedDoors = false;
        }


        Log.i(Config.TAG, "Shelly Gate Trigger feature enabled: VAC" + Config.SITE_HAS_VAC_SHELLY_GATE_TRIGGERS + " PAC" + Config.SITE_HAS_PAC_SHELLY_GATE_TRIGGERS);
        // The order sets precedence. A warn or error state always goes to the result screen, even
        // on sites with gate triggers or doors. Otherwise the gate-trigger screen wins over the
        // door screen, which wins over the gate-open screen; the gate-open screen is used only for
        // "vac" with a non-empty command list, and everything else ends on the result screen.
        if ("warn".equals(state) || "error".equals(state)) {
            result_intent = new Intent(activity, ResultActivity.class);
            result_intent.putExtra("module", module);
        } else if (hasAllowedTrigger) {
            result_intent = new Intent(activity, ShellyGateTriggerActivity.class);
            result_intent.putExtra("module", module);
        } else if (hasAllowedDoors) {
            result_intent = new Intent(activity, GallagherDoorActivity.class);
            result_intent.putExtra("module", module);
        } else if ("vac".equals(module) && Config.VAC_GALILEO_GATE_COMMANDS != null && Config.VAC_GALILEO_GATE_COMMANDS.length() > 0) {
            result_intent = new Intent(activity, GalileoGateOpenActivity.class);
        } else {
            result_intent = new Intent(activity, ResultActivity.class);
        }
        // state and message go to whichever screen was chosen, but "module" is set only on the
        // first three branches. The JSON is passed as a string because an Intent extra cannot
        // carry a JSONObject directly.
        result_intent.putExtra("state", state);
        result_intent.putExtra("message", message);
        if (printObject != null)
            result_intent.putExtra("print_object", printObject.toString());

        activity.startActivity(result_intent);
        // Finishing the caller removes it from the back stack, so Back from the next screen does
        // not return to the finished access screen.
        activity.finish();
    }

    /**
     * Fire-and-forget POST to BASE_URL + module + "/cancel", so module must match the server's
     * route segment. Success is only logged, and failure goes to the log file; there is no retry
     * or callback to the caller.
     */
    public static void accessCancel(final String module, String logId, String direction) {
        Log.d(Config.TAG, "Cancelling transaction number: " + logId + " on " + module);

        AndroidNetworking.post(Config.BASE_URL + module + "/cancel")
            .addBodyParameter("imei", Config.IMEI)
            .addBodyParameter("log_id", logId)
            .addBodyParameter("direction", direction)
            .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d(Config.TAG, "Success cancelling transaction number: " + logId + " on " + module);
                }

                @Override
                public void onError(ANError anError) {
                    Util.logToFile(Config.TAG, "Error marking " + module + " transaction:" + logId + " as cancelled");
                }
            });

    }

    /**
     * Same fire-and-forget pattern as accessCancel, posting the checklist slug and the device
     * language code to the module's update_checklist_slug route.
     */
    public static void accessUpdateChecklistSlug(final String module, String logId, String direction, String checklistSlug) {
        Log.d(Config.TAG, "Update " + module + " record id: " + logId + " with checklist slug " + checklistSlug + " direction: " + direction);

        AndroidNetworking.post(Config.BASE_URL + module + "/update_checklist_slug")
            .addBodyParameter("imei", Config.IMEI)
            .addBodyParameter("log_id", logId)
            .addBodyParameter("direction", direction)
            .addBodyParameter("slug", checklistSlug)
            .addBodyParameter("language_code", Config.LANGUAGE_CODE)
            .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d(Config.TAG, "Success updating slug on transaction number: " + logId + " on " + module);
                }

                @Override
                public void onError(ANError anError) {
                    Util.logToFile(Config.TAG, "Error setting slug " + module + " transaction:" + logId + " as cancelled");
                }
            });

    }

    /**
     * Links a checklist to a container on the server. String.valueOf on a null Integer sends the
     * text "null" for that parameter.
     */
    public static void attachedChecklistSave(Integer checklistId, String containerType, Integer containerId ) {

        AndroidNetworking.post(Config.BASE_URL + "api/v3/attached-checklist")
            .addBodyParameter("checklist_id", String.valueOf(checklistId))
            .addBodyParameter("container_id", String.valueOf(containerId))
            .addBodyParameter("container_type", containerType)
            .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d(Config.TAG, "Success creating attached checklist");
                }

                @Override
                public void onError(ANError anError) {
                    Util.logToFile(Config.TAG, "Error creating attached checklist");
                }
            });

    }

    public static boolean isIDNumberValid(String value) {
        boolean valid = false;
        // Two digits, a month starting 0 or 1, a day starting 0 to 3, four digits, a 0 or 1, then
        // two digits: 13 characters in all, such as "9901010000000". Only the leading digit of
        // month and day is limited, and no check digit is computed. The reluctant {2}? still needs
        // exactly two digits.
        String idChecker = "([0-9]){2}([0-1][0-9])([0-3][0-9])([0-9]){4}([0-1])([0-9]){2}?";

        // Pattern.matches must match the whole string, so any extra or missing character fails
        // before the length check.
        if (Pattern.matches(idChecker, value)) {
            valid = value.length() == 13;
        }

        return valid;
    }

    public static boolean isPassportValid(String value) {
        boolean valid = false;
        // ASCII letters and digits only, 6 to 9 characters: "A1234567" passes, while "AB-123"
        // fails on the hyphen and "A123" on its length.
        String passChecker = "^[a-zA-Z0-9]+$";

        if (Pattern.matches(passChecker, value)) {
            valid = value.length() >= 6 && value.length() <= 9;
        }

        return valid;
    }

    /**
     * Considers only the system's active network, unlike checkInternetConnection, which scans
     * every network. It returns false when the connectivity service or an active network is
     * missing.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
            = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();


            if (activeNetworkInfo != null) {
                Log.d(Config.TAG, "NETWORK CONNECTION: " + activeNetworkInfo.getSubtypeName());
            }
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        } else {
            return false;
        }
    }

    /**
     * Rewrites "dd/MM/yyyy" as "yyyy-MM-dd". SimpleDateFormat is lenient by default, so
     * out-of-range day or month values roll over instead of failing. Text that cannot be parsed
     * comes back unchanged after logging, so callers may receive either format.
     */
    public static String convertDate(String strDate) {
        SimpleDateFormat in = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd");
        Date date;

        try {
            date = in.parse(strDate);
            if (date != null) {
                return out.format(date);
            } else {
                throw new AssertionError();
            }
        } catch (ParseException e) {
            Log.e(Config.TAG, "Error converting date: " + strDate + ": " + e.getMessage(), e);
            return strDate;
        }
    }

    /**
     * Posts an alert with the device's last known GPS position from Config and the local time of
     * the call. The coordinates are read with toString, so both Config values must be set.
     * Failures are turned into a message by resolveANError, which also writes them to the log
     * file.
     */
    public static void sendAlert(String message, String alarmCode, String alertTypeId) {

        String timeStamp = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();

        AndroidNetworking.post(Config.BASE_URL + "api/v2/alert")
            .addBodyParameter("gps_lat", Config.GPS_LAT.toString())
            .addBodyParameter("gps_long", Config.GPS_LONG.toString())
            .addBodyParameter("alert_type_id", alertTypeId)
            .addBodyParameter("alarm_code", alarmCode)
            .addBodyParameter("alert_text", message)
            .addBodyParameter("event_time", timeStamp)
            .addBodyParameter("imei", Config.IMEI)
            .addHeaders("Authorization", "Bearer " + Config.DEVICE_JWT)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d(Config.TAG, "ALERT CREATED" + response.toString());

                }

                @Override
                public void onError(ANError error) {
                    Log.e(Config.TAG, resolveANError(error, "POST", Config.BASE_URL + "api/v2/alert", true));
                }
            });
    }

    /**
     * Copies string1's questions and splices string2's questions in right after the one at index.
     * With base [A, B, C], merge [X, Y] and index 1, the result is [A, B, X, Y, C]. copyLast
     * repeats B after Y, and stopAtIndex drops C, so both together give [A, B, X, Y, B]. An index
     * outside the array returns a plain copy. A JSON error returns what was built before it.
     */
    public static JSONArray combineQuestionStrings(String string1, String string2, int index, boolean stopAtIndex, boolean copyLast){
        JSONArray questions = new JSONArray();

        try {
            JSONArray baseQuestions = new JSONArray(string1);
            for (int i = 0; i < baseQuestions.length(); i++) {
                JSONObject question = baseQuestions.getJSONObject(i);
                if (index == i) {
                    //add the original question as well
                    questions.put(question);
                    JSONArray mergeQuestions = new JSONArray(string2);

                    for (int j = 0; j < mergeQuestions.length(); j++) {
                        JSONObject newQuestion = mergeQuestions.getJSONObject(j);
                        questions.put(newQuestion);
                    }
                    if (copyLast) {
                        //re-add original question
                        questions.put(question);
                    }
                    if (stopAtIndex) {
                        //don't process any further questions
                        break;
                    }
                } else {
                    questions.put(question);
                }
            }
        } catch(JSONException je) {
            Log.e(Config.TAG, "Exception occurred: " +  je.getMessage());
        }
        return questions;
    }

    /**
     * Expands grouped questions: each question of type "99" is replaced by the questions of the
     * group whose key is in its "options" field, looked up through ChecklistController. Every
     * other question passes through with an empty "meta_data" added if it had none.
     */
    public static JSONArray mergeGroupedQuestions(Context context, String questionString) {
        //process grouped questions
        JSONArray result = new JSONArray();
        ChecklistController checklistController = new ChecklistController(context);
        try {
            JSONArray passedInQuestions = new JSONArray(questionString);
            for (int i = 0; i < passedInQuestions.length(); i++) {
                JSONObject question = passedInQuestions.getJSONObject(i);
                String questionTypeId = question.getString("question_type_id");

                // The id is compared as text. Android's getString also turns a numeric 99 into
                // "99", so both JSON forms match.
                if ("99".equals(questionTypeId)) { //grouped check question
                    QuestionGroupModel questionGroupModel = checklistController.readGroupedQuestion(question.getString("options"));
                    // A group lookup that returns id 0 or less drops the grouped question entirely
                    // rather than keeping it.
                    if (questionGroupModel.getId() > 0) {
                        JSONArray groupedQuestions = new JSONArray(questionGroupModel.getQuestions());
                        for(int k =0; k < groupedQuestions.length(); k++) {
                            int groupOrder = k + 1;
                            JSONObject newQuestion = groupedQuestions.getJSONObject(k);

                            // Tags each expanded question with its group key and 1-based position,
                            // so the second question of group "7" gets
                            // "question-group:7,group-order:2".
                            newQuestion.put("meta_data", "question-group:" + question.getString("options") + ",group-order:" + groupOrder);
                            result.put(newQuestion);
                        }
                    }

                } else {
                    if (!question.has("meta_data")) question.put("meta_data", "");
                    result.put(question);
                }
            }
        } catch(JSONException je) {
            Log.e(Config.TAG, "Error merging grouped questions: " +  je.getMessage());
        }
        return result;
    }


    /**
     * Shows a long-duration toast through the current theme, so messages take the theme's styling.
     */
    public static void toastie(Context context, String message) {
        Config.THEME.toast(context, message, Toast.LENGTH_LONG);
    }

    /** An alarm screen shows over the lock screen, turns the screen on and keeps it on. */
    public static void configureWindow(Activity activity) {
        activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void beepAndVibrate(Context context) {
        // Plays the beep on the alarm stream at maximum volume for 1000 ms, so it follows the
        // alarm volume rather than the media volume.
        final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
        tg.startTone(ToneGenerator.TONE_PROP_BEEP, 1000); // 1000ms is duration of beep

        Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        // API 26 and later take a VibrationEffect; older versions use the duration-only call. Both
        // vibrate for 500 ms.
        if (Build.VERSION.SDK_INT >= 26) {
            v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(500);
        }
    }

    /**
     * Powers the fingerprint module, then enables it through the sysfs control node. Any exception
     * from either step is only logged, so callers are never told that the reader stayed off.
     */
    public static void enableUsbFP() {
        Log.d(Config.TAG, "Enable USB FP reader");
        try {
            FingerPrint.fingerPrintPower(1);
            IoControl.getInstance().setIoStatus("/sys/dy_usbdev_control/usbfp_en", IoControl.IOSTATUS.ENABLE);
        } catch (Exception e) {

            Log.d(Config.TAG, "enableUsbFP Exception e = " + e);
        }
    }

    /**
     * Mirror of enableUsbFP: it cuts the module's power, then disables the sysfs node, logging and
     * ignoring any failure.
     */
    public static void disableUsbFP() {
        Log.d(Config.TAG, "Disable USB FP reader");
        try {
            FingerPrint.fingerPrintPower(0);
            IoControl.getInstance().setIoStatus("/sys/dy_usbdev_control/usbfp_en", IoControl.IOSTATUS.DISABLE);
        } catch (Exception e) {

            Log.d(Config.TAG, "disableUsbFP Exception e = " + e);
        }
    }

    /**
     * The ImageView must hold a BitmapDrawable: any other drawable type throws on the cast, and an
     * empty view makes getBitmap fail on null. invalidate only schedules a redraw and does not
     * change the drawable that is read.
     */
    public static Bitmap getImageBitmap(ImageView imageView) {
        imageView.invalidate();
        BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
        return drawable.getBitmap();
    }

    /**
     * Closes the patrol session when its end time has passed. It clears the saved patrol id and
     * staff login, shows the expiry toast and finishes the activity. The controller is closed by
     * try-with-resources.
     */
    public static void checkPatrolTimeEnds(Activity activity, Long patrolInstanceId) {
        Date now = new Date();
        try (PatrolInstanceController patrolInstanceController = new PatrolInstanceController(activity)) {
            PatrolInstance patrolInstance;
            patrolInstance = patrolInstanceController.getOne(patrolInstanceId);
            Log.d(Config.TAG, "Patrol ends: " + patrolInstance.getEndTime());
            // An end time that does not fit "yyyy-MM-dd HH:mm" throws ParseException. That is only
            // logged, so the activity stays open and the patrol log line below is skipped.
            Date endsAt = dateTimeFormatter.parse(patrolInstance.getEndTime());
            if (endsAt == null) {
                Log.d(Config.TAG, "Patrol end time is null");
                removePatrolStaffLoginSharedPreference(activity);
                activity.finish();
            } else {
                // after is strict, so a patrol ending at 10:30 is still valid at exactly
                // 10:30:00.000 and expires from the next millisecond.
                if (now.after(endsAt)) {
                    Log.d(Config.TAG, "Patrol time exceeded: " + dateTimeFormatter.format(endsAt));
                    removePatrolStaffLoginSharedPreference(activity);
                    toastie(activity, activity.getString(R.string.patrol_expired));
                    activity.finish();
                }
            }
            Util.patrolLogToFile("Util - checkPatrolTimeEnds - ", "patrol instance id: " + patrolInstanceId + " Checking patrol end time: " + patrolInstance.getEndTime());
        } catch (ParseException e) {
            Log.e(Config.TAG, "Error: " + e.getMessage());
        }
    }
    /**
     * Removes the two preference keys that tie the device to a running patrol and a logged-in
     * staff member, so the next check starts without them.
     */
    public static void removePatrolStaffLoginSharedPreference(Activity activity){
        Util.patrolLogToFile("Util - removePatrolStaffLoginSharedPreference - ", "Removing patrol instance id and staff login");
        MySharedPreference mySharedPreferences = new MySharedPreference(activity);
        mySharedPreferences.remove("patrolInstanceId");
        mySharedPreferences.remove("isUserStaffLoggedIn");
    }

    /**
     * Routes a staff member to the module's next screen and finishes the caller. Each module uses
     * only some parameters: slug for the checklist modules; name, questions and auto-restart for
     * "New Checklist"; the patrol id and alreadyAccepted for "Patrol". A module name matching no
     * case starts nothing and leaves the caller open.
     */
    public static void staffDetails(Activity activity, int staffId, String module, Long patrolInstanceId, String slug, String checklistName, String autoRestart, String autoRestartOffset, String checklistQuestions, boolean alreadyAccepted) {
        switch (module) {
            case "Patrol":
                Util.patrolLogToFile("Util - staffDetails - ", "patrol instance id: " + patrolInstanceId + " Go to DoPatrolActivity");

                //check staff against the patrol instance
                PatrolInstanceController patrolInstanceController = new PatrolInstanceController(activity);
                PatrolInstance patrolInstance = patrolInstanceController.getOne(patrolInstanceId);

                //lets update the staff id in the local db
                patrolInstance.setStaffId(staffId);
                // The staff id is written to the local patrol record before the starting screen
                // opens, so that screen reads the updated record. The server id comes from the
                // same record.
                patrolInstanceController.updateStaffId(patrolInstance);

                Intent patrolStarting = new Intent(activity, PatrolStartingActivity.class);
                patrolStarting.putExtra("patrolInstanceId", patrolInstanceId);
                patrolStarting.putExtra("serverId", patrolInstance.getRemoteId());
                patrolStarting.putExtra("staffId", staffId);
                patrolStarting.putExtra("alreadyAccepted", alreadyAccepted);

                // A staff id of 0 is the marker that the staff login step was skipped.
                if (staffId == 0) patrolStarting.putExtra("staffLoginBypassed", true);

                activity.startActivity(patrolStarting);
                activity.finish();
                break;

            case "Incident":
                Intent incident = new Intent(activity, IncidentReportActivity.class);
                incident.putExtra("staff_id", staffId);
                activity.startActivity(incident);
                activity.finish();
                break;

            case "Checklist":
                Intent myRefresh = new Intent(activity, DoChecklistActivity.class);
                myRefresh.putExtra("slug", slug);
                myRefresh.putExtra("staff_id", staffId);
                myRefresh.putExtra("container", "Checklist");
                myRefresh.putExtra("resumed", false);
                myRefresh.putExtra("attached", false);
                activity.startActivity(myRefresh);
                activity.finish();
                break;

            case "PAC":
                Intent pac_intent;

                // Person visitor codes take precedence over estate visitor codes; with neither
                // enabled, the flow opens the direction choice screen.
                if (Config.PAC_VISITOR_CODES) {
                    pac_intent = new Intent(activity, PersonCodeActivity.class);
                } else if (Config.PAC_ESTATE_VISITOR_CODES) {
                    pac_intent = new Intent(activity, EstateVisitorCodeActivity.class);
                } else {
                    pac_intent = new Intent(activity, DirectionActivity.class);
                }
                pac_intent.putExtra("handle", "Person");
                pac_intent.putExtra("staff_id", staffId);
                activity.startActivity(pac_intent);
                activity.finish();
                break;

            case "VAC":
                Intent vac_intent;

                // Same precedence as the PAC case, using the vehicle code screen, plus a
                // "Standard" mode extra.
                if (Config.VAC_VISITOR_CODES) {
                    vac_intent = new Intent(activity, VehicleVisitorCodeActivity.class);
                } else if (Config.VAC_ESTATE_VISITOR_CODES) {
                    vac_intent = new Intent(activity, EstateVisitorCodeActivity.class);
                } else {
                    vac_intent = new Intent(activity, DirectionActivity.class);
                }
                vac_intent.putExtra("mode", "Standard");
                vac_intent.putExtra("handle", "Vehicle");
                vac_intent.putExtra("staff_id", staffId);
                activity.startActivity(vac_intent);
                activity.finish();
                break;

            case "New Checklist":
                Intent cl = new Intent(activity, DoChecklistActivity.class);
                cl.putExtra("slug", slug);
                cl.putExtra("staff_id", staffId);
                cl.putExtra("name", checklistName);
                cl.putExtra("auto_restart", autoRestart);
                cl.putExtra("auto_restart_offset", autoRestartOffset);
                cl.putExtra("play_sound", false);
                cl.putExtra("attached", false);
                cl.putExtra("resumed", false);
                cl.putExtra("container", "Checklist");
                cl.putExtra("questions", checklistQuestions);
                activity.startActivity(cl);
                activity.finish();
                break;
        }
    }

    /**
     * Set the scanner logo to the correct image based on the scan type id
     * @param logo the ImageView
     *
     * @param scanTypeId the scantype id for the container
     */
    /**
     * Set the scanner logo from the kind of data a scan screen is asked for ("barcode",
     * "idDocument", "vehicleDisk"); anything else hides it.
     */
    public static void setScannerOverlayImage(ImageView logo, String dataType) {
        // Maps the data type to the numeric ids below, so "idDocument" shows the driver licence
        // image. Any other value, including null, maps to 0 and hides the logo.
        setScannerOverlayImage(logo, "barcode".equals(dataType) ? 1 : "idDocument".equals(dataType) ? 2 : "vehicleDisk".equals(dataType) ? 3 : 0);
    }

    /**
     * Known ids only set the image and never set the view visible again, so a logo hidden by an
     * earlier call with an unknown id stays hidden.
     */
    public static void setScannerOverlayImage(ImageView logo, int scanTypeId) {
        switch (scanTypeId) {
            case 1:
                logo.setImageResource(R.drawable.generic_barcode);
                break;
            case 2:
                logo.setImageResource(R.drawable.driver_license);
                break;
            case 3:
                logo.setImageResource(R.drawable.vehicle_license_disk);
                break;
            default:
                logo.setVisibility(View.GONE);
        }
    }
}
