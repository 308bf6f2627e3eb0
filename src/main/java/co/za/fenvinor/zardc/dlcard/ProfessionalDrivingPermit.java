/*
 * Holds a permit's Catagory and expiry date as public strings; both stay null until set.
 */
package co.za.fenvinor.zardc.dlcard;

public class ProfessionalDrivingPermit {
	
	public ProfessionalDrivingPermit() {
		
	}
	
	public String Catagory;
	public String DateValidUntil;
}
