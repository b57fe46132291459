/*
 * Abstract base for ticket checks. Every subclass reports the same four check categories: ticket,
 * coop, compare-ticket and supplier-ticket. Subclasses still supply checkCode and check
 * themselves.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.Check;
import com.calnelor.imagesaas.dict.CheckCategory;

import java.util.Arrays;
import java.util.List;

/**
 * 发票检测基类.
 */
public abstract class TicketCheck implements Check {

    @Override
    public List<String> category() {
        return Arrays.asList(
                CheckCategory.TICKET.getCode(),
                CheckCategory.COOP.getCode(),
                CheckCategory.COMPARE_TICKET.getCode(),
                CheckCategory.SUPPLIER_TICKET.getCode()
        );
    }

}
