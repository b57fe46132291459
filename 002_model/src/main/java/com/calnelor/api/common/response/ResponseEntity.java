package com.calnelor.api.common.response;

/**
 * Body of every tenant-service answer: code "1" means success, message tells why not, result
 * carries the data.
 */
public class ResponseEntity<T> {
    /**
     * Check code before reading result. On failure, result may stay null and message holds the
     * reason.
     */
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
