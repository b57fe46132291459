/*
 * Collects query conditions for the sequence counter table: createCriteria starts a group of
 * conditions, andSeqNameEqualTo adds one condition to it, and each Criterion records which value
 * shape its condition takes.
 */
package com.calnelor.elephant.image.core.repository.model;

import java.util.ArrayList;
import java.util.List;
import lombok.Data;

/** Conditions on sequence for the mapper: criteria joined by OR, each a list of ANDed conditions, with a page. */
@Data
public class SequenceExample {
    private String orderByClause;
    private boolean distinct;
    private Integer limit;
    private Integer offset;
    /**
     * This field is final, so the list object itself is never replaced.
     */
    private final List<Criteria> oredCriteria = new ArrayList<>();

    public Criteria createCriteria() {
        Criteria criteria = new Criteria();
        // Only a Criteria made while the list is empty is registered; a later call returns a new
        // group that is not added to oredCriteria.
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
            // The flags follow from the arguments: ("seq_name =", "a", null) sets only
            // singleValue, (cond, 1, 5) sets betweenValue, and a List value sets listValue.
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
         * True once at least one condition has been added.
         */
        public boolean isValid() {
            return !criteria.isEmpty();
        }

        private Criteria add(String condition, Object value, Object secondValue) {
            criteria.add(new Criterion(condition, value, secondValue));
            return this;
        }

        public Criteria andSeqNameEqualTo(String value) {
            return add("seq_name =", value, null);
        }
    }
}
