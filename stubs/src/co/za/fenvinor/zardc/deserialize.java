package co.za.fenvinor.zardc;

import android.graphics.Bitmap;

import co.za.fenvinor.zardc.dlcard.DrivingLicenseCard;

/**
 * Stand-in for the licensed SA driving-licence card decoder (outside code, not served by any
 * registry). Its licence check always refuses here, so no card is decoded: Decode answers null,
 * as the real decoder does for a card it may not read, and there is no photo.
 */
public class deserialize {

    public static DrivingLicenseCard Decode(byte[] data) {
        return null;
    }

    public static Bitmap DecodeImage(String packageName, DrivingLicenseCard card) {
        return null;
    }
}
