/*
 * Holds a licence certificate number and issuing country as public strings, null until a caller
 * sets them.
 */
package co.za.fenvinor.zardc.dlcard;

public class DrivingLicense {
	
	public DrivingLicense() {
		
	}

	public String CertificateNumber;
	public String CountryOfIssue;
}
