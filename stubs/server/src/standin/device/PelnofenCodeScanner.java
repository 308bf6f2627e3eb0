// Stand-in for the native QR/PDF417 engine of the fingerprint terminal (a device: its native libraries are
// not here). Robolectric instruments cn.com.pelnofen (robolectric.properties), so the present
// cn/com/pelnofen/qrc/CodeScanner loads and its native calls come here. No code is in front of the engine
// until a test puts one there; a scan waits a second for it and otherwise times out, as the engine does.
package standin.device;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import cn.com.pelnofen.qrc.CodeScanner;
import cn.com.pelnofen.util.Result;

@Implements(CodeScanner.class)
public class PelnofenCodeScanner {

    private static final BlockingQueue<byte[]> codes = new LinkedBlockingQueue<>();

    /** Holds a code in front of the engine: the next scan reads it. */
    public static void present(byte[] code) {
        codes.add(code);
    }

    @Implementation
    protected int open() {
        return CodeScanner.RESULT_OK;
    }

    @Implementation
    protected Result scan() {
        try {
            byte[] code = codes.poll(1, TimeUnit.SECONDS);
            return code == null ? new Result(CodeScanner.TIMEOUT) : new Result(CodeScanner.RESULT_OK, code);
        } catch (InterruptedException e) {
            return new Result(CodeScanner.TIMEOUT);
        }
    }
}
