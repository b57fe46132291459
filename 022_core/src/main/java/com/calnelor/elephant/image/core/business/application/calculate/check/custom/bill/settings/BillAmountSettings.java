/*
 * Lombok bean holding one decimal setting.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.custom.bill.settings;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class BillAmountSettings {

    /**
     * Built from a string so the default is exactly 0.15, with no binary rounding.
     */
    private BigDecimal separate = new BigDecimal("0.15");

}
