// Stand-in for the native image codec of the fingerprint terminal (a device: its native libraries are not
// here); see PelnofenFingerprintScanner. It converts only what the app asks for: a raw 8-bit grey image to
// a BMP file (FingerprintImage.convert2Bmp); other conversions fail (null).
package standin.device;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import cn.com.pelnofen.fp.FingerprintImage;

@Implements(FingerprintImage.class)
public class PelnofenFingerprintImage {

    @Implementation
    protected static byte[] convertImage(byte[] source, int srcCodec, int dstCodec, int[] width, int[] height, int[] ppi,
                                         int[] sz, double[] compressRatio) {
        if (srcCodec != FingerprintImage.IMAGE_FORMAT_NO_BIT_PACKING || dstCodec != FingerprintImage.IMAGE_FORMAT_BIT_PACKED
                || source.length < width[0] * height[0]) {
            sz[0] = 0;
            return null;
        }
        // rows are stored bottom up, each padded to 4 bytes, after a 256-grey palette
        int row = (width[0] + 3) & ~3;
        int offset = 14 + 40 + 256 * 4;
        ByteBuffer bmp = ByteBuffer.allocate(offset + row * height[0]).order(ByteOrder.LITTLE_ENDIAN);
        int pixelsPerMetre = (int) Math.round(ppi[0] / 0.0254);
        bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(offset)
                .putInt(40).putInt(width[0]).putInt(height[0]).putShort((short) 1).putShort((short) 8).putInt(0)
                .putInt(row * height[0]).putInt(pixelsPerMetre).putInt(pixelsPerMetre).putInt(256).putInt(0);
        for (int grey = 0; grey < 256; grey++) {
            bmp.put((byte) grey).put((byte) grey).put((byte) grey).put((byte) 0);
        }
        for (int y = height[0] - 1; y >= 0; y--) {
            bmp.put(source, y * width[0], width[0]).position(bmp.position() + row - width[0]);
        }
        sz[0] = bmp.capacity();
        return bmp.array();
    }
}
