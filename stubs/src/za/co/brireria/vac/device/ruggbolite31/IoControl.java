// Stand-in for the rugged terminal vendor's GPIO helper (outside code, not available here): sets a
// device line by writing 1 or 0 to its sysfs file. Where the file does not exist (any other device),
// the write fails with an IOException, which the callers catch.
package za.co.brireria.vac.device.ruggbolite31;

import java.io.FileWriter;
import java.io.IOException;

public class IoControl {

    public enum IOSTATUS { ENABLE, DISABLE }

    private static final IoControl INSTANCE = new IoControl();

    public static IoControl getInstance() {
        return INSTANCE;
    }

    public void setIoStatus(String path, IOSTATUS status) throws IOException {
        try (FileWriter writer = new FileWriter(path)) {
            writer.write(status == IOSTATUS.ENABLE ? "1" : "0");
        }
    }
}
