/*
 * Groups every section of a licence card into one object. Each nested holder is built when the
 * card is constructed, so callers can fill in fields without null checks. The four VehicleClass
 * slots are separate objects, so editing one never changes another.
 */
package co.za.fenvinor.zardc.dlcard;

public class DrivingLicenseCard {

	public DrivingLicenseCard() {

	}

	public Card Card = new Card();
	public DrivingLicense DrivingLicense = new DrivingLicense();
	public IdentityDocument IdentityDocument = new IdentityDocument();
	public Person Person = new Person();
	public CompressedImage Photo = new CompressedImage();
	public ProfessionalDrivingPermit ProfessionalDrivingPermit = new ProfessionalDrivingPermit();
	public VehicleClass VehicleClass1 = new VehicleClass();
	public VehicleClass VehicleClass2 = new VehicleClass();
	public VehicleClass VehicleClass3 = new VehicleClass();
	public VehicleClass VehicleClass4 = new VehicleClass();
}
