/*
 * Plain holder for a card's validity dates and issue number, all kept as strings that stay null
 * until assigned.
 */
package co.za.fenvinor.zardc.dlcard;

public class Card {
	
	public Card() {
		
	}
	
	public String DateValidFrom;
	public String DateValidUntil;
	public String IssueNumber;
}
