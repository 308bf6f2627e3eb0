/*
 * Holds the card holder's personal details and two driver restriction entries, each a public
 * string left null until assigned.
 */
package co.za.fenvinor.zardc.dlcard;

public class Person {
	
	public Person() {
		
	}
	
	public String DateOfBirth;
	public String DriverRestriction1;
	public String DriverRestriction2;
	public String Gender;
	public String Initials;
	public String PreferenceLanguage;
	public String Surname;
}
