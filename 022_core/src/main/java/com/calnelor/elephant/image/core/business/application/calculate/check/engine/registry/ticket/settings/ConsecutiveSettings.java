package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.settings;

import java.util.ArrayList;
import java.util.List;
import lombok.Data;

/**
 * @Description 发票号码连续配置
 */
@Data
public class ConsecutiveSettings {

    /**
     * 是否同张单据.
     */
    private boolean sameBill = true;

    /**
     * 校验的发票类型.
     */
    private List<String> invoiceTypes = new ArrayList<>();

}
