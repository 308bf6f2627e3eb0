// Stand-in for the fingerprint terminal's vendor-ROM security service (tamper switch, door sensor,
// alarm, exit button): a device. Off that ROM no such service exists, so nothing ever changes.
package android.security;

public class DeviceSecurityManager {

    public int getAntiDismantleType() {
        return 0;
    }

    public int getAntiDismantleStatus() {
        return 0;
    }

    public void resetAntiDismantleStatus() {
    }

    public int getDoorSensorStatus() {
        return 0;
    }

    public int getAlarmStatus() {
        return 0;
    }

    public int getExitButtonStatus() {
        return 0;
    }

    public void registerCallback(DeviceSecurityEventListener listener) {
    }

    public void unregisterCallback(DeviceSecurityEventListener listener) {
    }
}
