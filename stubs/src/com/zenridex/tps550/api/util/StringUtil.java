// Stand-in for the terminal vendor's SDK utility (a device SDK, not here): the device models that
// reader/SmartCardReader2 compares SystemUtil.getDeviceType() with.
package com.zenridex.tps550.api.util;

public class StringUtil {

    public enum DeviceModelEnum {
        TPS900,
        TPS900MB,
        TPS390P,
        TPS390L,
        TPS320,
        TPS360IC,
        TPS450CIC
    }
}
