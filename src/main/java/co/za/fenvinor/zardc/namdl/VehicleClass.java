/*
 * Has the same three string fields as the dlcard VehicleClass, but is a separate type in this
 * package with only the default constructor.
 */
package co.za.fenvinor.zardc.namdl;

public class VehicleClass {
    public String Code;
    public String FirstIssueDate;
    public String VehicleRestriction;
}
