/*
 * Builds filter conditions on data_operate_log rows by code and by operation type, for use with
 * the inherited example machinery.
 */
package com.calnelor.elephant.image.core.repository.model;

/**
 * Where conditions on table rows of DataOperateLogEntity for the generated mapper methods.
 */
public class DataOperateLogExample extends BaseExample<DataOperateLogExample.Criteria> {

    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    public static class Criteria extends BaseExample.GeneratedCriteria {

        public Criteria andCodeEqualTo(String value) {
            // The value is handed to the inherited addCriterion separately from the SQL text, and
            // returning this lets the calls chain.
            addCriterion("code =", value);
            return this;
        }

        public Criteria andOperateTypeEqualTo(Integer value) {
            addCriterion("operate_type =", value);
            return this;
        }
    }
}
