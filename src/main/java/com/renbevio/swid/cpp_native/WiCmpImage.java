/*
 * Java handle for a native compressed-image object, allocated when constructed; CmpData and Size
 * are ordinary Java fields, not struct accessors.
 */
package com.renbevio.swid.cpp_native;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Platform;

@Platform(include="sdkinclude.h", library = "sdkwrap")

public class WiCmpImage extends Pointer
{

    BytePointer CmpData;

    int Size;

    public WiCmpImage(){
        allocate();
    }


    private native void allocate();


}
