/*
 * Pairs an integer id with a reason text. The setters are package-private, so only classes in this
 * package can change a Reason.
 */
package za.co.brireria.vac;

public class Reason
{
    private Integer id;
    private String reason;

    public Reason( Integer i, String r )
    {
        id = i;
        reason = r;
    }

    public Integer getId() { return  id; }
    void setId( Integer i ) { id = i; }

    public String getReason() { return reason; }
    void setReason( String r ) { reason = r; }

    /**
     * Returns only the text, so anything that prints or lists a Reason shows the text and not the
     * id.
     */
    public String toString() { return reason; }
}
