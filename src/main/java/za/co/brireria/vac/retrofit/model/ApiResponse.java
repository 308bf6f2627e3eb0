/*
 * Read-only holder for a success flag and three message strings; no code here sets the fields,
 * only getters read them.
 */
package za.co.brireria.vac.retrofit.model;

public class ApiResponse {
    private boolean success;
    private String msg, error_msg, error;


    public boolean isSuccess(){
        return success;
    }

    public String getMsg(){
        return msg;
    }

    /**
     * Returns the error_msg field.
     */
    public String getErrorMsg(){
        return error_msg;
    }

    public String getError(){
        return error;
    }
}
