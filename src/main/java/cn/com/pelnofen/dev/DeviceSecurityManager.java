/*
 * Adapts the platform android.security.DeviceSecurityManager system service for callers of this
 * package. Status queries pass straight through, and listeners are bridged. Each registered
 * DeviceSecurityEventListener is wrapped in a platform listener that forwards all four status
 * events. The pair is kept in a map so that unregistering can hand the platform the same wrapper
 * it was given. Registration and removal both lock that map, so a listener is registered with the
 * platform at most once, however many threads call in.
 */
package cn.com.pelnofen.dev;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class DeviceSecurityManager {
    public static final int ANTI_DISMANTLE_TYPE_NONE = 0;
    public static final int ANTI_DISMANTLE_TYPE_SWITCH = 1;
    public static final int ANTI_DISMANTLE_TYPE_MCU = 2;
    public static final int ANTI_DISMANTLE_TYPE_SECURITY_CHIP = 3;

    /**
     * Each status family below uses 0 for unknown, 1 for the normal state and 2 for the changed
     * one, e.g. DOOR_SENSOR_STATUS_OPENED is 2.
     */
    public static final int ANTI_DISMANTLE_STATUS_UNKNOWN = 0;
    public static final int ANTI_DISMANTLE_STATUS_NORMAL = 1;
    public static final int ANTI_DISMANTLE_STATUS_DISASSEMBLED = 2;

    public static final int DOOR_SENSOR_STATUS_UNKNOWN = 0;
    public static final int DOOR_SENSOR_STATUS_CLOSED = 1;
    public static final int DOOR_SENSOR_STATUS_OPENED = 2;

    public static final int ALARM_STATUS_UNKNOWN = 0;
    public static final int ALARM_STATUS_INACTIVATED = 1;
    public static final int ALARM_STATUS_ACTIVATED = 2;

    public static final int EXIT_BUTTON_STATUS_UNKNOWN = 0;
    public static final int EXIT_BUTTON_STATUS_RELEASED = 1;
    public static final int EXIT_BUTTON_STATUS_PRESSED = 2;

    private android.security.DeviceSecurityManager mDeviceSecurityManager;
    /**
     * Keyed by the caller's listener, with the platform wrapper built for it as the value; unless
     * a subclass overrides equals, lookups match by instance.
     */
    private Map<DeviceSecurityEventListener, android.security.DeviceSecurityEventListener> mMap;

    public DeviceSecurityManager(Context context) {
        mDeviceSecurityManager = context.getSystemService(android.security.DeviceSecurityManager.class);
        mMap = new HashMap<>();
    }

    /**
     * Like the other getters, returns the platform's int unchanged; nothing here maps it onto the
     * constants above.
     */
    public int getAntiDismantleType() {
        return mDeviceSecurityManager.getAntiDismantleType();
    }

    public int getAntiDismantleStatus() {
        return mDeviceSecurityManager.getAntiDismantleStatus();
    }

    public void resetAntiDismantleStatus() {
        mDeviceSecurityManager.resetAntiDismantleStatus();
    }

    public int getDoorSensorStatus() {
        return mDeviceSecurityManager.getDoorSensorStatus();
    }

    public int getAlarmStatus() {
        return mDeviceSecurityManager.getAlarmStatus();
    }

    public int getExitButtonStatus() {
        return mDeviceSecurityManager.getExitButtonStatus();
    }

    public void registerCallback(DeviceSecurityEventListener listener) {
        synchronized (mMap) {
            // A listener already in the map returns early, so a second registration neither builds
            // another wrapper nor registers twice with the platform.
            if (mMap.get(listener) != null) {
                return;
            }

            // The wrapper captures listener and forwards each platform event with its arguments
            // untouched, e.g. a door going from 1 to 2 arrives as onDoorSensorStatusChanged(1, 2).
            android.security.DeviceSecurityEventListener callback =
                    new android.security.DeviceSecurityEventListener() {
                        @Override
                        public void onAntiDismantleStatusChanged(int prevStatus, int newStatus) {
                            listener.onAntiDismantleStatusChanged(prevStatus, newStatus);
                        }

                        @Override
                        public void onDoorSensorStatusChanged(int prevStatus, int newStatus) {
                            listener.onDoorSensorStatusChanged(prevStatus, newStatus);
                        }

                        @Override
                        public void onAlarmStatusChanged(int prevStatus, int newStatus) {
                            listener.onAlarmStatusChanged(prevStatus, newStatus);
                        }

                        @Override
                        public void onExitButtonStatusChanged(int prevStatus, int newStatus) {
                            listener.onExitButtonStatusChanged(prevStatus, newStatus);
                        }
                    };

            mDeviceSecurityManager.registerCallback(callback);
            // Stored only after the platform call returns, so if registration throws the map keeps
            // no entry and a later retry builds a fresh wrapper.
            mMap.put(listener, callback);
        }
    }

    public void unregisterCallback(DeviceSecurityEventListener listener) {
        synchronized (mMap) {
            // An unknown listener is ignored; for a known one, the stored wrapper, not the
            // caller's object, is what the platform must unregister.
            if (mMap.get(listener) != null) {
                mDeviceSecurityManager.unregisterCallback(mMap.get(listener));
                mMap.remove(listener);
            }
        }
    }
}
