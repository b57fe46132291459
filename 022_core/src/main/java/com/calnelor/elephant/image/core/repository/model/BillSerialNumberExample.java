/*
 * Builds where conditions on bill_serial_number rows, chaining one and-ed condition per call on
 * the Criteria from createCriteria.
 */
package com.calnelor.elephant.image.core.repository.model;

import java.util.List;

/**
 * Where conditions on table rows of BillSerialNumberEntity for the generated mapper methods.
 */
public class BillSerialNumberExample extends BaseExample<BillSerialNumberExample.Criteria> {

    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    public static class Criteria extends BaseExample.GeneratedCriteria {

        /**
         * The list is bound whole behind "id in" as a list value.
         */
        public Criteria andIdIn(List<Long> value) {
            addCriterion("id in", value);
            return this;
        }

        public Criteria andTenantIdEqualTo(Long value) {
            addCriterion("tenant_id =", value);
            return this;
        }

        /**
         * Combined with andTenantIdEqualTo in one Criteria, this selects one tenant's rows of one
         * serial type.
         */
        public Criteria andSerialTypeEqualTo(String value) {
            addCriterion("serial_type =", value);
            return this;
        }
    }
}
