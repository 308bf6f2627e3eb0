/*
 * Wraps one Android USB device for bulk transfers over its first interface. The constructor opens
 * the connection, claims interface 0 and picks that interface's bulk IN and OUT endpoints; every
 * transfer method then uses this connection and these endpoints. bulkOut and the bulkIn variants
 * make blocking bulkTransfer calls. bulkInImage instead queues UsbRequest reads on the IN endpoint
 * and reassembles the packets into one image buffer.
 */
package com.norlezo.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

public class UsbHandlerAndroidSlim3 {

    private UsbManager _usbManager;
    private UsbDevice _usbDevice;
    private UsbDeviceConnection _usbConnection = null;
    private UsbEndpoint _epIn = null;
    private UsbEndpoint _epOut = null;
    /**
     * Bound to the IN endpoint in init and reused by every bulkInImage call.
     */
    private UsbRequest _requestIn = null;
    private UsbRequest _requestOut = null;
    
    public UsbHandlerAndroidSlim3(UsbManager usbManager, UsbDevice usbDevice){
        this._usbManager = usbManager;
        this._usbDevice = usbDevice;

        this.init();
    }

    private void init() {
        this._usbConnection = this._usbManager.openDevice(_usbDevice);
        UsbInterface usbIf = _usbDevice.getInterface(0);
        
		// The true flag forces any kernel driver off the interface before claiming it.
		this._usbConnection.claimInterface(usbIf, true);
	    // If several bulk endpoints share a direction, the last one found is kept.
	    for (int i=0; i<usbIf.getEndpointCount(); i++) {
            if (usbIf.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (usbIf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                    this._epIn = usbIf.getEndpoint(i);
                }
                else {
                    this._epOut = usbIf.getEndpoint(i);
                }
            }
        }

		this._requestIn = new UsbRequest();
		this._requestOut = new UsbRequest();

		// Each request is bound only when its matching endpoint exists; otherwise it stays
		// uninitialized.
		if (this._epIn != null) {
			this._requestIn.initialize(this._usbConnection, this._epIn);
		}

		if (this._epOut != null) {
			this._requestOut.initialize(this._usbConnection, this._epOut);
		}
    }

    /**
     * Returns the number of bytes sent, or a negative value on failure or timeout.
     */
    public int bulkOut(byte[] wBuf, int wLength, int timeout){
        return this._usbConnection.bulkTransfer(_epOut, wBuf, wLength, timeout);
    }

    /*
    returnSize 만큼의 데이터를 담을 버퍼를 선언하고
    timeout 5000 으로 들어오는 정보가 있다면 
    ByteArrayOutputStream 에 넣어한다.
    */
    public byte[] bulkIn(int returnSize){
        int readLength=0;
        int timeout=5000;
        byte[] pBuf = new byte[returnSize];
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        // Keeps reading until a transfer returns zero or negative, which includes a 5000 ms
        // timeout, so the call returns only after the device stops sending.
        while ((readLength = this._usbConnection.bulkTransfer(this._epIn, pBuf, returnSize, timeout)) > 0) {
            os.write(pBuf, 0, readLength);
        }
        
        return os.toByteArray();
    }
    
    public byte[] bulkIn(int returnSize, int recvSize){
		int readLength=0;
        int timeout=5000;
        byte[] pBufTmp = new byte[returnSize];
        ByteArrayOutputStream os = new ByteArrayOutputStream();
		

        // Reads until exactly recvSize bytes are collected, trimming the last chunk: with
        // returnSize 8 and recvSize 10, the second read of 8 keeps only 2. Transfers that return
        // zero or negative add nothing, and the loop tries again.
        while (os.size()<recvSize){
        	readLength = this._usbConnection.bulkTransfer(this._epIn, pBufTmp, returnSize, timeout);
			if (readLength > 0){
                if (os.size()+readLength > recvSize)
                    os.write(pBufTmp, 0, recvSize-os.size());
                else
			        os.write(pBufTmp, 0, readLength);
            }
		}
		return os.toByteArray();
		
    }

    public byte[] bulkInOnce(int returnSize){
        int readLength=0;
        int timeout=500;
        byte[] pBuf = new byte[returnSize];
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        // One transfer with a 500 ms timeout: a zero-length read yields an empty array and a
        // failure yields null.
        if ((readLength = this._usbConnection.bulkTransfer(this._epIn, pBuf, returnSize, timeout)) >= 0) {
            os.write(pBuf, 0, readLength);
        }
        else{
            return null;
        }

        return os.toByteArray();
    }

    /**
     * Synchronized because every call reuses the single _requestIn. Each loop queues an 8 KiB read
     * and waits for it, with nBulkTimeout applied only on Android 8.0 (API 26) and later; a
     * timeout cancels the request and returns null. Each packet carries 6 header bytes, so a
     * non-final packet adds 8186 payload bytes: for size 20000, two packets fill 16372 and the
     * flagged last packet supplies the remaining 3628.
     */
    public synchronized byte[] bulkInImage(int size, int nBulkTimeout)
	{
        int nPacketSize = 8*1024;
        int nOffset = 0;
		byte[] pbyPacket;
		byte[] pImage = new byte[size];
		
		while (size > nOffset)
		{
			pbyPacket = new byte[nPacketSize];
			_requestIn.setClientData(this);
			_requestIn.queue(ByteBuffer.wrap(pbyPacket), nPacketSize);

			if (_usbConnection != null) {
				try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        _usbConnection.requestWait(nBulkTimeout);
                    else
                        _usbConnection.requestWait();
                        
					//Delay
					SystemClock.sleep(1);
					
				} catch (TimeoutException e) {
					e.printStackTrace();
					_requestIn.cancel();
					return null;
				}
			}

            // Packet header: bit 0x40 of byte 3 marks the last packet; payload starts at offset 6
            if ((pbyPacket[3] & 0x40) == 0x40){
                System.arraycopy(pbyPacket, 6, pImage, nOffset, size - nOffset);
                // Sets nOffset to size, which ends the loop.
                nOffset += (size - nOffset);
            }
            else {
                // A non-final packet must leave at least 8186 bytes free in pImage, or this copy
                // throws.
                System.arraycopy(pbyPacket, 6, pImage, nOffset, nPacketSize - 6);
                nOffset += (nPacketSize - 6);
            }
		}

		return pImage;
	}

}
