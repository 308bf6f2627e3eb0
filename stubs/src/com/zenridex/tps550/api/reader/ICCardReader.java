// Stand-in for the terminal vendor's contact card reader (a device SDK, not here): the members
// reader/SmartCardReader2 calls. There is no card reader here, so each call fails with the SDK's exception.
package com.zenridex.tps550.api.reader;

import android.content.Context;

import com.zenridex.tps550.api.ZenridexException;

public class ICCardReader {

    public ICCardReader(Context context) {
    }

    public int AT24CXX_read(int slot, int offset, int len, byte[] outBuf, int[] outLen) throws ZenridexException {
        throw new ZenridexException("no card reader");
    }

    public int AT24CXX_write(int slot, int offset, byte[] data, int datalen) throws ZenridexException {
        throw new ZenridexException("no card reader");
    }

    public byte[] transmit(int slot, byte[] data, int len) throws ZenridexException {
        throw new ZenridexException("no card reader");
    }

    public int set_mode(int slot, int mode) throws ZenridexException {
        throw new ZenridexException("no card reader");
    }
}
