package za.co.brireria.vac.device;

import za.co.brireria.vac.util.DeviceUtil;

/**
 * The device the app runs on, known by its build codename (Config.THIS_DEVICE).
 */
public class Device {

    public final String codename;

    public Device(String codename) {
        this.codename = codename;
    }

    /**
     * DeviceUtil gives the answer; the codename plays no part in it.
     */
    public boolean cantScanVehicle() {
        return DeviceUtil.cantScanVehicle();
    }
}
