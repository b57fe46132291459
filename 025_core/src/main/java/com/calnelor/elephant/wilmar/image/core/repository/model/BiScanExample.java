/*
 * Builds where conditions on scan rows for mapper queries; newCriteria gives BaseExample its
 * Criteria type, and each Criteria method adds one condition and returns itself for chaining.
 */
package com.calnelor.elephant.wilmar.image.core.repository.model;

import java.util.Date;

/**
 * Where conditions on table rows of BiScanEntity for the generated mapper methods.
 */
public class BiScanExample extends BaseExample<BiScanExample.Criteria> {

    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    public static class Criteria extends BaseExample.GeneratedCriteria {

        /**
         * SQL between includes both value1 and value2.
         */
        public Criteria andScanCreateTimeBetween(Date value1, Date value2) {
            addCriterion("scan_create_time between", value1, value2);
            return this;
        }

        public Criteria andCreateTimeLessThanOrEqualTo(Date value) {
            addCriterion("scan_create_time <=", value);
            return this;
        }
    }
}
