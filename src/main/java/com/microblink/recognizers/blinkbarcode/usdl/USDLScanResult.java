/*
 * Exposes the fields decoded from a US driver's licence barcode, which are held in the result map
 * inherited from BaseRecognitionResult under human-readable string keys. The public constants are
 * those keys, and callers pass one to getValue to read a single field. The PDF417 text, its raw
 * detailed data and an uncertainty flag are read through their own fixed keys instead. toString
 * walks every key of the same map to build a readable listing, and parcelling passes straight
 * through to the base class so a result can travel between Android components and be rebuilt
 * through CREATOR.
 */
package com.microblink.recognizers.blinkbarcode.usdl;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.microblink.recognizers.BaseRecognitionResult;
import com.microblink.recognizers.ResultMap;
import com.microblink.results.barcode.BarcodeDetailedData;

/**
 * Result of USDL scanning.
 */
public class USDLScanResult extends BaseRecognitionResult {

    /**
     * Each constant below is a lookup key for getValue; a key that a given scan did not fill makes
     * getValue return null rather than fail.
     */
    public static final String ALIAS_PREFIX_NAME = "Alias / AKA Prefix Name";

    public static final String ORGAN_DONOR_INDICATOR = "Organ Donor Indicator";

    public static final String VETERAN_INDICATOR = "Veteran Indicator";

    public static final String ALIAS_DATE_OF_BIRTH = "Alias / AKA Date of Birth";

    public static final String ISSUER_IDENTIFICATION_NUMBER = "Issuer Identification Number";

    /**
     * Date keys such as this one return whatever string the result map holds, since this class
     * does no parsing or formatting of values.
     */
    public static final String DOCUMENT_EXPIRATION_DATE = "Document Expiration Date";

    public static final String JURISDICTION_VERSION_NUMBER = "Jurisdiction Version Number";

    public static final String JURISDICTION_VEHICLE_CLASS = "Jurisdiction-specific vehicle class";

    public static final String JURISDICTION_RESTRICTION_CODES = "Jurisdiction-specific restriction codes";

    public static final String JURISDICTION_ENDORSEMENT_CODES = "Jurisdiction-specific endorsement codes";

    public static final String DOCUMENT_ISSUE_DATE = "Document Issue Date";

    public static final String FEDERAL_COMMERCIAL_VEHICLE_CODES = "Federal Commercial Vehicle Codes";

    public static final String EYE_COLOR = "Eye Color";

    public static final String ISSUING_JURISDICTION = "Issuing jurisdiction";

    public static final String ADDRESS_STREET_1 = "Address - Street 1";

    public static final String STANDARD_VEHICLE_CLASSIFICATION = "Standard vehicle classification";

    public static final String ADDRESS_CITY = "Address - City";

    public static final String ISSUING_JURISDICTION_NAME = "Issuing jurisdiction name";

    public static final String ADDRESS_JURISDICTION_CODE = "Address - Jurisdiction Code";

    public static final String STANDARD_ENDORSEMENT_CODE = "Standard endorsement code";

    public static final String ADDRESS_POSTAL_CODE = "Address - Postal Code";

    public static final String STANDARD_RESTRICTION_CODE = "Standard restriction code";

    public static final String FULL_ADDRESS = "Full Address";

    public static final String JURISDICTION_VEHICLE_CLASSIFICATION_DESCRIPTION = "Jurisdiction-specific vehicle classification description";

    public static final String HEIGHT = "Height";

    public static final String JURISDICTION_ENDORSEMENT_CODE_DESCRIPTION = "Jurisdiction-specific endorsment code description";

    public static final String HEIGHT_IN = "Height in";

    public static final String JURISDICTION_RESTRICTION_CODE_DESCRIPTION = "Jurisdiction-spacific restriction code description";

    public static final String HEIGHT_CM = "Height cm";

    public static final String INVENTORY_CONTROL_NUMBER = "Inventory control number";

    public static final String CUSTOMER_FAMILY_NAME = "Customer Family Name";

    public static final String CUSTOMER_MIDDLE_NAME = "Customer Middle Name";

    public static final String CARD_REVISION_DATE = "Card Revision Date";

    public static final String HAIR_COLOR = "Hair color";

    public static final String DOCUMENT_DISCRIMINATOR = "Document Discriminator";

