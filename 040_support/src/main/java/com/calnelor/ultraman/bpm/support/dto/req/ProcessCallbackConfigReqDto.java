package com.calnelor.ultraman.bpm.support.dto.req;

import lombok.Data;

/**
 * 流程回调单据状态变更回调配置.
 */
@Data
public class ProcessCallbackConfigReqDto {
    //回调类型: PROCESS_SERVICE/单据回调 BOS_SERVICE/BOS流程回调
    private String callbackType;
    //节点类型:START/流程开始节点、SERVICETASK/流程节点、END/流程结束
    private String nodeType;
    //资源Key
    private String resourceKey;
    //资源名称
    private String resourceName;
    //回调链接
    private String callbackUrl;
    //租户ID
    private String tenantId;
    //状态: 0:关闭 1:开启
    private String status;
    //最大重试次数
    private Integer maxTryTimes;
}
