package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.bill.settings;

import com.calnelor.imagesaas.dict.InvoiceType;

import java.util.Arrays;
import java.util.List;

import lombok.Data;

/**
 * 发票和单据数量检测.
 */
@Data
public class CompareCountSettings {
    /**
     * 检测的发票类型.
     */
    private List<String> invoiceTypes = Arrays.asList(
            InvoiceType.C.getCode(),
            InvoiceType.S.getCode(),
            InvoiceType.CJ.getCode(),
            InvoiceType.CZ.getCode(),
            InvoiceType.SZ.getCode()
    );
}
