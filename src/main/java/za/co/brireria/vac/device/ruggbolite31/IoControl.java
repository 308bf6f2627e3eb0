package za.co.brireria.vac.device.ruggbolite31;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Switches the RuggboLite's peripherals through their sysfs files ("1" on, "0" off). Off the
 * device the file is absent and the write fails with an IOException, which the callers log.
 */
public class IoControl {

    public enum IOSTATUS {ENABLE, DISABLE}

    private static final IoControl INSTANCE = new IoControl();

    public static IoControl getInstance() {
        return INSTANCE;
    }

    /**
     * Each call opens, writes one character and closes the file; FileWriter truncates first, so
     * the file holds only that value. Failures surface as IOException.
     */
    public void setIoStatus(String path, IOSTATUS status) throws IOException {
        try (FileWriter writer = new FileWriter(path)) {
            writer.write(status == IOSTATUS.ENABLE ? "1" : "0");
        }
    }
}
