// Stand-in for the decoder SDK's card result (see ExIdLicense); never filled, as the licence always refuses.
package za.co.exid.exidlicense;

public class SADLCardInfo {
    private String idNumber = "";

    public String getIdNumber() {
        return idNumber;
    }
}
