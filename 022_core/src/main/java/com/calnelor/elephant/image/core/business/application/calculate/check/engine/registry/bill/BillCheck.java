/*
 * Base for bill checks: category() reports both the BILL and COMPARE_BILL category codes, so
 * subclasses supply only checkCode and check.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.bill;

import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.Check;
import com.calnelor.imagesaas.dict.CheckCategory;

import java.util.Arrays;
import java.util.List;

/**
 * bill检验
 */
public abstract class BillCheck implements Check {

    /**
     * 单据及对比单据类别
     */
    @Override
    public List<String> category() {
        return Arrays.asList(CheckCategory.BILL.getCode(),CheckCategory.COMPARE_BILL.getCode());
    }

}
