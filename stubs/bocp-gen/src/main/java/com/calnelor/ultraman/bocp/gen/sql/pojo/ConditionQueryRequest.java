// Stand-in for the generator runtime com.calnelor.ultraman.bocp.gen (not served).
package com.calnelor.ultraman.bocp.gen.sql.pojo;

import java.util.List;

import lombok.Data;

/**
 * A condition query on one table: conditions on its columns, ordering and a page (pageNo from 1).
 * The operations: eq, ne, gt, ge, lt, le, like (contains), in, ni (not in), nil (is null).
 */
@Data
public class ConditionQueryRequest {

    private Integer pageNo;
    private Integer pageSize;
    private Conditions conditions;
    private List<FieldSort> sort;

    @Data
    public static class Conditions {
        private List<FieldCondition> fields;
    }

    @Data
    public static class FieldCondition {
        private String code;
        private String operation;
        private List<String> value;
    }

    @Data
    public static class FieldSort {
        private String field;
        private String order;
    }
}
