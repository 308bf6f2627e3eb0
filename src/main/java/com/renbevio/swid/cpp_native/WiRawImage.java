/*
 * Read-only view of a native raw image. The getters read its struct fields, while getRaw and
 * getComment copy pixel bytes or comment text into Java values, bounded by the sizes those fields
 * report.
 */
package com.renbevio.swid.cpp_native;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.MemberGetter;
import org.bytedeco.javacpp.annotation.Platform;

@Platform(include="sdkinclude.h", library = "sdkwrap")

public class WiRawImage extends Pointer
{

    @Cast("char*")
    @MemberGetter
    private native BytePointer Comment();

    /**
     * Returns an empty string when CommentLength is zero or negative; otherwise the capacity
     * limits the read to CommentLength bytes.
     */
    public String getComment() {

        if (CommentLength() <= 0) return "";
        BytePointer cmtPointer = Comment();
        cmtPointer.capacity(CommentLength());
        return cmtPointer.getString();
    }

    @Cast("char*") @MemberGetter private native BytePointer Raw();

    @MemberGetter
    private native int CommentLength();

    @MemberGetter
    public native int Width();

    @MemberGetter
    public native int Height();
    @MemberGetter
    public native int Color();
    @MemberGetter
    public native int BitsPerPixel();




    /**
     * Converts BitsPerPixel to bytes per pixel: 8 gives 1, 9 to 16 give 2, and above 16 gives 3. A
     * 100 by 120 image at 24 bits therefore copies 120 * 100 * 3 = 36000 bytes.
     */
    public byte[] getRaw() {

        BytePointer ptr = Raw();
        int bytesPerPix = BitsPerPixel();
        if (bytesPerPix == 8) {
            bytesPerPix = 1;
        }

        if (bytesPerPix > 8 && bytesPerPix <= 16) {
            bytesPerPix = 2;
        }

        if (bytesPerPix > 16) {
            bytesPerPix = 3;
        }

        // limit the pointer to the image size
        int size = Height() * Width() * bytesPerPix;

        // Setting the capacity and then position 0 makes get copy exactly size bytes from the
        // start of the native buffer.
        ptr.capacity(size);
        ptr.position(0);

        byte[] dataBytes = new byte[size];
        ptr.get(dataBytes);

        return dataBytes;

    }



}