    public static final String CUSTOMER_FIRST_NAME = "Customer First Name";

    public static final String NAME_SUFFIX = "Name Suffix";

    public static final String LIMITED_DURATION_DOCUMENT_INDICATOR = "Limited Duration Document Indicator";

    public static final String CUSTOMER_NAME = "Customer Name";

    public static final String ALIAS_NAME = "Alias / AKA Name";

    public static final String AUDIT_INFORMATION = "Audit information";

    public static final String DATE_OF_BIRTH = "Date of Birth";

    public static final String ALIAS_FAMILY_NAME = "Alias / AKA Family Name";

    public static final String COMPLIANCE_TYPE = "Compliance Type";

    public static final String ALIAS_GIVEN_NAME = "Alias / AKA Given Name";

    public static final String ISSUE_TIMESTAMP = "Issue Timestamp";

    public static final String ALIAS_SUFFIX_NAME = "Alias / AKA Suffix Name";

    public static final String DRIVER_PERMIT_EXPIRATION_DATE = "Driver Permit Expiration Date";

    public static final String WEIGHT_RANGE = "Weight Range";

    public static final String PERMIT_IDENTIFIER = "Permit Identifier";

    public static final String WEIGHT_POUNDS = "Weight (pounds)";

    public static final String DRIVER_PERMIT_ISSUE_DATE = "Driver Permit Issue Date";

    public static final String WEIGHT_KILOGRAMS = "Weight (kilograms)";

    public static final String NUMBER_OF_DUPLICATES = "Number of Duplicates";

    public static final String CUSTOMER_ID_NUMBER = "Customer ID Number";

    public static final String HAZMAT_ENDORSEMENT_EXPIRATION_DATE = "HAZMAT Endorsement Expiration Date";

    public static final String FAMILY_NAME_TRUNCATION = "Family name truncation";

    public static final String MEDICAL_INDICATOR_CODES = "Medical Indicator/Codes";

    public static final String FIRST_NAME_TRUNCATION = "First name truncation";

    public static final String NON_RESIDENT_INDICATOR = "Non-Resident Indicator";

    public static final String MIDDLE_NAME_TRUNCATION = "Middle name truncation";

    public static final String UNIQUE_CUSTOMER_IDENTIFIER = "Unique Customer Identifier";

    public static final String PLACE_OF_BIRTH = "Place of birth";

    public static final String DATA_DISCRIMINATOR = "Data discriminator";

    public static final String ADDRESS_STREET_2 = "Address - Street 2";

    public static final String DOCUMENT_EXPIRATION_MONTH = "Document Expiration Month";

    public static final String RACE_ETHNICITY = "Race / ethnicity";

    public static final String DOCUMENT_NONEXPIRING = "Document Nonexpiring";

    public static final String NAME_PREFIX = "Name Prefix";

    public static final String SECURITY_VERSION = "Security Version";

    public static final String COUNTRY_IDENTIFICATION = "Country Identification";

    public static final String DRIVER_RESIDENCE_STREET_ADDRESS = "Driver Residence Street Address";

    public static final String SEX = "Sex";

    public static final String DRIVER_RESIDENCE_STREET_ADDRESS_2 = "Driver Residence Street Address 2";

    public static final String DRIVER_RESIDENCE_CITY = "Driver Residence City";

    public static final String DRIVER_RESIDENCE_JURISDICTION_CODE = "Driver Residence Jurisdiction Code";

    public static final String DRIVER_RESIDENCE_POSTAL_CODE = "Driver Residence Postal Code";

    public static final String DOCUMENT_TYPE = "Document Type";

    public static final String DRIVER_RESIDENCE_FULL_ADDRESS = "Driver Residence Full Address";

    public static final String UNDER_18_UNTIL = "Under 18 Until";

    public static final String UNDER_19_UNTIL = "Under 19 Until";

    public static final String UNDER_21_UNTIL = "Under 21 Until";

    public static final String SOCIAL_SECURITY_NUMBER = "Social Security Number";

    public static final String ALIAS_SOCIAL_SECURITY_NUMBER = "Alias / AKA Social Security Number";

    public static final String STANDARD_VERSION_NUMBER = "Standard Version Number";

    public static final String ALIAS_MIDDLE_NAME = "Alias / AKA Middle Name";

