/*
 * Serializable bean pairing bill data, audit and receive status strings and an expression string
 * with a list of resource codes. Nothing here evaluates the expression or compares the statuses.
 */
package com.calnelor.elephant.image.core.business.application.config.common.domain;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode
@ToString
public class BillResourceGroup implements Serializable {

    /**
     * 单据状态
     */
    private String billDataStatus;

    /**
     * 稽核状态
     */
    private String auditStatus;

    /**
     * 收单状态
     */
    private String receiveStatus;

    /**
     * 表达式判断
     */
    private String expression;

    /**
     * 资源列表
     */
    private List<String> resourceCodes;
}
