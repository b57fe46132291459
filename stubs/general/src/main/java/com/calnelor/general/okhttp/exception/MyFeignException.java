// Stand-in for the platform general library (com.calnelor.general), which is not served.
package com.calnelor.general.okhttp.exception;

/** A call through ApiClient that the server answered with an error status. */
public class MyFeignException extends RuntimeException {

    private final int status;

    public MyFeignException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
