/*
 * Flat record for one bill's data. It is the detail and list payload of the bill data routes and
 * the entry type of SaveBillDataRequest.
 */
package com.calnelor.elephant.image.client.model;

import java.util.Date;
import java.math.BigDecimal;
import lombok.Data;

@Data
public class BillDataDTO {
    private Long billDataId;
    private Long tenantId;
    private Long imageId;
    private String batchNo;
    private String billCode;
    /**
     * BigDecimal keeps the amount exact, with no binary floating-point rounding.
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
    /**
     * Status fields here are bare Integers with no mapping to named values in this class.
     */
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
    private Integer ticketCount;
    private Integer imageCount;
    private Integer exceptionCount;
    private Integer warningCount;
}
