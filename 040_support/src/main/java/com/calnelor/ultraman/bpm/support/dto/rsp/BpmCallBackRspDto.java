package com.calnelor.ultraman.bpm.support.dto.rsp;

import com.calnelor.ultraman.bpm.support.dto.BpmTaskDto;

import lombok.Data;
import lombok.ToString;

/**
 * BPM流程回调对象.
 */
@Data
@ToString(callSuper = true)
public class BpmCallBackRspDto extends BpmTaskDto {

    /**
     * 业务层错误码. 异常不可空
     */
    private String businessErrorCode;

    /**
     * 业务层错误描述.异常不为空
     */
    private String businessErrorMessage;

    /**
     * 客户端重试是不是最后一次重试.
     */
    private boolean isLastClientRetry = false;
}
