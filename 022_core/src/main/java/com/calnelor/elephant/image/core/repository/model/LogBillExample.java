/*
 * Builds filter conditions on log_bill rows by tenant, by bill code and by the status a bill moved
 * to.
 */
package com.calnelor.elephant.image.core.repository.model;

/**
 * Where conditions on table rows of LogBillEntity for the generated mapper methods.
 */
public class LogBillExample extends BaseExample<LogBillExample.Criteria> {

    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    public static class Criteria extends BaseExample.GeneratedCriteria {

        public Criteria andTenantIdEqualTo(Long value) {
            addCriterion("tenant_id =", value);
            return this;
        }

        public Criteria andBillCodeEqualTo(String value) {
            addCriterion("bill_code =", value);
            return this;
        }

        /**
         * Matches only the new status, so a row that moved from status 1 to 2 is found with 2 and
         * not with 1.
         */
        public Criteria andNewBillStatusEqualTo(Integer value) {
            addCriterion("new_bill_status =", value);
            return this;
        }
    }
}
