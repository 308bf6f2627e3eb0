/*
 * Wraps the barcode scanner for one Android context: RunScanner posts the scanner setup to the
 * main thread, and each scanned payload comes back to the result listener, which sorts it by
 * length and leading bytes. Payloads of 720 or 723 bytes, and 724- or 725-byte payloads rebuilt to
 * 720 bytes, go to DecryptSADL, which decodes a DrivingLicenseCard and its image and reports them
 * through OnSadlDecrypted. Every other payload goes to OnRawBarcodeScanned as a Latin-1 string.
 * Failures are only printed or shown as a short toast, never thrown to the caller.
 */
package co.za.fenvinor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import co.za.fenvinor.pdf417.DarwinBarcodeScanner;
import co.za.fenvinor.pdf417.DarwinBarcodeScannerBuilder;
import co.za.fenvinor.zardc.deserialize;
import co.za.fenvinor.zardc.dlcard.DrivingLicenseCard;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Abstract so that callers create a subclass; both hooks have empty bodies, so a subclass
 * overrides only the ones it needs.
 */
public abstract class SadlScanner
{
    /**
     * Must be an Activity by the time RunScanner is called, because startScan casts it; it is also
     * the context for toasts.
     */
    private Context _context;
    /**
     * Passed unchanged to deserialize.DecodeImage as its first argument on every decode.
     */
    private String _packagePath;

    /**
     * Receives each payload that matches none of the decryptable shapes, on the main thread where
     * the scanner delivers its results.
     */
    public void OnRawBarcodeScanned(String rawBarcode){
    }

    /**
     * Called only when both the card decode and the image decode succeed; a null image shows a
     * toast instead, and this hook is not called.
     */
    public void OnSadlDecrypted(DrivingLicenseCard sadl, Bitmap sadl_image){
    }


    /**
     * Any exception from either decode step is caught and printed, so a payload that fails to
     * decode produces neither a hook call nor a toast.
     */
    private void DecryptSADL(byte[] rawBarcode){
        try{
            DrivingLicenseCard card_info = new DrivingLicenseCard();
            card_info = deserialize.Decode(rawBarcode);
            Bitmap bitmap=deserialize.DecodeImage(_packagePath, card_info);

            if(bitmap!=null)
                OnSadlDecrypted(card_info, bitmap);
            else
                SendToastShort(_context, "Image Decoding Failed!");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void SendToastLong(final Context context, final String text) {
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The toast is posted to a Handler on the main looper so it shows on the UI thread even when
     * called from another thread; it appears after this method returns.
     */
    private void SendToastShort(final Context context, final String text) {
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores both arguments without checks; nothing runs until RunScanner is called.
     */
    public SadlScanner(Context ctx, String packagePath){
        _context = ctx;
        _packagePath = packagePath;
    }

    private void startScan() {
        ArrayList<Float> undulationBins = new ArrayList<Float>();


        undulationBins.add(5.2f);
        undulationBins.add(10.3f);
        undulationBins.add(15.3f);
        undulationBins.add(20.4f);
        undulationBins.add(25.2f);
        undulationBins.add(30.6f);
        undulationBins.add(45.3f);
        undulationBins.add(50.9f);

        float[] floatArray = new float[undulationBins.size()];

        int i = 0;
        for (Float f : undulationBins) {
            floatArray[i++] = (f != null ? f : Float.NaN);
        }

        try {

            // Builder setup and the scan run inside a Runnable on the main looper, so they happen
            // later on the UI thread; the surrounding catch sees only failures to post, not
            // failures inside the Runnable.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // The cast throws ClassCastException on the main thread when _context is not
                    // an Activity, and nothing inside the Runnable catches it.
                    DarwinBarcodeScanner mDarwinBarcodeScanner = new DarwinBarcodeScannerBuilder()
                            .withActivity((Activity) _context)
                            .withEnableAutoFocus(true)
                            .withFlashLightEnabledByDefault()
                            .withBarcodeFormats(0)
                            .withBleepEnabled(true)
                            .withBackfacingCamera()
                            .withText("Scanning...")
                            .withResultListener(new DarwinBarcodeScanner.OnResultListener() {
                                @Override
                                public void onRawResult(byte[] rawBarcode) {
                                    // Exceptions from the length checks and from the hooks are
                                    // caught and printed here, so the listener never throws back
                                    // into the scanner.
                                    try {
                                        // 724 bytes with 0x3F at bytes 4..7:
                                        // replace those four bytes with two 0x00 bytes
                                        if (rawBarcode.length == 724 &&
                                                rawBarcode[4] == 0x3F &&
                                                rawBarcode[5] == 0x3F &&
                                                rawBarcode[6] == 0x3F &&
                                                rawBarcode[7] == 0x3F) {
                                            // Example for 724 bytes: output bytes 0..3 are raw
                                            // 0..3, bytes 4..5 are zero, and bytes 6..719 are raw
                                            // 8..721, giving 4 + 2 + 714 = 720; raw bytes 722 and
                                            // 723 are not copied.
                                            byte[] sadlpadded = new byte[2];
                                            sadlpadded[0] = 0x00;
                                            sadlpadded[1] = 0x00;

                                            byte[] sadlencoded = new byte[720];
                                            System.arraycopy(rawBarcode, 0, sadlencoded, 0, 4);
                                            System.arraycopy(sadlpadded, 0, sadlencoded, 4, 2);
                                            System.arraycopy(rawBarcode, 8, sadlencoded, 6, 714);

                                            DecryptSADL(sadlencoded);
                                        }


                                        // 725 bytes with 0x3F at bytes 4..7:
                                        // same as above, the trailing byte is dropped
                                        else if (rawBarcode.length == 725 &&
                                                rawBarcode[4] == 0x3F &&
                                                rawBarcode[5] == 0x3F &&
                                                rawBarcode[6] == 0x3F &&
                                                rawBarcode[7] == 0x3F) {
                                            // With 725 bytes the same copies leave raw bytes 722,
                                            // 723 and 724 out of the 720-byte result.
                                            byte[] sadlpadded = new byte[2];
                                            sadlpadded[0] = 0x00;
                                            sadlpadded[1] = 0x00;

                                            byte[] sadlencoded = new byte[720];
                                            System.arraycopy(rawBarcode, 0, sadlencoded, 0, 4);
                                            System.arraycopy(sadlpadded, 0, sadlencoded, 4, 2);
                                            System.arraycopy(rawBarcode, 8, sadlencoded, 6, 714);

                                            DecryptSADL(sadlencoded);
                                        }

                                        // 720 or 723 bytes: decrypt as is
                                        else if (rawBarcode.length == 720 ||
                                                rawBarcode.length == 723) {
                                            // No rebuild or trimming happens in this branch, so a
                                            // 723-byte payload reaches DecryptSADL at its full
                                            // length.
                                            DecryptSADL(rawBarcode);
                                        } else {
                                            // Any other barcode is passed on as a raw string
                                            String strRawString = new String(rawBarcode, StandardCharsets.ISO_8859_1);
                                            OnRawBarcodeScanned(strRawString);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .build();
                    // When a permission is missing this call only requests it and returns, so
                    // RunScanner has to be called again once it is granted.
                    mDarwinBarcodeScanner.startScan();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns true once the setup is posted; true does not mean a barcode was read or even that
     * scanning started, since that happens later on the main thread and results arrive only
     * through the hooks.
     */
    public boolean RunScanner(){
        try {
            startScan();
            return true;
        } catch (Exception e) {
            return false;
        }
    }


}
