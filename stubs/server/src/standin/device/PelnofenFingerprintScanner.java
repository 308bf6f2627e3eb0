// Stand-in for the native fingerprint module of the fingerprint terminal (a device: its native libraries
// are not here). Robolectric instruments cn.com.pelnofen (robolectric.properties), so the present
// cn/com/pelnofen/fp/FingerprintScanner loads and its native calls come here; the calls not named here
// answer 0 (success). The simulated module always has the same finger on it as the other readers'
// stand-ins: its image is a fixed test pattern, and Bione's feature of it is a digest of that image.
package standin.device;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import cn.com.pelnofen.fp.FingerprintImage;
import cn.com.pelnofen.fp.FingerprintScanner;
import cn.com.pelnofen.util.Result;

@Implements(FingerprintScanner.class)
public class PelnofenFingerprintScanner {

    private static final int SIZE = 64;

    @Implementation
    protected Result getFirmwareVersion() {
        return new Result(FingerprintScanner.RESULT_OK, "stand-in");
    }

    @Implementation
    protected Result getSerial() {
        return new Result(FingerprintScanner.RESULT_OK, "0000");
    }

    @Implementation
    protected Result capture() {
        byte[] image = new byte[SIZE * SIZE];
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                image[y * SIZE + x] = (byte) ((x ^ y) * 4);
            }
        }
        FingerprintImage finger = ReflectionHelpers.callConstructor(FingerprintImage.class,
                ClassParameter.from(byte[].class, image), ClassParameter.from(int.class, SIZE),
                ClassParameter.from(int.class, SIZE));
        return new Result(FingerprintScanner.RESULT_OK, finger);
    }
}
