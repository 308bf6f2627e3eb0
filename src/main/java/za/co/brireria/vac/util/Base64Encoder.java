package za.co.brireria.vac.util;

import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Base64 text of a file, as the receipt printer takes a signature image. */
public class Base64Encoder {

    /**
     * NO_WRAP gives one line with no line breaks. The whole file is read into memory.
     */
    public static String encodeFile(String path) throws IOException {
        return Base64.encodeToString(Files.readAllBytes(new File(path).toPath()), Base64.NO_WRAP);
    }
}
