package com.calnelor.elephant.image.core.business.application.collect.task.domain;

import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskCompensateTypeEnum;
import lombok.Builder;
import lombok.Data;

/** What compensating a queued task came to. */
@Data
@Builder
public class TaskCompensateResult {
    private TaskCompensateTypeEnum taskHandleType;
}
