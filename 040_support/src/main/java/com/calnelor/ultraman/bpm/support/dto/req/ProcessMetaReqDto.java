/*
 * Request carrying a process definition's code, name and app id, each checked for null.
 */
package com.calnelor.ultraman.bpm.support.dto.req;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * 流程定义配置类.
 */
@Data
public class ProcessMetaReqDto {
    /**
     * Only null fails this check; an empty string still passes.
     */
    @NotNull(message = "processCode不能为空!")
    private String processCode; //流程编码Flowable流程定义KEY

    @NotNull(message = "processCodeName不能为空!")
    private String processCodeName; //流程名称

    @NotNull(message = "appId不能为空!")
    private String appId;
}
