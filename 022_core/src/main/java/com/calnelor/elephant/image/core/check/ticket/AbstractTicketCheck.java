/*
 * Base for ticket checks: every subclass reports the category TICKET through category().
 */
package com.calnelor.elephant.image.core.check.ticket;

import com.calnelor.elephant.basecommon.check.AbstractCheck;

public abstract class AbstractTicketCheck extends AbstractCheck {

    /**
     * 类别
     */
    public static final String CATEGORY = "TICKET";

    @Override
    public String category() {
        return CATEGORY;
    }
}
