/*
 * Removes fixed hex sequences from a hex string of image data.
 */
package co.za.fenvinor.zardc.wisdk.imagehelper;

public class PhotoDataHelper {

    private static String header1 = "020406080a";
    private static String header2 = "04080c1014";
    private static String header3 = "0810182028";
    private static String header4 = "1020304050";
    private static String header5 = "2040600020";

    /**
     * Each of the five sequences is removed at every place it appears, one after another in
     * declared order; imageInHex must not be null, or calling replace throws a
     * NullPointerException.
     */
    public static String stripHeaders(String imageInHex)
    {
        return imageInHex.replace(header1, "")
                .replace(header2,"")
                .replace(header3,"")
                .replace(header4,"")
                .replace(header5,"");
    }
}
