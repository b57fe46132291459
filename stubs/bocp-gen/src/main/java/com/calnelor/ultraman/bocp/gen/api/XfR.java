// Stand-in for the generator runtime com.calnelor.ultraman.bocp.gen (not served).
package com.calnelor.ultraman.bocp.gen.api;

/**
 * The body of a generated REST answer: code "1" with the result on success.
 */
public class XfR {

    private final String code;
    private final String message;
    private final Object result;

    private XfR(String code, String message, Object result) {
        this.code = code;
        this.message = message;
        this.result = result;
    }

    public static XfR ok(Object result) {
        return new XfR("1", "success", result);
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Object getResult() {
        return result;
    }
}
