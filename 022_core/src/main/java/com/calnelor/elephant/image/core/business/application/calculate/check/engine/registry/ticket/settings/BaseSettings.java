package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.settings;

import java.util.ArrayList;
import java.util.List;
import lombok.Data;

/**
 * @Description 基础配置
 */
@Data
public class BaseSettings {

    /**
     * 校验规则.
     */
    private List<CheckRule> checkRules = new ArrayList<>();

    /**
     * 校验规则.
     */
    @Data
    public static class CheckRule {

        /**
         * 校验的发票类型.
         */
        private List<String> invoiceTypes = new ArrayList<>();

        /**
         * 校验的特殊发票类型.
         */
        private List<String> specialInvoiceFlags = new ArrayList<>();

        /**
         * 校验项.
         */
        private List<CheckRuleItem> rules = new ArrayList<>();

    }

    /**
     * 校验规则子项.
     */
    @Data
    public static class CheckRuleItem {

        /**
         * 校验表达式.
         */
        private String expression;

        /**
         * 显示文本.
         */
        private String displayText;

        /**
         * 默认错误信息.
         */
        private String defaultMessage;

    }
}
