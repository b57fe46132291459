/*
 * Base for ticket-level checks: each subclass reports category TICKET and supplies its own code
 * and logic.
 */
package com.calnelor.elephant.wilmar.image.core.check.ticket;

import com.calnelor.elephant.basecommon.check.AbstractCheck;

public abstract class AbstractTicketCheck extends AbstractCheck {
    public static final String CATEGORY = "TICKET";

    @Override
    public String category() {
        return CATEGORY;
    }
}
