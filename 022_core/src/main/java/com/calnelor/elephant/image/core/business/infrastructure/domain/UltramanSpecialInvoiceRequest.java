/*
 * Serializable invoice request with the same thirteen field names and types as
 * UltramanSpecialInvoiceDTO; Lombok supplies getters, setters, toString and field-wise equals and
 * hashCode, so two requests are equal only when every field, including the nested list of maps, is
 * equal.
 */
package com.calnelor.elephant.image.core.business.infrastructure.domain;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@EqualsAndHashCode
@ToString
public class UltramanSpecialInvoiceRequest implements Serializable {


    /**
     * 发票主键id
     */
    private String invoiceId;


    /**
     * 发票号码
     */
    private String invoiceNo;


    /**
     * 发票代码
     */
    private String invoiceCode;


    /**
     * Stored independently of invoiceNo and invoiceCode; nothing in this class checks or derives
     * one from another.
     */
    private String  allElectricInvoiceNo;
    /**
     * 销方税号
     */
    private String sellerTaxNo;


    /**
     * 购方税号
     */
    private String purchaserTaxNo;


    /**
     * 销方租户ID
     */
    private String sellerTenantId;


    /**
     * 购方租户ID
     */
    private String purchaserTenantId;


    /**
     * 销方租户编码
     */
    private String sellerTenantCode;


    /**
     * 购方租户编码
     */
    private String purchaserTenantCode;


    /**
     * 特殊票标识
     */
    private String specialInvoiceFlag;


    /**
     *  来源
     */
    private String source;


    /**
     * 识别附加内容
     */
    private List<Map<String, Object>> specialAdditionContent;
}
