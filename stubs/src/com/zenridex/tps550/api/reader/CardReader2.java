// Stand-in for the terminal vendor's card reader base (a device SDK, not here): the fields and members
// reader/SmartCardReader2 uses. There is no card reader here: no card answers (-1), and no ATR is read.
package com.zenridex.tps550.api.reader;

import android.content.Context;

public class CardReader2 {

    /** The reader's own driver: a call's result is 0 on success. */
    protected static class Reader {
        public int transmit(byte[] apdu, int apduLen, byte[] recv, int[] recvLen) {
            return -1;
        }

        public int getProtocol(byte[] protocol) {
            return -1;
        }
    }

    protected Context context;
    protected int cardType;
    protected int mSlot;
    protected int calSlot;
    protected ICCardReader mICCardReader;
    /** Which path a request takes: 0, 1 or 2 through send_apdu, any other through reader. */
    protected int reader_type;
    protected final Reader reader = new Reader();
    /** The card's answer to reset, once one is read. */
    protected byte[] mATR;

    public int AT24CXX_read(int slot, int offset, int len, byte[] outBuf, int[] outLen) {
        return -1;
    }

    public int AT24CXX_write(int slot, int offset, byte[] data, int datalen) {
        return -1;
    }

    /** Sends an APDU and puts the answer in recv: its length, or 0 or less when it fails. */
    protected int send_apdu(byte[] apdu, byte[] recv) {
        return -1;
    }
}
