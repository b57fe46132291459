/*
 * Pairs a list of query conditions with the same update values as ImageUpdateFields, plus a second
 * open map of reserved attributes, in one object.
 */
package com.calnelor.elephant.image.openapi.client.model;

import com.calnelor.openapi.domain.entity.common.WhereCondition;
import lombok.Data;

import java.util.List;
import java.util.Map;

@Data
public class ImageUpdateParamDO {

    /** 查询条件 */
    private List<WhereCondition> conditions;
    /** 签出状态 */
    private String chargeUpStatus;
    /** 签出期间 */
    private String chargeUpPeriod;
    /** 签出单号 */
    private String chargeUpNo;
    /** 签出金额 */
    private String chargeUpAmount;
    /** 签出人 */
    private String chargeUpPerson;
    /** 支付状态 */
    private String paymentStatus;
    /** 支付时间 */
    private String paymentDate;
    /** 支付单号 */
    private String paymentNo;
    /** 支付金额 */
    private String paymentAmount;
    /** 支付人 */
    private String paymentUserName;
    /** 签收状态 */
    private String signForStatus;
    /** 购方企业税号 */
    private String buyerTaxNo;
    /** 扩展信息 */
    private Map<String, Object> extendedAttrs;
    /** 保留字段 */
    private Map<String, Object> reservedAttrs;
}
