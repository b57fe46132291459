/*
 * Request body that carries a list of volume batch entries and one accounting period shared by the
 * whole request.
 */
package com.calnelor.elephant.archives.client.dto.volume;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import java.util.List;

import lombok.Data;

@Data
public class VolumeBatchRequest extends BaseRequest {

  private List<VolumeBatchDto> volumeBatchDtoList;

  /**
   * No validation annotation applies here, so a request without a period still binds.
   */
  private Long accountingPeriod;
}
