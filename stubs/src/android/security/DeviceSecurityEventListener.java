// Stand-in for the fingerprint terminal's vendor-ROM security event callback (see DeviceSecurityManager).
package android.security;

public interface DeviceSecurityEventListener {

    void onAntiDismantleStatusChanged(int prevStatus, int newStatus);

    void onDoorSensorStatusChanged(int prevStatus, int newStatus);

    void onAlarmStatusChanged(int prevStatus, int newStatus);

    void onExitButtonStatusChanged(int prevStatus, int newStatus);
}
