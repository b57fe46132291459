package com.calnelor.elephant.archives.compensation.dispatch;

import com.calnelor.elephant.archives.core.facade.dto.CompensationTaskRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

/**
 * 接口
 */
public interface CompensationHandler {

    /**
     * 主处理
     */
    CommonResponse doTask(CompensationTaskRequest task);

}
