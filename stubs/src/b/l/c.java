// Stand-in for the USB fingerprint reader SDK (obfuscated; a device's SDK): what a capture is answered to.
package b.l;

import android.graphics.Bitmap;

public interface c {

    /** The capture failed with an error code and its text. */
    void a(Object context, int errorCode, String error);

    /** A finger was captured: its image, its template (when asked for) and the finger's state. */
    boolean a(Object context, Bitmap image, h.m template, h.d state);
}
