/*
 * Carries a task request whose taskType and taskFlag must be non-null when bean validation runs;
 * variables and customInfo are free-form maps.
 */
package com.calnelor.ultraman.bpm.support.dto;

import java.util.Map;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class BpmTaskDto {

    private String tenantId;
    private String taskInstanceId;

    @NotNull(message = "任务类型不能为空")
    private String taskType;

    @NotNull(message = "节点状态不能为空")
    private Integer taskFlag;
    private Map<String, Object> variables;
    private Map<String, Object> customInfo;
}
