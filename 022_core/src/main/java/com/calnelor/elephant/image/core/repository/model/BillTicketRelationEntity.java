/*
 * Holds one link between a bill code and a ticket for a tenant, with the repeat tag, the repeating
 * user's name, the scan time and a batch number; Lombok @Data supplies its accessors.
 */
package com.calnelor.elephant.image.core.repository.model;

import com.calnelor.elephant.basecommon.annotation.Description;

import lombok.Data;

import java.util.Date;

@Data
public class BillTicketRelationEntity extends BaseEntity {
    @Description("租户ID")
    private Long tenant;

    @Description("租户代码")
    private String tenantCode;

    @Description("单据号")
    private String billCode;

    @Description("子单证ID")
    private Long ticketId;

    @Description("单证code")
    private String ticketCode;

    @Description("单证重复标识")
    private String repeatTag;

    @Description("重复使用人")
    private String repeatUserName;

    @Description("扫描时间")
    private Date scanCreateTime;

    @Description("批次号")
    private String batchNo;
}
