/*
 * Holds the new values for a manually added resource: its type, name, number, remark and voucher
 * id, with the resource's own id.
 */
package com.calnelor.elephant.archives.core.facade.dto.sort;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * UpdateManualResourceDto
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class UpdateManualResourceDto extends BaseRequest {
    private Long resourceTypeId;
    private Long id;
    private String resourceName;
    private String resourceNo;
    private String remark;
    private Long voucherId;
}
