/*
 * Holds invoice search criteria as a Lombok bean. Each criterion is either a single string or a
 * list. All are optional fields, left null unless set through the builder or a setter.
 */
package com.calnelor.elephant.archives.core.business.management.context.domain.entity;

import java.util.List;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class Invoice {
    /**
     * 查询类型
     */
    private List<String> types;
    /**
     * 发票代码
     */
    private String invoiceCode;
    /**
     * 发票号码
     */
    private String invoiceNo;
    /**
     * 开票日期起止
     */
    private List<Long> drewDates;
    /**
     * 购方名称
     */
    private String purchaserName;
    /**
     * 购方税号
     */
    private String purchaserTaxNo;
    /**
     * 销方名称
     */
    private String sellerName;
    /**
     * 销方税号
     */
    private String sellerTaxNo;
    /**
     * 验证状态
     */
    private List<String> checkStatus;
    /**
     * 发票状态
     */
    private List<String> invoiceStatus;
    /**
     * 所属机构
     */
    private List<Long> orgIds;
}
