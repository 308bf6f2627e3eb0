/*
 * Loads the native sdkwrap library and wraps a native loader object created from a directory path.
 * decompress copies Java bytes into native memory and returns the decoded WiRawImage, held through
 * a shared pointer.
 */
package com.renbevio.swid.cpp_native;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Allocator;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.SharedPtr;
import org.bytedeco.javacpp.annotation.StdString;

public class WrapperLoader extends Pointer
{

    static
    {
        System.loadLibrary("sdkwrap");
    }

    /**
     * path is converted to a std::string for the native constructor; GetPhoto passes its files
     * directory here.
     */
    public WrapperLoader(String path){
        allocate(path);
    }


    @Allocator
    private native void allocate(@StdString String path);

    @SharedPtr
    public WiRawImage decompress(DecompOptions o , byte[] cmprdata  )
    {
        // The buffer is sized to the input, and its position is reset to 0 after put so the native
        // call reads from the first byte; the length is passed separately.
        BytePointer bptr = new BytePointer(cmprdata.length);
        bptr.put(cmprdata, 0,cmprdata.length).position(0);

        return decompress(o, bptr, cmprdata.length);
    }

    @SharedPtr
    private native WiRawImage decompress(DecompOptions o , @Cast("unsigned char*") BytePointer  arr, int len);


}
