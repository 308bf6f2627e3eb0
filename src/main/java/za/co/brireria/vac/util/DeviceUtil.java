/*
 * Answers device and country capability checks from Config constants.
 */
package za.co.brireria.vac.util;

import za.co.brireria.vac.Config;

public class DeviceUtil {
    /**
     * Returns true on an RG360 device whatever the country. Otherwise it returns true unless the
     * country is one of the four listed.
     */
    public static boolean cantScanVehicle() {
        if (Config.DEVICE.equals("RG360")) {
            return true;
        }
        return !Config.COUNTRY.equals("South Africa") && !Config.COUNTRY.equals("Namibia") && !Config.COUNTRY.equals("Eswatini") && !Config.COUNTRY.equals("Mozambique");
    }

    public static boolean notInSouthAfrica() {
        return !Config.COUNTRY.equals("South Africa");
    }
}
