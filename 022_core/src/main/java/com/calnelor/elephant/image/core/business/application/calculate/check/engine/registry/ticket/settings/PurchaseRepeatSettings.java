package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.settings;

import lombok.Data;

/**
 * @Description 购方重复配置
 */
@Data
public class PurchaseRepeatSettings {

    /**
     * 重复判断表达式.
     */
    private String repeatExpression = "!'1'.equals(#invoiceMain.getRecogStatus()) && !'0'.equals(#invoiceMain.getVerifyStatus())";

}
