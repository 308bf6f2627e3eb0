package za.co.brireria.vac.module.access;

/**
 * The server's "access_granted" answer codes of the access module: 0 refused, 1 granted,
 * 2 registered, 3 refused because the visitor's identity document has expired.
 */
public class AccessGranted {
    public static final int DENIED = 0;
    /**
     * Codes 1 and 2 have no constant here.
     */
    public static final int NO_ID_EXPIRED_INT = 3;
}
