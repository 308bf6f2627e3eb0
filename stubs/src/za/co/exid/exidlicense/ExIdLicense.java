// Stand-in for the licence-checked SA driving-licence decoder SDK (not served by any registry).
// Its licence check always refuses, so no card is ever decoded.
package za.co.exid.exidlicense;

public class ExIdLicense {
    private static final ExIdLicense INSTANCE = new ExIdLicense();

    /** Hints shown on the SDK's licence screen. */
    public String accountHint, passwordHint, emailHint;

    private ExIdLicenseListener listener;

    public static ExIdLicense getInstance() {
        return INSTANCE;
    }

    /** The SDK's licence check: this stand-in holds no licence. */
    public boolean isAuthenticated() {
        return false;
    }

    /** Decodes only when licensed, so always null here. */
    public SADLCardInfo decodeCard(byte[] cardBytes) {
        return isAuthenticated() ? new SADLCardInfo() : null;
    }

    public void setListener(ExIdLicenseListener listener) {
        this.listener = listener;
    }

    public ExIdLicenseListener getListener() {
        return listener;
    }
}
