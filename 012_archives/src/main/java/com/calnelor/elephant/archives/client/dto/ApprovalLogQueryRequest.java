/*
 * Filters approval logs by entity code, resource id and log type, with a sort field and direction.
 * Lombok equality also compares the BaseRequest fields.
 */
package com.calnelor.elephant.archives.client.dto;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * ApprovalLogQueryRequest
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ApprovalLogQueryRequest extends BaseRequest {
    private String entityCode;
    private Long resourceId;
    private String type;
    private String orderField;
    private String order;
}
