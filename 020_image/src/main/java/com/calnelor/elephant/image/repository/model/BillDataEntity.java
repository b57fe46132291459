/*
 * Row of bill_data as a Lombok @Data bean, so getters, setters, equals, hashCode and toString are
 * generated. TableInfo names the table, its key column bill_data_id, and the field billDataId that
 * holds the key.
 */
package com.calnelor.elephant.image.repository.model;

import com.calnelor.elephant.basecommon.annotation.TableInfo;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/** 单据数据 (legacy bill data row), table bill_data. */
@Data
@TableInfo(tableName = "bill_data", keyName = "bill_data_id", keyFieldName = "billDataId")
public class BillDataEntity {
    private Long billDataId;
    private Long tenantId;
    private Long imageId;
    private String batchNo;
    private String billCode;
    /**
     * Money is held as BigDecimal so amounts stay exact.
     */
    private BigDecimal billAmount;
    private String sellerTaxNo;
    private String sellerName;
    private String purchaserTaxNo;
    private String purchaserName;
    private String billCreateUser;
    private Date billCreateTime;
    private Long scanUserId;
    private String scanUserName;
    private String packageCode;
    private Integer logisticsStatus;
    private Date logisticsTime;
    private Integer signStatus;
    private Date signTime;
    private Integer isSecret;
    private Integer backType;
    private String backReason;
    private Integer billDataStatus;
    private Date billDataTime;
    private Integer verifyStatus;
    private Date verifyTime;
    /**
     * Counts of tickets, images, exceptions and warnings are stored as columns on the bill row
     * itself.
     */
    private Integer ticketCount;
    private Integer imageCount;
    private Integer exceptionCount;
    private Integer warningCount;
}
