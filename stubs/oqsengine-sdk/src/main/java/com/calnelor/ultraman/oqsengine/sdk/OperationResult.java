/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The outcome of one engine operation; query results are rows of values by field code. */
public class OperationResult {

    public enum Code { OK, FAILED }

    private final Code code;
    private final String message;
    private final int totalRow;
    private final List<Map<String, Object>> queryResultList;

    public OperationResult(Code code, String message, int totalRow, List<Map<String, Object>> queryResultList) {
        this.code = code;
        this.message = message;
        this.totalRow = totalRow;
        this.queryResultList = queryResultList == null ? Collections.emptyList() : queryResultList;
    }

    public Code getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public int getTotalRow() {
        return totalRow;
    }

    public List<Map<String, Object>> getQueryResultList() {
        return queryResultList;
    }
}
