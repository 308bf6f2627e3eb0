/*
 * Turns scanned identity-document data into one record of type, name, ID number, gender, expiry
 * and an optional photo, which the getters and two formatted strings expose. The text constructor
 * picks a layout from the content: a "%TDL" prefix splits on "%", any "|" splits on pipes, and a
 * "100,100" prefix splits on commas. These checks are not exclusive, so a later match overwrites
 * fields set by an earlier one. The byte constructor decodes only 720-byte input through the
 * deserializer. Fields that the chosen path never sets stay null.
 */
package za.co.brireria.vac.model;

import android.graphics.Bitmap;
import android.util.Log;

import co.za.fenvinor.zardc.deserialize;
import co.za.fenvinor.zardc.dlcard.DrivingLicenseCard;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.Util;

public class IdentificationModel {
    private String type;
    private String idNumber;
    private String name;
    private String gender;
    private String expiry;

    private String documentNumber;
    private Bitmap photo;

    private String licenseCode;
    private String dateOfBirth;

    /**
     * Null input leaves every field null. Each branch reads fixed positions, so a split with too
     * few parts throws ArrayIndexOutOfBoundsException.
     */
    public IdentificationModel(String codeData) {
        if (codeData != null && codeData.startsWith("%TDL")) {
            String[] seperated = codeData.split("%");
            idNumber = seperated[7];
            name = seperated[8];
            type = "SA Temporary Driver's License";
        }
        if (codeData != null && codeData.contains("|")) {
            String[] seperated = codeData.split("\\|");
            idNumber = seperated[4];
            // The second pipe field comes before the first, so "SMITH|JOHN|..." gives "JOHN
            // SMITH".
            name = seperated[1] + " " + seperated[0];
            type = "SA ID Card";
        }
        if (codeData != null && codeData.startsWith("100,100")) {
            type = "Mozambique Drivers License";
            String[] seperated = codeData.split(",");
            Log.d(Config.TAG, codeData + " " + seperated);

            name = seperated[2];
            idNumber = seperated[3];
            dateOfBirth = seperated[4];
            documentNumber = seperated[5];
            String dateRange = seperated[7];
            licenseCode = seperated[8];
            gender = seperated[11];
            seperated[16].getBytes();
            // The validity range is split on "-", and the part after the dash becomes the expiry,
            // so "01.02.2020 - 01.02.2025" gives "01.02.2025".
            String[] dates = dateRange.split("-");
            expiry = dates[1].trim();
        }
    }

    /**
     * Input of any other length leaves every field null, including type. A failed decode sets the
     * type to "invalid" and sets nothing else.
     */
    public IdentificationModel(byte[] encodedData) {
        if (encodedData.length == 720) {
            DrivingLicenseCard card = deserialize.Decode(encodedData);
            type = "SA Driver's License";
            if (card != null) {
                expiry = Util.convertDate(card.Card.DateValidUntil);
                documentNumber = card.DrivingLicense.CertificateNumber;
                name = card.Person.Initials + " " + card.Person.Surname;
                idNumber = card.IdentityDocument.Number;
                gender = card.Person.Gender;
                photo = deserialize.DecodeImage("za.co.brireria.vac", card);
            } else {
                type = "invalid";
            }
        }
    }

    public String getType() {
        return type;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public String getName() {
        return name;
    }

    public String getGender() {
        return gender;
    }

    public String getExpiry() {
        return expiry;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public String simpleString() {
        return String.format("Name:%s, %s", name, idNumber);
    }

    /**
     * Builds a multi-line summary with CRLF breaks and shows documentNumber as the licence number.
     * Null fields print as "null".
     */
    public String sadlString() {
        return String.format("Name:%s\r\nLic#:%s\r\nGender:%s\r\nExpiry:%s\r\nID: %s", name, documentNumber, gender, expiry, idNumber);
    }
}
