/*
 * Request carrying several VolumeBatchDto entries and one accounting period that is set once for
 * the whole request.
 */
package com.calnelor.elephant.archives.core.facade.dto.volume;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import java.util.List;

import lombok.Data;

@Data
public class VolumeBatchRequest extends BaseRequest {
    private List<VolumeBatchDto> volumeBatchDtoList;
    private Long accountingPeriod;
}
