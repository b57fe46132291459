/*
 * Row of ticket_data as a Lombok @Data bean; TableInfo ties key column ticket_data_id to field
 * ticketDataId. Each row points to its image by imageId and carries checkStatus, checkTime, and
 * any warning or exception text.
 */
package com.calnelor.elephant.image.repository.model;

import com.calnelor.elephant.basecommon.annotation.TableInfo;

import java.util.Date;

import lombok.Data;

/** 单证数据 (legacy ticket data row), table ticket_data. */
@Data
@TableInfo(tableName = "ticket_data", keyName = "ticket_data_id", keyFieldName = "ticketDataId")
public class TicketDataEntity {
    private Long ticketDataId;
    private Long tenantId;
    private Long imageId;
    private String billCreateUser;
    private Date billCreateTime;
    private Long scanUserId;
    private String scanUserName;
    private Integer isSecret;
    private String warningInfo;
    private String exceptionInfo;
    private Integer checkStatus;
    private Date checkTime;
}
