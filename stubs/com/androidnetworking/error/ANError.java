// Stand-in for Fast Android Networking (com.androidnetworking), written for this project.
package com.androidnetworking.error;

/** A failed request: no connection, an error status or a reply that is not JSON. */
public class ANError extends Exception {

    private static final long serialVersionUID = 1L;

    private final String errorDetail;

    public ANError(String errorDetail, Throwable cause) {
        super(errorDetail, cause);
        this.errorDetail = errorDetail;
    }

    public String getErrorDetail() {
        return errorDetail;
    }
}
