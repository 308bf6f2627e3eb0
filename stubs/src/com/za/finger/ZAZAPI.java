// Stand-in for the serial fingerprint module's SDK of the U9000 handheld (a device). The simulated module
// always has the same finger on it: its image is a fixed test pattern, and the template made from it is a
// digest of that image. It keeps char buffers and a template library like the module does; a search finds
// the library page whose template equals the buffer's.
package com.za.finger;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ZAZAPI {

    private static final int OK = 0;
    private static final int NOT_FOUND = 9;
    private static final int NO_TEMPLATE = 10;
    private static final int BAD_PAGE = 11;
    private static final int LIBRARY_SIZE = 1000;

    private final Map<Integer, byte[]> buffers = new HashMap<>();
    private final Map<Integer, byte[]> library = new HashMap<>();
    private byte[] image;

    /** The fixed test image of the simulated module (64 x 64 grey levels). */
    private static byte[] testImage() {
        byte[] image = new byte[64 * 64];
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image[y * 64 + x] = (byte) ((x ^ y) * 4);
            }
        }
        return image;
    }

    /** Powers the module on ("1") or off ("0"). */
    public static void a(String state) {
    }

    public int OpenDevice(byte[] port, int baudRate) {
        return OK;
    }

    public int TestConection() {
        return OK;
    }

    public int CloseDevice() {
        return OK;
    }

    public int GetImage() {
        image = testImage();
        return OK;
    }

    public int GenChar(int bufferId) {
        if (image == null) return NO_TEMPLATE;
        try {
            buffers.put(bufferId, MessageDigest.getInstance("SHA-256").digest(image));
        } catch (Exception e) {
            return NO_TEMPLATE;
        }
        return OK;
    }

    public int DownChar(int bufferId, byte[] template) {
        buffers.put(bufferId, template.clone());
        return OK;
    }

    /** Makes the model in buffer modelId from the template in buffer bufferId. */
    public int Merge(int bufferId, int modelId) {
        byte[] template = buffers.get(bufferId);
        if (template == null) return NO_TEMPLATE;
        buffers.put(modelId, template);
        return OK;
    }

    /** Copies the template in buffer bufferId out of the module. */
    public int UpChar(int bufferId, byte[] template, int[] length) {
        byte[] t = buffers.get(bufferId);
        if (t == null) return NO_TEMPLATE;
        System.arraycopy(t, 0, template, 0, t.length);
        length[0] = t.length;
        return OK;
    }

    public int StoreChar(int bufferId, int pageId, int[] result) {
        byte[] template = buffers.get(bufferId);
        if (template == null) return NO_TEMPLATE;
        if (pageId < 0 || pageId >= LIBRARY_SIZE) return BAD_PAGE;
        library.put(pageId, template);
        result[0] = pageId;
        return OK;
    }

    public int DelChar(int startPage, int count, int[] deleted) {
        int n = 0;
        for (int page = startPage; page < startPage + count; page++) {
            if (library.remove(page) != null) n++;
        }
        deleted[0] = n;
        return OK;
    }

    public int GetEmptyID(int startPage, int endPage, int[] emptyId) {
        for (int page = startPage; page < endPage; page++) {
            if (!library.containsKey(page)) {
                emptyId[0] = page;
                return OK;
            }
        }
        return BAD_PAGE;
    }

    public int SearchChar(int bufferId, int[] pageId, int[] score) {
        byte[] template = buffers.get(bufferId);
        if (template == null) return NO_TEMPLATE;
        for (Map.Entry<Integer, byte[]> page : library.entrySet()) {
            if (Arrays.equals(page.getValue(), template)) {
                pageId[0] = page.getKey();
                score[0] = 100;
                return OK;
            }
        }
        score[0] = 0;
        return NOT_FOUND;
    }

    /** Writes the message of a result code, NUL-terminated, into text. */
    public int EorrorCode(int language, int code, byte[] text) {
        byte[] message = (code == OK ? "OK" : "Error " + code).getBytes();
        Arrays.fill(text, (byte) 0);
        System.arraycopy(message, 0, text, 0, Math.min(message.length, text.length - 1));
        return OK;
    }
}
