/*
 * Base for bill checks: it fixes their category to BILL and leaves checkCode and check to
 * subclasses.
 */
package com.calnelor.elephant.wilmar.image.core.check.bill;

import com.calnelor.elephant.basecommon.check.AbstractCheck;

public abstract class AbstractBillCheck extends AbstractCheck {

    public static final String CATEGORY = "BILL";

    @Override
    public String category() {
        return CATEGORY;
    }
}
