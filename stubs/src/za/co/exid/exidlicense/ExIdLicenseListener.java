// Stand-in for the decoder SDK's licence listener (see ExIdLicense): told the outcome of the licence check.
package za.co.exid.exidlicense;

public interface ExIdLicenseListener {
    void onLicenseChecked(boolean authenticated);
}
