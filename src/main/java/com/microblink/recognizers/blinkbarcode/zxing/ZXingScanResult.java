package com.microblink.recognizers.blinkbarcode.zxing;

import barcode.BarcodeFormat;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.microblink.recognizers.BaseRecognitionResult;
import com.microblink.results.barcode.BarcodeDetailedData;

/**
 * Result of Zxing scanning.
 */
public class ZXingScanResult extends BaseRecognitionResult {

    @Keep
    public ZXingScanResult(long nativeContext, boolean resultValid, boolean resultUncertain) {
        super(nativeContext, resultValid, resultUncertain);
    }

    private String getPaymentDataType() {
        return getResultMap().getString("PaymentDataType");
    }

    @Override
    public String getTitle() {
        // The title names the payment data type when the result map carries one, for example "QR
        // code (ZXing) scan result".
        String paymentDataType = getPaymentDataType();
        if (paymentDataType != null) {
            return paymentDataType + " (ZXing) scan result";
        } else {
            return "ZXing scan result";
        }
    }

    /**
     * Get barcode format of used barcode for Zxing scanning.
     *
     * @return barcode format of used barcode for Zxing scanning.
     */
    @Nullable
    public BarcodeFormat getBarcodeFormat() {
        String paymentDataType = getPaymentDataType();
        // The comparison is exact and case-sensitive on the type text, so a type string outside
        // this list, or a missing one, yields null.
        if ("Code 128".equals(paymentDataType)) {
            return BarcodeFormat.CODE128;
        } else if ("Code 39".equals(paymentDataType)) {
            return BarcodeFormat.CODE39;
        } else if ("Aztec".equals(paymentDataType)) {
            return BarcodeFormat.AZTEC;
        } else if ("Data Matrix".equals(paymentDataType)) {
            return BarcodeFormat.DATA_MATRIX;
        } else if ("EAN 13".equals(paymentDataType)) {
            return BarcodeFormat.EAN13;
        } else if ("EAN 8".equals(paymentDataType)) {
            return BarcodeFormat.EAN8;
        } else if ("ITF".equals(paymentDataType)) {
            return BarcodeFormat.ITF;
        } else if ("QR code".equals(paymentDataType)) {
            return BarcodeFormat.QR;
        } else if ("UPC A".equals(paymentDataType)) {
            return BarcodeFormat.UPCA;
        } else if ("UPC E".equals(paymentDataType)) {
            return BarcodeFormat.UPCE;
        }
        return null;
    }

    /**
     * Gets the raw data of the barcode extended element for Zxing scanning.
     *
     * @return raw data of the barcode extended element for Zxing or <code>null</code> if such data doesn't exist
     * under given key.
     */
    @Nullable
    public BarcodeDetailedData getRawBarcodeExtendedData() {
        // The cast assumes the stored object is a BarcodeDetailedData; a missing entry returns
        // null.
        return (BarcodeDetailedData) getResultMap().getObject("RawBarcodeExtendedData");
    }

    /**
     * Gets the barcode extended element text for Zxing scanning.
     *
     * @return barcode extended element text for Zxing or <code>null</code> if such data doesn't exist
     * under given key.
     */
    @Nullable
    public String getBarcodeExtendedData() {
        return getResultMap().getString("BarcodeExtendedData");
    }

    /**
     * Gets the raw data of the barcode for Zxing scanning.
     *
     * @return raw data of the barcode for Zxing or <code>null</code> if such data doesn't exist
     * under given key.
     */
    @Nullable
    public BarcodeDetailedData getRawBarcodeData() {
        // The cast assumes the stored object is a BarcodeDetailedData; a missing entry returns
        // null.
        return (BarcodeDetailedData) getResultMap().getObject("RawBarcodeData");
    }

    /**
     * Gets the barcode text for Zxing scanning.
     *
     * @return barcode text for Zxing or <code>null</code> if such data doesn't exist
     * under given key.
     */
    @Nullable
    public String getBarcodeData() {
        return getResultMap().getString("BarcodeData");
    }

    /***************************************************************************************
     *                              Object presentation code
     **************************************************************************************/

    @Override
    public String toString() {
        // This returns null when the result holds no "BarcodeData" entry, so callers that
        // concatenate or print it should expect null.
        return getBarcodeData();
    }

    /***************************************************************************************
     *                      Parcelable interface implementation
     **************************************************************************************/

    /**
     * The CREATOR object required by the Android OS in order to be able to
     * unmarshall the binary representation of the class back into the Java object.
     */
    public static final Parcelable.Creator<ZXingScanResult> CREATOR = new Parcelable.Creator<ZXingScanResult>() {

        @Override
        public final ZXingScanResult createFromParcel(Parcel parcel) {
            // Restores only the state the superclass writes, since this class adds no parcel
            // fields.
            return new ZXingScanResult(parcel);
        }

        @Override
        public final ZXingScanResult[] newArray(int i) {
            return new ZXingScanResult[i];
        }
    };

    /**
     * Constructor used internally
     */
    protected ZXingScanResult(Parcel parcel) {
        super(parcel);
    }
}
