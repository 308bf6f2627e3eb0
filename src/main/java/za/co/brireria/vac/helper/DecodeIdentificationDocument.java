package za.co.brireria.vac.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.model.IdentificationModel;

/**
 * An identity document from a scan: a 720-byte PDF417 block is an SA driving licence card, text in
 * one of IdentificationModel's layouts is an ID card or licence, any other text is a plain
 * barcode whose text stands as the number ("Barcode"). A card that cannot be decoded is "Invalid".
 */
public class DecodeIdentificationDocument {

    public interface Callback {
        void onDecoded(DecodeIdentificationDocument document);
    }

    /**
     * Stays "Invalid" unless decoding yields a type; note the model's own marker is lowercase
     * "invalid".
     */
    private String idType = "Invalid";
    private String idNumber;
    private String name;
    private String gender;
    private String driversLicenseExpiry;
    private String documentNumber;
    private Bitmap photo;

    public DecodeIdentificationDocument(String barcode, byte[] barcodeBytes) {
        IdentificationModel id = null;
        try {
            // Raw bytes come first: exactly 720 bytes are read as a licence card block and the
            // text is then ignored.
            if (barcodeBytes != null && barcodeBytes.length == 720) {
                id = new IdentificationModel(barcodeBytes);
            } else if (barcode != null) {
                id = new IdentificationModel(barcode);
            }
        } catch (RuntimeException e) {
            Log.e(Config.TAG, "Unreadable identity document", e);
        }
        if (id != null && id.getType() != null && !"invalid".equals(id.getType())) {
            idType = id.getType();
            idNumber = id.getIdNumber();
            name = id.getName();
            gender = id.getGender();
            driversLicenseExpiry = id.getExpiry();
            photo = id.getPhoto();
        } else if (id != null && id.getType() == null && barcode != null && !barcode.isEmpty()) {
            idType = "Barcode";
            idNumber = barcode.trim();
            name = "";
        }
    }

    /** Decodes off the main thread and hands the document (null on failure) to the main thread. */
    public static void decodeAsync(Context context, String barcode, byte[] barcodeBytes, Callback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            DecodeIdentificationDocument document;
            try {
                document = new DecodeIdentificationDocument(barcode, barcodeBytes);
            } catch (RuntimeException e) {
                document = null;
            }
            DecodeIdentificationDocument result = document;
            // result is a final copy the lambda can capture; the callback runs on the main thread
            // on success and failure alike.
            main.post(() -> callback.onDecoded(result));
        }).start();
    }

    public String getIdType() { return idType; }

    public String getIdNumber() { return idNumber; }

    public String getName() { return name; }

    public String getGender() { return gender; }

    public String getDriversLicenseExpiry() { return driversLicenseExpiry; }

    public String getDocumentNumber() { return documentNumber; }

    public Bitmap getPhoto() { return photo; }

    @Override
    public String toString() {
        // Nulls print as "null", so an undecoded document reads "Invalid: null, null".
        return idType + ": " + name + ", " + idNumber;
    }
}
