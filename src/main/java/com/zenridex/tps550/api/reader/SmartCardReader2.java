package com.zenridex.tps550.api.reader;

import android.content.Context;
import android.util.Log;

import com.zenridex.tps550.api.ZenridexException;
import com.zenridex.tps550.api.util.StringUtil;
import com.zenridex.tps550.api.util.SystemUtil;

import java.util.Arrays;

/**
 * Card reader for contact smart cards. Requests go to ICCardReader or to the inherited reader
 * paths; which one is used depends on the device type and on reader_type.
 */
public class SmartCardReader2 extends CardReader2 {

    /**ICC卡槽*/
    public final static int SLOT_ICC = 0;
    /**psam1卡槽*/
    public final static int SLOT_PSAM1 = 1;
    /**psam2卡槽*/
    public final static int SLOT_PSAM2 = 2;
    /**psam3卡槽*/
    public final static int SLOT_PSAM3 = 3;

    /**T0协议*/
    public final static int PROTOCOL_T0 = 0;
    /**T1协议*/
    public final static int PROTOCOL_T1 = 1;
    /**未知协议*/
    public final static int PROTOCOL_NA = 2;

    private static final String TAG = "SmartCardReader";

    /**
     * Without a context, mICCardReader is never set, so set_mode returns -1. The device-list
     * branches of transmit and getProtocol would fail on a null reader.
     */
    public SmartCardReader2() {
        super();
        this.cardType = 1;
        this.mSlot = SLOT_ICC;
    }

    public SmartCardReader2(Context context) {
        super();
        this.context = context;
        this.cardType = 1;
        this.mSlot = SLOT_ICC;
        this.mICCardReader = new ICCardReader(context);
    }

    public SmartCardReader2(Context context, int slot) {
        super();
        this.context = context;
        this.cardType = 1;
        this.mSlot = slot;
        this.mICCardReader = new ICCardReader(context);
    }

    /**
     * calSlot is stored here only; the slot used for APDUs is still mSlot.
     */
    public SmartCardReader2(Context context, int slot, int calSlot) {
        super();
        this.context = context;
        this.cardType = 1;
        this.mSlot = slot;
        this.calSlot = calSlot;
        this.mICCardReader = new ICCardReader(context);
    }