    @Keep
    public USDLScanResult(long nativeContext, boolean resultValid, boolean resultUncertain) {
        // The native context and both flags go to the base class unchanged; this class keeps no
        // state of its own, so every getter below reads through getResultMap.
        super(nativeContext, resultValid, resultUncertain);
    }

    @Override
    public String getTitle() {
        // The title is fixed and does not depend on which fields the scan produced.
        return "US Driver's Licence Scan Result";
    }

    /**
     * Get barcode data for a certain key from result as String.
     *
     * @param key key of barcode data
     * @return barcode data associated with given key or <code>null</code> if key doesn't exist.
     */
    @Nullable
    public String getValue(String key) {
        // The key must match a constant's text exactly, for example
        // getValue(USDLScanResult.EYE_COLOR) looks up the entry stored under "Eye Color".
        return getResultMap().getString(key);
    }

    /**
     * Gets the raw data of the barcode.
     *
     * @return raw data of the barcode or <code>null</code> if such data doesn't exist under given key.
     */
    @Nullable
    public BarcodeDetailedData getRawPdf417Data() {
        // The cast assumes anything stored under "Rawpdf417" is a BarcodeDetailedData; a missing
        // entry comes back as null, which passes through the cast and is returned as null.
        return (BarcodeDetailedData) getResultMap().getObject("Rawpdf417");
    }

    /**
     * Gets the decoded text of the barcode.
     *
     * @return decoded text of the barcode or <code>null</code> if such data doesn't exist under given key.
     */
    @Nullable
    public String getPdf417Data() {
        // The decoded text sits under the lower-case "pdf417" key, separate from the raw data key
        // above, and toString leaves this entry out.
        return getResultMap().getString("pdf417");
    }

    /**
     * Checks whether the result has uncertain data parts
     *
     * @return <code>true</code> if any part of the result has uncertain data, <code>false</code> otherwise
     */
    public boolean isUncertain() {
        // A result map with no "uncertain" entry is reported as certain because of the false
        // default.
        return getResultMap().getBoolean("uncertain", false);
    }

    /***************************************************************************************
     *                              Object presentation code
     **************************************************************************************/

    @Override
    public String toString() {
        // One line is appended per printable entry, so a result map with no printable entries
        // yields an empty string.
        StringBuilder sb = new StringBuilder();
        ResultMap resultMap = getResultMap();
        // Lines appear in whatever order the result map's key set iterates, not in the order of
        // the constants above.
        for (String key : resultMap.keySet()) {
            // The full decoded text under "pdf417" and the "PaymentDataType" entry are left out of
            // the listing; getPdf417Data still returns the former.
            if (!"pdf417".equals(key) && !"PaymentDataType".equals(key)) {
                String value = resultMap.getString(key);
                // Entries for which getString yields null are dropped instead of being printed as
                // the text "null".
                if (value != null) {
                    // For example, an entry "Eye Color" holding "BRO" adds the line "Eye Color:
                    // BRO" followed by a newline, so a non-empty result always ends with a
                    // newline.
                    sb.append(key).append(": ").append(value).append("\n");
                }
            }
        }
        return sb.toString();
    }

    /***************************************************************************************
     *                      Parcelable interface implementation
     **************************************************************************************/

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only base-class state is written; because this class adds no fields, the parcel
        // constructor can read back exactly what super wrote, and any field added here later would
        // need writing and reading in the same order.
        super.writeToParcel(dest, flags);
    }

    /**
     * The CREATOR object required by the Android OS in order to be able to
     * unmarshall the binary representation of the class back into the Java object.
     */
    public static final Parcelable.Creator<USDLScanResult> CREATOR = new Parcelable.Creator<USDLScanResult>() {

        @Override
        public final USDLScanResult createFromParcel(Parcel parcel) {
            // Rebuilding goes through the protected parcel constructor, which hands the parcel to
            // the base class to read in the order writeToParcel wrote it.
            return new USDLScanResult(parcel);
        }

        @Override
        public final USDLScanResult[] newArray(int i) {
            // Only allocates the array Android asks for; every element starts out null.
            return new USDLScanResult[i];
        }
    };

    /**
     * Constructor used internally
     */
    protected USDLScanResult(Parcel parcel) {
        // Counterpart of writeToParcel: the base class restores everything, since this class
        // writes nothing of its own.
        super(parcel);
    }
}
