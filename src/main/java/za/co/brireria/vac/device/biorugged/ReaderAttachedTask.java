/*
 * Polls the factory supplier once a second until it returns a factory or 20 polls have passed. If
 * a factory exists by then, its entry at index 0 goes to the consumer. The task blocks its thread
 * while it sleeps, so running it on the UI thread would freeze the screen.
 */
package za.co.brireria.vac.device.biorugged;

import android.os.SystemClock;
import android.util.Log;

import java.util.function.Consumer;
import java.util.function.Supplier;

import za.co.brireria.vac.Config;

/** Takes the first attached reader as a screen's reader, waiting up to 20 s for the screen's factory. */
public class ReaderAttachedTask implements Runnable {

    private final Supplier<b.l.f> factory;
    private final Consumer<b.l.h> attached;

    public ReaderAttachedTask(Supplier<b.l.f> factory, Consumer<b.l.h> attached) {
        this.factory = factory;
        this.attached = attached;
    }

    @Override
    public void run() {
        int count = 0;
        while (factory.get() == null) {
            // At most 20 sleeps of one second, about 20 s in all. If there is still no factory,
            // nothing is passed on.
            if (count >= 20)
                break;
            SystemClock.sleep(1000);
            count++;
        }
        if (factory.get() != null) {
            // The supplier is read again here, so a factory set during the last sleep is still
            // used.
            b.l.h device = factory.get().a(0);
            attached.accept(device);
            Log.d(Config.TAG, "mCurrentDevice attached : " + device);
        }
    }
}
