// Stand-in for the tenant-security core library (not served): only what the folders call.
package com.calnelor.tenant.security.core.api.response;

/** Body of a tenant-service answer: a code, a message and the result. */
public class ResponseEntity<T> {
    private String code;
    private String message;
    private T result;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }
}
