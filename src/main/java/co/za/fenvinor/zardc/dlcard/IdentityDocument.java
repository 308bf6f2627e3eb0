/*
 * Holds an identity document's country of issue, number and type as public strings that start as
 * null.
 */
package co.za.fenvinor.zardc.dlcard;

public class IdentityDocument {
	
	public IdentityDocument() {
		
	}
	
	public String CountryOfIssue;
	public String Number;
	public String Type;
}
