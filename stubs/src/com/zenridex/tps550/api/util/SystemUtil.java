// Stand-in for the terminal vendor's SDK utility (a device SDK, not here): the device model as the ordinal of
// StringUtil.DeviceModelEnum, read from Android's model name; -1 on any other device (as here).
package com.zenridex.tps550.api.util;

import android.os.Build;

public class SystemUtil {

    public static int getDeviceType() {
        for (StringUtil.DeviceModelEnum model : StringUtil.DeviceModelEnum.values()) {
            if (model.name().equalsIgnoreCase(Build.MODEL)) {
                return model.ordinal();
            }
        }
        return -1;
    }
}
