/*
 * Spring component for the TICKET category with check code base_check; its check ignores the
 * parameters and always returns an empty string.
 */
package com.calnelor.elephant.image.core.check.ticket;

import com.calnelor.elephant.basecommon.check.CheckParams;

import org.springframework.stereotype.Component;

/**
 * 基础检测
 */
@Component
public class TicketBaseCheck extends AbstractTicketCheck {

    public static final String CHECK_CODE = "base_check";

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Override
    public String check(CheckParams checkParams) {
        return "";
    }
}
