// Stand-in for the USB fingerprint reader SDK (obfuscated; a device's SDK): the events of the reader factory.
package b.l;

public class i {

    /** A reader came or went. */
    public enum a_2 {
        DEVICE_ATTACHED,
        DEVICE_DETACHED
    }
}
