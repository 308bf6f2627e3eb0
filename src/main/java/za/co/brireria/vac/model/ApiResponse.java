/*
 * Read-only server reply: a success flag, a message and two error texts, with no setters, so only
 * reflection-based parsing fills the fields.
 */
package za.co.brireria.vac.model;

public class ApiResponse {
    private boolean success;
    private String msg;
    private String error_msg;
    private String error;

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public String getErrorMsg() {
        return error_msg;
    }

    public String getError() {
        return error;
    }
}
