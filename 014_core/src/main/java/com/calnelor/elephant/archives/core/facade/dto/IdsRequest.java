/*
 * Carries a list of record ids, and equals also compares BaseRequest's fields.
 */
package com.calnelor.elephant.archives.core.facade.dto;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * IdsRequest
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class IdsRequest extends BaseRequest {
    private List<Long> ids;
}
