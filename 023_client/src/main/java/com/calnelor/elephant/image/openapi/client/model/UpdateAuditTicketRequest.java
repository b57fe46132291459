/*
 * Request that updates the audit status of several images of one bill and names the tenant and the
 * acting user; Lombok generates accessors, and no field is validated.
 */
package com.calnelor.elephant.image.openapi.client.model;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class UpdateAuditTicketRequest implements Serializable {

    // 租户id
    private String tenantId;

    // 租户code
    private String tenantCode;

    // 单据code
    private String billCode;

    // 影像id
    private List<String> imageIds;

    // 审核状态
    private String auditBackStatus;

    // 用户id
    private String userId;

    //用户名称
    private String userName;

    //用户code
    private String userCode;
}