    /**
     * Read data from AT24CXX
     *
     * @param slot card slot
     * @param offset read data offset
     * @param len read data length
     * @param outBuf buffer receiving the data
     * @param outLen receives the length of the data read
     * @return the reader's result code, or -1 if failed
     */
    @Override
    public int AT24CXX_read(int slot, int offset, int len, byte[] outBuf, int[] outLen){
        // ret stays -1 on non-TPS900 devices and when the reader throws, so callers cannot tell
        // those cases apart.
        int ret = -1;
        if (SystemUtil.getDeviceType() == StringUtil.DeviceModelEnum.TPS900.ordinal()) {
            try {
                ret = mICCardReader.AT24CXX_read(slot, offset, len, outBuf, outLen);
            } catch (ZenridexException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Write data to AT24CXX
     *
     * @param slot card slot
     * @param offset Write data offset
     * @param data write data
     * @param datalen write data length
     * @return the reader's result code, or -1 if failed
     */
    @Override
    public int AT24CXX_write(int slot, int offset, byte[] data, int datalen){
        // ret stays -1 on any device other than TPS900, and the write is never attempted there.
        int ret = -1;
        if (SystemUtil.getDeviceType() == StringUtil.DeviceModelEnum.TPS900.ordinal()) {
            try {
                ret = mICCardReader.AT24CXX_write(slot, offset, data, datalen);
            } catch (ZenridexException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * send and recv APDU
     *
     * @param data APDU data
     * @return The data returned by the card, or NULL if failed.
     */
    public byte[] transmit(byte[] data) throws NullPointerException {
        // A null APDU is rejected before any device check, so a null input always throws and never
        // returns null.
        if (data == null) {
            throw new NullPointerException();
        }

        int type = SystemUtil.getDeviceType();
        // This device list includes TPS450CIC but not TPS360IC; the overload with the extra int
        // parameter swaps the two.
        if (type == StringUtil.DeviceModelEnum.TPS900.ordinal() || type == StringUtil.DeviceModelEnum.TPS390P.ordinal() || type == StringUtil.DeviceModelEnum.TPS390L.ordinal() || type == StringUtil.DeviceModelEnum.TPS900MB.ordinal() || type == StringUtil.DeviceModelEnum.TPS320.ordinal() || type == StringUtil.DeviceModelEnum.TPS450CIC.ordinal()) {
            try {
                // On these devices a ZenridexException is only printed, and control falls through to
                // the final return null.
                return mICCardReader.transmit(mSlot, data, data.length);
            } catch (ZenridexException e) {
                e.printStackTrace();
            }
        } else {
            // Replies longer than 512 bytes do not fit this buffer.
            byte[] recvRes = new byte[512];
            if (reader_type == 2 || reader_type == 1 || reader_type == 0) {
                int result = send_apdu(data, recvRes);
                // A result of zero or less means failure, and null is returned. The failure is not
                // logged, unlike on the other path.
                if (result > 0){
                    byte[] ret = Arrays.copyOf(recvRes, result);
                    return ret;
                }
            } else {
                int[] recvAPDULen = new int[1];
                int result = reader.transmit(data, data.length, recvRes, recvAPDULen);
                // On this path zero means success, and the reply length comes back in
                // recvAPDULen[0].
                if (result == 0) {
                    byte[] ret = Arrays.copyOf(recvRes, recvAPDULen[0]);
                    return ret;
                } else {
                    Log.e(TAG, "send APDU failed: " + result);
                }
            }
        }
        return null;
    }

    /**
     * send and recv APDU, using the device list that includes TPS360IC
     *
     * @param data APDU data
     * @param abc unused
     * @return The data returned by the card, or NULL if failed.
     */
    public byte[] transmit(byte[] data, int abc) throws NullPointerException {
        if (data == null) {
            throw new NullPointerException();
        }

        int type = SystemUtil.getDeviceType();
        if (type == StringUtil.DeviceModelEnum.TPS900.ordinal() || type == StringUtil.DeviceModelEnum.TPS390P.ordinal() || type == StringUtil.DeviceModelEnum.TPS390L.ordinal() || type == StringUtil.DeviceModelEnum.TPS900MB.ordinal() || type == StringUtil.DeviceModelEnum.TPS320.ordinal() || type == StringUtil.DeviceModelEnum.TPS360IC.ordinal()) {
            try {
                return mICCardReader.transmit(mSlot, data, data.length);
            } catch (ZenridexException e) {
                e.printStackTrace();
            }
        } else {
            byte[] recvRes = new byte[512];
            if (reader_type == 2 || reader_type == 1 || reader_type == 0) {
                int result = send_apdu(data, recvRes);
                if (result > 0){
                    byte[] ret = Arrays.copyOf(recvRes, result);
                    return ret;
                }
            } else {
                int[] recvAPDULen = new int[1];
                int result = reader.transmit(data, data.length, recvRes, recvAPDULen);
                if (result == 0) {
                    byte[] ret = Arrays.copyOf(recvRes, recvAPDULen[0]);
                    return ret;
                } else {
                    Log.e(TAG, "send APDU failed: " + result);
                }
            }
        }
        return null;
    }

    /**
     * get the card reader communication protocol
     *
     * @return Return the card reader communication protocol, providing three types of protocols T0, T1 and NA
     */
    public int getProtocol() {
        int type = SystemUtil.getDeviceType();
        // These devices always report T0; their card is never asked.
        if (type == StringUtil.DeviceModelEnum.TPS900.ordinal() || type == StringUtil.DeviceModelEnum.TPS390P.ordinal() || type == StringUtil.DeviceModelEnum.TPS390L.ordinal() || type == StringUtil.DeviceModelEnum.TPS900MB.ordinal() || type == StringUtil.DeviceModelEnum.TPS320.ordinal() || type == StringUtil.DeviceModelEnum.TPS450CIC.ordinal()) {
            return PROTOCOL_T0;
        } else {
            if (reader_type == 2 || reader_type == 1 || reader_type == 0) {
                // With no ATR stored, the method falls through to PROTOCOL_NA.
                if (mATR != null) {
                    // Bit 7 of the ATR format byte mATR[1] marks TD1 as present. When the bit is
                    // clear, no protocol is indicated and T0 is assumed.
                    int paramlen = (mATR[1] >> 7) & 0x1;
                    if (paramlen == 0x1) {
                        int i, paper = 0;
                        // Bits 4 to 6 flag TA1, TB1 and TC1. Each one that is present pushes TD1
                        // one byte further. For example, format byte 0xB0 has TA1 and TD1, so
                        // paper = 1 and TD1 is at mATR[3].
                        for (i = 4; i < 7; i++) {
                            if (((mATR[1] >> i) & 0x1) != 0) {
                                paper++;
                            }
                        }
                        // The low nibble of TD1 is the protocol number. Any value other than 0 or
                        // 1 maps to NA.
                        int protocol = mATR[paper + 2] & 0xf;
                        if (protocol == 0) {
                            return PROTOCOL_T0;
                        } else if (protocol == 1) {
                            return PROTOCOL_T1;
                        } else {
                            return PROTOCOL_NA;
                        }
                    } else {
                        return PROTOCOL_T0;
                    }
                }
            } else {
                byte[] protocol = new byte[1];
                int ret = reader.getProtocol(protocol);
                if (ret == 0) {
                    // The reader's own codes are one-based: 1 means T0 and 2 means T1, unlike the
                    // PROTOCOL_ constants.
                    if (protocol[0] == 0x1) {
                        return PROTOCOL_T0;
                    } else if (protocol[0] == 0x2) {
                        return PROTOCOL_T1;
                    } else {
                        return PROTOCOL_NA;
                    }
                } else {
                    Log.e(TAG, "get protocol failed: " + ret);
                }
            }

            // This is reached when the reader call fails or when no ATR is stored.
            return PROTOCOL_NA;
        }
    }

    /**
     * get the card reader communication protocol, using the device list that includes TPS360IC
     *
     * @param cid unused
     * @return Return the card reader communication protocol, providing three types of protocols T0, T1 and NA
     */
    public int getProtocol(int cid) {
        int type = SystemUtil.getDeviceType();
        if (type == StringUtil.DeviceModelEnum.TPS900.ordinal() || type == StringUtil.DeviceModelEnum.TPS390P.ordinal() || type == StringUtil.DeviceModelEnum.TPS390L.ordinal() || type == StringUtil.DeviceModelEnum.TPS900MB.ordinal() || type == StringUtil.DeviceModelEnum.TPS320.ordinal() || type == StringUtil.DeviceModelEnum.TPS360IC.ordinal()) {
            return PROTOCOL_T0;
        } else {
            if (reader_type == 2 || reader_type == 1 || reader_type == 0) {
                if (mATR != null) {
                    int paramlen = (mATR[1] >> 7) & 0x1;
                    if (paramlen == 0x1) {
                        int i, paper = 0;
                        for (i = 4; i < 7; i++) {
                            if (((mATR[1] >> i) & 0x1) != 0) {
                                paper++;
                            }
                        }
                        int protocol = mATR[paper + 2] & 0xf;
                        if (protocol == 0) {
                            return PROTOCOL_T0;
                        } else if (protocol == 1) {
                            return PROTOCOL_T1;
                        } else {
                            return PROTOCOL_NA;
                        }
                    } else {
                        return PROTOCOL_T0;
                    }
                }
            } else {
                byte[] protocol = new byte[1];
                int ret = reader.getProtocol(protocol);
                if (ret == 0) {
                    if (protocol[0] == 0x1) {
                        return PROTOCOL_T0;
                    } else if (protocol[0] == 0x2) {
                        return PROTOCOL_T1;
                    } else {
                        return PROTOCOL_NA;
                    }
                } else {
                    Log.e(TAG, "get protocol failed: " + ret);
                }
            }

            return PROTOCOL_NA;
        }
    }

    /**
     * Set the card mode of a slot.
     *
     * @param slot card slot
     * @param mode card mode
     * @return the reader's result code, or -1 if failed
     */
    public int set_mode(int slot, int mode) {
        int ret = -1;
        // Only the constructors that take a context create mICCardReader. Without it, this returns
        // -1.
        if (mICCardReader != null) {
            try {
                ret = mICCardReader.set_mode(slot,mode);
            } catch (ZenridexException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }
}
