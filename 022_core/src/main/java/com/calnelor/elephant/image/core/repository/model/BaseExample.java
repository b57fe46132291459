/*
 * Builds the where, order and paging parts of a query for the generated mappers. A subclass
 * supplies newCriteria. createCriteria adds the first Criteria to oredCriteria, and each Criteria
 * collects Criterion objects that record a condition text with zero, one or two values. The value
 * kind is exposed through the is...Value methods.
 */
package com.calnelor.elephant.image.core.repository.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Common part of the generated MyBatis example classes: or-ed criteria, each a list of and-ed
 * conditions, the order by clause and a row limit with offset.
 */
public abstract class BaseExample<C extends BaseExample.GeneratedCriteria> {
    protected String orderByClause;
    /**
     * Each entry is one group of and-ed conditions, and the groups are alternatives to each other.
     * The list starts empty.
     */
    protected List<C> oredCriteria = new ArrayList<>();
    /**
     * limit and offset stay null until they are set. limit is read only through getRows, because
     * there is no getLimit.
     */
    protected Integer limit;
    protected Integer offset;

    public String getOrderByClause() {
        return orderByClause;
    }

    public void setOrderByClause(String orderByClause) {
        this.orderByClause = orderByClause;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    /** The row limit, read by the mapper statements as rows. */
    public Integer getRows() {
        return limit;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public Integer getOffset() {
        return offset;
    }

    public List<C> getOredCriteria() {
        return oredCriteria;
    }

    /**
     * Only the first Criteria made is added to oredCriteria; later ones are returned but not
     * added. For example, after two calls the list holds one entry, and conditions placed on the
     * second Criteria reach no query.
     */
    public C createCriteria() {
        C criteria = newCriteria();
        if (oredCriteria.isEmpty()) {
            oredCriteria.add(criteria);
        }
        return criteria;
    }

    protected abstract C newCriteria();

    public abstract static class GeneratedCriteria {
        protected List<Criterion> criteria = new ArrayList<>();

        /**
         * A Criteria with no condition added reports itself as not valid.
         */
        public boolean isValid() {
            return !criteria.isEmpty();
        }

        public List<Criterion> getCriteria() {
            return criteria;
        }

        protected void addCriterion(String condition, Object value) {
            criteria.add(new Criterion(condition, value, null));
        }

        /**
         * A second value marks a range condition, for example a between condition with a lower and
         * an upper bound.
         */
        protected void addCriterion(String condition, Object value1, Object value2) {
            criteria.add(new Criterion(condition, value1, value2));
        }
    }

    public static class Criterion {
        private final String condition;
        private final Object value;
        private final Object secondValue;

        Criterion(String condition, Object value, Object secondValue) {
            this.condition = condition;
            this.value = value;
            this.secondValue = secondValue;
        }

        public String getCondition() {
            return condition;
        }

        public Object getValue() {
            return value;
        }

        public Object getSecondValue() {
            return secondValue;
        }

        /**
         * Every Criterion built here carries a value, so none reports itself as having no value.
         */
        public boolean isNoValue() {
            return false;
        }

        /**
         * For example, value "A" with no second value is single, a List value is a list, and any
         * second value makes it a between. A null value with no second value also counts as
         * single.
         */
        public boolean isSingleValue() {
            return secondValue == null && !(value instanceof List);
        }

        public boolean isBetweenValue() {
            return secondValue != null;
        }

        public boolean isListValue() {
            return value instanceof List;
        }
    }
}
