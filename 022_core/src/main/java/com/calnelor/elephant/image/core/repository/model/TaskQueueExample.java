/*
 * Holds the WHERE, DISTINCT, ORDER BY and paging parts of a task_queue query as plain data. A
 * caller gets a Criteria from createCriteria and chains its and… methods, and each call appends
 * one Criterion holding a SQL fragment and its values. The flags on each Criterion tell which
 * value form it carries.
 */
package com.calnelor.elephant.image.core.repository.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import lombok.Data;

/** Conditions on task_queue for the mapper: criteria joined by OR, each a list of ANDed conditions, with a page. */
@Data
public class TaskQueueExample {
    private String orderByClause;
    private boolean distinct;
    private Integer limit;
    private Integer offset;
    private final List<Criteria> oredCriteria = new ArrayList<>();

    /**
     * Only the first call adds its Criteria to oredCriteria; any later call returns a new Criteria
     * that is not in that list.
     */
    public Criteria createCriteria() {
        Criteria criteria = new Criteria();
        if (oredCriteria.isEmpty()) {
            oredCriteria.add(criteria);
        }
        return criteria;
    }

    /** One condition: its SQL with the value(s) it takes (none, one, or between two). */
    @Data
    public static class Criterion {
        private final String condition;
        private final Object value;
        private final Object secondValue;
        private final boolean noValue;
        private final boolean singleValue;
        private final boolean betweenValue;
        private final boolean listValue;

        Criterion(String condition, Object value, Object secondValue) {
            this.condition = condition;
            this.value = value;
            this.secondValue = secondValue;
            // The value form is chosen from the arguments. A List value sets listValue, a non-null
            // secondValue sets betweenValue, and any other non-null value sets singleValue. For
            // example, andTaskTypeIn(list) gives listValue only, while andTenantIdEqualTo(null)
            // gives noValue with the condition still "tenant_id =".
            this.noValue = value == null;
            this.betweenValue = secondValue != null;
            this.listValue = value instanceof List;
            this.singleValue = value != null && !betweenValue && !listValue;
        }
    }

    @Data
    public static class Criteria {
        private final List<Criterion> criteria = new ArrayList<>();

        /**
         * False until a first and… method has appended a condition.
         */
        public boolean isValid() {
            return !criteria.isEmpty();
        }

        private Criteria add(String condition, Object value, Object secondValue) {
            criteria.add(new Criterion(condition, value, secondValue));
            return this;
        }

        public Criteria andTenantIdEqualTo(Long value) {
            return add("tenant_id =", value, null);
        }

        public Criteria andTaskTypeEqualTo(String value) {
            return add("task_type =", value, null);
        }

        public Criteria andTaskTypeIn(List<String> values) {
            return add("task_type in", values, null);
        }

        public Criteria andTaskIdEqualTo(String value) {
            return add("task_id =", value, null);
        }

        public Criteria andTargetIdEqualTo(Long value) {
            return add("target_id =", value, null);
        }

        /**
         * If value2 is null, betweenValue stays false and the criterion counts as single-valued
         * with just value1.
         */
        public Criteria andCreateTimeBetween(Date value1, Date value2) {
            return add("create_time between", value1, value2);
        }

        public Criteria andCreateTimeLessThanOrEqualTo(Date value) {
            return add("create_time <=", value, null);
        }
    }
}
