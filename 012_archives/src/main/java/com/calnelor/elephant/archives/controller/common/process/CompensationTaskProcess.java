/*
 * Forwards a compensation task request straight to CompensationDispatcher and returns its
 * CommonResponse unchanged, with no validation or wrapping of its own.
 */
package com.calnelor.elephant.archives.controller.common.process;

import com.calnelor.elephant.archives.compensation.dispatch.CompensationDispatcher;
import com.calnelor.elephant.archives.core.facade.dto.CompensationTaskRequest;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
@AllArgsConstructor
public class CompensationTaskProcess {
  private final CompensationDispatcher compensationDispatcher;

  public CommonResponse doTask(CompensationTaskRequest compensationTaskRequest) {
    // Nothing here catches exceptions, so a dispatcher failure propagates to the caller.
    return compensationDispatcher.doTask(compensationTaskRequest);
  }
}
