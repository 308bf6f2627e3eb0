/*
 * Holds shared integer constants: a barcode length, and durations in milliseconds such as 60000
 * for one minute.
 */
package za.co.brireria.vac;

public class Number {
    public static int SADL_BARCODE_LENGTH = 720;
    public static int ONE_SECOND_MS = 1000;
    public static int ONE_MINUTE_MS = 60000;
    public static int FIVE_MINUTE_MS = 300000;
}
