/*
 * Plain Lombok data holder for one ticket-data row: its id, tenant and image ids, bill creator and
 * creation time, scanning user, secrecy flag, check status and time, and warning and exception
 * texts.
 */
package com.calnelor.elephant.image.client.model;

import java.util.Date;
import lombok.Data;

@Data
public class TicketDataDTO {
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
