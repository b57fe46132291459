/*
 * Builds filter conditions on image_return rows by tenant, image id, bill code and operation type.
 */
package com.calnelor.elephant.image.core.repository.model;

/**
 * Where conditions on table rows of ImageReturnEntity for the generated mapper methods.
 */
public class ImageReturnExample extends BaseExample<ImageReturnExample.Criteria> {

    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    public static class Criteria extends BaseExample.GeneratedCriteria {

        /**
         * Each method appends an equality condition through the inherited addCriterion and returns
         * this, so a query for one bill of one tenant can chain andTenantIdEqualTo and
         * andBillCodeEqualTo.
         */
        public Criteria andTenantIdEqualTo(Long value) {
            addCriterion("tenant_id =", value);
            return this;
        }

        public Criteria andImageIdEqualTo(Long value) {
            addCriterion("image_id =", value);
            return this;
        }

        public Criteria andBillCodeEqualTo(String value) {
            addCriterion("bill_code =", value);
            return this;
        }

        public Criteria andOperateTypeEqualTo(Integer value) {
            addCriterion("operate_type =", value);
            return this;
        }
    }
}
