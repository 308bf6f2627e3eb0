/*
 * Base class for device security callbacks: each of the four hooks receives a previous and a new
 * status code, and each does nothing unless a subclass overrides it.
 */
package cn.com.pelnofen.dev;

public abstract class DeviceSecurityEventListener {
    public void onAntiDismantleStatusChanged(int prevStatus, int newStatus) {
    }

    public void onDoorSensorStatusChanged(int prevStatus, int newStatus) {
    }

    public void onAlarmStatusChanged(int prevStatus, int newStatus) {
    }

    public void onExitButtonStatusChanged(int prevStatus, int newStatus) {
    }
}
