/*
 * Carries one bill id; equals and hashCode also include BaseRequest's fields.
 */
package com.calnelor.elephant.archives.core.facade.dto.sort;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * BillIdDto
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class BillIdDto extends BaseRequest {
    private Long id;
}
