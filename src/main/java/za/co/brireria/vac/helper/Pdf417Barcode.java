package za.co.brireria.vac.helper;

/**
 * The text of a vehicle licence disc's PDF417 barcode: fields separated by "%", the text starting
 * with one, e.g. "%MVL1CC%0129%4025T0EC%1%4025034NC2KM%CA123456%ABC123X%Hatchback%VOLKSWAGEN%POLO%
 * White%VIN%ENGINE%2024-05-31%". Fields (after the leading empty one): 6 registration, 9 make,
 * 10 model, 11 colour, 12 VIN, 14 expiry.
 */
public class Pdf417Barcode {

    private final String[] fields;

    public Pdf417Barcode(String barcode) {
        // The leading "%" makes fields[0] empty, so indices count from 1; split drops trailing
        // empty strings, so a final "%" adds no field.
        fields = barcode != null && barcode.startsWith("%") ? barcode.split("%") : new String[0];
    }

    public boolean isValid() {
        // At least 15 fields are needed for index 14; every getter below throws
        // ArrayIndexOutOfBoundsException unless this holds.
        return fields.length > 14;
    }

    public String getRegistration() { return fields[6]; }

    public String getMake() { return fields[9]; }

    public String getModel() { return fields[10]; }

    public String getColour() { return fields[11]; }

    public String getVin() { return fields[12]; }

    public String getExpiry() { return fields[14]; }

    /** A trailer's disc: its registration identifies it. */
    public String getTrailerId() { return getRegistration(); }

    /** Shown beside a scanned trailer: " make model". */
    public String getDescription() { return " " + getMake() + " " + getModel(); }

    /** A disc whose expiry date (yyyy-MM-dd) has passed. */
    public boolean isFlagged() { return getExpiry().compareTo(new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.UK).format(new java.util.Date())) < 0; }
}
