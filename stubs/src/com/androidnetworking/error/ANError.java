// Stand-in for the Fast Android Networking library (com.androidnetworking): a failed request.
package com.androidnetworking.error;

public class ANError extends Exception {

    private int errorCode = 0;
    private String errorBody;
    private String errorDetail;

    public ANError() {
    }

    public ANError(String message) {
        super(message);
    }

    public ANError(Throwable throwable) {
        super(throwable);
    }

    /** An HTTP error answer: the status code and the body the server sent. */
    public ANError(int errorCode, String errorBody) {
        this.errorCode = errorCode;
        this.errorBody = errorBody;
        this.errorDetail = "responseFromServerError";
    }

    /** 0 for a network or parse failure, else the HTTP status. */
    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorBody() {
        return errorBody;
    }

    /** "connectionError", "parseError", "requestCancelledError" or "responseFromServerError". */
    public String getErrorDetail() {
        return errorDetail;
    }

    public void setErrorDetail(String errorDetail) {
        this.errorDetail = errorDetail;
    }
}
