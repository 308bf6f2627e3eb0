// Stand-in for the USB fingerprint reader SDK (obfuscated; a device's SDK): the reader factory. Off the
// device there is no USB reader, so the factory attaches one simulated reader (h) as soon as it is made,
// and tells its owner through a(i.a_2, Object) on the main thread, as the SDK tells of a plugged-in reader.
package b.l;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public abstract class f {

    private final List<h> devices = new ArrayList<>();

    public f(Context context) {
        new Handler(Looper.getMainLooper()).post(() -> attach(new h()));
    }

    /** Told when a reader is attached or detached. */
    public abstract void a(i.a_2 event, Object device);

    private void attach(h device) {
        synchronized (devices) {
            devices.add(device);
        }
        a(i.a_2.DEVICE_ATTACHED, device);
    }

    /** Adds a USB device the app got the permission for: the simulated reader stands for it. */
    public boolean a(UsbDevice device) {
        attach(new h());
        return true;
    }

    /** The number of readers attached. */
    public int c() {
        synchronized (devices) {
            return devices.size();
        }
    }

    /** The reader at index, or null. */
    public h a(int index) {
        synchronized (devices) {
            return index < devices.size() ? devices.get(index) : null;
        }
    }

    /** Closes the factory and lets go of its readers. */
    public void b() {
        synchronized (devices) {
            devices.clear();
        }
    }
}
