// Stand-in for the fingerprint terminal's vendor-ROM hardware watchdog: a device. Off that ROM it
// is never enabled and never resets the machine.
package android.hardware;

public class WatchdogManager {

    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    public void kick() {
    }

    public int getTimeout() {
        return 0;
    }
}
