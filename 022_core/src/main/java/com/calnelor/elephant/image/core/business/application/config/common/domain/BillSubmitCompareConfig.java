/*
 * Serializable bean of submit comparison settings stored as strings. The switches and the
 * submittable total amount default to "0", the allowed comparison count defaults to "1", and
 * expression stays null until it is set.
 */
package com.calnelor.elephant.image.core.business.application.config.common.domain;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode
@ToString
public class BillSubmitCompareConfig implements Serializable {

    /**
     * 开关-校验合计金额
     */
    private String balanceAmountEnable = "0";

    /**
     * 是否提单对比
     */
    private String autoSubmitEnble = "0";

    /**
     * 可以提交的合计金额
     */
    private String checkBalanceAmount = "0";

    /**
     * 可以提单的对比次数
     */
    private String checkCompareCount = "1";

    /**
     * 表达式
     */
    private String expression;

}
