/*
 * createCriteria from BaseExample hands out a Criteria. Each of its methods adds one and-ed
 * condition and returns the same Criteria, so calls can be chained.
 */
package com.calnelor.elephant.image.core.repository.model;

/**
 * Where conditions on table rows of AllElectricVoucherEntity for the generated mapper methods.
 */
public class AllElectricVoucherExample extends BaseExample<AllElectricVoucherExample.Criteria> {

    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    public static class Criteria extends BaseExample.GeneratedCriteria {

        public Criteria andInvoiceNoEqualTo(String value) {
            // The condition text ends in its operator and the value is kept apart for binding; for
            // example, "X" is stored with "invoice_no =".
            addCriterion("invoice_no =", value);
            return this;
        }

        public Criteria andIsOfdPresetEqualTo(Boolean value) {
            addCriterion("is_ofd_preset =", value);
            return this;
        }
    }
}
