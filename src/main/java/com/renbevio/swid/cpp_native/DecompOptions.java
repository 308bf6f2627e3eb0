/*
 * Java handle for the native decomp_options struct that is passed to decompression. Each
 * constructor allocates the struct before writing any field. The public setters each write one
 * field and return this, so calls can be chained.
 */
package com.renbevio.swid.cpp_native;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Allocator;
import org.bytedeco.javacpp.annotation.MemberSetter;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * This class is a container for a decomp_options struct.
 */

@Platform(include="sdkinclude.h", library = "sdkwrap")
@Name("decomp_options")
public class DecompOptions extends Pointer
{
    /**
     * Argument order is smooth, sharpen, fast, mag. Calling this() first allocates the struct and
     * writes the defaults, which these four calls then overwrite.
     */
    public DecompOptions(int smooth, int sharpen, int fast, int mag)
    {
        this();

        Smoothing(smooth);
        Sharpening(sharpen);
        Magnification(mag);
        Fast(fast);
    }

    /**
     * allocate must run before the member setters, because they write into the native struct it
     * creates; of the defaults, only Sharpening is nonzero.
     */
    public DecompOptions()
    {
        allocate();
        Fast(0);
        Smoothing(0);
        Sharpening(1);
        Magnification(0);
    }

    @MemberSetter
    private native void Fast(int fast);
    @MemberSetter
    private native void Magnification(int magn);
    @MemberSetter
    private native void Sharpening(int sharp);
    @MemberSetter
    private native void Smoothing(int smooth);

    @Allocator
    private native void allocate();

    public DecompOptions setSmoothing(int v )
    {
        Smoothing(v);
        return this;
    }

    public DecompOptions setSharpening(int v )
    {
        Sharpening(v);
        return this;
    }

    public DecompOptions setMagnification(int v )
    {
       Magnification(v);
        return this;
    }

    public DecompOptions setFast(int v )
    {
        Fast(v);
        return this;
    }



}
