/*
 * Holds one vehicle class entry (its code, first issue date and restriction), all as public
 * strings.
 */
package co.za.fenvinor.zardc.dlcard;

public class VehicleClass {
	
	public VehicleClass() {
		
	}
	
	public String Code;
	public String FirstIssueDate;
	public String VehicleRestriction;
}
