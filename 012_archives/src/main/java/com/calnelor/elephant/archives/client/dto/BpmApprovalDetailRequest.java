/*
 * Names the process instance and business key whose approval details are asked for. Equality also
 * compares the BaseRequest fields.
 */
package com.calnelor.elephant.archives.client.dto;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * BpmApprovalDetailRequest
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class BpmApprovalDetailRequest extends BaseRequest {
    private String processInstanceId;
    private String businessKey;
}
