/*
 * Base for bill checks: every subclass reports the category BILL through category().
 */
package com.calnelor.elephant.image.core.check.bill;

import com.calnelor.elephant.basecommon.check.AbstractCheck;

public abstract class AbstractBillCheck extends AbstractCheck {

    /**
     * 类别
     */
    public static final String CATEGORY = "BILL";

    @Override
    public String category() {
        return CATEGORY;
    }
}
