/*
 * Holds one reuse record of a ticket under a bill code for a tenant, with its reuse tag and user
 * name; Lombok @Data supplies accessors, equals and hashCode.
 */
package com.calnelor.elephant.image.core.repository.model;

import com.calnelor.elephant.basecommon.annotation.Description;
import lombok.Data;

@Data
public class BillTicketReuseEntity extends BaseEntity {
    @Description("租户ID")
    private Long tenant;

    @Description("单据号")
    private String billCode;

    @Description("子单证ID")
    private Long ticketId;

    @Description("单证code")
    private String ticketCode;

    @Description("单证复用标识")
    private String reuseTag;

    @Description("复用使用人")
    private String reuseUserName;
}
